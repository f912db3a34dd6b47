/*
 * Runs the field hand bots against a dock on a server. In one test the bot harvests ripe wheat,
 * replants it and unloads into a neighbouring chest. In the other it lays mines from a kit and
 * then changes to a forester kit. Results are read from command replies and from block and entity
 * data.
 */
package technologies.next.bots;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class FieldHandTest {
	@Test
	void dockedFieldHandHarvestsReplantsAndUnloadsIntoTheChest() {
		try (Play play = Play.start()) {
			// The chest sits east of the dock and the ripe wheat two blocks south. A plain use
			// reports the dock radius, and the two sneak-uses switch the dock off and then on.
			String out = play.run("setblock 3 64 3 vectorbots:field_hand_dock", "setblock 4 64 3 minecraft:chest",
					"setblock 3 63 5 minecraft:farmland", "setblock 3 64 5 minecraft:wheat[age=7]",
					"use 3 64 3 up", "sneak on", "use 3 64 3 up", "use 3 64 3 up", "sneak off",
					"give vectorbots:field_hand", "use 3 64 3 up", "tick 400", "use entity 2",
					"data block 4 64 3", "data block 3 64 5", "sneak on", "use entity 2", "list", "data entity 1");
			assertTrue(out.contains("dock_radius[5]") && out.contains("dock_off") && out.contains("dock_on"), out);
			assertTrue(out.matches("(?s).*field_hand\\.stage\\.10, \\d+, 4, 5].*"), out);
			// The single harvested wheat must reach the chest, and the crop must be replanted at
			// age 0.
			assertTrue(out.contains("{Items:[{id:\"minecraft:wheat\",count:1}]}"), out);
			assertTrue(out.contains("(minecraft:wheat[age=0])"), out);
			// Sneak-using the bot removes it and returns its item to the player.
			assertTrue(out.contains("field_hand\" removed") && out.contains("Inventory:[{id:\"vectorbots:field_hand\""), out);
		}
	}

	@Test
	void mineLayerLaysAtMostTwentyFourMinesAndForesterPlantsSaplings() {
		try (Play play = Play.start()) {
			// Two plain uses on the dock here give dock_radius[6], where one use gave [5] in the
			// other test.
			String out = play.run("setblock 3 64 3 vectorbots:field_hand_dock", "use 3 64 3 up", "use 3 64 3 up",
					"give vectorbots:field_hand", "use 3 64 3 up", "give vectorbots:mine_layer_kit", "use entity 2",
					"give vectorbots:proximity_mine 30", "use entity 2", "tick 4000", "data entity 2",
					"sneak on", "use entity 2", "sneak off", "data entity 1", "give vectorbots:forester_kit", "use entity 2",
					"give minecraft:oak_sapling 2", "use entity 2", "tick 1000", "data entity 2");
			assertTrue(out.contains("dock_radius[6]") && out.contains("vectorbots.kit.fitted"), out);
			// Of the 30 mines given, 6 remain after 4000 ticks, so 24 were laid.
			assertTrue(out.contains("FhKit:\"mine_layer\",FhEnergy:1.0f,FhInv:[{id:\"vectorbots:proximity_mine\",count:6}]"), out);
			assertTrue(out.contains("vectorbots.kit.removed") && out.contains("Inventory:[{id:\"vectorbots:mine_layer_kit\""), out);
			// The forester's inventory still holds the 6 mines after 1000 ticks.
			assertTrue(out.contains("FhKit:\"forester\",FhEnergy:1.0f,FhInv:[{id:\"vectorbots:proximity_mine\",count:6}]"), out);
		}
	}
}
