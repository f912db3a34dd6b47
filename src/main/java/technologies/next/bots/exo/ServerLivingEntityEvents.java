/*
 * Lets registered AllowDamage callbacks veto damage by listening to Forge's LivingAttackEvent. The
 * static initializer hooks onAttack to the event bus when the class loads. Callbacks registered
 * through ALLOW_DAMAGE are then asked in registration order, and the first false cancels the event
 * and skips the rest.
 */
package technologies.next.bots.exo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingAttackEvent;

public final class ServerLivingEntityEvents {

    private static final List<AllowDamage> ALLOW = new CopyOnWriteArrayList<>();

    @FunctionalInterface
    public interface AllowDamage {
        /** {@code false} cancels the damage. */
        boolean allowDamage(LivingEntity entity, DamageSource source, float amount);
    }

    public static final class Registrar {
        private Registrar() {
        }

        public void register(AllowDamage a) {
            ALLOW.add(a);
        }
    }

    public static final Registrar ALLOW_DAMAGE = new Registrar();

    static {
        MinecraftForge.EVENT_BUS.addListener(ServerLivingEntityEvents::onAttack);
    }

    private ServerLivingEntityEvents() {
    }

    private static void onAttack(LivingAttackEvent e) {
        LivingEntity le = e.getEntity();
        // Returns early when the entity's level has the f_46443_ flag set, so only levels without
        // that flag reach the callbacks.
        if (le.m_9236_().f_46443_) {
            return;
        }
        for (AllowDamage a : ALLOW) {
            if (!a.allowDamage(le, e.getSource(), e.getAmount())) {
                e.setCanceled(true);
                return;
            }
        }
    }
}
