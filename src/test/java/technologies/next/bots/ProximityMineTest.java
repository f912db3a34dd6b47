/*
 * Checks that a proximity mine arms itself after 60 ticks and blows up when a zombie steps on it.
 * A quad and the player standing on a second armed mine must leave it in place. That mine must
 * still be removed once the block under it is cleared. A second test writes a config with
 * mineHitsPlayers on and checks that the player then trips the mine.
 */
package technologies.next.bots;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ProximityMineTest {
	@Test
	void mineArmsAndBlowsUpAZombieButSparesPlayersAndUnitsAndGoesWithItsSupport() {
		try (Play play = Play.start()) {
			String out = play.run("setblock 5 64 0 vectorbots:proximity_mine", "setblock 2 64 3 vectorbots:proximity_mine",
					"tick 59", "data block 5 64 0", "tick 1", "data block 5 64 0",
					"summon minecraft:zombie 5.5 64 0.5", "tick 2", "list", "data block 5 64 0", "kill minecraft:zombie",
					"summon vectorbots:spider_quad 2.5 64 3.5", "tp 2.5 64 3.5", "tick 5", "list", "data block 2 64 3",
					"setblock 2 63 3 minecraft:air", "data block 2 64 3");
			assertTrue(out.contains("at 5, 64, 0 (vectorbots:proximity_mine[armed=false])")
					&& out.contains("at 5, 64, 0 (vectorbots:proximity_mine[armed=true])"), out);
			assertTrue(out.contains("at 2, 64, 3 (vectorbots:proximity_mine[armed=true])"), out);
			// "1?\d\.\d" matches 0.0 to 19.9, so the zombie must have lost health.
			assertTrue(out.contains("at 5, 64, 0 (minecraft:air)") && out.matches("(?s).*zombie at [^\\n]* health 1?\\d\\.\\d/20.*"), out);
			assertTrue(out.contains("at 2, 64, 3 (minecraft:air)"), out);
		}
	}

	@Test
	void mineTripsPlayersWhenTheConfigSaysSo() {
		// The config is written before the start, since the mod reads it only then.
		try (Play play = Play.startWith("{\"mineHitsPlayers\": true}")) {
			String out = play.run("setblock 2 64 3 vectorbots:proximity_mine", "tick 60", "tp 2.5 64 3.5", "tick 2",
					"list", "data block 2 64 3");
			assertTrue(out.contains("at 2, 64, 3 (minecraft:air)") && !out.contains("health 20.0/20.0 name \"Player\""), out);
		}
	}
}
