/*
 * Places two combat jackets as entities. An attack on one must leave it at full health, and a use
 * must deploy it. A sneaking use on the other must pick it up into the inventory. Teleporting onto
 * the first must put it on the player's chest. A newly placed jacket must disappear when killed.
 */
package technologies.next.bots;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class PlacedJacketTest {
	@Test
	void placedJacketShrugsOffHitsDeploysAndIsWornByWhoStepsInOrPickedUpOrKilled() {
		try (Play play = Play.start()) {
			String out = play.run("give vectorbots:combat_jacket", "use 0 63 3", "give vectorbots:combat_jacket", "use 2 63 3",
					"attack 2", "use entity 2", "data entity 2");
			// Health must still be 20.0 after the attack, and VbDeployed must be set after the
			// use.
			assertTrue(out.matches("(?s).*Health:20.0f,.*VbDeployed:1b}\n"), out);
			out = play.run("sneak on", "use entity 3", "sneak off", "tp 0.5 64 3.5", "tick 1", "list", "data entity 1");
			assertTrue(out.contains("1 entities\n") && out.contains("equipment:{chest:{id:\"vectorbots:combat_jacket\",count:1}}")
					&& out.contains("Inventory:[{id:\"vectorbots:combat_jacket\",count:1,Slot:0b}]"), out);
			out = play.run("use 2 63 3", "list", "kill 4", "tick 1", "list");
			assertTrue(out.contains("4 vectorbots:placed_jacket at 2.50 64.00 3.50") && out.endsWith("Killed 1 entities\n1 entities\n"
					+ "1 minecraft:player at 0.50 64.00 3.50 health 20.0/20.0 name \"Player\"\n"), out);
		}
	}
}
