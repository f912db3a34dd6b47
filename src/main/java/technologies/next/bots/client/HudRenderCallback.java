/*
 * A single HUD render hook: listeners register through EVENT, and the static fire forwards the
 * graphics context and tick delta to each in registration order.
 */
package technologies.next.bots.client;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@FunctionalInterface
public interface HudRenderCallback {

    final class Registrar {
        private final List<HudRenderCallback> listeners = new CopyOnWriteArrayList<>();

        private Registrar() {}

        public void register(HudRenderCallback listener) { listeners.add(listener); }

        /**
         * Package-private, so outside code dispatches through the interface's static fire.
         */
        void fire(GuiGraphics ctx, float tickDelta) {
            for (HudRenderCallback l : listeners) l.onHudRender(ctx, tickDelta);
        }
    }

    Registrar EVENT = new Registrar();

    void onHudRender(GuiGraphics context, float tickDelta);

    static void fire(GuiGraphics ctx, float tickDelta) { EVENT.fire(ctx, tickDelta); }
}
