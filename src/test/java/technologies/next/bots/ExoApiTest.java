/*
 * Calls the exo API from game code the way another mod would, and checks its return values, the
 * payloads it sends and the saved entity data. OtherMod learns the server from a tick listener.
 * The test therefore calls it once before any tick, which registers that listener, and again after
 * a zombie is summoned and a tick has passed.
 */
package technologies.next.bots;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadPipe;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.phys.AABB;
import technologies.next.bots.exo.ExoApi;
import technologies.next.bots.exo.ExoNet;

class ExoApiTest {
	/**
	 * Another mod's code in the game: dresses the zombie near the start, fits modules, reads them back and sends its
	 * weapon effects. What reaches the client end of the pipe is recorded. The server is known from the first tick.
	 */
	public static final class OtherMod implements Supplier<String> {
		/**
		 * Set by the listener at the end of each server tick; it stays null until the first tick
		 * after the class loads.
		 */
		static MinecraftServer server;
		static {
			ServerTickEvents.END_SERVER_TICK.register(s -> server = s);
		}

		@Override
		public String get() {
			// The first call, made before any tick, ends here with an empty string.
			if (server == null) return "";
			// Takes the first zombie inside the box around the spawn; the test summons one at 3.5
			// 64 3.5 before the working call.
			Zombie z = server.overworld().getEntitiesOfClass(Zombie.class, new AABB(-8, 60, -8, 8, 70, 8)).get(0);
			List<String> sent = new ArrayList<>();
			// Replaces the client end of the pipe with a recorder for the rest of this call,
			// reducing fx and motion payloads to their kind and argument; it is cleared again
			// before returning.
			PayloadPipe.toClient = (p, pk) -> sent.add(pk instanceof ExoNet.FxS2C fx ? "fx " + fx.kind()
					: pk instanceof ExoNet.MotionS2C m ? "motion " + m.kind() + " " + m.arg() : pk.toString());
			String out = ExoApi.wearing(z) + " " + ExoApi.dress(z, true, true).getItem() + " " + ExoApi.wearing(z) + " "
					+ ExoApi.rigged(z) + " fit " + ExoApi.fit(z, "heavy_cannon_kit") + " " + ExoApi.fit(z, "armor_plate_2") + " "
					+ ExoApi.fit(z, "no_such_kit") + " " + ExoApi.modules(z) + " cannon " + Arrays.toString(ExoApi.cannonStats(z))
					+ " rifle " + Arrays.toString(ExoApi.rifleStats(z)) + " muzzle above feet " + (ExoApi.cannonMuzzle(z).y - z.getY());
			ExoApi.fired(z, z.position().add(0, 1.5, -10));
			ExoApi.firedRifle(z, z.position().add(0, 1.5, -10));
			ExoApi.dodge(z, -1);
			ExoApi.raise(z, true);
			PayloadPipe.toClient = null;
			return out + " sent " + sent + "\n";
		}
	}

	@Test
	void anotherModDressesAMobFitsModulesReadsTheirStatsAndSendsItsShots() {
		try (Play play = Play.start()) {
			String out = play.call(OtherMod.class) + play.run("summon minecraft:zombie 3.5 64 3.5", "tick 1") + play.call(OtherMod.class)
					+ play.run("list", "data entity 2");
			// Read left to right: not wearing, the jacket that dress returns, wearing and rigged,
			// two fits accepted and the unknown kit refused, the module list, the two stat arrays,
			// and a muzzle 1.9 above the feet.
			assertTrue(out.contains("false vectorbots:combat_jacket true true fit true true false [heavy_cannon_kit, armor_plate_2] "
					+ "cannon [12.0, 12.0, 80.0, 0.4, 3.0] rifle [5.5, 2.0, 40.0, 1.2, 1.0] muzzle above feet 1.9"), out);
			assertTrue(out.contains(" sent [fx 7, fx 1, fx 8, fx 0, fx 8, motion 3 -1, motion 1 0]\n"), out);
			// One of the shots leaves an autocannon round as entity 3.
			assertTrue(out.contains("3 vectorbots:autocannon_round at "), out);
			assertTrue(out.contains("\"vectorbots:exo_mods\":[10,2]") && out.contains("\"vectorbots:exo_rig\":1b")
					&& out.contains("head:{id:\"vectorbots:udf_helmet\""), out);
		}
	}
}
