// Stand-in for Minecraft's PlayerRideableJumping: plain, only what the mod calls.
package net.minecraft.world.entity;

public interface PlayerRideableJumping {
	void onPlayerJump(int strength);

	boolean canJump();

	void handleStartJump(int height);

	void handleStopJump();
}
