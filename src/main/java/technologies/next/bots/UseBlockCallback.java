/*
 * Turns Forge's right-click-on-block event into a chain of callbacks added through EVENT.
 * Callbacks are asked in registration order; the first that returns anything but PASS cancels the
 * event with that result, and later callbacks are not asked.
 */
package technologies.next.bots;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;

/** Block right-click callback. Return non-PASS to consume / cancel vanilla. */
public final class UseBlockCallback {
    private UseBlockCallback() {}

    @FunctionalInterface
    public interface Callback {
        InteractionResult interact(Player player, Level level, InteractionHand hand, BlockHitResult hit);
    }

    private static final List<Callback> LISTENERS = new CopyOnWriteArrayList<>();

    public static final class Registrar {
        private Registrar() {}

        public void register(Callback c) {
            LISTENERS.add(c);
        }
    }

    public static final Registrar EVENT = new Registrar();

    static {
        MinecraftForge.EVENT_BUS.addListener(UseBlockCallback::onUse);
    }

    private static void onUse(PlayerInteractEvent.RightClickBlock ev) {
        for (Callback c : LISTENERS) {
            InteractionResult r = c.interact(ev.getEntity(), ev.getLevel(), ev.getHand(), ev.getHitVec());
            // For example, if A returns PASS and B returns FAIL, both are asked and the event ends
            // cancelled with FAIL; if every callback returns PASS, the event is left untouched and
            // normal handling continues.
            if (r != InteractionResult.PASS) {
                ev.setCanceled(true);
                ev.setCancellationResult(r);
                return;
            }
        }
    }
}
