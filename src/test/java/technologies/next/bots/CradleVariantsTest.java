/*
 * Drives one client session through two cradle variants and checks the text the game prints: a
 * cradle_vanguard that guards and strikes, then a cradle_fa that is boarded in two uses and whose
 * gun draws down its CradleRounds.
 */
package technologies.next.bots;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class CradleVariantsTest {
	@Test
	void vanguardShieldsAndSweepsFaOpensItsHatchAndItsBuiltInGunFires() {
		try (Play play = Play.start("--client")) {
			// Entity 2 is the placed vanguard and the zombie becomes entity 3; use is held for 60
			// ticks while the zombie attacks, then attack is held for 12 ticks.
			String out = play.run("give vectorbots:cradle_vanguard", "use 3 63 3 up", "use entity 2", "summon minecraft:zombie 3.5 64 6",
					"key key.use 60", "list", "key key.attack 12", "list");
			// Unshielded, the zombie's three blows leave 175.1; the raised shield takes most of each.
			assertTrue(out.matches("(?s).*cradle_vanguard at 3.50 64.00 3.50 health 17[6-9]\\.\\d/180\\.0.*") && out.matches("(?s).*zombie at [^\\n]* health 0\\.0/20\\.0.*"), out);
			out = play.run("key key.vectorbots.cradle_dismount", "tick 60", "give vectorbots:cradle_fa", "use 3 63 14 up",
					"use entity 4", "list", "use entity 4", "list", "key key.attack 20", "data entity 4");
			// The first use of entity 4 lists the player still standing beside it, and only the
			// second leaves them riding it.
			assertTrue(out.contains("use: SUCCESS\n3 entities\n1 minecraft:player at 1.32 64.00 3.50 health 20.0/20.0 name \"Player\"\n") && out.contains("name \"Player\" vehicle 4"), out);
			// After 20 ticks of attack, CradleRounds must read somewhere in the 170s.
			assertTrue(out.matches("(?s).*CradleRounds:17\\d}\n.*"), out);
		}
	}
}
