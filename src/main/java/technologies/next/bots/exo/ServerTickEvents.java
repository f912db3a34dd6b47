package technologies.next.bots.exo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Replacement for Fabric's {@code ServerTickEvents.END_SERVER_TICK}; fires once
 * per server tick at {@link TickEvent.Phase#END} with the live {@link MinecraftServer}.
 */
public final class ServerTickEvents {

    /**
     * Copy-on-write so listeners can register mid-tick without disturbing the current loop.
     */
    private static final List<EndTick> END = new CopyOnWriteArrayList<>();

    @FunctionalInterface
    public interface EndTick {
        void onEndTick(MinecraftServer server);
    }

    public static final class Registrar {
        private Registrar() {
        }

        public void register(EndTick listener) {
            END.add(listener);
        }
    }

    public static final Registrar END_SERVER_TICK = new Registrar();

    static {
        MinecraftForge.EVENT_BUS.addListener(ServerTickEvents::onTick);
    }

    private ServerTickEvents() {
    }

    // Only the END phase is forwarded, and only while a server is running.
    private static void onTick(TickEvent.ServerTickEvent e) {
        if (e.phase != TickEvent.Phase.END) {
            return;
        }
        // Listeners get the server from ServerLifecycleHooks, not from the event; while it is null
        // nothing runs.
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) {
            return;
        }
        // Registration order; an exception from one listener skips the rest for that tick.
        for (EndTick t : END) {
            t.onEndTick(server);
        }
    }
}
