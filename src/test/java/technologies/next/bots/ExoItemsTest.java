/*
 * Fits and removes jacket modules from the off hand, swaps armour plates, and unloads and loads
 * clips, reading each result from the player's saved data.
 */
package technologies.next.bots;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ExoItemsTest {
	@Test
	void modulesFitFromTheOffHandSwapAndPopWhilePlatesArmourTheWearerAndClipsUnloadAndLoad() {
		try (Play play = Play.start()) {
			// The sneak-use pops the jump jet with the mod_off message. Fitting armor_plate_3 over
			// armor_plate_1 puts plate 1 back in inventory slot 1.
			String out = ExoLogicTest.c2s(play::call, "") + play.run("give vectorbots:combat_jacket",
					"offhand vectorbots:jump_jet_2", "use", "offhand minecraft:air", "sneak on", "use", "sneak off",
					"offhand vectorbots:armor_plate_1", "use", "offhand vectorbots:armor_plate_3", "use",
					"offhand minecraft:air", "use", "tick 1", "data entity 1") + ExoLogicTest.c2s(play::call, "");
			assertTrue(out.contains("[actionbar] vectorbots.exo.mod_off[item.vectorbots.jump_jet_2]"), out);
			assertTrue(out.contains("chest:{id:\"vectorbots:combat_jacket\",count:1,components:{\"vectorbots:exo_mods\":[3]}}")
					&& out.contains("Inventory:[{id:\"vectorbots:armor_plate_1\",count:1,Slot:1b}]") && out.contains("armor 16 "), out);
			// Sneak-use with the two clips empties them. Each held 90, so 180 rounds come out as
			// stacks of 64, 64 and 52. A plain use then refills both clips to 90 and uses up the
			// loose rounds.
			out = play.run("give vectorbots:exo_clip 2", "sneak on", "use", "data entity 1", "sneak off", "use", "data entity 1");
			assertTrue(out.contains("{id:\"vectorbots:exo_clip\",count:2,components:{\"vectorbots:exo_clip\":0},Slot:0b},"
					+ "{id:\"vectorbots:armor_plate_1\",count:1,Slot:1b},{id:\"vectorbots:exo_rounds\",count:64,Slot:2b},"
					+ "{id:\"vectorbots:exo_rounds\",count:64,Slot:3b},{id:\"vectorbots:exo_rounds\",count:52,Slot:4b}]"), out);
			assertTrue(out.contains("Inventory:[{id:\"vectorbots:exo_clip\",count:2,components:{\"vectorbots:exo_clip\":90},Slot:0b},"
					+ "{id:\"vectorbots:armor_plate_1\",count:1,Slot:1b}]"), out);
		}
	}
}
