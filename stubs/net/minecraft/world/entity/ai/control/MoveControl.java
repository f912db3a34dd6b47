// Stand-in for Minecraft's MoveControl: plain, only what the mod calls (turns toward the wanted spot and walks; jumps up steps).
package net.minecraft.world.entity.ai.control;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;

public class MoveControl {
	/**
	 * Minecraft also has STRAFE and JUMPING operations, which this stub lacks.
	 */
	public enum Operation { WAIT, MOVE_TO }

	protected final Mob mob;
	protected double wantedX, wantedY, wantedZ;
	protected double speedModifier;
	protected Operation operation = Operation.WAIT;

	public MoveControl(Mob mob) {
		this.mob = mob;
	}

	public void setWantedPosition(double x, double y, double z, double speed) {
		wantedX = x;
		wantedY = y;
		wantedZ = z;
		speedModifier = speed;
		operation = Operation.MOVE_TO;
	}

	public void tick() {
		if (operation != Operation.MOVE_TO) {
			mob.setZza(0.0F);
			return;
		}
		operation = Operation.WAIT;
		double dx = wantedX - mob.getX(), dy = wantedY - mob.getY(), dz = wantedZ - mob.getZ();
		if (dx * dx + dy * dy + dz * dz < 2.5E-7) {
			mob.setZza(0.0F);
			return;
		}
		float yaw = (float) (Mth.atan2(dz, dx) * (180F / Math.PI)) - 90.0F;
		mob.setYRot(rotlerp(mob.getYRot(), yaw, 90.0F));
		mob.setSpeed((float) (speedModifier * mob.getAttributeValue(Attributes.MOVEMENT_SPEED)));
		mob.setZza(mob.getSpeed());
		double horizontal = Math.sqrt(dx * dx + dz * dz);
		if (dy > mob.maxUpStep() && horizontal < Math.max(1.0F, mob.getBbWidth())) mob.getJumpControl().jump();
	}

	protected float rotlerp(float from, float to, float max) {
		return from + Mth.clamp(Mth.wrapDegrees(to - from), -max, max);
	}
}
