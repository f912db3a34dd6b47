// Stand-in for Minecraft's CommandSourceStack: who runs a command, with which permission, and whether it answers.
package net.minecraft.commands;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.LevelBasedPermissionSet;

public final class CommandSourceStack {
	private final ServerPlayer player;
	private final boolean silent;

	public CommandSourceStack(ServerPlayer player) {
		this(player, false);
	}

	private CommandSourceStack(ServerPlayer player, boolean silent) {
		this.player = player;
		this.silent = silent;
	}

	public CommandSourceStack withPermission(int level) {
		return this;
	}

	public CommandSourceStack withPermission(LevelBasedPermissionSet set) {
		return this;
	}

	public CommandSourceStack withSuppressedOutput() {
		return new CommandSourceStack(player, true);
	}

	public ServerPlayer getPlayer() {
		return player;
	}

	public ServerLevel getLevel() {
		return player.serverLevel();
	}

	/** What a command answers; printed on the console unless output is suppressed. */
	public void sendSuccess(String text) {
		if (!silent) System.out.println(text);
	}

	public void sendFailure(String text) {
		System.out.println(Component.literal(text).getString());
	}
}
