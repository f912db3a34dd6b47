/*
 * Relays Forge entity-join events to listeners added through ENTITY_LOAD, passing on only joins
 * into a ClientLevel. The static initializer subscribes onJoin when the class is first
 * initialized, and reading ENTITY_LOAD triggers that, so registering a listener also ensures the
 * bus subscription exists.
 */
package technologies.next.bots.client;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;

public final class ClientEntityEvents {

    @FunctionalInterface
    public interface Load {

        void onLoad(Entity entity, ClientLevel level);
    }

    public static final class Registrar {

        private Registrar() {}

        public void register(Load listener) {
            LOAD.add(listener);
        }
    }

    /**
     * Copy-on-write, so a listener added while onJoin is iterating does not disturb the loop and
     * is first called on the next join.
     */
    private static final List<Load> LOAD = new CopyOnWriteArrayList<>();

    public static final Registrar ENTITY_LOAD = new Registrar();

    private ClientEntityEvents() {}

    static {
        MinecraftForge.EVENT_BUS.addListener(ClientEntityEvents::onJoin);
    }

    private static void onJoin(EntityJoinLevelEvent event) {
        if (event.getLevel() instanceof ClientLevel level) {
            for (Load listener : LOAD) {
                listener.onLoad(event.getEntity(), level);
            }
        }
    }
}
