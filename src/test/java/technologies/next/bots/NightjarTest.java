package technologies.next.bots;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class NightjarTest {
	/** Ticks one at a time, listing after each tick. */
	static String watch(Play play, int ticks) {
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < ticks; i++) out.append(play.run("tick 1", "list"));
		return out.toString();
	}

	@Test
	void nightjarFightsWithTwinArmsAndLauncher() {
		try (Play play = Play.start()) {
			play.run("give vectorbots:nightjar", "use 3 63 3 up", "summon minecraft:zombie 3.5 64 40", "summon minecraft:zombie 9 64 40");
			String out = watch(play, 120);
			// an arm round (damage 9) lands, and the two-tube launcher fires
			assertTrue(out.matches("(?s).*zombie at [^\\n]* health 11\\.1/20\\.0.*") && out.contains("vectorbots:missile"), out);
			out = play.run("tick 60", "list");
			assertFalse(out.contains("zombie"), out);
		}
	}

	@Test
	void mk2FiresTorsoGunsAheadAndTheDomeTurretBehind() {
		try (Play play = Play.start()) {
			// ahead: the grenade launcher (damage 14) opens the volley
			play.run("give vectorbots:nightjar_mk2", "use 3 63 3 up", "summon minecraft:zombie 3.5 64 40");
			String out = watch(play, 30);
			assertTrue(out.matches("(?s).*zombie at [^\\n]* health 6\\.2/20\\.0.*"), out);
		}
		try (Play play = Play.start()) {
			// behind while she walks after her owner: only the dome's AA gun (damage 6) bears
			play.run("give vectorbots:nightjar_mk2", "use 3 63 3 up", "tp 3.5 64 30", "summon minecraft:zombie 3.5 64 -15");
			String out = watch(play, 40);
			assertTrue(out.matches("(?s).*zombie at [^\\n]* health 14\\.1/20\\.0.*") && !out.contains("health 6.2/20.0"), out);
			out = play.run("tick 60", "list");
			assertFalse(out.contains("zombie"), out);
		}
	}
}
