// Stand-in for Minecraft's BodyRotationControl: plain, only what the mod calls.
package net.minecraft.world.entity.ai.control;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;

public class BodyRotationControl {
	private final Mob mob;

	public BodyRotationControl(Mob mob) {
		this.mob = mob;
	}

	/** While moving the body turns to the heading; the head stays within 75 degrees of the body. */
	public void clientTick() {
		double dx = mob.getX() - mob.xo, dz = mob.getZ() - mob.zo;
		if (dx * dx + dz * dz > 2.5E-7) {
			mob.yBodyRot = mob.getYRot();
			return;
		}
		float d = Mth.wrapDegrees(mob.yHeadRot - mob.yBodyRot);
		if (d < -75.0F) mob.yBodyRot = mob.yHeadRot + 75.0F;
		else if (d > 75.0F) mob.yBodyRot = mob.yHeadRot - 75.0F;
	}
}
