/*
 * Forwards Forge level-tick events to listeners added through END_WORLD_TICK, in registration
 * order. Each listener runs once per server level per tick; client levels and the START phase are
 * dropped.
 */
package technologies.next.bots;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

/**
 * Listeners called at the end of each server level tick.
 */
public final class ServerTickEvents {
    private ServerTickEvents() {}

    @FunctionalInterface
    public interface EndWorldTick {
        void onEndTick(ServerLevel level);
    }

    private static final List<EndWorldTick> END_WORLD = new CopyOnWriteArrayList<>();

    public static final class Registrar {
        private Registrar() {}

        public void register(EndWorldTick tick) {
            END_WORLD.add(tick);
        }
    }

    public static final Registrar END_WORLD_TICK = new Registrar();

    static {
        MinecraftForge.EVENT_BUS.addListener(ServerTickEvents::onLevelTick);
    }

    private static void onLevelTick(TickEvent.LevelTickEvent e) {
        // The event fires in both phases and for every level, so with three loaded server
        // dimensions each listener runs three times per tick.
        if (e.phase != TickEvent.Phase.END || !(e.level instanceof ServerLevel level)) return;
        for (EndWorldTick tick : END_WORLD) {
            tick.onEndTick(level);
        }
    }
}
