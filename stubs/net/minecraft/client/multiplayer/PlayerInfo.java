// Stand-in for Minecraft's PlayerInfo: plain, only what the mod calls. What the client knows of a player
// on the server: id, game mode, latency (the in-process link has none) and skin.
package net.minecraft.client.multiplayer;

import java.util.UUID;

import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.world.entity.player.PlayerSkin;
import net.minecraft.world.level.GameType;

public class PlayerInfo {
	private final UUID id;
	private GameType gameMode = GameType.SURVIVAL;

	public PlayerInfo(UUID id) {
		this.id = id;
	}

	public GameType getGameMode() { return gameMode; }

	public void setGameMode(GameType gameMode) { this.gameMode = gameMode; }

	/** Round trip in milliseconds. */
	public int getLatency() { return 0; }

	public PlayerSkin getSkin() { return DefaultPlayerSkin.get(id); }
}
