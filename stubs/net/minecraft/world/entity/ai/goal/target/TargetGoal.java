// Stand-in for Minecraft's TargetGoal: plain, only what the mod calls.
package net.minecraft.world.entity.ai.goal.target;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;

public abstract class TargetGoal extends Goal {
	protected final Mob mob;
	protected final boolean mustSee;
	private int unseenTicks;

	/**
	 * mustReach is ignored here, while Minecraft's TargetGoal uses it to drop targets that no path
	 * reaches.
	 */
	public TargetGoal(Mob mob, boolean mustSee, boolean mustReach) {
		this.mob = mob;
		this.mustSee = mustSee;
	}

	protected double getFollowDistance() {
		return mob.getAttributeValue(Attributes.FOLLOW_RANGE);
	}

	@Override
	public boolean canContinueToUse() {
		LivingEntity t = mob.getTarget();
		if (t == null || !t.isAlive() || !t.canBeSeenAsEnemy()) return false;
		if (t instanceof Player p && (p.isSpectator() || p.isCreative())) return false;
		double d = getFollowDistance();
		if (mob.distanceToSqr(t) > d * d) return false;
		if (mustSee) {
			if (mob.hasLineOfSight(t)) unseenTicks = 0;
			else if (++unseenTicks > 60) return false;
		}
		return true;
	}

	@Override
	public void start() { unseenTicks = 0; }

	@Override
	public void stop() { mob.setTarget(null); }
}
