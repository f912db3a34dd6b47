/*
 * Runs two client play sessions through the Play console and checks the text they return. The
 * first places a nightjar, a mortar quad and a plain quad near three zombies and looks for each
 * projectile renderer and each sound. The second lays a railed stone line for a monorail beside a
 * missile battery and an orbiting dish, then checks the plasma bolts and the texture coordinates.
 */
package technologies.next.bots;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The units and their projectiles drawn by their renderers on the client, and their sounds heard there. */
class ClientUnitsTest {
	@Test
	void walkersFightWithTheirProjectilesDrawnAndTheNightjarStompsOnTheClient() {
		try (Play play = Play.start("--client")) {
			play.run("give vectorbots:nightjar", "use -4 63 8 up", "give vectorbots:spider_quad_mortar", "use 3 63 3 up",
					"give vectorbots:spider_quad", "use -3 63 3 up", "summon minecraft:zombie 0.5 64 24",
					"summon minecraft:zombie 2.5 64 26", "summon minecraft:zombie -2.5 64 25");
			StringBuilder fight = new StringBuilder();
			// Each tick gets its own frame so that short-lived projectiles still appear in at
			// least one frame's renderer list.
			for (int i = 0; i < 100; i++) fight.append(play.run("tick 1", "frame"));
			for (String r : List.of("NightjarRenderer", "MortarShellRenderer", "MissileRenderer", "AutocannonTracerRenderer"))
				assertTrue(fight.indexOf("  " + r + " boxes=0 quads=") >= 0, r + "\n" + fight);
			String out = play.run("tp 0.5 64 -25 0 0", "tick 100") + play.call(Drawn.class);
			for (String s : List.of("nightjar_step", "nightjar_fire", "spider_quad_fire", "missile_launch"))
				assertTrue(out.contains("heard vectorbots:" + s + "\n"), s + "\n" + out);
		}
	}

	@Test
	void monorailFiresDrawnPlasmaBoltsAndKeepsToItsOwnTextureBesideABatteryAndADish() {
		try (Play play = Play.start("--client")) {
			// Stone at y 69 with rail on top from x 2 to 40 gives the monorail, used at x 4 after
			// looking to yaw -90, a 39-block track.
			for (int x = 2; x <= 40; x++) play.run("setblock " + x + " 69 0 minecraft:stone", "setblock " + x + " 70 0 minecraft:rail");
			play.run("give vectorbots:monorail", "look -90 0", "use 4 70 0 up", "give vectorbots:missile_battery", "use 8 63 4 up",
					"give vectorbots:orbiting_dish", "use 10 63 -5 up", "summon minecraft:zombie 24 64 16");
			String out = RenderersTest.frames(play, 40);
			assertTrue(out.contains("drawn PlasmaBoltRenderer") && out.contains("heard vectorbots:sentry_fire\n"), out);
			List<Double> v = RenderersTest.drawn(out, "MonorailRenderer", "v");
			v.addAll(RenderersTest.drawn(out, "OrbitingDishRenderer", "v"));
			// More than 70 v values must be collected, so the at-or-below 1.0 check covers real
			// draws of both renderers.
			assertTrue(v.size() > 70 && v.stream().allMatch(x -> x <= 1.0), v.toString());
		}
	}
}
