/*
 * Bridges Forge's RenderLevelStageEvent to two listener lists. The static initializer subscribes
 * onStage on the Forge bus when the class is initialized, for example by the first use of
 * AFTER_TRANSLUCENT or END. onStage reacts to two stages only: after translucent blocks it calls
 * AfterTranslucent listeners, and after the whole level it calls End listeners. Each time they get
 * a WorldRenderContext built from the event's pose stack, camera, partial tick and projection
 * matrix.
 */
package technologies.next.bots.client;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.common.MinecraftForge;

public final class WorldRenderEvents {

    @FunctionalInterface
    public interface AfterTranslucent {

        void afterTranslucent(WorldRenderContext context);
    }

    public static final class Registrar {

        private Registrar() {}

        public void register(AfterTranslucent listener) {
            AFTER.add(listener);
        }
    }

    @FunctionalInterface
    public interface End {

        void onEnd(WorldRenderContext context);
    }

    public static final class EndRegistrar {

        private EndRegistrar() {}

        public void register(End listener) {
            ENDS.add(listener);
        }
    }

    /**
     * Copy-on-write, so listeners can register from inside a render callback without breaking the
     * iteration in onStage.
     */
    private static final List<AfterTranslucent> AFTER = new CopyOnWriteArrayList<>();

    private static final List<End> ENDS = new CopyOnWriteArrayList<>();

    public static final Registrar AFTER_TRANSLUCENT = new Registrar();

    public static final EndRegistrar END = new EndRegistrar();

    private WorldRenderEvents() {}

    static {
        MinecraftForge.EVENT_BUS.addListener(WorldRenderEvents::onStage);
    }

    private static void onStage(RenderLevelStageEvent event) {
        RenderLevelStageEvent.Stage stage = event.getStage();
        if (stage == RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) {
            // One context per stage call, shared by all listeners of that stage, so a pose stack
            // change one listener leaves behind is seen by the next.
            WorldRenderContext context = new WorldRenderContext(
                    event.getPoseStack(), event.getCamera(), event.getPartialTick(), event.getProjectionMatrix()
            );
            for (AfterTranslucent listener : AFTER) {
                listener.afterTranslucent(context);
            }
        } else if (stage == RenderLevelStageEvent.Stage.AFTER_LEVEL) {
            WorldRenderContext context = new WorldRenderContext(
                    event.getPoseStack(), event.getCamera(), event.getPartialTick(), event.getProjectionMatrix()
            );
            for (End listener : ENDS) {
                listener.onEnd(context);
            }
        }
    }
}
