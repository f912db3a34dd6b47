// Stand-in for Minecraft's ServerPlayerGameMode: plain, only what the mod calls. The player's game
// type and the order of its use-on-block and use-in-air interactions.
package net.minecraft.server.level;

import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public class ServerPlayerGameMode {
	protected final ServerPlayer player;

	public ServerPlayerGameMode(ServerPlayer player) {
		this.player = player;
	}

	/** The game type is kept by the player (ServerPlayer.gameMode()/setGameMode). */
	public GameType getGameModeForPlayer() {
		return player.gameMode();
	}

	public boolean isCreative() {
		return player.gameMode() == GameType.CREATIVE;
	}

	/**
	 * Right-click on a block with one hand: UseBlockCallback first; then, unless sneaking with an item
	 * in either hand, the block's useItemOn and (main hand, TRY_WITH_EMPTY_HAND) useWithoutItem; then
	 * the stack's useOn. PASS means the caller may try the other hand.
	 */
	public InteractionResult useItemOn(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand, BlockHitResult hit) {
		if (getGameModeForPlayer() == GameType.SPECTATOR) return InteractionResult.PASS;
		InteractionResult r = UseBlockCallback.EVENT.invoker().interact(player, level, hand, hit);
		if (r != InteractionResult.PASS) return r;
		BlockState state = level.getBlockState(hit.getBlockPos());
		boolean bypass = player.isShiftKeyDown() && (!player.getMainHandItem().isEmpty() || !player.getOffhandItem().isEmpty());
		if (!bypass) {
			r = state.useItemOn(stack, level, player, hand, hit);
			if (r != InteractionResult.TRY_WITH_EMPTY_HAND && r != InteractionResult.PASS) return r;
			if (r == InteractionResult.TRY_WITH_EMPTY_HAND && hand == InteractionHand.MAIN_HAND) {
				r = state.useWithoutItem(level, player, hit);
				if (r != InteractionResult.PASS) return r;
			}
		}
		if (stack.isEmpty()) return InteractionResult.PASS;
		int count = stack.getCount();
		r = stack.useOn(new UseOnContext(player, hand, hit));
		if (isCreative()) stack.setCount(count);
		return r;
	}

	/** Right-click in the air with one hand. */
	public InteractionResult useItem(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand) {
		if (getGameModeForPlayer() == GameType.SPECTATOR || stack.isEmpty()) return InteractionResult.PASS;
		return stack.use(level, player, hand);
	}
}
