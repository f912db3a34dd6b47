package technologies.next.bots;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class CradleWeaponsTest {
	@Test
	void longhammerAndLongknifeMountOneEachAndTheKnifeCutsAsASword() {
		try (Play play = Play.start()) {
			String out = play.run("summon vectorbots:cradle 4 64 4", "summon vectorbots:cradle -4 64 4",
					"summon minecraft:zombie 1.5 64 1.5", "give vectorbots:longhammer", "use entity 2",
					"give vectorbots:longknife", "use entity 2", "tick 20", "attack 4", "list", "use entity 3", "data entity 2", "data entity 3",
					"sneak on", "use entity 2", "data entity 1");
			assertTrue(out.contains("CradleGun:{id:\"vectorbots:longhammer\",count:1},CradleRounds:0"), out);
			assertTrue(out.contains("use: PASS") && out.contains("CradleKnife:{id:\"vectorbots:longknife\""), out);
			assertTrue(out.matches("(?s).*minecraft:zombie at [^\\n]* health 13\\.1/20\\.0.*"), out);
			assertTrue(out.contains("Inventory:[{id:\"vectorbots:longhammer\",count:1,components:{\"minecraft:custom_data\":{Rounds:0}}"), out);
		}
	}

	@Test
	void longhammerTooltipShowsTheRoundsItCameBackWith() {
		try (Play play = Play.start("--client")) {
			String out = play.run("give vectorbots:longhammer_drum", "scroll -1", "give vectorbots:cradle", "use 3 63 3 up", "give vectorbots:longhammer",
					"use entity 2", "use entity 2", "key key.vectorbots.cradle_reload", "tick 55", "key key.vectorbots.cradle_dismount", "sneak on",
					"use entity 2", "sneak off", "key key.inventory", "click 248 247", "screen");
			assertTrue(out.contains("text: item.vectorbots.longhammer @260,235\n  text: item.vectorbots.longhammer.rounds[180, 180] @260,245"), out);
		}
	}
}
