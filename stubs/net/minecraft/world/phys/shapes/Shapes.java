// Stand-in for Minecraft's Shapes: plain, only what the mod calls.
package net.minecraft.world.phys.shapes;

import net.minecraft.world.phys.AABB;

import java.util.ArrayList;
import java.util.List;

public final class Shapes {
	private static final VoxelShape EMPTY = new VoxelShape(List.of());
	private static final VoxelShape BLOCK = new VoxelShape(List.of(new AABB(0, 0, 0, 1, 1, 1)));

	private Shapes() {}

	public static VoxelShape empty() { return EMPTY; }
	public static VoxelShape block() { return BLOCK; }
	public static VoxelShape create(AABB box) { return new VoxelShape(List.of(box)); }

	public static VoxelShape box(double x0, double y0, double z0, double x1, double y1, double z1) {
		return create(new AABB(x0, y0, z0, x1, y1, z1));
	}

	/**
	 * Only joins the box lists, so overlapping boxes stay separate, whereas Minecraft merges the
	 * union into one shape.
	 */
	public static VoxelShape or(VoxelShape first, VoxelShape... more) {
		List<AABB> all = new ArrayList<>(first.toAabbs());
		for (VoxelShape s : more) all.addAll(s.toAabbs());
		return new VoxelShape(all);
	}

	/** With AND (the only op): whether the two shapes overlap. */
	public static boolean joinIsNotEmpty(VoxelShape a, VoxelShape b, BooleanOp op) {
		// The op argument is ignored here, whereas Minecraft applies the given op.
		for (AABB x : a.toAabbs())
			for (AABB y : b.toAabbs())
				if (x.intersects(y)) return true;
		return false;
	}

	@FunctionalInterface
	public interface DoubleLineConsumer {
		void consume(double x0, double y0, double z0, double x1, double y1, double z1);
	}
}
