package technologies.next.bots;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class SpiderQuadMortarTest {
	@Test
	void mortarLobsAShellThatBurstsOnTheFoe() {
		try (Play play = Play.start()) {
			play.run("give vectorbots:spider_quad_mortar", "use 3 63 3 up", "summon minecraft:zombie 3.5 64 25");
			String out = NightjarTest.watch(play, 150);
			// the shell climbs well above the muzzle on its arc, then the blast hurts the zombie
			assertTrue(out.matches("(?s).*vectorbots:mortar_shell at \\S+ (7[5-9]|[89]\\d)\\.\\d\\d .*"), out);
			assertTrue(out.matches("(?s).*zombie at [^\\n]* health (\\d|1\\d)\\.\\d/20\\.0.*"), out);
		}
	}
}
