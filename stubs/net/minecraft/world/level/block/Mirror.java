// Stand-in for Minecraft's Mirror: plain, only what the mod calls.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;

public enum Mirror {
	LEFT_RIGHT, FRONT_BACK;

	/** The rotation that maps d onto its mirror image. */
	public Rotation getRotation(Direction d) {
		boolean flips = this == LEFT_RIGHT && d.getAxis() == Direction.Axis.Z
				|| this == FRONT_BACK && d.getAxis() == Direction.Axis.X;
		return flips ? Rotation.CLOCKWISE_180 : Rotation.NONE;
	}
}
