// Stand-in for Minecraft's PathNavigation: plain, only what the mod calls. Paths are straight lines
// over the ground, one node per block column, stepping up one block or dropping up to three.
package net.minecraft.world.entity.ai.navigation;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.pathfinder.PathType;
import org.jetbrains.annotations.Nullable;

public abstract class PathNavigation {
	protected final Mob mob;
	protected final Level level;
	@Nullable protected Path path;
	protected double speedModifier;
	private double lastDistance;
	private int stuckTicks;

	protected PathNavigation(Mob mob, Level level) {
		this.mob = mob;
		this.level = level;
	}

	public boolean moveTo(double x, double y, double z, double speed) {
		return moveTo(createPath(BlockPos.containing(x, y, z)), speed);
	}

	public boolean moveTo(Entity entity, double speed) {
		return moveTo(createPath(entity.blockPosition()), speed);
	}

	public boolean moveTo(@Nullable Path path, double speed) {
		this.path = path;
		if (path == null || path.isDone()) {
			this.path = null;
			return false;
		}
		speedModifier = speed;
		lastDistance = Double.MAX_VALUE;
		stuckTicks = 0;
		return true;
	}

	/** The straight walk toward target, as far as it stays walkable. */
	@Nullable
	public Path createPath(BlockPos target) {
		BlockPos start = mob.blockPosition();
		int dx = target.getX() - start.getX(), dz = target.getZ() - start.getZ();
		int steps = Math.max(Math.abs(dx), Math.abs(dz));
		List<BlockPos> nodes = new ArrayList<>();
		int y = start.getY();
		for (int i = 1; i <= steps; i++) {
			int x = start.getX() + Math.round((float) dx * i / steps), z = start.getZ() + Math.round((float) dz * i / steps);
			Integer ny = standY(x, y, z);
			if (ny == null) break;
			y = ny;
			nodes.add(new BlockPos(x, y, z));
		}
		if (steps == 0 && !start.equals(target)) nodes.add(target);
		return nodes.isEmpty() ? null : new Path(nodes);
	}

	/** Where the mob can stand in this column, starting from y: same level, one up, or up to three down. */
	@Nullable
	private Integer standY(int x, int y, int z) {
		for (int ny : new int[] {y, y + 1, y - 1, y - 2, y - 3})
			if (canStandAt(new BlockPos(x, ny, z))) return ny;
		return null;
	}

	protected boolean canStandAt(BlockPos pos) {
		if (!solid(pos.below())) return false;
		int h = Math.max(1, Mth.ceil(mob.getBbHeight()));
		for (int i = 0; i < h; i++) {
			BlockPos p = pos.offset(0, i, 0);
			if (solid(p)) return false;
			if (mob.getPathfindingMalus(PathType.WATER) < 0 && level.getFluidState(p).is(FluidTags.WATER)) return false;
		}
		return true;
	}

	private boolean solid(BlockPos p) {
		return !level.getBlockState(p).getCollisionShape(level, p).isEmpty();
	}

	public boolean isDone() { return path == null || path.isDone(); }

	public void stop() { path = null; }

	public void setSpeedModifier(double speed) { speedModifier = speed; }

	public void tick() {
		if (isDone()) return;
		followThePath();
		if (isDone()) return;
		BlockPos n = path.getNextNodePos();
		mob.getMoveControl().setWantedPosition(n.getX() + 0.5, n.getY(), n.getZ() + 0.5, speedModifier);
	}

	/** Passes every node the mob has reached; gives up when it makes no progress for 60 ticks. */
	protected void followThePath() {
		double reach = Math.max(0.5, mob.getBbWidth() / 2.0);
		while (!path.isDone()) {
			BlockPos n = path.getNextNodePos();
			double dx = n.getX() + 0.5 - mob.getX(), dz = n.getZ() + 0.5 - mob.getZ(), dy = n.getY() - mob.getY();
			if (Math.abs(dx) < reach && Math.abs(dz) < reach && Math.abs(dy) < 1.0) {
				path.advance();
				lastDistance = Double.MAX_VALUE;
				stuckTicks = 0;
			} else {
				double d = dx * dx + dz * dz;
				if (d < lastDistance - 1.0E-3) {
					lastDistance = d;
					stuckTicks = 0;
				} else if (++stuckTicks > 60) {
					stop();
				}
				return;
			}
		}
	}
}
