// Stand-in for Minecraft's AbstractArrow: plain, only what the mod calls (flight, block and entity hits).
package net.minecraft.world.entity.projectile.arrow;

import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public abstract class AbstractArrow extends Projectile {
	protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) {
		super(type, level);
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {}

	protected abstract ItemStack getDefaultPickupItem();

	@Override
	protected double getDefaultGravity() { return 0.05; }

	protected float getWaterInertia() { return 0.6F; }

	/**
	 * One tick of flight: the step is clipped against blocks (level.clip) and then against
	 * entities up to that point; an entity hit goes to onHitEntity, else a block hit to
	 * onHitBlock; otherwise the arrow moves, turns along its path, slows and falls.
	 */
	@Override
	public void tick() {
		super.tick();
		Vec3 v = getDeltaMovement();
		Vec3 from = position(), to = from.add(v);
		BlockHitResult bh = level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
		boolean blockHit = bh.getType() != HitResult.Type.MISS;
		Vec3 end = blockHit ? bh.getLocation() : to;
		EntityHitResult eh = ProjectileUtil.getEntityHitResult(level(), this, from, end,
				getBoundingBox().expandTowards(v).inflate(1.0), this::canHitEntity);
		if (eh != null) onHitEntity(eh);
		else if (blockHit) onHitBlock(bh);
		if (isRemoved() || blockHit) return;
		setPos(to);
		double h = Math.sqrt(v.x * v.x + v.z * v.z);
		setYRot((float) (Mth.atan2(v.x, v.z) * (180F / Math.PI)));
		setXRot((float) (Mth.atan2(v.y, h) * (180F / Math.PI)));
		float inertia = isInWater() ? getWaterInertia() : 0.99F;
		setDeltaMovement(v.scale(inertia).add(0, -getGravity(), 0));
	}
}
