// Stand-in for Minecraft's VoxelShape: plain, only what the mod calls (a list of boxes).
package net.minecraft.world.phys.shapes;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

import java.util.ArrayList;
import java.util.List;

public final class VoxelShape {
	private final List<AABB> boxes;

	VoxelShape(List<AABB> boxes) { this.boxes = List.copyOf(boxes); }

	public boolean isEmpty() { return boxes.isEmpty(); }

	/** The boxes of the shape, for collision. */
	public List<AABB> toAabbs() { return boxes; }

	public double max(Direction.Axis axis) {
		double m = Double.NEGATIVE_INFINITY;
		for (AABB b : boxes) m = Math.max(m, axis == Direction.Axis.X ? b.maxX : axis == Direction.Axis.Y ? b.maxY : b.maxZ);
		return m;
	}

	public VoxelShape move(double dx, double dy, double dz) {
		List<AABB> out = new ArrayList<>();
		for (AABB b : boxes) out.add(b.move(dx, dy, dz));
		return new VoxelShape(out);
	}

	public VoxelShape optimize() { return this; }

	public void forAllBoxes(Shapes.DoubleLineConsumer c) {
		for (AABB b : boxes) c.consume(b.minX, b.minY, b.minZ, b.maxX, b.maxY, b.maxZ);
	}
}
