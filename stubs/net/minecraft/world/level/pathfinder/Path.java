// Stand-in for Minecraft's Path: plain, only what the mod calls.
package net.minecraft.world.level.pathfinder;

import java.util.List;

import net.minecraft.core.BlockPos;

/** A list of block positions walked in order. */
public class Path {
	private final List<BlockPos> nodes;
	private int next;

	public Path(List<BlockPos> nodes) {
		this.nodes = List.copyOf(nodes);
	}

	public boolean isDone() {
		return next >= nodes.size();
	}

	public BlockPos getNextNodePos() {
		return nodes.get(next);
	}

	public void advance() {
		next++;
	}
}
