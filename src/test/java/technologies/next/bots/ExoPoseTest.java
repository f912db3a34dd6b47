/*
 * Checks the exo arm poses on a client. The HUD shows the player's arms moving from RAISE to
 * READY, and a cannon shot changes the first-person box count. Troop reads how far a dressed
 * zombie's arms are deployed from the client's pose records. The second test compares the avatar's
 * drawn reach after a plain jump and after a sprint jump dive.
 */
package technologies.next.bots;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.function.Supplier;

import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.phys.AABB;
import technologies.next.bots.client.ExoPose;
import technologies.next.bots.exo.ExoApi;

class ExoPoseTest {
	/** Another mod dresses the zombie near the start ("dress") or raises its arms ("raise"); reports how far the client has them deployed. */
	public static final class Troop implements Supplier<String> {
		@Override
		public String get() {
			// Reaches the zombie through the integrated server, so this works only in a client
			// session.
			Zombie z = Minecraft.getInstance().getSingleplayerServer().overworld().getEntitiesOfClass(Zombie.class, new AABB(-8, 60, -8, 8, 70, 8)).get(0);
			if (System.getProperty("troop").equals("dress")) ExoApi.dress(z, true, true);
			if (System.getProperty("troop").equals("raise")) ExoApi.raise(z, true);
			// The action is cleared so that a later call only reports.
			System.setProperty("troop", "");
			// Formatted with two decimals in the root locale so the output keeps a dot.
			return String.format(java.util.Locale.ROOT, "troop arms %.2f%n", ExoPose.boom(ExoPose.rec(z.getId()), ExoPose.now(0)));
		}
	}

	private static Object troop(Play play, String action) {
		System.setProperty("troop", action);
		return play.call(Troop.class);
	}

	@Test
	void armsDeployOverTheNextTicksACannonShotBringsTheArmsUpAndAMobWearerIsPosedFromItsMotionEvents() {
		try (Play play = Play.start("--client")) {
			String out = ExoLogicTest.c2s(play::call, "") + play.run("give vectorbots:combat_jacket", "use", "give vectorbots:exo_clip 2",
					"tick 1") + ExoLogicTest.c2s(play::call, "rig") + play.run("tick 1", "key key.vectorbots.exo_reload", "tick 25",
					"key key.vectorbots.exo_arms", "tick 25", "frame");
			assertTrue(out.contains("hud: RAISE "), out);
			out = play.run("tick 1", "frame");
			assertTrue(out.contains("hud: READY "), out);
			out = play.run("key key.vectorbots.exo_fire", "tick 1", "frame");
			// One tick after the fire key, the first-person renderer draws 4 boxes; 16 ticks later
			// it is back to 2.
			assertTrue(out.contains("hud: 9/10 ") && out.contains("FirstPersonHandsAndItemsRenderer boxes=4 "), out);
			out = play.run("tick 16", "frame");
			assertTrue(out.contains("FirstPersonHandsAndItemsRenderer boxes=2 "), out);
			// The zombie reads 0.00 when dressed and still 0.00 when raised in the same tick. 14
			// ticks later it is halfway at 0.50, and after 13 more it is fully up at 1.00.
			out = play.run("summon minecraft:zombie 3.5 64 3.5", "tick 1") + troop(play, "dress") + troop(play, "raise")
					+ play.run("tick 14") + troop(play, "") + play.run("tick 13") + troop(play, "");
			assertTrue(out.endsWith("troop arms 0.00\ntroop arms 0.00\ntroop arms 0.50\ntroop arms 1.00\n"), out);
		}
	}

	@Test
	void aPlainJumpLandsInTheLandingPoseOnlyASprintJumpDiveLeansTheBodyDown() {
		try (Play play = Play.start("--client")) {
			// Uses ExoVisualsTest's Drawn, which reports the avatar's reach; the dive is a sprint,
			// then a jump while moving, then a slide.
			String out = play.run("give vectorbots:combat_jacket", "use", "tick 5", "key key.togglePerspective", "key key.jump", "tick 15")
					+ play.call(ExoVisualsTest.Drawn.class) + play.run("tick 10", "move 1 0", "key key.sprint 3", "move 1 0 jump", "tick 1", "move 1 0",
					"tick 2", "key key.vectorbots.exo_slide", "move 0 0", "tick 3") + play.call(ExoVisualsTest.Drawn.class);
			// The dive shortens the height from 1.96 to 1.24 and stretches the depth from 0.72 to
			// 1.89.
			assertTrue(out.matches("(?s).* reach 0.97 1.96 0.72\n.* reach 0.97 1.24 1.89\n"), out);
		}
	}
}
