/*
 * Turns Forge's PlayerLoggedOutEvent into Disconnect callbacks registered via DISCONNECT. Each
 * callback is given the player's f_8906_ listener and the server from m_20194_. The bus listener
 * is added in the static initializer, so callbacks fire only once this class has been loaded.
 */
package technologies.next.bots.exo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;

public final class ServerPlayConnectionEvents {

    /**
     * Copy-on-write list, so registering a callback during a logout dispatch leaves the current
     * loop unaffected.
     */
    private static final List<Disconnect> DISCONNECT_LISTENERS =
            new CopyOnWriteArrayList<>();

    @FunctionalInterface
    public interface Disconnect {
        void onPlayDisconnect(ServerGamePacketListenerImpl handler, MinecraftServer server);
    }

    public static final class Registrar {
        private Registrar() {
        }

        public void register(Disconnect d) {
            DISCONNECT_LISTENERS.add(d);
        }
    }

    public static final Registrar DISCONNECT = new Registrar();

    static {
        MinecraftForge.EVENT_BUS.addListener(ServerPlayConnectionEvents::onLogout);
    }

    private ServerPlayConnectionEvents() {
    }

    private static void onLogout(PlayerEvent.PlayerLoggedOutEvent e) {
        // Logouts of players that are not a ServerPlayer are ignored.
        if (e.getEntity() instanceof ServerPlayer sp) {
            for (Disconnect d : DISCONNECT_LISTENERS) {
                d.onPlayDisconnect(sp.f_8906_, sp.m_20194_());
            }
        }
    }
}
