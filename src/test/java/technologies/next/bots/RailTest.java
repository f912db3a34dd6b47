/*
 * Lays rails and stations with setblock lines and drives locomotives, cars, a monorail and an
 * orbiting dish through console commands. It then reads positions, counts and action-bar texts
 * from the printed output. The helpers parse that output: x gives the first printed x coordinate
 * of a named entity, and count gives how many times a name appears in a list.
 */
package technologies.next.bots;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class RailTest {
	/** Blocks from x0 to x1 along z = 0 at height y, then the given lines. */
	private static String[] row(int x0, int x1, int y, String block, String... then) {
		List<String> l = new ArrayList<>();
		// Both bounds are inclusive, so row(13, 30, ...) places 18 blocks.
		for (int x = x0; x <= x1; x++) l.add("setblock " + x + " " + y + " 0 " + block);
		// The extra lines come after the blocks, so one run call can lay track and then act on it.
		l.addAll(List.of(then));
		return l.toArray(new String[0]);
	}

	/**
	 * "what" is used as a regex, so its dots match any character. A missing entity fails the test
	 * here rather than later in parsing.
	 */
	private static double x(String out, String what) {
		Matcher m = Pattern.compile(what + " at ([-\\d.]+) ").matcher(out);
		assertTrue(m.find(), out);
		return Double.parseDouble(m.group(1));
	}

	private static int count(String out, String what) {
		// Splitting on "name at" leaves one piece more than the number of matches; for example,
		// two quads give three pieces.
		return out.split(what + " at").length - 1;
	}

	@Test
	void locomotiveClimbsToAStationParksLeavesAfterItsDwellAndShootsAZombie() {
		try (Play play = Play.start()) {
			// Stone at y 64 from x 13 to 30 carries rails at y 65, while the rails from x 2 to 12
			// lie at y 64. The track therefore steps up at x 13, and the station sits in the
			// raised part at x 20.
			play.run(row(13, 30, 64, "minecraft:stone", "setblock 20 64 0 vectorbots:station"));
			play.run(row(13, 30, 65, "minecraft:rail"));
			// A yaw of -90 faces +x, so the locomotive is set down heading up the rail toward the
			// station.
			String parked = play.run(row(2, 12, 64, "minecraft:rail", "give vectorbots:locomotive", "look -90 0", "use 4 64 0 up",
					"tick 100", "data entity 2"));
			// After 100 ticks it stands at an x of 20 point something on the raised track, y 65,
			// in Mode 1.
			assertTrue(parked.contains("{Pos:[20.") && parked.contains(",65.0d,0.5d]") && parked.contains("Mode:1,"), parked);
			String out = play.run("summon minecraft:zombie 24 64 8", "tick 180", "list");
			assertEquals(0, count(out, "minecraft:zombie"), out);
			// With the zombie dead and the dwell over, it must have moved on past x 21.
			assertTrue(x(out, "vectorbots:locomotive") > 21, out);
		}
	}

	@Test
	void aLoneLocomotiveSetDownFacingAcrossItsRailDrivesOffAndTurnsAtBothDeadEnds() {
		try (Play play = Play.start()) {
			// A yaw of 0 faces +z, across a rail that runs along x, yet after 20 ticks the
			// locomotive must already be past x 5.
			String out = play.run(row(2, 32, 64, "minecraft:rail", "give vectorbots:locomotive", "look 0 0", "use 4 64 0 up", "tick 20", "list"));
			assertTrue(x(out, "vectorbots:locomotive") > 5, out);
			out = play.run("tick 430", "list");
			// After 430 more ticks it must still be between the rail's ends at x 2 and 32.
			assertTrue(x(out, "vectorbots:locomotive") > 2 && x(out, "vectorbots:locomotive") < 33, out);
			// on a sortie it deploys at the end of the rail and runs back, still on its rails
			out = play.run("give vectorbots:jacket_cell", "use entity 2", "give vectorbots:terminal", "use entity 2", "tick 150", "list");
			assertTrue(out.contains("SORTIE ORDERED") && x(out, "vectorbots:locomotive") > 2 && x(out, "vectorbots:locomotive") < 33, out);
		}
	}

	@Test
	void locomotiveTakesACellASortieThatDeploysAtASiegeAndARider() {
		try (Play play = Play.start()) {
			play.run(row(2, 40, 64, "minecraft:rail", "setblock 20 63 0 vectorbots:station", "give vectorbots:locomotive", "look -90 0",
					"use 4 64 0 up", "give vectorbots:cargo_car", "use 4 64 0 up", "sneak on", "give vectorbots:spider_quad", "use entity 3",
					"give vectorbots:spider_quad", "use entity 3", "sneak off", "tick 100"));
			String out = play.run("give vectorbots:jacket_cell", "use entity 2",
					"summon minecraft:zombie 40 64 6", "summon minecraft:zombie 41 64 6", "summon minecraft:zombie 42 64 6",
					"give vectorbots:terminal", "use entity 2", "tick 40", "list", "data entity 1");
			// The battery readout appears when the jacket cell is used on the locomotive.
			assertTrue(out.contains("[actionbar] LOCOMOTIVE · BATTERY 99%\n"), out);
			assertTrue(out.contains("[actionbar] LOCOMOTIVE · SORTIE ORDERED\n"), out);
			// Both quads loaded into the cargo car are set down.
			assertEquals(2, count(out, "vectorbots:spider_quad"), out);
			assertTrue(out.contains("R:\"AT STATION SIEGE  99%  CARGO 0\""), out);
			// Using the locomotive with an empty hand seats the player in entity 2; sneaking on
			// the next tick dismounts.
			assertTrue(play.run("give minecraft:air", "use entity 2", "tick 1", "list").contains("name \"Player\" vehicle 2\n"));
			out = play.run("sneak on", "tick 1", "list");
			assertTrue(out.contains("name \"Player\"\n"), out);
		}
	}

	@Test
	void trainCarsCoupleToTheStarterTrainSetDownTheirQuadsApartFireAndSeatRiders() {
		try (Play play = Play.start()) {
			String out = play.run(row(2, 50, 64, "minecraft:rail", "gamemode creative", "give vectorbots:locomotive", "look -90 0", "sneak on",
					"use 50 64 0 up", "give vectorbots:tail_car", "use 10 64 0 up", "give vectorbots:gun_car", "use 10 64 0 up", "list"));
			// In creative, the locomotive comes with a starter train, so eight train_car entries
			// are expected once the gun car couples as car 8 and the tail car is refused.
			assertEquals(8, count(out, "vectorbots:train_car"), out);
			assertTrue(out.contains("THE TAIL CAR IS ALREADY ON") && out.contains("GUN CAR · CAR 8 COUPLED"), out);
			out = play.run("give vectorbots:spider_quad", "use entity 3", "use entity 3", "use entity 3", "give minecraft:air", "use entity 3",
					"tick 16", "list");
			// The quad fills the second of two slots; using the car with an empty hand opens its
			// door.
			assertTrue(out.contains("CARGO CAR · 2/2\nuse: SUCCESS\n[actionbar] CARGO CAR · DOOR OPEN"), out);
			assertEquals(1, count(out, "vectorbots:spider_quad"), out);
			out = play.run("tick 14", "list");
			// The quads leave one at a time: one after 16 ticks and both after 14 more.
			assertEquals(2, count(out, "vectorbots:spider_quad"), out);
			Matcher quads = Pattern.compile("spider_quad at ([-\\d.]+) ").matcher(out);
			assertTrue(quads.find() && quads.find(), out);
			// x finds the first quad; after two finds, group 1 holds the second quad's x. They
			// must be more than 2 blocks apart.
			assertTrue(Math.abs(x(out, "spider_quad") - Double.parseDouble(quads.group(1))) > 2, out);
			// 31 blocks from the locomotive's turret, 11 from the gun car's nests (car 6, at x 20.9)
			out = play.run("summon minecraft:zombie 20 64 10", "tick 20", "list");
			// The zombie must still be listed but no longer at full health.
			assertTrue(out.contains("minecraft:zombie at") && !out.contains("health 20.0/20.0 name \"entity.minecraft.zombie\""), out);
			out = play.run("sneak off", "use entity 6", "tick 1", "list");
			assertTrue(out.contains("name \"Player\" vehicle 6\n"), out);
			out = play.run("sneak on", "tick 1", "list");
			assertTrue(out.contains("name \"Player\"\n"), out);
		}
	}

	@Test
	void monorailTakesNoCarsNorSortieAndFiresPlasmaBoltsFromUnderItsRaisedTrack() {
		try (Play play = Play.start()) {
			// Stone at y 69 holds a raised track at y 70, well above the zombie at y 64.
			play.run(row(2, 30, 69, "minecraft:stone"));
			String out = play.run(row(2, 30, 70, "minecraft:rail", "give vectorbots:monorail", "look -90 0", "use 4 70 0 up",
					"give vectorbots:cargo_car", "use 10 70 0 up", "give vectorbots:terminal", "use entity 2", "tick 20",
					"summon minecraft:zombie 14 64 4", "tick 20", "list"));
			// A monorail does not count as a locomotive for a cargo car, and it refuses a terminal
			// sortie.
			assertTrue(out.contains("[actionbar] SET A LOCOMOTIVE ON THE RAIL FIRST\n"), out);
			assertTrue(out.contains("[actionbar] MONORAIL · TRANSPORT ONLY\n"), out);
			assertTrue(out.contains("vectorbots:plasma_bolt at") && !out.contains("health 20.0/20.0 name \"entity.minecraft.zombie\""), out);
		}
	}

	@Test
	void theOrbitingDishWidensTheRosterAndClimbsStrikesReloadsAndGoesToACreativePunch() {
		try (Play play = Play.start()) {
			// A quad at x 130 is not yet on the terminal's roster.
			String out = play.run("summon vectorbots:spider_quad 130.5 64 0.5", "give vectorbots:terminal", "tick 20", "data entity 1");
			assertTrue(out.contains("Rows:[]"), out);
			// Stone at 8 80 8 blocks the sky over 8 63 8, so the first use is refused and the
			// second, at 5 63 5, sends the dish up to y 325.
			out = play.run("setblock 8 80 8 minecraft:stone", "give vectorbots:orbiting_dish", "use 8 63 8 up", "use 5 63 5 up",
					"tick 160", "list");
			assertTrue(out.contains("[actionbar] ORBITING DISH · SKY NOT CLEAR\n"), out);
			Matcher dish = Pattern.compile("(\\d+) vectorbots:orbiting_dish at 5.50 325.00 5.50").matcher(out);
			assertTrue(dish.find(), out);
			assertTrue(play.run("data entity " + dish.group(1)).contains("Open:1b"));
			out = play.run("give vectorbots:terminal", "tick 20", "data entity 1");
			// Once the dish is up, the quad at x 130 is listed with D:132.
			assertTrue(out.contains("Rows:[{K:3,N:\"SPIDER QUAD\",E:2,D:132,"), out);
			out = play.run("sneak on", "use 20 63 20 up", "list", "use 21 63 20 up");
			assertTrue(out.contains("[actionbar] FIRE MISSION · ORBITING DISH\n") && out.contains("[actionbar] DISH RELOADING\n"), out);
			// One fire mission drops four mortar shells; a second mission right after it gets only
			// the reloading message.
			assertEquals(4, count(out, "vectorbots:mortar_shell"), out);
			// After 600 ticks the dish can fire again.
			assertTrue(play.run("tick 600", "use 20 63 20 up").contains("[actionbar] FIRE MISSION · ORBITING DISH\n"));
			out = play.run("gamemode creative", "attack " + dish.group(1), "use 20 63 20 up", "tick 1", "list");
			// A creative attack removes the dish, so fire missions then find none.
			assertTrue(out.contains("[actionbar] NO DISH OVER TARGET\n") && !out.contains("orbiting_dish at"), out);
		}
	}

	@Test
	void terminalFeedListsTheLocomotiveTheTowerAndTheDish() {
		try (Play play = Play.start()) {
			String out = play.run(row(2, 30, 64, "minecraft:rail", "setblock 20 63 0 vectorbots:station", "give vectorbots:locomotive", "look -90 0",
					"use 4 64 0 up", "setblock 3 64 3 vectorbots:relay_tower", "give vectorbots:orbiting_dish", "use -5 63 5 up",
					"give vectorbots:terminal", "tick 160", "data entity 1"));
			// The feed lists the rail unit first, then the relay tower, then the dish, each with
			// its status text.
			assertTrue(out.contains("Extra:[{S:\"RAIL\",C:\"LOCO\",N:\"LOCOMOTIVE\",R:\"AT STATION ARRIVED  49%  CARGO 0\"},"
					+ "{S:\"RELAY\",C:\"TWR\",N:\"SIGNAL RELAY\",R:\"3 64 3\"},{S:\"ORBIT\",C:\"DISH\",N:\"ORBITING DISH\",R:\"READY  -5 5\"}]"), out);
		}
	}
}
