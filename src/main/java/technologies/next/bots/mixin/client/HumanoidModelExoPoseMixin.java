/*
 * At the end of the humanoid model's animation setup, the render state's entity id is resolved to
 * a client player, and the model, state, player and walk animation values go to ExoPose, so the
 * exo angles land after vanilla's posing.
 */
package technologies.next.bots.mixin.client;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Applies the exo pose angles after setupAnim, for avatar render states
 *  whose entity is a client player. */
@Mixin(HumanoidModel.class)
public abstract class HumanoidModelExoPoseMixin {

	@Inject(method = "setupAnim(Lnet/minecraft/client/renderer/entity/state/HumanoidRenderState;)V", at = @At("TAIL"))
	private void vectorbots$exoPose(HumanoidRenderState st, CallbackInfo ci) {
		// Other humanoid render states are skipped and keep vanilla's pose.
		if (!(st instanceof net.minecraft.client.renderer.entity.state.AvatarRenderState a)) return;
		var mc = net.minecraft.client.Minecraft.getInstance();
		// With no level loaded, or an id that is not a client player, nothing changes.
		if (mc.level != null && mc.level.getEntity(a.id)
			instanceof net.minecraft.client.player.AbstractClientPlayer p)
			technologies.next.bots.client.ExoPose.applyAngles(
				(HumanoidModel<?>) (Object) this, st, p, st.walkAnimationPos, st.walkAnimationSpeed);
	}

}
