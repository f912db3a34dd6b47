/*
 * A server test of two spider quads: uses on one cycle its mode, both fight a zombie, they end up
 * spread apart and follow their owner, and one is taken back by a sneaking use. x pulls an
 * entity's x from the list output.
 */
package technologies.next.bots;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class SpiderQuadTest {
	/** The x of entity n in the last `list` of out. */
	static double x(String out, int n) {
		// (?m) anchors ^ at each line. The loop keeps the last match, so repeated lists give the
		// latest x. It gives NaN when the entity is absent, which fails every > check below.
		Matcher m = Pattern.compile("(?m)^" + n + " \\S+ at (\\S+)").matcher(out);
		double x = Double.NaN;
		while (m.find()) x = Double.parseDouble(m.group(1));
		return x;
	}

	@Test
	void quadSpawnsCyclesModesFightsFollowsSpreadsAndIsRecalled() {
		try (Play play = Play.start()) {
			String out = play.run("give vectorbots:spider_quad", "use 3 63 3 up", "give vectorbots:spider_quad", "use 4 63 3 up",
					"use entity 2", "use entity 2", "use entity 2", "summon minecraft:zombie 3.5 64 25");
			assertTrue(out.matches("(?s).*spider_quad\\.mode\\.1.*spider_quad\\.mode\\.2.*spider_quad\\.mode\\.0.*"), out);
			String fight = NightjarTest.watch(play, 100);
			assertTrue(fight.contains("vectorbots:autocannon_round") && fight.contains("vectorbots:missile"), fight);
			out = play.run("tick 40", "list");
			assertFalse(out.contains("zombie"), out);
			assertTrue(x(out, 3) - x(out, 2) > 2.5, out); // placed one block apart, pushed apart
			double before = x(out, 3);
			out = play.run("tp 20 64 0.5", "tick 60", "list");
			// The owner moves to x 20; within 60 ticks the quad must gain more than 2 blocks
			// toward it.
			assertTrue(x(out, 3) > before + 2, out);
			out = play.run("sneak on", "use entity 2", "list", "data entity 1");
			assertTrue(out.contains("entity.vectorbots.spider_quad\" removed") && out.contains("id:\"vectorbots:spider_quad\""), out);
		}
	}
}
