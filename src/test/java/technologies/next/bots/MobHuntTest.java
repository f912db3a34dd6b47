package technologies.next.bots;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class MobHuntTest {
	@Test
	void golemHuntersGoForQuadsSpidersOnlyInTheDarkAndOnlyMannedCradles() {
		try (Play play = Play.start()) {
			// a holding quad (it doesn't shoot back), an empty Cradle far from it, the player out of reach
			play.run("give vectorbots:spider_quad", "use 3 63 3 up", "use entity 2", "use entity 2",
					"give vectorbots:cradle", "use 60 63 3 up", "tp 200 64 200");
			String out = play.run("summon minecraft:zombie 60.5 64 10.5", "summon minecraft:spider 12.5 64 10.5", "tick 150", "list");
			assertTrue(out.contains("vectorbots:cradle at 60.50 64.00 3.50 health 180.0/180.0"), out);
			assertTrue(out.contains("vectorbots:spider_quad at 3.50 64.00 3.50 health 100.0/100.0"), out); // daylight spider
			out = play.run("kill 4", "kill 5", "tick 13000", "summon minecraft:spider 12.5 64 10.5", "tick 150", "list");
			assertTrue(out.matches("(?s).*vectorbots:spider_quad at [^\\n]* health \\d\\d\\.\\d/100\\.0.*"), out); // a spider at night
			out = play.run("kill 6", "tick 30", "list");
			String before = out.replaceAll("(?s).*spider_quad at [^\\n]* health (\\S+)/100.*", "$1");
			out = play.run("summon minecraft:zombie 3.5 64 12.5", "tick 150", "list");
			String after = out.replaceAll("(?s).*spider_quad at [^\\n]* health (\\S+)/100.*", "$1");
			assertTrue(Double.parseDouble(after) < Double.parseDouble(before), before + " -> " + out);
			// a creative rider is no target itself, so only its manned Cradle draws the zombie
			out = play.run("gamemode creative", "tp 60.5 64 1", "use entity 3", "summon minecraft:zombie 60.5 64 12", "tick 150", "list");
			assertTrue(out.matches("(?s).*vectorbots:cradle at [^\\n]* health 1[0-7]\\d\\.\\d/180\\.0.*"), out);
		}
	}
}
