// Stand-in for Fabric's ServerChunkEvents: plain, only what the mod calls. The flat stand-in world
// never unloads chunks, so CHUNK_UNLOAD is never fired.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.LevelChunk;

public final class ServerChunkEvents {
	public static final Event<Unload> CHUNK_UNLOAD = EventFactory.createArrayBacked(Unload.class, ls -> (level, chunk) -> {
		for (Unload l : ls) l.onChunkUnload(level, chunk);
	});

	private ServerChunkEvents() {}

	@FunctionalInterface
	public interface Unload {
		void onChunkUnload(ServerLevel level, LevelChunk chunk);
	}
}
