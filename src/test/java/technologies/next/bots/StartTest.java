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

	@Test
	void clientStartDrawsTheHudElementsAndRenderersAndTakesTheModsKeys() {
		try (Play play = Play.start("--client")) {
			String out = play.run("setblock 0 64 0 minecraft:stone", "summon minecraft:zombie 3 64 3", "tick 20", "list",
					"setblock 3 64 7 vectorbots:sentry_turret", "summon vectorbots:spider_quad -3 64 7", "give vectorbots:combat_jacket", "use",
					"tick 20", "frame", "key key.vectorbots.exo_fire");
			assertTrue(out.contains("Changed the block at 0, 64, 0 to minecraft:stone") && out.contains("2 minecraft:zombie at "), out);
			assertTrue(out.contains("  hud: CELL @") && out.contains("  hud element vectorbots:exo_hud texts=8 fills=3\n")
					&& out.contains("  hud element vectorbots:cradle_hud texts=0 fills=0\n"), out);
			assertTrue(out.contains("  SpiderQuadRenderer boxes=0 quads=2") && out.contains("  SentryTurretRenderer boxes=0 quads=4"), out);
			assertTrue(out.endsWith("[actionbar] vectorbots.exo.no_rig[keyboard.11]\n"), out);
		}
	}
}
