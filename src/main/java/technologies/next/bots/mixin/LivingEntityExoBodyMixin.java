/*
 * Adjusts player movement from ExoLogic.bodyState, which is read fresh on each call. A negative
 * state and a positive state are handled, while zero leaves the vanilla values untouched.
 * Non-player living entities pass through every hook unchanged.
 */
package technologies.next.bots.mixin;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import technologies.next.bots.exo.ExoLogic;

/**
 * Exo body effects: no jumping while degraded; higher jump, +0.5 step and
 * 6-block safe fall when running.
 */
@Mixin(LivingEntity.class)
public abstract class LivingEntityExoBodyMixin {

    /**
     * Runs at RETURN, so the vanilla velocity is already computed. A negative state replaces it
     * with 0, and a positive state adds 0.15 on top.
     */
    @Inject(method = "getJumpVelocity", at = @At("RETURN"), cancellable = true)
    private void vectorbots$exoJump(CallbackInfoReturnable<Float> cir) {
        if ((Object) this instanceof Player p) {
            int s = ExoLogic.bodyState(p);
            if (s < 0) {
                cir.setReturnValue(0f);
            } else if (s > 0) {
                cir.setReturnValue(cir.getReturnValueF() + 0.15f);
            }
        }
    }

    @Inject(method = "getStepHeight", at = @At("RETURN"), cancellable = true)
    private void vectorbots$exoStep(CallbackInfoReturnable<Float> cir) {
        // The check short-circuits, so bodyState is queried only for players.
        if ((Object) this instanceof Player p && ExoLogic.bodyState(p) > 0) {
            cir.setReturnValue(cir.getReturnValueF() + 0.5f);
        }
    }

    /** Computes fall damage as if the fall were 6 blocks shorter. */
    @ModifyVariable(method = "computeFallDamage", at = @At("HEAD"), argsOnly = true, ordinal = 0)
    private float vectorbots$exoSafeFall(float fallDistance) {
        if ((Object) this instanceof Player p && ExoLogic.bodyState(p) > 0) {
            // For example, a 10-block fall is computed as 4, and falls shorter than 6 blocks
            // become negative distances.
            return fallDistance - 6.0f;
        }
        return fallDistance;
    }
}
