// Stand-in for Minecraft's BlockStateProperties: plain, only what the mod calls.
package net.minecraft.world.level.block.state.properties;

import net.minecraft.core.Direction;

public final class BlockStateProperties {
	/**
	 * Order here is north, south, west, east; Minecraft uses north, east, south, west.
	 */
	public static final EnumProperty<Direction> HORIZONTAL_FACING =
			EnumProperty.create("facing", Direction.class, Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST);
	public static final EnumProperty<AttachFace> ATTACH_FACE = EnumProperty.create("face", AttachFace.class);
	public static final BooleanProperty HANGING = BooleanProperty.create("hanging");
	public static final IntegerProperty AGE_7 = IntegerProperty.create("age", 0, 7);
	public static final EnumProperty<RailShape> RAIL_SHAPE = EnumProperty.create("shape", RailShape.class);

	private BlockStateProperties() {
	}
}
