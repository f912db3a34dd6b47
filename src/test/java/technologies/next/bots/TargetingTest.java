/*
 * A client test presses the targeting key twice, checking the action bar, the HUD lock and the
 * JSON setting file after each press.
 */
package technologies.next.bots;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class TargetingTest {
	@Test
	void targetingKeyTogglesAndSavesTheSettingAndTheHudLocksOnTheTargetAhead() throws Exception {
		try (Play play = Play.start("--client")) {
			// The config file sits under the game directory given by the standin.gameDir system
			// property.
			Path config = Path.of(System.getProperty("standin.gameDir"), "config", "vector-bots-hud.json");
			String out = play.run("give vectorbots:cradle_h", "use 3 63 3 up", "use entity 2", "summon minecraft:zombie 14 64 30",
					"look -21 7", "key key.vectorbots.cradle_targeting", "tick 10", "frame");
			// The first press turns targeting off, so no lock shows even with the zombie ahead.
			assertTrue(out.contains("[actionbar] TARGETING OFF") && !out.contains("LOCK"), out);
			assertEquals("{\"targeting\":false}", Files.readString(config));
			out = play.run("key key.vectorbots.cradle_targeting", "tick 10", "frame");
			// 2\d accepts a distance anywhere in the twenties.
			assertTrue(out.contains("[actionbar] TARGETING ON") && out.contains("hud: LOCK @") && out.matches("(?s).*hud: 2\\dM @.*"), out);
			assertEquals("{\"targeting\":true}", Files.readString(config));
		}
	}
}
