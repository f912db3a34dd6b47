/*
 * Sets a quad and a mortar quad against a zombie that walks past rows of armour stands and
 * villagers. After 400 ticks it checks that missiles and mortar shells were fired, that the zombie
 * is gone, and that every bystander is still there at full health.
 */
package technologies.next.bots;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ProjectileTest {
	@Test
	void roundsMissilesAndShellsSpareNonFoesBesideTheFoe() {
		try (Play play = Play.start()) {
			// villagers (friends) and armour stands (broken by any blast that reaches them) line the zombie's walk
			play.run("give vectorbots:spider_quad", "use 3 63 3 up", "give vectorbots:spider_quad_mortar", "use 6 63 3 up");
			// z runs 10, 13, 16, 19, 22, placing five armour stands and five villagers.
			for (int z = 10; z <= 22; z += 3)
				play.run("summon minecraft:armor_stand 2 64 " + z, "summon minecraft:villager 5 64 " + (z + 1));
			String out = play.run("summon minecraft:zombie 3.5 64 25") + NightjarTest.watch(play, 400);
			assertTrue(out.contains("vectorbots:missile") && out.contains("vectorbots:mortar_shell"), out);
			out = play.run("list");
			assertFalse(out.contains("zombie") || out.contains("removed"), out);
			// Five matches split the text into six pieces, so all five of each must remain.
			assertTrue(out.split("armor_stand at").length == 6 && out.split("villager at [^\\n]* health 20\\.0/20\\.0").length == 6, out);
		}
	}
}
