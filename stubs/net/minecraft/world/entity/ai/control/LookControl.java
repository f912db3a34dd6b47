// Stand-in for Minecraft's LookControl: plain, only what the mod calls (turns the head toward a point).
package net.minecraft.world.entity.ai.control;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

public class LookControl {
	protected final Mob mob;
	private double wantedX, wantedY, wantedZ;
	private float yMaxRotSpeed, xMaxRotAngle;
	private int lookAtCooldown;

	public LookControl(Mob mob) {
		this.mob = mob;
	}

	public void setLookAt(Entity e, float yMax, float xMax) {
		wantedX = e.getX();
		wantedY = e.getEyeY();
		wantedZ = e.getZ();
		yMaxRotSpeed = yMax;
		xMaxRotAngle = xMax;
		lookAtCooldown = 2;
	}

	public void tick() {
		// Once the cooldown runs out, the head just stays where it is; Minecraft turns it back
		// toward the body each tick.
		if (lookAtCooldown <= 0) return;
		lookAtCooldown--;
		double dx = wantedX - mob.getX(), dy = wantedY - mob.getEyeY(), dz = wantedZ - mob.getZ();
		double h = Math.sqrt(dx * dx + dz * dz);
		if (h < 1.0E-5 && Math.abs(dy) < 1.0E-5) return;
		float yaw = (float) (Mth.atan2(dz, dx) * (180F / Math.PI)) - 90.0F;
		float pitch = (float) -(Mth.atan2(dy, h) * (180F / Math.PI));
		mob.yHeadRot = mob.yHeadRot + Mth.clamp(Mth.wrapDegrees(yaw - mob.yHeadRot), -yMaxRotSpeed, yMaxRotSpeed);
		mob.setXRot(mob.getXRot() + Mth.clamp(Mth.wrapDegrees(pitch - mob.getXRot()), -xMaxRotAngle, xMaxRotAngle));
	}
}
