// Stand-in for Minecraft's DismountHelper: plain, only what the mod calls.
package net.minecraft.world.entity.vehicle;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

public final class DismountHelper {
	private DismountHelper() {}

	/** A floor height the passenger can stand on: finite and within the block. */
	public static boolean isBlockFloorValid(double floorHeight) {
		return !Double.isInfinite(floorHeight) && floorHeight < 1.0;
	}

	public static boolean canDismountTo(Level level, LivingEntity passenger, AABB box) {
		return level.noCollision(passenger, box);
	}
}
