// Stand-in for Minecraft's SoundSource: plain, only what the mod calls.
package net.minecraft.sounds;

public enum SoundSource {
	MASTER, BLOCKS, HOSTILE, NEUTRAL, PLAYERS
}
