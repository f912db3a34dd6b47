/*
 * Forwards Forge's server-stopping event to each listener added through SERVER_STOPPING, in
 * registration order, passing the stopping server. The bus subscription happens in the static
 * initializer, so it exists only after the class is initialized.
 */
package technologies.next.bots;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.server.ServerStoppingEvent;

/** Listeners notified when the server is stopping. */
public final class ServerLifecycleEvents {
    private ServerLifecycleEvents() {}

    @FunctionalInterface
    public interface ServerStopping {
        void onServerStopping(MinecraftServer server);
    }

    private static final List<ServerStopping> STOPPING = new CopyOnWriteArrayList<>();

    public static final class Registrar {
        private Registrar() {}

        public void register(ServerStopping listener) {
            STOPPING.add(listener);
        }
    }

    public static final Registrar SERVER_STOPPING = new Registrar();

    static {
        MinecraftForge.EVENT_BUS.addListener(ServerLifecycleEvents::onStopping);
    }

    /**
     * A listener that throws ends the loop, so the listeners after it are not called.
     */
    private static void onStopping(ServerStoppingEvent e) {
        for (ServerStopping s : STOPPING) {
            s.onServerStopping(e.getServer());
        }
    }
}
