/*
 * Two listener lists for the client tick: StartTick listeners registered through START_CLIENT_TICK
 * run in fireStart, and EndTick listeners registered through END_CLIENT_TICK run in fire. Nothing
 * here hooks an event bus, so each list runs only when its fire method is called, in registration
 * order.
 */
package technologies.next.bots.client;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.Minecraft;

public final class ClientTickEvents {

    @FunctionalInterface
    public interface EndTick {

        void onEndTick(Minecraft client);
    }

    public static final class Registrar {

        private Registrar() {}

        public void register(EndTick listener) {
            END.add(listener);
        }
    }

    @FunctionalInterface
    public interface StartTick {

        void onStartTick(Minecraft client);
    }

    public static final class StartRegistrar {

        private StartRegistrar() {}

        public void register(StartTick listener) {
            START.add(listener);
        }
    }

    /**
     * Both lists are copy-on-write, so a listener may register during a tick and is first called
     * on the following fire.
     */
    private static final List<EndTick> END = new CopyOnWriteArrayList<>();

    private static final List<StartTick> START = new CopyOnWriteArrayList<>();

    public static final Registrar END_CLIENT_TICK = new Registrar();

    public static final StartRegistrar START_CLIENT_TICK = new StartRegistrar();

    private ClientTickEvents() {}

    public static void fire(Minecraft client) {
        for (EndTick listener : END) {
            listener.onEndTick(client);
        }
    }

    public static void fireStart(Minecraft client) {
        for (StartTick listener : START) {
            listener.onStartTick(client);
        }
    }
}
