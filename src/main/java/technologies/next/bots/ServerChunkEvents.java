/*
 * Relays Forge chunk-unload events to listeners added through CHUNK_UNLOAD, but only when the
 * level is a ServerLevel and the chunk a LevelChunk. The Forge bus subscription is made in the
 * static initializer, so it exists once the class is first initialized, for example by the first
 * register call.
 */
package technologies.next.bots;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.ChunkEvent;

public final class ServerChunkEvents {
    private ServerChunkEvents() {}

    @FunctionalInterface
    public interface Unload {
        void onChunkUnload(ServerLevel level, LevelChunk chunk);
    }

    /**
     * Copy-on-write, so a listener added during dispatch does not disturb the loop already
     * running.
     */
    private static final List<Unload> UNLOAD = new CopyOnWriteArrayList<>();

    public static final class Registrar {
        private Registrar() {}

        public void register(Unload listener) {
            UNLOAD.add(listener);
        }
    }

    public static final Registrar CHUNK_UNLOAD = new Registrar();

    static {
        MinecraftForge.EVENT_BUS.addListener(ServerChunkEvents::onUnload);
    }

    private static void onUnload(ChunkEvent.Unload e) {
        if (e.getLevel() instanceof ServerLevel level && e.getChunk() instanceof LevelChunk chunk) {
            for (Unload u : UNLOAD) {
                u.onChunkUnload(level, chunk);
            }
        }
    }
}
