// Stand-in for Minecraft's BlockTags: plain, only what the mod calls.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.Block;

public final class BlockTags {
	public static final TagKey<Block> RAILS = TagKey.vanilla(Registries.BLOCK, "rails");

	private BlockTags() {}
}
