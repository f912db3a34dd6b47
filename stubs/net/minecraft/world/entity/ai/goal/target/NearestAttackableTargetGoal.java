// Stand-in for Minecraft's NearestAttackableTargetGoal: plain, only what the mod calls.
package net.minecraft.world.entity.ai.goal.target;

import java.util.EnumSet;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;
import net.minecraft.world.phys.AABB;
import org.jetbrains.annotations.Nullable;

public class NearestAttackableTargetGoal<T extends LivingEntity> extends TargetGoal {
	protected final Class<T> targetType;
	protected final int randomInterval;
	@Nullable protected LivingEntity target;
	protected TargetingConditions targetConditions;

	public NearestAttackableTargetGoal(Mob mob, Class<T> targetType, boolean mustSee) {
		this(mob, targetType, 10, mustSee, false, null);
	}

	public NearestAttackableTargetGoal(Mob mob, Class<T> targetType, int randomInterval, boolean mustSee, boolean mustReach,
			@Nullable TargetingConditions.Selector selector) {
		super(mob, mustSee, mustReach);
		this.targetType = targetType;
		// The interval is kept as given here, whereas Minecraft stores it through
		// reducedTickDelay, halved and rounded up.
		this.randomInterval = randomInterval;
		setFlags(EnumSet.of(Flag.TARGET));
		targetConditions = TargetingConditions.forCombat().range(getFollowDistance()).selector(selector);
		if (!mustSee) targetConditions.ignoreLineOfSight();
	}

	@Override
	public boolean canUse() {
		if (randomInterval > 0 && mob.getRandom().nextInt(randomInterval) != 0) return false;
		findTarget();
		return target != null;
	}

	protected AABB getTargetSearchArea(double distance) {
		return mob.getBoundingBox().inflate(distance, 4.0, distance);
	}

	/** The nearest entity of the target class that passes the conditions. */
	protected void findTarget() {
		target = null;
		if (!(mob.level() instanceof ServerLevel sl)) return;
		targetConditions.range(getFollowDistance());
		double best = Double.MAX_VALUE;
		for (T e : sl.getEntitiesOfClass(targetType, getTargetSearchArea(getFollowDistance()), e -> true)) {
			double d = mob.distanceToSqr(e);
			if (d < best && targetConditions.test(sl, mob, e)) {
				best = d;
				target = e;
			}
		}
	}

	@Override
	public void start() {
		mob.setTarget(target);
		super.start();
	}
}
