// Stand-in for Minecraft's ServerChunkCache: plain, only what the mod calls.
package net.minecraft.server.level;

import net.minecraft.world.level.chunk.LevelChunk;
import org.jetbrains.annotations.Nullable;

/** The flat world has every chunk loaded. */
public class ServerChunkCache {
	private final ServerLevel level;

	ServerChunkCache(ServerLevel level) {
		this.level = level;
	}

	public @Nullable LevelChunk getChunkNow(int cx, int cz) {
		return level.getChunk(cx, cz);
	}
}
