/*
 * Forwards Forge's PlayerEvent.StartTracking to listeners registered through START_TRACKING,
 * passing the tracked entity and the watching player. The static initializer adds the bus
 * listener, so nothing is forwarded until this class has been loaded.
 */
package technologies.next.bots.exo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;

public final class EntityTrackingEvents {

    private static final List<StartTracking> START = new CopyOnWriteArrayList<>();

    @FunctionalInterface
    public interface StartTracking {
        void onStartTracking(Entity tracked, ServerPlayer player);
    }

    public static final class Registrar {
        private Registrar() {
        }

        public void register(StartTracking l) {
            START.add(l);
        }
    }

    public static final Registrar START_TRACKING = new Registrar();

    static {
        MinecraftForge.EVENT_BUS.addListener(EntityTrackingEvents::onStart);
    }

    private EntityTrackingEvents() {
    }

    private static void onStart(PlayerEvent.StartTracking e) {
        // Events whose player is not a ServerPlayer are dropped. Every listener runs, and none can
        // cancel the event or stop the loop.
        if (e.getEntity() instanceof ServerPlayer sp) {
            for (StartTracking l : START) {
                l.onStartTracking(e.getTarget(), sp);
            }
        }
    }
}
