// Stand-in for Minecraft's SoundType: plain, only what the mod calls.
package net.minecraft.world.level.block;

/** The sound set a block plays; the stand-in keeps only the named sets. */
public final class SoundType {
	public static final SoundType STONE = new SoundType("stone");
	public static final SoundType METAL = new SoundType("metal");
	private final String name;

	private SoundType(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
