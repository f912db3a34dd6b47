/*
 * Turns Forge's player-entity-interact event into an ordered callback chain added through EVENT.
 * The first callback that returns a result other than PASS cancels the event, sets that result as
 * the cancellation result and ends the loop; if every callback passes, the event is not changed.
 */
package technologies.next.bots;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;

/** Entity interact callback. Return non-PASS to consume the interact. */
public final class UseEntityCallback {
    private UseEntityCallback() {}

    @FunctionalInterface
    public interface Callback {
        InteractionResult interact(Player player, Level level, InteractionHand hand, Entity target, EntityHitResult hit);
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
        MinecraftForge.EVENT_BUS.addListener(UseEntityCallback::onUse);
    }

    private static void onUse(PlayerInteractEvent.EntityInteract ev) {
        for (Callback c : LISTENERS) {
            // Callbacks always receive null for hit from this adapter, so any use of it needs a
            // null check; player, level, hand and target come straight from the event.
            InteractionResult r = c.interact(ev.getEntity(), ev.getLevel(), ev.getHand(),
                    ev.getTarget(), null);
            if (r != InteractionResult.PASS) {
                ev.setCanceled(true);
                ev.setCancellationResult(r);
                return;
            }
        }
    }
}
