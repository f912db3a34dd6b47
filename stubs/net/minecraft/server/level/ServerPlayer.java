// Stand-in for Minecraft's ServerPlayer: plain, only what the mod calls.
package net.minecraft.server.level;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;

public class ServerPlayer extends Player {
	private final MinecraftServer server;
	public ServerGamePacketListenerImpl connection;
	public final ServerPlayerGameMode gameMode;
	private GameType gameType = GameType.SURVIVAL;

	public ServerPlayer(MinecraftServer server, ServerLevel level, String name) {
		super(level, name);
		this.server = server;
		this.gameMode = new ServerPlayerGameMode(this);
	}

	public MinecraftServer getServer() { return server; }

	public ServerLevel serverLevel() { return (ServerLevel) level(); }

	/** Without a client (no packet sink) the console plays this player on the server. */
	@Override
	public boolean inputMadeHere() { return ServerGamePacketListenerImpl.sink == null; }

	public CommandSourceStack createCommandSourceStack() { return new CommandSourceStack(this); }

	public GameType gameMode() { return gameType; }

	/** Changes the game mode and the abilities that come with it. */
	public boolean setGameMode(GameType type) {
		if (type == gameType) return false;
		gameType = type;
		getAbilities().instabuild = type == GameType.CREATIVE;
		getAbilities().mayfly = getAbilities().invulnerable = type == GameType.CREATIVE || type == GameType.SPECTATOR;
		getAbilities().flying = type == GameType.SPECTATOR || getAbilities().flying && getAbilities().mayfly;
		getAbilities().mayBuild = type != GameType.ADVENTURE && type != GameType.SPECTATOR;
		noPhysics = type == GameType.SPECTATOR;
		onUpdateAbilities();
		return true;
	}

	@Override
	public boolean isCreative() { return gameType == GameType.CREATIVE; }

	@Override
	public boolean isSpectator() { return gameType == GameType.SPECTATOR; }

	/** Abilities live on this object; a client mirror reads them from here, so there is nothing to send. */
	public void onUpdateAbilities() {}

	public boolean canHarmPlayer(Player other) {
		return serverLevel().isPvpAllowed();
	}

	@Override
	public void displayClientMessage(Component message, boolean overlay) {
		if (connection != null) connection.send(new ClientboundSystemChatPacket(message, overlay));
	}

	/** Moves to the point in the level (one level here) and turns to the rotation. */
	public void teleportTo(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
		if (isPassenger()) stopRiding();
		snapTo(x, y, z, yRot, xRot);
		setYHeadRot(yRot);
	}
}
