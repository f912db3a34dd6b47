/*
 * Bridges Forge's AttackEntityEvent to a list of handlers registered through EVENT. Loading the
 * class subscribes onAttack to the Forge event bus. Each attack then runs the handlers in
 * registration order, and the first one to return FAIL cancels the attack.
 */
package technologies.next.bots.exo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.AttackEntityEvent;

public final class AttackEntityCallback {

    /**
     * Copy-on-write, so a handler added while an attack is being dispatched does not disturb the
     * loop already running.
     */
    private static final List<Handler> HANDLERS = new CopyOnWriteArrayList<>();

    @FunctionalInterface
    public interface Handler {
        InteractionResult interact(Player player, Level level, InteractionHand hand,
                Entity entity, EntityHitResult hit);
    }

    public static final class Registrar {
        private Registrar() {
        }

        public void register(Handler h) {
            HANDLERS.add(h);
        }
    }

    public static final Registrar EVENT = new Registrar();

    static {
        MinecraftForge.EVENT_BUS.addListener(AttackEntityCallback::onAttack);
    }

    private AttackEntityCallback() {
    }

    private static void onAttack(AttackEntityEvent e) {
        Player pl = e.getEntity();
        for (Handler h : HANDLERS) {
            // Hand is always MAIN_HAND and the hit result is always null. Any result other than
            // FAIL moves on to the next handler.
            if (h.interact(pl, pl.m_9236_(), InteractionHand.MAIN_HAND, e.getTarget(), null)
                    == InteractionResult.FAIL) {
                e.setCanceled(true);
                return;
            }
        }
    }
}
