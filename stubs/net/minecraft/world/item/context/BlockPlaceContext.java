// Stand-in for Minecraft's BlockPlaceContext: plain, only what the mod calls.
package net.minecraft.world.item.context;

import java.util.Arrays;
import java.util.Comparator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

public class BlockPlaceContext extends UseOnContext {
	private final BlockPos pos;
	private final boolean replaceClicked;

	public BlockPlaceContext(UseOnContext ctx) {
		super(ctx.getLevel(), ctx.getPlayer(), ctx.getHand(), ctx.getItemInHand(), ctx.getHitResult());
		BlockPos clicked = ctx.getHitResult().getBlockPos();
		replaceClicked = ctx.getLevel().getBlockState(clicked).canBeReplaced();
		pos = replaceClicked ? clicked : clicked.relative(ctx.getHitResult().getDirection());
	}

	@Override
	public BlockPos getClickedPos() {
		return pos;
	}

	/** True when the target cell can take the block. */
	public boolean canPlace() {
		return replaceClicked || getLevel().getBlockState(pos).canBeReplaced();
	}

	/** All six directions, nearest to the player's look first. */
	public Direction[] getNearestLookingDirections() {
		if (getPlayer() == null) return Direction.values();
		Vec3 look = getPlayer().getViewVector(1.0F);
		Direction[] all = Direction.values().clone();
		Arrays.sort(all, Comparator.comparingDouble(d ->
				-(d.getStepX() * look.x + d.getStepY() * look.y + d.getStepZ() * look.z)));
		return all;
	}
}
