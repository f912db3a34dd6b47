/*
 * Checks the terminal's dock for a cradle on the client. Using the terminal on entity 2 picks the
 * cradle, and a use on a block sets the dock one block above it. The Markers supplier counts the
 * dock's particles, and a sneaking use on the cradle clears the dock. A second test seats a
 * villager through CradleTest.Crew, pilots the docked cradle from the control pod and checks that
 * the villager rides it again once the link ends.
 */
package technologies.next.bots;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.function.Supplier;

import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;

class CradleDocksTest {
	/** Dock marker particles the client has shown at the dock (8, 64, 8), then forgets them. */
	public static final class Markers implements Supplier<Integer> {
		@Override
		public Integer get() {
			// Counts particles within 0.6 horizontally of the dock's centre at exactly y 64.08,
			// then empties the list so the next call sees only newer ones.
			var shown = Minecraft.getInstance().level.particles();
			int n = (int) shown.stream().filter(p -> Math.abs(p.x() - 8.5) <= 0.6 && Math.abs(p.z() - 8.5) <= 0.6 && p.y() == 64.08).count();
			shown.clear();
			return n;
		}
	}

	@Test
	void terminalSetsTheDockAboveTheClickedBlockShowsItsMarkersAndSneakClears() {
		try (Play play = Play.start("--client")) {
			String out = play.run("give vectorbots:cradle", "use 3 63 3 up", "give vectorbots:terminal", "use entity 2", "use 8 63 8 up", "tick 20");
			assertTrue(out.contains("[actionbar] vectorbots.dock.pick[entity.vectorbots.cradle]")
					&& out.contains("[actionbar] vectorbots.dock.set[entity.vectorbots.cradle, 8, 64, 8]"), out);
			assertEquals(5, play.call(Markers.class));
			// Still five markers after teleporting 45 blocks away, so they show at that distance.
			play.run("tp 8.5 64 53.5", "tick 20");
			assertEquals(5, play.call(Markers.class));
			out = play.run("tp 0.5 64 0.5", "sneak on", "use entity 2", "sneak off", "tick 40", "use 9 63 9 up");
			assertTrue(out.contains("[actionbar] vectorbots.dock.cleared[entity.vectorbots.cradle]") && out.endsWith("use: PASS\n"), out);
			assertEquals(0, play.call(Markers.class));
		}
	}

	@Test
	void aDockedCradleTakesItsCrewBackAboardWhenItsRemoteLinkEnds() {
		try (Play play = Play.start("--client")) {
			play.run("give vectorbots:cradle", "use 4 63 12 up", "summon minecraft:villager 6 64 6", "give vectorbots:terminal", "use entity 2", "use 8 63 8 up");
			assertTrue((Boolean) play.call(CradleTest.Crew.class));
			String out = play.run(ControlPodTest.SIT) + play.run("click 200 178", "tick 20", "list", "key key.vectorbots.cradle_dismount", "tick 5", "list");
			assertTrue(out.matches("(?s).*villager\"\n.*villager\" vehicle 2\n.*"), out);
		}
	}
}
