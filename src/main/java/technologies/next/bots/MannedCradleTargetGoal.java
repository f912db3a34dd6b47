package technologies.next.bots;

import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;

/** Targets cradles only while they are manned (ridden or remotely driven),
 *  optionally narrowed further by an extra selector. */
public final class MannedCradleTargetGoal extends NearestAttackableTargetGoal<CradleEntity> {
    public MannedCradleTargetGoal(net.minecraft.world.entity.Mob mob,
                           net.minecraft.world.entity.ai.targeting.TargetingConditions.Selector extraGate) {
        // Rechecks every 10 ticks, requires line of sight but not a reachable path. A null
        // extraGate leaves only the manned check.
        super(mob, CradleEntity.class, 10, true, false,
                (t, sl) -> isManned(t) && (extraGate == null || extraGate.test(t, sl)));
    }

    /**
     * The selector only filters at acquisition, so being manned is checked again each tick to
     * release a cradle once its rider leaves.
     */
    @Override
    public boolean canContinueToUse() {
        // Drop the target as soon as the cradle is no longer manned.
        return isManned(mob.getTarget()) && super.canContinueToUse();
    }

    private static boolean isManned(net.minecraft.world.entity.LivingEntity t) {
        // A null or non-cradle target fails the instanceof and counts as unmanned.
        return t instanceof CradleEntity c && (c.isVehicle() || c.remoteDrive() != null);
    }
}
