// Stand-in for Minecraft's MeleeAttackGoal: plain, only what the mod calls (walk to the target, hit it every 20 ticks in reach).
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.player.Player;

public class MeleeAttackGoal extends Goal {
	protected final PathfinderMob mob;
	private final double speedModifier;
	private final boolean followingTargetEvenIfNotSeen;
	private int ticksUntilNextPathRecalculation, ticksUntilNextAttack;

	public MeleeAttackGoal(PathfinderMob mob, double speedModifier, boolean followingTargetEvenIfNotSeen) {
		this.mob = mob;
		this.speedModifier = speedModifier;
		this.followingTargetEvenIfNotSeen = followingTargetEvenIfNotSeen;
		setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
	}

	/**
	 * Any living target passes here; Minecraft also checks at most once every 20 ticks and needs a
	 * path to the target or melee reach.
	 */
	@Override
	public boolean canUse() {
		LivingEntity t = mob.getTarget();
		return t != null && t.isAlive();
	}

	@Override
	public boolean canContinueToUse() {
		LivingEntity t = mob.getTarget();
		if (t == null || !t.isAlive()) return false;
		if (!followingTargetEvenIfNotSeen && mob.getNavigation().isDone() && !mob.hasLineOfSight(t)) return false;
		if (!mob.isWithinHome(t.blockPosition())) return false;
		return !(t instanceof Player p) || !p.isSpectator() && !p.isCreative();
	}

	@Override
	public void start() {
		mob.getNavigation().moveTo(mob.getTarget(), speedModifier);
		ticksUntilNextPathRecalculation = 0;
		ticksUntilNextAttack = 0;
	}

	@Override
	public void stop() {
		if (mob.getTarget() instanceof Player p && (p.isSpectator() || p.isCreative())) mob.setTarget(null);
		mob.getNavigation().stop();
	}

	@Override
	public void tick() {
		LivingEntity t = mob.getTarget();
		if (t == null) return;
		mob.getLookControl().setLookAt(t, 30.0F, 30.0F);
		if (--ticksUntilNextPathRecalculation <= 0) {
			// Minecraft also lengthens this delay for far-off targets.
			ticksUntilNextPathRecalculation = 4 + mob.getRandom().nextInt(7);
			mob.getNavigation().moveTo(t, speedModifier);
		}
		ticksUntilNextAttack = Math.max(ticksUntilNextAttack - 1, 0);
		if (ticksUntilNextAttack == 0 && mob.isWithinMeleeAttackRange(t) && mob.hasLineOfSight(t)
				&& mob.level() instanceof ServerLevel sl) {
			ticksUntilNextAttack = 20;
			mob.doHurtTarget(sl, t);
		}
	}
}
