package technologies.next.bots;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class StartTest {
	@Test
	void serverStartRunsTheModAndTheConsole() {
		try (Play play = Play.start()) {
			assertTrue(play.boot().contains("VECTOR BOTS online — 12 blocks registered"), play.boot());
			String out = play.run("setblock 0 64 0 vectorbots:sentry_turret", "summon minecraft:zombie 3 64 3",
					"summon vectorbots:spider_quad 4 64 4", "give vectorbots:terminal", "tick 40", "list", "data block 0 64 0");
			assertTrue(out.contains("vectorbots:spider_quad at"), out);
			assertTrue(out.contains("Gave 1 vectorbots:terminal"), out);
			assertTrue(out.matches("(?s).*\\{.*Ammo:0.*Heat:.*}.*"), out);
		}
	}
}
