// Stand-in for Minecraft's DeltaTracker: plain, only what the mod calls. How far the frame is between
// the last tick and the next one.
package net.minecraft.client;

public interface DeltaTracker {
	float getGameTimeDeltaPartialTick(boolean runsNormally);
}
