/*
 * Drives the cradle through client play sessions. The tests seat an NPC crew with
 * CradleDocks.board and evict it with an empty-hand click, then board the cradle with a
 * longhammer, reload and fire at a zombie, and pick it back up into the inventory. Others cover
 * jumping, dashing and the headlight, and piloting the cradle from the control pod. Each test
 * reads entity lists, NBT dumps and screen text as strings and matches them with contains or
 * regex.
 */
package technologies.next.bots;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.function.Supplier;

import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.LivingEntity;

class CradleTest {
	/** Another mod seats entity 3 as the crew of Cradle 2 (CradleDocks.board). */
	public static final class Crew implements Supplier<Boolean> {
		@Override
		public Boolean get() {
			// Works on the integrated server's overworld and casts entity 3 to LivingEntity, so
			// the session must already have spawned a living entity as id 3 and the cradle as id
			// 2.
			var level = Minecraft.getInstance().getSingleplayerServer().overworld();
			return CradleDocks.board((LivingEntity) level.getEntity(3), level.getEntity(2));
		}
	}

	@Test
	void anEmptyHandClickEvictsTheNpcCrewAndClaimsTheCradle() {
		try (Play play = Play.start("--client")) {
			play.run("summon vectorbots:cradle 3 64 3", "summon minecraft:villager 6 64 6");
			assertTrue((Boolean) play.call(Crew.class));
			String out = play.run("list", "data entity 2");
			// Seated by board, the villager rides vehicle 2, yet no CradleOwner tag is written, so
			// the NPC does not own the cradle.
			assertTrue(out.contains("villager at 6.00 64.00 6.00 health 20.0/20.0 name \"entity.minecraft.villager\" vehicle 2") && !out.contains("CradleOwner"), out);
			out = play.run("use entity 2", "tick 1", "list", "data entity 2");
			assertTrue(out.contains("name \"Player\" vehicle 2") && out.contains("name \"entity.minecraft.villager\"\n") && out.contains("CradleOwner:"), out);
			// sneak is the Cradle's crouch, not a way off: its own dismount key is
			out = play.run("key key.sneak 10", "list", "key key.vectorbots.cradle_dismount", "tick 1", "list");
			assertTrue(out.matches("(?s).*name \"Player\" vehicle 2\n.*name \"Player\"\n.*"), out);
		}
	}

	@Test
	void cradleSpawnsIsBoardedArmedReloadedFiresShieldsItsRiderAndIsRecalled() {
		try (Play play = Play.start("--client")) {
			String out = play.run("give vectorbots:longhammer_drum", "scroll -1", "give vectorbots:cradle", "use 3 63 3 up",
					"give vectorbots:longhammer", "use entity 2", "use entity 2", "key key.vectorbots.cradle_reload", "tick 55", "data entity 2",
					"summon minecraft:zombie 3.5 64 14", "look 0 25", "key key.attack 20", "tick 100", "list");
			// After the 55-tick reload the cradle holds 180 rounds, and the rider sits at y 67.20
			// on it with full health.
			assertTrue(out.contains("CradleRounds:180") && out.contains("minecraft:player at 3.50 67.20 3.30 health 20.0/20.0 name \"Player\" vehicle 2"), out);
			// The negative lookahead accepts any zombie health other than 20.0. The cradle's
			// health must fall between 100 and 179.x out of 180, so it took hits while its rider
			// stayed at full health.
			assertTrue(out.matches("(?s).*zombie at [^\\n]* health (?!20\\.0)[\\d.]+/20\\.0.*") && out.matches("(?s).*cradle at [^\\n]* health 1[0-7]\\d\\.\\d+/180\\.0.*"), out);
			out = play.run("key key.vectorbots.cradle_dismount", "kill 3", "sneak on", "use entity 2", "use entity 2", "tick 1", "list", "data entity 1",
					"sneak off", "key key.inventory", "click 248 247", "screen");
			// Once picked up, the cradle is gone from the list, the longhammer keeps its remaining
			// Rounds in custom data, and the cradle item sits in slot 1.
			assertTrue(!out.contains("vectorbots:cradle at") && out.matches("(?s).*\"vectorbots:longhammer\",count:1,components:\\{\"minecraft:custom_data\":\\{Rounds:1[0-7]\\d}}.*")
					&& out.contains("{id:\"vectorbots:cradle\",count:1,Slot:1b}") && out.matches("(?s).*text: item.vectorbots.longhammer.rounds\\[1[0-7]\\d, 180].*"), out);
		}
	}

	@Test
	void jumpChargesAndBoostsDashSpendsFuelAndTheHeadlightLightsTheBeam() {
		try (Play play = Play.start("--client")) {
			String out = play.run("give vectorbots:cradle", "use 3 63 3 up", "use entity 2", "key key.vectorbots.cradle_dash", "tick 8", "list",
					"key key.jump 12", "tick 3", "list", "key key.jump 30", "list");
			assertTrue(out.contains("cradle at 3.50 64.00 7.40") && out.matches("(?s).*cradle at 3.50 6[5-9]\\.\\d\\d 7\\.5.*cradle at 3.50 7\\d\\.\\d\\d 7\\.5.*"), out);
			out = play.run("tick 80", "key key.vectorbots.cradle_light", "tick 12", "data block 3 68 30", "key key.vectorbots.cradle_light", "tick 2",
					"data block 3 68 30");
			assertTrue(out.contains("(minecraft:light[level=15])") && out.endsWith("(minecraft:air)\n"), out);
		}
	}

	@Test
	void aCradlePilotedFromTheControlPodJumpsJumpsAgainAndBoosts() {
		try (Play play = Play.start("--client")) {
			play.run("summon vectorbots:cradle 4 64 8");
			String out = play.run(ControlPodTest.SIT) + play.run("tick 5", "click 200 178", "tick 60", "key key.jump 12", "tick 3", "list",
					"tick 40", "key key.jump 12", "tick 8", "key key.jump 20", "list");
			assertTrue(out.matches("(?s).*cradle at 4\\.00 6[5-9]\\.\\d\\d 8\\.00.*cradle at 4\\.00 7\\d\\.\\d\\d 8\\.00.*"), out);
		}
	}
}
