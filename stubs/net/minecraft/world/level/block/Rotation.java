// Stand-in for Minecraft's Rotation: plain, only what the mod calls.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;

public enum Rotation {
	NONE, CLOCKWISE_90, CLOCKWISE_180, COUNTERCLOCKWISE_90;

	/** Turns a horizontal direction; vertical ones stay. */
	public Direction rotate(Direction d) {
		if (d.getAxis() == Direction.Axis.Y) return d;
		return switch (this) {
			case NONE -> d;
			case CLOCKWISE_90 -> Direction.from2DDataValue(d.get2DDataValue() + 1);
			case CLOCKWISE_180 -> d.getOpposite();
			case COUNTERCLOCKWISE_90 -> Direction.from2DDataValue(d.get2DDataValue() + 3);
		};
	}
}
