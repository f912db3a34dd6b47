// Stand-in for Minecraft's MinecraftServer: plain, only what the mod calls. One flat overworld and
// the player list; tickServer runs queued tasks, ticks the level and fires END_SERVER_TICK.
package net.minecraft.server;

import java.util.ArrayDeque;
import java.util.Queue;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.BlockEntityType;

public class MinecraftServer {
	private final ServerLevel overworld;
	private final PlayerList playerList;
	private final Queue<Runnable> tasks = new ArrayDeque<>();
	private final Commands commands = new Commands();
	private int tickCount;
	private boolean running = true;

	public MinecraftServer() {
		// Vanilla blocks, items and block entity types register when their classes load.
		Items.AIR.asItem();
		BlockEntityType.CHEST.getClass();
		overworld = new ServerLevel(this);
		playerList = new PlayerList(this);
	}

	public ServerLevel overworld() {
		return overworld;
	}

	public PlayerList getPlayerList() {
		return playerList;
	}

	public Commands getCommands() {
		return commands;
	}

	/** Queues a task for the start of the next server tick. */
	public void execute(Runnable task) {
		tasks.add(task);
	}

	public void tickServer() {
		for (int n = tasks.size(); n > 0; n--) tasks.poll().run();
		overworld.tick();
		ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
		tickCount++;
	}

	public int getTickCount() {
		return tickCount;
	}

	/** Tracking distances are used as given (100 % broadcast range). */
	public int getScaledTrackingDistance(int distance) {
		return distance;
	}

	/** SERVER_STOPPING fires, then every player leaves (DISCONNECT each). */
	public void stopServer() {
		if (!running) return;
		ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(this);
		playerList.removeAll();
		running = false;
	}
}
