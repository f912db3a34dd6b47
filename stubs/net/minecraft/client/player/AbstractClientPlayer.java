// Stand-in for Minecraft's AbstractClientPlayer: plain, only what the mod calls. A player in the client
// level; its skin and game mode come from its PlayerInfo.
package net.minecraft.client.player;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.world.entity.player.PlayerSkin;
import net.minecraft.world.level.GameType;

public abstract class AbstractClientPlayer extends net.minecraft.world.entity.player.Player {
	protected AbstractClientPlayer(ClientLevel level, String name) {
		super(level, name);
	}

	protected PlayerInfo getPlayerInfo() {
		ClientPacketListener c = Minecraft.getInstance().getConnection();
		return c == null ? null : c.getPlayerInfo(getUUID());
	}

	public PlayerSkin getSkin() {
		return DefaultPlayerSkin.get(getUUID());
	}

	@Override
	public boolean isSpectator() {
		PlayerInfo info = getPlayerInfo();
		return info != null && info.getGameMode() == GameType.SPECTATOR;
	}

	@Override
	public boolean isCreative() {
		PlayerInfo info = getPlayerInfo();
		return info != null && info.getGameMode() == GameType.CREATIVE;
	}
}
