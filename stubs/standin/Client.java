// Stand-in for the game's client side at the start: the client, its local player and its console lines.
package standin;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.BlockHitResult;

final class Client {
	static MinecraftServer createServer() {
		throw new IllegalStateException("the stand-in client is not built yet: start without --client");
	}

	static Client create(MinecraftServer server) {
		throw new IllegalStateException("the stand-in client is not built yet");
	}

	void join(ServerPlayer player) {}

	boolean command(String[] a, String line) { return false; }

	void beforeTick(float forward, float strafe, boolean jump) {}

	void tickAndFrame() {}

	void use() {}

	void useEntity(int id) {}

	void useOn(BlockHitResult hit) {}

	void attack(int id) {}

	void sneak(boolean on) {}

	void look(float yaw, float pitch) {}
}
