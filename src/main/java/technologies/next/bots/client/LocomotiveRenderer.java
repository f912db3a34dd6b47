package technologies.next.bots.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.WeakHashMap;

import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

import technologies.next.bots.rail.LocomotiveEntity;

/** Renders a locomotive's head (via TrainDraw) facing its interpolated heading and pitch. */
public class LocomotiveRenderer extends LegacyEntityRenderer<LocomotiveEntity> {
	private static final Identifier TEX = TrainMesh.SHEET;

	public LocomotiveRenderer(EntityRendererProvider.Context ctx) {
		super(ctx);
		this.shadowRadius = 1.5F;
	}

	@Override public Identifier getTextureLocation(LocomotiveEntity entity) {
		return TEX;
	}
	/**
	 * Always true, so the locomotive is drawn even outside the view frustum.
	 */
	@Override public boolean shouldRender(LocomotiveEntity entity, Frustum frustum, double camX, double camY, double camZ, float c) {
		return true;
	}

	/** Per-entity store of (last seen value, tick it last changed), two ints per slot. */
	private static final WeakHashMap<Object, int[]> SEEN = new WeakHashMap<>();
	static float since(Object key, int slot, int value, int tickCount, float partialTicks) {
		// Ticks since `slot`'s value last changed, plus the partial tick. A fresh entry reads as long ago;
		// its first value is only recorded, not counted as a change.
		int[] s = SEEN.computeIfAbsent(key, k -> new int[]{Integer.MIN_VALUE, -100, Integer.MIN_VALUE, -100});
		// Integer.MIN_VALUE marks an unseen slot, so a real value equal to it is treated as
		// first-seen every call. Example: a fresh entry at tick 20 with partial 0.5 gives 20 + 100
		// + 0.5 = 120.5. After a change at tick 50, tick 53 with partial 0.25 gives 3.25.
		if (s[slot * 2] == Integer.MIN_VALUE) s[slot * 2] = value;
		else if (s[slot * 2] != value) { s[slot * 2] = value; s[slot * 2 + 1] = tickCount; }
		return (tickCount - s[slot * 2 + 1]) + partialTicks;
	}

	@Override public void render(LocomotiveEntity entity, float entityYaw, float partialTicks,
			PoseStack pose, MultiBufferSource buffers, int light) {
		// rotLerp interpolates the short way across the ±180 wrap, unlike the plain lerp used for
		// pitch.
		float yaw = Mth.rotLerp(partialTicks, entity.facePrev, entity.faceNow);
		float pitch = Mth.lerp(partialTicks, entity.xRotO, entity.getXRot());
		// Lift the rig slightly, then turn it to the interpolated heading and pitch.
		pose.pushPose();
		pose.translate(0.0, 0.05, 0.0);
		pose.rotate(Axis.YP.rotationDegrees(90.0F - yaw));
		pose.rotate(Axis.XP.rotationDegrees(-pitch));

		VertexConsumer consumer = buffers.getBuffer(RenderTypes.entityCutout(TEX));
		// Example: power 12000 gives charge 0.5. Power of 24000 or more gives 1, and any negative
		// power gives 0.
		float charge = Mth.clamp(entity.power() / 24000.0F, 0.0F, 1.0F);
		int mode = entity.mode(), lum;
		// Power is tested before mode, so an unpowered locomotive shows red whatever its mode.
		if (entity.power() <= 0)     lum = 0xFF3A2A;  // no power (red)
		else if (mode == 1)          lum = 0xFFAE3C;  // mode 1 (amber)
		else if (mode == 2)          lum = 0xFF5A3A;  // mode 2 (red-orange)
		else                         lum = 0x58E070;  // otherwise (green)
		// Turret angle relative to the body, and ticks since the shot counter last changed.
		TrainDraw.head(consumer, pose, light, OverlayTexture.NO_OVERLAY, TrainDraw.rel(entity.gunYaw(), yaw, 0.0F), charge, lum,
				since(entity, 0, entity.shots(), entity.tickCount, partialTicks), entity.shots(), entity.odo);
		pose.popPose();
	}
}
