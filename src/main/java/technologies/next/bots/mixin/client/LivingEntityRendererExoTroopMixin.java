package technologies.next.bots.mixin.client;

import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Notes each render state of a mob wearing the exo, so ExoTroopFeature
 *  draws the suit on it (placed jackets included). */
@Mixin(LivingEntityRenderer.class)
public abstract class LivingEntityRendererExoTroopMixin {

	@Inject(method = "extractRenderState(Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/client/renderer/entity/state/LivingEntityRenderState;F)V", at = @At("TAIL"))
	private void vectorbots$noteTroop(LivingEntity e, LivingEntityRenderState st, float pt, CallbackInfo ci) {
		technologies.next.bots.client.ExoFrameRenderer.noteTroop(st, e);
	}
}
