// Stand-in for Minecraft's LightLayer: plain, only what the mod calls.
package net.minecraft.world.level;

public enum LightLayer {
	SKY, BLOCK
}
