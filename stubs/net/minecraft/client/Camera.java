// Stand-in for Minecraft's Camera: plain, only what the mod calls (and the frame reads). Each frame
// update() places it at the camera entity's eyes, or behind (in front of) it in third person, as far
// as the blocks let it.
package net.minecraft.client;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;

public class Camera {
	private Vec3 position = Vec3.ZERO;
	private float yRot, xRot;
	private final Quaternionf rotation = new Quaternionf();
	private boolean initialized, detached;
	private Entity entity;

	public Camera() {}

	/** Moves the camera for this frame (the camera entity, the camera type, the partial tick). */
	public void update(DeltaTracker deltaTracker) {
		Minecraft mc = Minecraft.getInstance();
		Entity e = mc.getCameraEntity();
		if (e == null || mc.level == null) return;
		float pt = deltaTracker.getGameTimeDeltaPartialTick(true);
		entity = e;
		initialized = true;
		CameraType type = mc.options.getCameraType();
		detached = !type.isFirstPerson();
		setRotation(e.getViewYRot(pt), e.getViewXRot(pt));
		setPosition(Mth.lerp(pt, e.xo, e.getX()), Mth.lerp(pt, e.yo, e.getY()) + e.getEyeHeight(), Mth.lerp(pt, e.zo, e.getZ()));
		if (detached) {
			if (type.isMirrored()) setRotation(yRot + 180.0F, -xRot);
			Vec3 back = Vec3.directionFromRotation(xRot, yRot).scale(-getMaxZoom(4.0F));
			setPosition(position.x + back.x, position.y + back.y, position.z + back.z);
		}
	}

	/** How far back the camera can go, up to maxZoom, before a block is in the way. */
	protected float getMaxZoom(float maxZoom) {
		Vec3 to = position.add(Vec3.directionFromRotation(xRot, yRot).scale(-maxZoom));
		HitResult hit = entity.level().clip(new ClipContext(position, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, entity));
		if (hit.getType() == HitResult.Type.MISS) return maxZoom;
		return (float) Math.max(0.0, hit.getLocation().distanceTo(position) - 0.1);
	}

	/** The field of view for this frame, in degrees. */
	public float calculateFov(float partialTick) {
		return Minecraft.getInstance().options.fov().get().floatValue();
	}

	protected void setPosition(double x, double y, double z) {
		position = new Vec3(x, y, z);
	}

	protected void setRotation(float yRot, float xRot) {
		this.yRot = yRot;
		this.xRot = xRot;
		rotation.rotationYXZ((float) Math.PI - yRot * Mth.DEG_TO_RAD, -xRot * Mth.DEG_TO_RAD, 0.0F);
	}

	public boolean isDetached() { return detached; }

	public boolean isInitialized() { return initialized; }

	public Vec3 position() { return position; }

	public Vec3 getPosition() { return position; }

	public float getYRot() { return yRot; }

	public float getXRot() { return xRot; }

	public Quaternionf rotation() { return rotation; }

	public Entity getEntity() { return entity; }

	/** WATER while the camera is in water. */
	public FogType getFluidInCamera() {
		Minecraft mc = Minecraft.getInstance();
		return initialized && mc.level != null && mc.level.getFluidState(BlockPos.containing(position)).is(FluidTags.WATER) ? FogType.WATER : FogType.NONE;
	}
}
