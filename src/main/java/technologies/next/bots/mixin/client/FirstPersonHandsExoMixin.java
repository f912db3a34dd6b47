package technologies.next.bots.mixin.client;

import net.minecraft.client.renderer.FirstPersonHandsAndItemsRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

/** First person: the exo-frame's guns and arm around vanilla's hands and
 * held items. */
@Mixin(FirstPersonHandsAndItemsRenderer.class)
public abstract class FirstPersonHandsExoMixin {

	/**
	 * Vanilla's own arm drawer, reused for the arm callback and for the held-item arm.
	 */
	@Shadow
	protected abstract void renderPlayerArm(com.mojang.blaze3d.vertex.PoseStack ms,
											net.minecraft.client.renderer.SubmitNodeCollector out, int light,
											float equipProgress, float swingProgress,
											net.minecraft.world.entity.HumanoidArm arm,
											net.minecraft.client.renderer.state.level.PlayerRenderState prs);

	/** Before vanilla's hands: set up the first-person exo pose and draw
	 * the guns. */
	@org.spongepowered.asm.mixin.injection.Inject(method = "submitHandsWithItems",
		at = @At("HEAD"), require = 1)
	private void vectorbots$exoGuns(float f, com.mojang.blaze3d.vertex.PoseStack ms,
									net.minecraft.client.renderer.SubmitNodeCollector out,
									net.minecraft.client.renderer.state.level.PlayerRenderState prs,
									net.minecraft.client.renderer.state.level.FirstPersonHandsAndItemsRenderState st,
									org.spongepowered.asm.mixin.injection.callback.CallbackInfo ci) {
		var mc = net.minecraft.client.Minecraft.getInstance();
		// With no local player, the pose setup and the guns are skipped; the RETURN hook checks
		// the same condition, so begin and finish stay paired.
		if (mc.player == null)
			return;
		float td = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
		// Light is sampled at the local player's position.
		int light = mc.getEntityRenderDispatcher().getPackedLightCoords(mc.player, td);
		technologies.next.bots.client.ExoFrameRenderer.beginFirstPerson(ms, mc.player, td, light);
		// the guns go into their own recording buffer, then are flushed
		// to the collector.
		var rb = new technologies.next.bots.client.RecBuffers();
		technologies.next.bots.client.ExoFrameRenderer.renderFirstPersonGuns(ms, rb, mc.player, td, light);
		// The guns are flushed before vanilla submits its hands.
		rb.flush(ms, out);
	}

	@org.spongepowered.asm.mixin.injection.Inject(method = "submitHandsWithItems",
		at = @At("RETURN"), require = 1)
	private void vectorbots$exoArmsLast(float f, com.mojang.blaze3d.vertex.PoseStack ms,
										net.minecraft.client.renderer.SubmitNodeCollector out,
										net.minecraft.client.renderer.state.level.PlayerRenderState prs,
										net.minecraft.client.renderer.state.level.FirstPersonHandsAndItemsRenderState st,
										org.spongepowered.asm.mixin.injection.callback.CallbackInfo ci) {
		// After vanilla's hands: finish the first-person exo pass, with a
		// callback that draws the right player arm.
		var mc = net.minecraft.client.Minecraft.getInstance();
		// This matches the HEAD check, so finishFirstPerson runs only after beginFirstPerson did.
		if (mc.player == null)
			return;
		float td = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
		int light = mc.getEntityRenderDispatcher().getPackedLightCoords(mc.player, td);
		// The callback always draws the RIGHT arm, with zero equip and swing progress, whatever
		// the player's main arm is.
		technologies.next.bots.client.ExoFrameRenderer.finishFirstPerson(ms, out, prs.avatarRenderState, () -> {
			renderPlayerArm(ms, out, light, 0f, 0f, net.minecraft.world.entity.HumanoidArm.RIGHT, prs);
		});
	}

	/** Held items: when the exo owns the arm and isn't aiming, a non-empty
	 * main hand also draws the player arm. */
	@org.spongepowered.asm.mixin.injection.Inject(method = "submitArmWithItem",
		at = @At("RETURN"), require = 1)
	private void vectorbots$exoArmWithItem(
		net.minecraft.client.renderer.state.level.PlayerRenderState prs,
		net.minecraft.client.renderer.state.level.FirstPersonHandsAndItemsRenderState st,
		float pitch, float swayAmt, net.minecraft.world.InteractionHand hand, float swing,
		net.minecraft.world.item.ItemStack item, float equip,
		com.mojang.blaze3d.vertex.PoseStack ms,
		net.minecraft.client.renderer.SubmitNodeCollector out, int light,
		org.spongepowered.asm.mixin.injection.callback.CallbackInfo ci) {
		var mc = net.minecraft.client.Minecraft.getInstance();
		// The arm is added only for a main hand holding something, with the exo owning the arm and
		// no aim active; every other case keeps vanilla's result.
		if (mc.player == null || hand != net.minecraft.world.InteractionHand.MAIN_HAND
			|| item.isEmpty() || !technologies.next.bots.client.ExoFrameRenderer.ownsArm(mc.player)
			|| technologies.next.bots.client.ExoFrameRenderer.aimActive())
			return;
		// Push and pop keep renderPlayerArm's transforms from leaking into later submits.
		ms.pushPose();
		// The player's main-arm side and vanilla's equip and swing progress are used, so the arm
		// moves with the item.
		renderPlayerArm(ms, out, light, equip, swing, mc.player.getMainArm(), prs);
		ms.popPose();
	}

	/** While aiming with an owned arm, the off hand and any non-empty
	 * main hand are not drawn at all. */
	@org.spongepowered.asm.mixin.injection.Inject(method = "submitArmWithItem",
		at = @At("HEAD"), cancellable = true, require = 1)
	private void vectorbots$exoAimHands(
		net.minecraft.client.renderer.state.level.PlayerRenderState prs,
		net.minecraft.client.renderer.state.level.FirstPersonHandsAndItemsRenderState st,
		float pitch, float swayAmt, net.minecraft.world.InteractionHand hand, float swing,
		net.minecraft.world.item.ItemStack item, float equip,
		com.mojang.blaze3d.vertex.PoseStack ms,
		net.minecraft.client.renderer.SubmitNodeCollector out, int light,
		org.spongepowered.asm.mixin.injection.callback.CallbackInfo ci) {
		var mc = net.minecraft.client.Minecraft.getInstance();
		// Aiming hides the off hand even when it is empty, but the main hand only when it holds
		// something. Cancelling at HEAD also skips the RETURN hook on this method.
		if (mc.player != null && technologies.next.bots.client.ExoFrameRenderer.aimActive()
			&& technologies.next.bots.client.ExoFrameRenderer.ownsArm(mc.player)
			&& (hand == net.minecraft.world.InteractionHand.OFF_HAND || !item.isEmpty()))
			ci.cancel();
	}
}
