// Stand-in for Minecraft's RandomStrollGoal: plain, only what the mod calls.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

public class RandomStrollGoal extends Goal {
	protected final PathfinderMob mob;
	protected final double speedModifier;
	protected final int interval;
	private double wantedX, wantedY, wantedZ;

	public RandomStrollGoal(PathfinderMob mob, double speedModifier) {
		this(mob, speedModifier, 120);
	}

	public RandomStrollGoal(PathfinderMob mob, double speedModifier, int interval) {
		this.mob = mob;
		this.speedModifier = speedModifier;
		this.interval = interval;
		setFlags(EnumSet.of(Flag.MOVE));
	}

	@Override
	public boolean canUse() {
		// Minecraft also skips mobs that have been idle for 100 or more ticks and shortens the
		// interval by its tick-delay scaling.
		if (mob.isVehicle() || mob.getRandom().nextInt(interval) != 0) return false;
		Vec3 p = getPosition();
		if (p == null) return false;
		wantedX = p.x;
		wantedY = p.y;
		wantedZ = p.z;
		return true;
	}

	/** A random spot within 10 blocks (inside the mob's home, if it has one). */
	@Nullable
	protected Vec3 getPosition() {
		for (int i = 0; i < 10; i++) {
			BlockPos p = mob.blockPosition().offset(mob.getRandom().nextInt(21) - 10, mob.getRandom().nextInt(7) - 3,
					mob.getRandom().nextInt(21) - 10);
			if (mob.isWithinHome(p)) return Vec3.atBottomCenterOf(p);
		}
		return null;
	}

	@Override
	public boolean canContinueToUse() { return !mob.getNavigation().isDone() && !mob.isVehicle(); }

	@Override
	public void start() { mob.getNavigation().moveTo(wantedX, wantedY, wantedZ, speedModifier); }

	@Override
	public void stop() { mob.getNavigation().stop(); }
}
