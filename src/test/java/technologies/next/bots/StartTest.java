/*
 * Boot checks: a server start prints the mod banner, and a placed sentry turret has Ammo and Heat
 * in its data. A client start draws the turret with a fixed quad count and answers the exo fire
 * key with a no-rig action bar message.
 */
package technologies.next.bots;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class StartTest {
	@Test
	void serverStartRunsTheModAndTheConsole() {
		try (Play play = Play.start()) {
			assertTrue(play.boot().contains("VECTOR BOTS online — 12 blocks registered"), play.boot());
			String out = play.run("setblock 0 64 0 vectorbots:sentry_turret", "data block 0 64 0");
			assertTrue(out.matches("(?s).*\\{.*Ammo:0.*Heat:.*}.*"), out);
		}
	}

	@Test
	void clientStartDrawsTheRenderersAndTakesTheModsKeys() {
		try (Play play = Play.start("--client")) {
			String out = play.run("setblock 3 64 7 vectorbots:sentry_turret", "give vectorbots:combat_jacket", "use", "frame", "key key.vectorbots.exo_fire");
			assertTrue(out.contains("  SentryTurretRenderer boxes=0 quads=402 "), out);
			assertTrue(out.endsWith("[actionbar] vectorbots.exo.no_rig[keyboard.72]\n"), out);
		}
	}
}
