// Stand-in for Minecraft's ServerPlayerGameMode: plain, only what the mod calls. The order of a player's
// use-on-block and use-in-air interactions; the game type is kept by the player (ServerPlayer.gameMode()).
package net.minecraft.server.level;

import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public class ServerPlayerGameMode {
	public ServerPlayerGameMode(ServerPlayer player) {}

	/**
	 * Right-click on a block with one hand: UseBlockCallback first; then, unless sneaking with an item
	 * in either hand, the block's useItemOn and (main hand, TRY_WITH_EMPTY_HAND) useWithoutItem; then
	 * the stack's useOn. PASS means the caller may try the other hand.
	 */
	public InteractionResult useItemOn(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand, BlockHitResult hit) {
		if (player.gameMode() == GameType.SPECTATOR) return InteractionResult.PASS;
		InteractionResult r = UseBlockCallback.EVENT.invoker().interact(player, level, hand, hit);
		return r != InteractionResult.PASS ? r : useOnBlock(player, level, stack, hand, hit, player.isCreative());
	}

	/** The block's useItemOn and useWithoutItem, then the stack's useOn (the client runs the same on its level). */
	public static InteractionResult useOnBlock(Player player, Level level, ItemStack stack, InteractionHand hand, BlockHitResult hit, boolean creative) {
		BlockState state = level.getBlockState(hit.getBlockPos());
		boolean bypass = player.isShiftKeyDown() && (!player.getMainHandItem().isEmpty() || !player.getOffhandItem().isEmpty());
		if (!bypass) {
			InteractionResult r = state.useItemOn(stack, level, player, hand, hit);
			if (r != InteractionResult.TRY_WITH_EMPTY_HAND && r != InteractionResult.PASS) return r;
			if (r == InteractionResult.TRY_WITH_EMPTY_HAND && hand == InteractionHand.MAIN_HAND) {
				r = state.useWithoutItem(level, player, hit);
				if (r != InteractionResult.PASS) return r;
			}
		}
		if (stack.isEmpty()) return InteractionResult.PASS;
		int count = stack.getCount();
		InteractionResult r = stack.useOn(new UseOnContext(player, hand, hit));
		if (creative) stack.setCount(count);
		return r;
	}

	/** Right-click in the air with one hand. */
	public InteractionResult useItem(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand) {
		if (player.gameMode() == GameType.SPECTATOR || stack.isEmpty()) return InteractionResult.PASS;
		return stack.use(level, player, hand);
	}
}
