/*
 * Client-side tests that place or summon units through Play's console lines, then check what their
 * renderers report. Each test first pins a quad count from `frame` lines, then checks that a value
 * read from Drawn moves, or holds still, as the unit's state changes. Play is opened in
 * try-with-resources, so the game closes even when an assertion fails.
 */
package technologies.next.bots;

import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** The five renderers drawn as plain boxes, each seen in `frame` (and in Drawn) as its unit walks, aims or fires. */
class RenderersTest {
	/** One value (top, sum or v) of the renderer in each Drawn output of out, in order. */
	static List<Double> drawn(String out, String renderer, String value) {
		// Without DOTALL, .* stays on one line and is greedy, so the last value= on a matching
		// line wins: a line like drawn SpiderQuadRenderer ... top=64.31 adds 64.31. A line that
		// names the renderer but lacks the field adds nothing.
		Matcher m = Pattern.compile("drawn " + renderer + " .*" + value + "=(\\S+)").matcher(out);
		List<Double> l = new ArrayList<>();
		while (m.find()) l.add(Double.parseDouble(m.group(1)));
		// The list is empty when nothing matched, so a caller's get(0) then throws instead of
		// failing an assertion.
		return l;
	}

	/** n ticks, each followed by what Drawn reads. */
	static String frames(Play play, int n) {
		StringBuilder out = new StringBuilder();
		// n frames give n readings only if the renderer shows in every Drawn read; the first test
		// checks that count.
		for (int i = 0; i < n; i++) out.append(play.run("tick 1")).append(play.call(Drawn.class));
		return out.toString();
	}

	@Test
	void spiderQuadIsDrawnAndBobsAsItsLegsStepAfterItsOwner() {
		try (Play play = Play.start("--client")) {
			String out = play.run("give vectorbots:spider_quad", "use 3 63 3 up", "tick 5", "frame");
			// The trailing space keeps a longer count such as quads=2940 from passing.
			assertTrue(out.contains("SpiderQuadRenderer boxes=0 quads=294 "), out);
			List<Double> still = drawn(frames(play, 3), "SpiderQuadRenderer", "top");
			// Three equal tops while the quad is idle mean it does not bob while it stands still.
			assertTrue(still.size() == 3 && still.stream().distinct().count() == 1, still.toString());
			// Moving the owner about 19 blocks along z sets the quad walking after it.
			play.run("tp 3.5 64 -16 0 0");
			List<Double> walking = drawn(frames(play, 12), "SpiderQuadRenderer", "top");
			// Twelve frames give the walk time to lift the top more than 0.02 above the standing
			// value at least once.
			assertTrue(walking.stream().anyMatch(t -> t > still.get(0) + 0.02), walking + " standing " + still);
		}
	}

	@Test
	void cradlesAreDrawnWithTheMountedGunWhichRisesToFire() {
		try (Play play = Play.start("--client")) {
			String out = play.run("summon vectorbots:cradle 0.5 64 6", "summon vectorbots:cradle_vanguard -4 64 8", "tick 1", "frame",
					"give vectorbots:longhammer", "use entity 2", "tick 1", "frame");
			// (?s) lets .* cross lines, so the 1044 count must come after a 1002 one, that is,
			// after the longhammer is used on entity 2.
			assertTrue(out.matches("(?s).*CradleRenderer boxes=0 quads=1002 .*CradleRenderer boxes=0 quads=1044 .*"), out);
			// kill 3 removes entity 3 first, so get(0) below reads the first CradleRenderer line
			// that is left; 60 ticks follow the reload key.
			play.run("kill 3", "give vectorbots:longhammer_drum", "scroll -1", "use entity 2", "key key.vectorbots.cradle_reload", "tick 60");
			double stowed = drawn(play.call(Drawn.class).toString(), "CradleRenderer", "top").get(0);
			// Drawn is read right after the attack key line, so the tracer and the fire sound must
			// already show in this one read.
			out = play.run("key key.attack 14", "frame") + play.call(Drawn.class);
			assertTrue(out.contains("AutocannonTracerRenderer") && out.contains("heard vectorbots:nightjar_fire"), out);
			// Firing must drop top by more than 1 below the stowed reading.
			assertTrue(drawn(out, "CradleRenderer", "top").get(0) < stowed - 1, stowed + " " + out);
		}
	}

	@Test
	void fieldHandIsDrawnSwappingItsToolsAsItHarvestsAndTheDockShowsItsReachToAHandHoldingIt() {
		try (Play play = Play.start("--client")) {
			String out = play.run("setblock 3 64 5 vectorbots:field_hand_dock", "setblock 4 64 5 minecraft:chest",
					"setblock 3 63 7 minecraft:farmland", "setblock 3 64 7 minecraft:wheat[age=7]", "give vectorbots:field_hand",
					"tick 1", "frame", "use 3 64 5 up", "tick 1", "frame");
			// With (?s), the lookahead (?!.*FieldHandDock) scans all text after the use line, so
			// no dock renderer may appear once the field hand is used on the dock, while a
			// 180-quad FieldHandRenderer must appear.
			assertTrue(out.matches("(?s).*FieldHandDockRenderer boxes=0 quads=8 .*use: CONSUME\\n(?!.*FieldHandDock).*"
					+ "FieldHandRenderer boxes=0 quads=180 .*"), out);
			StringBuilder run = new StringBuilder();
			// 30 rounds of 5 ticks, 150 ticks in all, give the unit time to harvest the ripe wheat
			// and replant it.
			for (int i = 0; i < 30; i++) run.append(play.run("tick 5", "frame"));
			run.append(play.call(Drawn.class));
			// A 168-quad frame, against 180 before, shows a tool swap; the planting sound comes
			// from the Drawn read after the loop.
			assertTrue(run.indexOf("FieldHandRenderer boxes=0 quads=168 ") >= 0 && run.indexOf("heard minecraft:crop.planted\n") >= 0, run.toString());
		}
	}

	@Test
	void missileBatteryShowsOneTubeLessAfterASalvo() {
		try (Play play = Play.start("--client")) {
			String out = play.run("give vectorbots:missile_battery", "use 0 63 8 up", "tick 1", "frame",
					"summon minecraft:zombie 0.5 64 30", "summon minecraft:zombie 1.5 64 30", "summon minecraft:zombie 0.5 64 31",
					"tick 90", "frame", "data block 0 64 8");
			// The two frames are 90 ticks apart: 234 quads before the zombies, 228 after. The
			// block's data must then hold Ready:7.
			assertTrue(out.matches("(?s).*MissileBatteryRenderer boxes=0 quads=234 .*MissileBatteryRenderer boxes=0 quads=228 .*Ready:7,.*"), out);
		}
	}

	@Test
	void servoArmAndUAreDrawnAimingAndTheUShowsTheCameraFittedToIt() {
		try (Play play = Play.start("--client")) {
			String out = play.run("give vectorbots:servo_arm", "use 0 63 4 up", "give vectorbots:u", "use 2 63 4 up", "tick 1", "frame");
			assertTrue(out.contains("ServoArmBlockRenderer boxes=0 quads=132 "), out);
			// sum is compared over six frames; the first and the sixth must differ while the arm
			// aims.
			List<Double> sweep = drawn(frames(play, 6), "ServoArmBlockRenderer", "sum");
			assertNotEquals(sweep.get(0), sweep.get(5), sweep.toString());
			out = play.run("sneak on", "use 2 64 4 up", "use 2 64 4 up", "sneak off", "tick 1", "frame");
			// Either 138 or 144 quads are accepted for the arm renderer after the two sneaking
			// uses on the U.
			assertTrue(out.contains("message.vectorbots.tool_2") && out.matches("(?s).*ServoArmBlockRenderer boxes=0 quads=1(38|44) .*"), out);
		}
	}
}
