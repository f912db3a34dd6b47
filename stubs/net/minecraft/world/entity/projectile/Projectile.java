// Stand-in for Minecraft's Projectile: plain, only what the mod calls.
package net.minecraft.world.entity.projectile;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

public abstract class Projectile extends Entity {
	@Nullable private UUID ownerId;
	@Nullable private Entity owner;
	private boolean leftOwner;

	protected Projectile(EntityType<? extends Projectile> type, Level level) {
		super(type, level);
	}

	public void setOwner(@Nullable Entity owner) {
		this.owner = owner;
		this.ownerId = owner == null ? null : owner.getUUID();
	}

	@Nullable
	public Entity getOwner() {
		if (owner != null && !owner.isRemoved()) return owner;
		if (ownerId != null && level() instanceof ServerLevel sl) owner = sl.getEntity(ownerId);
		return owner;
	}

	/** Leaves the owner behind once the projectile no longer touches it. */
	@Override
	public void tick() {
		if (!leftOwner) {
			Entity o = getOwner();
			// Only the owner's own box, grown by one block, is tested here; Minecraft tests every
			// pickable entity in the owner's vehicle stack, with their boxes not grown.
			leftOwner = o == null || !o.getBoundingBox().inflate(1.0).intersects(getBoundingBox().expandTowards(getDeltaMovement()).inflate(1.0));
		}
		super.tick();
	}

	protected boolean canHitEntity(Entity target) {
		if (target.isSpectator() || !target.isAlive() || !target.isPickable()) return false;
		Entity o = getOwner();
		return o == null || leftOwner || !o.isPassengerOfSameVehicle(target);
	}

	/** Aims along (x, y, z) at the given speed, spread by the inaccuracy. */
	public void shoot(double x, double y, double z, float velocity, float inaccuracy) {
		Vec3 v = new Vec3(x, y, z).normalize().add(random.nextGaussian() * 0.0075 * inaccuracy,
				random.nextGaussian() * 0.0075 * inaccuracy, random.nextGaussian() * 0.0075 * inaccuracy).scale(velocity);
		setDeltaMovement(v);
		double h = Math.sqrt(v.x * v.x + v.z * v.z);
		setYRot((float) (Mth.atan2(v.x, v.z) * (180F / Math.PI)));
		setXRot((float) (Mth.atan2(v.y, h) * (180F / Math.PI)));
		yRotO = getYRot();
		xRotO = getXRot();
	}

	protected void onHitEntity(EntityHitResult hit) {}

	/**
	 * Empty here; in Minecraft the base method lets the struck block react, such as a bell ringing
	 * or a target block giving off power.
	 */
	protected void onHitBlock(BlockHitResult hit) {}

	@Override
	public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
		return false;
	}

	@Override
	protected void addAdditionalSaveData(ValueOutput output) {
		if (ownerId != null) output.store("Owner", UUIDUtil.CODEC, ownerId);
		if (leftOwner) output.putBoolean("LeftOwner", true);
	}

	@Override
	protected void readAdditionalSaveData(ValueInput input) {
		ownerId = input.read("Owner", UUIDUtil.CODEC).orElse(null);
		owner = null;
		leftOwner = input.getBooleanOr("LeftOwner", false);
	}
}
