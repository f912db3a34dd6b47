package technologies.next.bots.mixin.client;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Camera control for remote operation, cradle seats, the big mech's
 *  third-person distance and the zoom effects. */
@Mixin(Camera.class)
public abstract class CameraMixin {

	@Shadow
	protected abstract void setPosition(double x, double y, double z);

	@Shadow
	protected abstract void setRotation(float yaw, float pitch);

	/** The camera counts as detached while a remote view is active. */
	@Inject(method = "isDetached", at = @At("HEAD"), cancellable = true)
	private void vectorbots$remoteDetached(CallbackInfoReturnable<Boolean> cir) {
		// This only ever forces true; with no remote view active, vanilla decides.
		if (technologies.next.bots.client.RemoteClient.active()) cir.setReturnValue(true);
	}

	/**
	 * RETURN: this scales vanilla's final FOV, including its own effects.
	 */
	@Inject(method = "calculateFov", at = @At("RETURN"), cancellable = true)
	private void vectorbots$cradleZoom(float tickDelta, CallbackInfoReturnable<Float> cir) {
		// cradle zoom AND the remote view's zoom — both scale the
		// vanilla FOV.
		double k = technologies.next.bots.client.CradleClient.zoom(tickDelta)
			* technologies.next.bots.client.RemoteClient.zoom(tickDelta);
		// An exact 1.0 leaves vanilla's value untouched. For example, zooms of 0.5 and 0.8 give k
		// = 0.4, so 70° becomes 28°.
		if (k != 1.0) cir.setReturnValue((float) (cir.getReturnValueF() * k));
	}

	/** The third-person camera distance is 2.4× while riding a
	 *  CradleHEntity. */
	@org.spongepowered.asm.mixin.injection.ModifyVariable(method = "getMaxZoom",
		at = @At("HEAD"), argsOnly = true)
	private float vectorbots$bigMechDistance(float desired) {
		var mc = net.minecraft.client.Minecraft.getInstance();
		var cam = mc.getCameraEntity();
		// For example, a desired distance of 4.0 becomes 9.6 blocks. Other vehicles, or no camera
		// entity, keep the distance as passed.
		return cam != null && cam.getVehicle()
			instanceof technologies.next.bots.CradleHEntity
			? desired * 2.4f : desired;
	}

	@Inject(method = "update", at = @At("TAIL"))
	private void vectorbots$remoteView(DeltaTracker dt, CallbackInfo ci) {
        // Without a remote view, only the cradle seat case is handled.
        if (!technologies.next.bots.client.RemoteClient.active()) {
			// The local player seated in a cradle, in first person: place
			// the camera at the cradle's eye.
			net.minecraft.world.entity.Entity c = net.minecraft.client.Minecraft.getInstance().getCameraEntity();
			// This applies only in first person and only to the local player's own seat; a
			// spectated entity in a cradle is left to vanilla.
			if (!((Camera) (Object) this).isDetached() && c != null
					&& c.getVehicle() instanceof technologies.next.bots.CradleEntity ce
					&& c == net.minecraft.client.Minecraft.getInstance().player) {
				net.minecraft.world.phys.Vec3 e = ce.remoteEye(dt.getGameTimeDeltaPartialTick(true));
				// Only the position moves; rotation stays vanilla's.
				setPosition(e.x, e.y, e.z);
			}
			vectorbots$cradleKick(dt.getGameTimeDeltaPartialTick(true));
            return;
        }
		float tickDelta = dt.getGameTimeDeltaPartialTick(true);
        net.minecraft.world.phys.Vec3 eye = technologies.next.bots.client.RemoteClient.eye(tickDelta);
        net.minecraft.world.entity.Entity focusedEntity = net.minecraft.client.Minecraft.getInstance().getCameraEntity();
        // With no eye or no camera entity, the camera keeps vanilla's placement.
        if (eye == null || focusedEntity == null) return;

        // Preserve the camera's own interpolated look, but position it at the
        // remote eye instead of the operator's body.
        float yaw = focusedEntity.getViewYRot(tickDelta);
        float pitch = focusedEntity.getViewXRot(tickDelta);

        // Blend position and look toward the artillery view by its
        // blend factor.
        float k = technologies.next.bots.client.ArtyView.blend(tickDelta);
        // camPos is asked for only when the blend is above zero; a null result also leaves the
        // remote eye as it is.
        net.minecraft.world.phys.Vec3 top = k > 0
			? technologies.next.bots.client.ArtyView.camPos(tickDelta) : null;
        if (top != null) {
            eye = eye.lerp(top, k);
			// rotLerp takes the short way round, so blending from 350° to 10° passes through 0°.
			yaw = net.minecraft.util.Mth.rotLerp(k, yaw,
				technologies.next.bots.client.ArtyView.viewYaw());
            // Pitch is blended with a plain lerp, without wrapping.
            pitch = net.minecraft.util.Mth.lerp(k, pitch,
				technologies.next.bots.client.ArtyView.viewPitch());
        }

        // At k = 1 the camera sits fully at the artillery view.
        setPosition(eye.x, eye.y, eye.z);
        setRotation(yaw, pitch);
		vectorbots$cradleKick(tickDelta);
    }

	/** The cradle's recoil kick and landing shake (CradleClient.applyCamera) and a nearby stomp (NightjarShake.apply) turn the view as set. */
	private void vectorbots$cradleKick(float tickDelta) {
		com.mojang.blaze3d.vertex.PoseStack ms = new com.mojang.blaze3d.vertex.PoseStack();
		technologies.next.bots.client.CradleClient.applyCamera(ms, tickDelta);
		technologies.next.bots.client.NightjarShake.apply(ms, tickDelta);
		((Camera) (Object) this).rotation().mul(ms.last().pose().getNormalizedRotation(new org.joml.Quaternionf()).conjugate());
	}
}
