// Stand-in for Minecraft's IntegratedServer: plain, only what the mod calls. The server in the client's
// process; while the client shows a pause screen its ticks do nothing.
package net.minecraft.client.server;

import net.minecraft.server.MinecraftServer;

public class IntegratedServer extends MinecraftServer {
	private boolean paused;

	public void setPaused(boolean paused) {
		this.paused = paused;
	}

	@Override
	public void tickServer() {
		if (!paused) super.tickServer();
	}
}
