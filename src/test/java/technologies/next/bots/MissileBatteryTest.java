/*
 * Places a missile battery and checks the mount block it sets, loading and ejecting arrows, firing
 * at three zombies, and that removing one mount takes the whole battery down. The first placement,
 * beside the stone block at 6 64 6, must fail. The second placement is at 0 63 8, and all later
 * uses target its core block at 0 64 8.
 */
package technologies.next.bots;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class MissileBatteryTest {
	@Test
	void batteryPlacesItsMountsLoadsArrowsEngagesAZombieClusterAndFallsWithAMount() {
		try (Play play = Play.start()) {
			String out = play.run("setblock 6 64 6 minecraft:stone", "give vectorbots:missile_battery", "use 5 63 5 up",
					"data block 5 64 5", "use 0 63 8 up", "data block 1 64 9", "give minecraft:arrow 64", "use -1 64 7 up",
					"give minecraft:arrow 64", "use 0 64 8 up", "use 0 64 8 up", "sneak on", "use 0 64 8 up", "sneak off", "data entity 1", "use 0 64 8 up",
					"summon minecraft:zombie 0.5 64 30", "summon minecraft:zombie 1.5 64 30", "summon minecraft:zombie 0.5 64 31",
					"tick 100", "data block 0 64 8", "tick 500", "list", "data block 0 64 8",
					"setblock 1 64 9 minecraft:air", "data block 0 64 8", "data block -1 64 7", "list");
			assertTrue(out.contains("use: FAIL") && out.contains("at 5, 64, 5 (minecraft:air)"), out);
			// The mount at 1 64 9 records its core's offset in a block state.
			assertTrue(out.contains("(vectorbots:battery_mount[core=7])"), out);
			assertTrue(out.contains("BATTERY  GUN LOADED +64  —  64 / 512")
					&& out.contains("BATTERY  8 / 8  READY   —   RANGE 128m   —   GUN 128 / 512"), out);
			assertTrue(out.contains("BATTERY  GUN MAGAZINE EJECTED") && out.contains("Inventory:[{id:\"minecraft:arrow\",count:64,Slot:0b},{id:\"minecraft:arrow\",count:64,Slot:1b}]"), out);
			// Ready must first show a value from 0 to 7, followed later by a GunBelt that does not
			// start with 200, and later still Ready:8. So rounds were spent and then restored.
			assertTrue(out.matches("(?s).*Ready:[0-7],.*GunBelt:(?!200,).*Ready:8,.*"), out);
			assertTrue(out.split("minecraft:zombie at").length <= 5, out); // at most 2 of the 3 left in each list
			// Clearing the mount at 1 64 9 must also clear the core and the block at -1 64 7, and
			// drop an item at the core's position.
			assertTrue(out.contains("at 0, 64, 8 (minecraft:air)") && out.contains("at -1, 64, 7 (minecraft:air)")
					&& out.contains("minecraft:item at 0.50 64.50 8.50"), out);
		}
	}
}
