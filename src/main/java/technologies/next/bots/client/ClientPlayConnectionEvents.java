/*
 * Holds disconnect listeners added through DISCONNECT and calls each in registration order when
 * fireDisconnect runs. The class subscribes to no event itself, so listeners run only when
 * fireDisconnect is called.
 */
package technologies.next.bots.client;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;

public final class ClientPlayConnectionEvents {

    @FunctionalInterface
    public interface Disconnect {

        void onPlayDisconnect(ClientPacketListener handler, Minecraft client);
    }

    public static final class Registrar {

        private Registrar() {}

        public void register(Disconnect listener) {
            DISCONNECT_LISTENERS.add(listener);
        }
    }

    /**
     * Copy-on-write, so fireDisconnect iterates a snapshot and a registration made during dispatch
     * takes effect on the next call.
     */
    private static final List<Disconnect> DISCONNECT_LISTENERS = new CopyOnWriteArrayList<>();

    public static final Registrar DISCONNECT = new Registrar();

    private ClientPlayConnectionEvents() {}

    public static void fireDisconnect(ClientPacketListener handler, Minecraft client) {
        for (Disconnect listener : DISCONNECT_LISTENERS) {
            listener.onPlayDisconnect(handler, client);
        }
    }
}
