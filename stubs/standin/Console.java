// Stand-in for the player at the keyboard: the console lines a player types (README, "Console"), run against the stand-in game.
package standin;

import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

final class Console {
	private final MinecraftServer server;
	private final ServerPlayer player;
	private final Client client;
	/** The movement keys held: forward, strafe, jump; applied before every tick until changed. */
	private float forward, strafe;
	private boolean jump;

	Console(MinecraftServer server, ServerPlayer player, Client client) {
		this.server = server;
		this.player = player;
		this.client = client;
		if (client != null) client.ticker = this::tick;
	}

	/** n game ticks: with a client its tick first (as in the game), then the server tick, then with a client one frame. */
	void tick(int n) {
		for (int i = 0; i < n; i++) {
			player.xxa = strafe;
			player.zza = forward;
			player.setJumping(jump);
			if (client != null) client.beforeTick(forward, strafe, jump);
			server.tickServer();
			if (client != null) client.syncAndFrame();
			net.minecraft.util.Util.tick();
		}
	}

	void close() {
		if (client != null) client.stop();
	}

	void run(String line) {
		String[] a = line.trim().split("\\s+");
		if (a[0].isEmpty() || a[0].startsWith("#")) return;
		try {
			if (!hands(a) && (client == null || !client.command(a, line))) {
				server.getCommands().performPrefixedCommand(new CommandSourceStack(player).withPermission(4), line.trim());
			}
			if (client != null) client.afterLine();
		} catch (IllegalArgumentException | IndexOutOfBoundsException e) {
			System.out.println("Error in '" + line.trim() + "': " + e.getMessage() + " (the console lines are in README)");
		} catch (RuntimeException e) {
			System.out.println("Error: " + e);
			e.printStackTrace(System.out);
		}
	}

	/** Ticks and the player's hands; false if the line is none of them. */
	private boolean hands(String[] a) {
		ServerLevel level = player.serverLevel();
		switch (a[0]) {
			case "tick" -> tick(a.length > 1 ? Integer.parseInt(a[1]) : 1);
			case "use" -> {
				if (a.length == 1) {
					if (client != null) client.use();
					else twoHands(hand -> player.gameMode.useItem(player, level, player.getItemInHand(hand), hand));
				} else if (a[1].equals("entity")) {
					Entity e = entity(a[2]);
					if (client != null) client.useEntity(e.getId());
					else twoHands(hand -> player.interactOn(e, hand, e.position()));
				} else {
					BlockPos pos = new BlockPos(Integer.parseInt(a[1]), Integer.parseInt(a[2]), Integer.parseInt(a[3]));
					Direction face = a.length > 4 ? Direction.valueOf(a[4].toUpperCase(Locale.ROOT)) : Direction.UP;
					BlockHitResult hit = new BlockHitResult(faceCenter(pos, face), face, pos, false);
					if (client != null) client.useOn(hit);
					else twoHands(hand -> player.gameMode.useItemOn(player, level, player.getItemInHand(hand), hand, hit));
				}
			}
			case "attack" -> {
				Entity e = entity(a[1]);
				if (client != null) client.attack(e.getId());
				else player.attack(e);
			}
			case "sneak" -> {
				player.setShiftKeyDown(a[1].equals("on"));
				if (client != null) client.sneak(a[1].equals("on"));
			}
			case "look" -> {
				player.setYRot(Float.parseFloat(a[1]));
				player.setXRot(Float.parseFloat(a[2]));
				player.setYHeadRot(player.getYRot());
				if (client != null) client.look(player.getYRot(), player.getXRot());
			}
			case "move" -> {
				forward = Float.parseFloat(a[1]);
				strafe = Float.parseFloat(a[2]);
				jump = a.length > 3 && (a[3].equals("jump") || a[3].equals("1") || a[3].equals("true"));
			}
			default -> {
				return false;
			}
		}
		return true;
	}

	/** Main hand first; the off hand when the main hand passes. */
	private void twoHands(java.util.function.Function<InteractionHand, InteractionResult> use) {
		InteractionResult r = use.apply(InteractionHand.MAIN_HAND);
		if (r == InteractionResult.PASS) r = use.apply(InteractionHand.OFF_HAND);
		System.out.println("use: " + r);
	}

	private Entity entity(String n) {
		Entity e = player.serverLevel().getEntity(Integer.parseInt(n));
		if (e == null) throw new IllegalArgumentException("no entity " + n + " (see list)");
		return e;
	}

	static Vec3 faceCenter(BlockPos pos, Direction face) {
		return Vec3.atCenterOf(pos).add(face.getStepX() * 0.5, face.getStepY() * 0.5, face.getStepZ() * 0.5);
	}
}
