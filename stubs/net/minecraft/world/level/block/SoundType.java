// Stand-in for Minecraft's SoundType: plain, only what the mod calls.
package net.minecraft.world.level.block;

/** The sound set a block plays; the stand-in keeps only the named sets. */
public final class SoundType {
	public static final SoundType METAL = new SoundType();

	private SoundType() {
	}
}
