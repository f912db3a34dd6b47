// Stand-in for Minecraft's TargetingConditions: plain, only what the mod calls.
package net.minecraft.world.entity.ai.targeting;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import org.jetbrains.annotations.Nullable;

public class TargetingConditions {
	@FunctionalInterface
	public interface Selector {
		boolean test(LivingEntity target, ServerLevel level);
	}

	private double range = -1.0;
	private boolean checkLineOfSight = true;
	@Nullable private Selector selector;

	private TargetingConditions() {}

	public static TargetingConditions forCombat() { return new TargetingConditions(); }

	public TargetingConditions range(double range) {
		this.range = range;
		return this;
	}

	public TargetingConditions ignoreLineOfSight() {
		checkLineOfSight = false;
		return this;
	}

	public TargetingConditions selector(@Nullable Selector selector) {
		this.selector = selector;
		return this;
	}

	public boolean test(ServerLevel level, @Nullable LivingEntity attacker, LivingEntity target) {
		if (attacker == target || !target.isAlive() || target.isSpectator()) return false;
		if (!target.canBeSeenAsEnemy() || attacker != null && attacker.isPassengerOfSameVehicle(target)) return false;
		if (selector != null && !selector.test(target, level)) return false;
		if (attacker != null) {
			// Range here is the plain distance; Minecraft scales it by the target's visibility to
			// the attacker and never lets it fall below two blocks.
			if (range > 0 && attacker.distanceToSqr(target) > range * range) return false;
			if (checkLineOfSight && attacker instanceof Mob m && !m.hasLineOfSight(target)) return false;
		}
		return true;
	}
}
