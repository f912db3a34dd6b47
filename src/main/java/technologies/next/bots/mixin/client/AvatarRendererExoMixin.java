package technologies.next.bots.mixin.client;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** Exo-frame rendering on player avatars: the root transform, the arm
 *  hooks for the first-person item pass, and the outer skin layers shown
 *  while the suit is worn. */
@Mixin(net.minecraft.client.renderer.entity.player.AvatarRenderer.class)
public abstract class AvatarRendererExoMixin {

	/** Applies the exo pose transform for client players. */
	@org.spongepowered.asm.mixin.injection.Inject(method = "setupRotations(Lnet/minecraft/client/renderer/entity/state/AvatarRenderState;Lcom/mojang/blaze3d/vertex/PoseStack;FF)V", at = @At("TAIL"))
	private void vectorbots$exoRoot(
		net.minecraft.client.renderer.entity.state.AvatarRenderState st,
		com.mojang.blaze3d.vertex.PoseStack ms, float bodyRot, float s,
		org.spongepowered.asm.mixin.injection.callback.CallbackInfo ci) {
		// The render state carries only an entity id, so the live player is looked up again.
		var mc = net.minecraft.client.Minecraft.getInstance();
		// With no level loaded, or an entity that isn't a client player, no exo transform is
		// applied.
		if (mc.level != null && mc.level.getEntity(st.id)
			instanceof net.minecraft.client.player.AbstractClientPlayer p) {
			technologies.next.bots.client.ExoPose.applyTransform(ms, p,
				mc.getDeltaTracker().getGameTimeDeltaPartialTick(false));
		}
	}

	/** Brackets the hand render so the exo arm can be drawn around it;
	 *  the flag passed tells whether it is the right arm. */
	@org.spongepowered.asm.mixin.injection.Inject(method = "renderHand", at = @At("HEAD"), require = 1)
	private void vectorbots$exoArmBegin(com.mojang.blaze3d.vertex.PoseStack ms,
										net.minecraft.client.renderer.SubmitNodeCollector out, int light,
										net.minecraft.resources.Identifier skin,
										net.minecraft.client.model.geom.ModelPart arm, boolean sleeve,
										org.spongepowered.asm.mixin.injection.callback.CallbackInfo ci) {
		// exo arm setup only during the item pass
		if (technologies.next.bots.client.ExoFrameRenderer.inItem)
		technologies.next.bots.client.ExoFrameRenderer.armBegin(ms, arm,
			arm == ((net.minecraft.client.model.player.PlayerModel)
				(Object) ((net.minecraft.client.renderer.entity.player.AvatarRenderer)
					(Object) this).getModel()).rightArm);
	}

	/**
	 * Runs after vanilla's arm is submitted. This is called whether or not the item pass is
	 * active. The right-arm flag is worked out as in armBegin, by identity with the model's
	 * rightArm part.
	 */
	@org.spongepowered.asm.mixin.injection.Inject(method = "renderHand", at = @At("TAIL"), require = 1)
	private void vectorbots$exoArmEnd(com.mojang.blaze3d.vertex.PoseStack ms,
									  net.minecraft.client.renderer.SubmitNodeCollector out, int light,
									  net.minecraft.resources.Identifier skin,
									  net.minecraft.client.model.geom.ModelPart arm,
									  boolean sleeve,
									  org.spongepowered.asm.mixin.injection.callback.CallbackInfo ci) {
		// Here the light and collector are passed as well, so the exo arm is drawn at the end.
		technologies.next.bots.client.ExoFrameRenderer.armEnd(ms, out, light, arm,
			arm == ((net.minecraft.client.model.player.PlayerModel)
				(Object) ((net.minecraft.client.renderer.entity.player.AvatarRenderer)
					(Object) this).getModel()).rightArm);
	}

	/**
	 * TAIL: these flags override the layer visibility vanilla has just filled in.
	 */
	@org.spongepowered.asm.mixin.injection.Inject(method = "extractRenderState(Lnet/minecraft/world/entity/Avatar;Lnet/minecraft/client/renderer/entity/state/AvatarRenderState;F)V", at = @At("TAIL"))
	private void vectorbots$exoLayers(net.minecraft.world.entity.Avatar av,
									  net.minecraft.client.renderer.entity.state.AvatarRenderState st, float td,
									  org.spongepowered.asm.mixin.injection.callback.CallbackInfo ci) {
		// Avatars that aren't players keep vanilla's flags.
		if (av instanceof net.minecraft.world.entity.player.Player p) {
		// The wearing check comes first, so a helmet worn with the suit shows the hat rather than
		// hiding it.
		if (technologies.next.bots.exo.ExoItems.worn(p) && !p.isSpectator()) {
			// IN the suit: every outer layer, plus the hat when the
			// helmet is on. Spectators are left to vanilla.
			st.showJacket = st.showLeftSleeve = st.showRightSleeve = true;
			st.showLeftPants = st.showRightPants = true;
			// Without the helmet, the hat flag stays as vanilla set it.
			if (technologies.next.bots.exo.ExoItems.helmet(p))
				st.showHat = true;
		} else if (technologies.next.bots.exo.ExoItems.helmet(p) && !p.isSpectator()) {
			// OUTSIDE the suit with the helmet on: hide the hat layer.
			st.showHat = false;
		}
		}
	}
}
