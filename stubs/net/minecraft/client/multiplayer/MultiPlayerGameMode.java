// Stand-in for Minecraft's MultiPlayerGameMode: plain, only what the mod calls. The local player's
// interactions: each runs on the client first (Fabric's callbacks, then the block's / item's own
// handling on the client level), then is sent to the server, unless the client side FAILed.
package net.minecraft.client.multiplayer;

import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.level.ServerPlayerGameMode;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public class MultiPlayerGameMode {
	private final Minecraft minecraft;
	private final ClientPacketListener connection;
	private GameType playerMode = GameType.SURVIVAL;
	/** The server's result of the last action sent (null when nothing was sent). */
	private InteractionResult lastServerResult;

	public MultiPlayerGameMode(Minecraft minecraft, ClientPacketListener connection) {
		this.minecraft = minecraft;
		this.connection = connection;
	}

	public GameType getPlayerMode() { return playerMode; }

	public void setLocalMode(GameType mode) { playerMode = mode; }

	public InteractionResult lastServerResult() { return lastServerResult; }

	/** Right-click on a block with one hand. */
	public InteractionResult useItemOn(LocalPlayer player, InteractionHand hand, BlockHitResult hit) {
		lastServerResult = null;
		if (playerMode == GameType.SPECTATOR) return InteractionResult.PASS;
		InteractionResult r = UseBlockCallback.EVENT.invoker().interact(player, minecraft.level, hand, hit);
		if (r == InteractionResult.FAIL) return r;
		if (r == InteractionResult.PASS)
			r = ServerPlayerGameMode.useOnBlock(player, minecraft.level, player.getItemInHand(hand), hand, hit, playerMode == GameType.CREATIVE);
		lastServerResult = connection.sendUseItemOn(hand, hit);
		return r;
	}

	/** Right-click in the air with one hand. */
	public InteractionResult useItem(Player player, InteractionHand hand) {
		lastServerResult = null;
		if (playerMode == GameType.SPECTATOR) return InteractionResult.PASS;
		ItemStack stack = player.getItemInHand(hand);
		InteractionResult r = stack.isEmpty() ? InteractionResult.PASS : stack.use(minecraft.level, player, hand);
		if (r == InteractionResult.FAIL) return r;
		lastServerResult = connection.sendUseItem(hand);
		return r;
	}

	/** Right-click on an entity with one hand at location (world position). */
	public InteractionResult interact(Player player, Entity target, InteractionHand hand, Vec3 location) {
		lastServerResult = null;
		if (playerMode == GameType.SPECTATOR) return InteractionResult.PASS;
		InteractionResult r = player.interactOn(target, hand, location);
		if (r == InteractionResult.FAIL) return r;
		lastServerResult = connection.sendInteract(target.getId(), hand, location);
		return r;
	}

	/** Left-click on an entity: the client side (AttackEntityCallback), then the server's hit. */
	public void attack(Player player, Entity target) {
		player.attack(target);
		if (playerMode != GameType.SPECTATOR) connection.sendAttack(target.getId());
	}
}
