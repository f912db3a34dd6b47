/*
 * Checks how the exo suit is drawn on a client. It covers HUD and visor text in first person, the
 * saved visor setting, and the suit on a placed jacket and on a zombie. It also covers the
 * third-person avatar's textures and size. Drawn reads the last frame's submissions so the tests
 * can compare how far the avatar reaches before and after an action.
 */
package technologies.next.bots;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Supplier;

import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;

class ExoVisualsTest {
	/** What the last frame drew for the wearer: the avatar's textures and how far its boxes reach (x, y, z), the suit's textures. */
	public static final class Drawn implements Supplier<String> {
		@Override
		public String get() {
			// Render type names are gathered per owner in sorted maps and sets, so the printed
			// text does not depend on submission order.
			Map<String, Set<String>> types = new TreeMap<>();
			// If no AvatarRenderer vertex is seen, each reach prints as -2000000000.00 from the
			// untouched bounds.
			float[] lo = { 1e9f, 1e9f, 1e9f }, hi = { -1e9f, -1e9f, -1e9f };
			for (SubmitNodeCollector.Submit s : Minecraft.getInstance().gameRenderer.lastFrame().submits()) {
				// Only submissions with a render type, from owners whose names start with Avatar
				// or Exo, are counted.
				if (s.renderType() == null || !s.owner().startsWith("Avatar") && !s.owner().startsWith("Exo")) continue;
				types.computeIfAbsent(s.owner(), k -> new TreeSet<>()).add(s.renderType().toString());
				// Only AvatarRenderer vertices shape the bounds; Exo owners add just their render
				// types.
				if (s.owner().equals("AvatarRenderer")) for (int i = 0; i < s.vertices().count(); i++) {
					Vector3f p = s.vertices().position(i);
					for (int a = 0; a < 3; a++) {
						lo[a] = Math.min(lo[a], p.get(a));
						hi[a] = Math.max(hi[a], p.get(a));
					}
				}
			}
			// Reach on each axis is the highest coordinate minus the lowest.
			return String.format(java.util.Locale.ROOT, "drawn %s reach %.2f %.2f %.2f%n", types, hi[0] - lo[0], hi[1] - lo[1], hi[2] - lo[2]);
		}
	}

	@Test
	void hudAndVisorFrameInFirstPersonTheSuitSkinnedAndPosedOnTheWearerAndOnAPlacedJacket() throws Exception {
		try (Play play = Play.start("--client")) {
			// With the jacket and the visor helmet worn, the first-person frame must show the
			// ARMED LEFT and SAFETY readouts, and the hands renderer must draw 2 boxes and 274
			// quads.
			String out = play.run("give vectorbots:combat_jacket", "use", "give vectorbots:udf_visor_helmet", "use", "tick 8", "frame");
			assertTrue(out.contains("hud: ARMED LEFT ") && out.contains("hud: SAFETY ") && out.contains("FirstPersonHandsAndItemsRenderer boxes=2 quads=274 "), out);
			// The exo_hud key switches the HUD to its CELL view, drawn with 21 fills.
			out = play.run("key key.vectorbots.exo_hud", "tick 8", "frame");
			assertTrue(out.contains("hud: CELL ") && out.contains("hud fills: 21\n"), out);
			// The setting is read back from the config file in the game directory, whose path
			// comes from the standin.gameDir property.
			out = Files.readString(Path.of(System.getProperty("standin.gameDir"), "config", "vectorbots-exo.json"));
			assertTrue(out.contains("\"visorFrame\": true"), out);
			// A second jacket placed at 0 63 4 becomes entity 2; it is drawn with 2064 quads, then
			// with 2052 after it is used and 12 ticks pass.
			out = play.run("give vectorbots:combat_jacket", "use 0 63 4", "scroll -1", "tick 1", "frame", "use entity 2", "tick 12", "frame");
			assertTrue(out.contains("ExoTroopFeature boxes=0 quads=2064 ") && out.contains("ExoTroopFeature boxes=0 quads=2052 "), out);
			// Drawn is read in third person before and after holding use for 5 ticks.
			out = play.run("key key.togglePerspective", "frame") + play.call(Drawn.class) + play.run("key key.use 5") + play.call(Drawn.class);
			assertTrue(out.contains("hud fills: 3\n") && out.contains("AvatarRenderer boxes=12 ") && out.contains("ExoFrameRenderer boxes=0 quads="), out);
			// The avatar must be drawn with the jacket_grunt_nohead texture, and its depth must
			// grow from 0.53 to 0.88.
			assertTrue(out.contains("drawn {AvatarRenderer=[entity_cutout[vectorbots:textures/exo/jacket_grunt_nohead.png]]")
					&& out.matches("(?s).* reach 0.97 1.92 0.53\n.* reach 0.98 1.92 0.88\n"), out);
		}
	}

	@Test
	void aZombieGivenTheJacketIsDrawnInTheSuit() {
		try (Play play = Play.start("--client")) {
			String out = play.run("summon minecraft:zombie 3.5 64 3.5", "tick 1", "frame");
			// A plain zombie has no ExoTroopFeature pass; once its chest slot holds the jacket, it
			// is drawn with the same 2064 quads as the placed jacket.
			assertTrue(out.contains("ZombieRenderer boxes=7 ") && !out.contains("ExoTroopFeature"), out);
			out = play.run("item replace entity 2 armor.chest with vectorbots:combat_jacket", "tick 1", "frame");
			assertTrue(out.contains("ExoTroopFeature boxes=0 quads=2064 "), out);
		}
	}
}
