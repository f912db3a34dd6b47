/*
 * Mounts a longhammer and a longknife on the same summoned cradle and checks that each lands in
 * its own field. An attack on the zombie (entity 4) must leave it at 13.1 of 20.
 */
package technologies.next.bots;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class CradleWeaponsTest {
	@Test
	void longhammerAndLongknifeMountOneEachAndTheKnifeCutsAsASword() {
		try (Play play = Play.start()) {
			String out = play.run("summon vectorbots:cradle 4 64 4", "summon vectorbots:cradle -4 64 4",
					"summon minecraft:zombie 1.5 64 1.5", "give vectorbots:longhammer", "use entity 2",
					"give vectorbots:longknife", "use entity 2", "tick 20", "attack 4", "list", "use entity 3", "data entity 2", "data entity 3");
			// The longhammer arrives with CradleRounds at 0.
			assertTrue(out.contains("CradleGun:{id:\"vectorbots:longhammer\",count:1},CradleRounds:0"), out);
			assertTrue(out.contains("use: PASS") && out.contains("CradleKnife:{id:\"vectorbots:longknife\""), out);
			assertTrue(out.matches("(?s).*minecraft:zombie at [^\\n]* health 13\\.1/20\\.0.*"), out);
		}
	}
}
