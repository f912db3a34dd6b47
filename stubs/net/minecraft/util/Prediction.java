// Stand-in for Minecraft's Prediction: plain, only what the mod calls.
package net.minecraft.util;

public enum Prediction {
	SERVER_ONLY
}
