// Stand-in for Minecraft's LevelChunk: plain, only what the mod calls.
package net.minecraft.world.level.chunk;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

/** A 16x16 column of the level, as a view. */
public class LevelChunk {
	private final Level level;
	private final int cx;
	private final int cz;

	public LevelChunk(Level level, int cx, int cz) {
		this.level = level;
		this.cx = cx;
		this.cz = cz;
	}

	public net.minecraft.world.level.ChunkPos getPos() {
		return new net.minecraft.world.level.ChunkPos(cx, cz);
	}

	public Map<BlockPos, BlockEntity> getBlockEntities() {
		return level.blockEntitiesIn(cx << 4, cz << 4, (cx << 4) + 15, (cz << 4) + 15);
	}
}
