// Stand-in for Minecraft's PlayerList: plain, only what the mod calls.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import org.jetbrains.annotations.Nullable;

public class PlayerList {
	private final MinecraftServer server;
	private final List<ServerPlayer> players = new ArrayList<>();

	public PlayerList(MinecraftServer server) {
		this.server = server;
	}

	/** Connects a player: gives it its connection and adds it to its level. */
	public void placeNewPlayer(ServerPlayer player, ServerLevel level) {
		player.connection = new ServerGamePacketListenerImpl(player);
		players.add(player);
		level.addNewPlayer(player);
	}

	/** A player leaves: DISCONNECT fires, then it is taken out of its level. */
	public void remove(ServerPlayer player) {
		ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(player.connection, server);
		players.remove(player);
		if (player.level() instanceof ServerLevel level) level.removePlayerImmediately(player);
	}

	public void removeAll() {
		for (ServerPlayer p : List.copyOf(players)) remove(p);
	}

	public List<ServerPlayer> getPlayers() {
		return players;
	}

	public @Nullable ServerPlayer getPlayer(UUID id) {
		for (ServerPlayer p : players) if (p.getUUID().equals(id)) return p;
		return null;
	}

	/** In chunks. */
	public int getViewDistance() {
		return 10;
	}

	/** In chunks. */
	public int getSimulationDistance() {
		return 10;
	}
}
