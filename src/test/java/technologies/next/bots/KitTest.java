/*
 * Starts a game, places a spider quad and a cradle, and checks that using a kit item on a placed
 * unit swaps it for a kitted unit. It then checks that a sneaking use swaps it back and returns
 * the kit to the player's inventory. Each swap gives the unit a new entity id, so identity is
 * checked by comparing the UUID read from entity data before and after.
 */
package technologies.next.bots;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class KitTest {
	/**
	 * Returns the comma-separated ints of the first "UUID:[I;...]" in NBT text, or "none" when
	 * there is none; two outputs that both lack a UUID would therefore compare equal.
	 */
	static String uuid(String data) {
		Matcher m = Pattern.compile("UUID:\\[I;([-\\d,]+)]").matcher(data);
		return m.find() ? m.group(1) : "none";
	}

	@Test
	void kitsTransformUnitsAndComeBackOnASneakClick() {
		try (Play play = Play.start()) {
			String quad = play.run("give vectorbots:spider_quad", "use 3 63 3 up", "attack 2", "data entity 2");
			String out = play.run("give vectorbots:mortar_kit", "use entity 2", "list", "data entity 3");
			assertTrue(out.contains("kit.fitted[entity.vectorbots.spider_quad_mortar]"), out);
			assertTrue(out.contains("3 vectorbots:spider_quad_mortar at 3.50 64.00 3.50 health 99.4/100.0"), out);
			assertTrue(out.contains("Tags:[\"vectorbots_kit\"]") && out.contains("QuadOwner"), out);
			// The search starts at the first brace of the output, so any UUID-like text printed
			// before that point is ignored.
			assertEquals(uuid(quad), uuid(out.substring(out.indexOf("{"))));
			// The kitted unit is entity 3, and the restored quad becomes entity 4; entity 1 is the
			// player, whose inventory must now hold the mortar kit.
			out = play.run("sneak on", "use entity 3", "list", "data entity 4", "data entity 1");
			assertTrue(out.contains("4 vectorbots:spider_quad at 3.50 64.00 3.50 health 99.4/100.0"), out);
			assertFalse(out.contains("vectorbots_kit\""), out);
			assertTrue(out.contains("id:\"vectorbots:mortar_kit\""), out);
			assertEquals(uuid(quad), uuid(out.substring(out.indexOf("{"))));

			// The same round trip on a cradle: placed as 5, kitted as 6, restored as 7.
			String cradle = play.run("sneak off", "give vectorbots:cradle", "use 8 63 3 up", "data entity 5");
			out = play.run("give vectorbots:vanguard_kit", "use entity 5", "list", "data entity 6");
			assertTrue(out.contains("6 vectorbots:cradle_vanguard at"), out);
			assertEquals(uuid(cradle), uuid(out.substring(out.indexOf("{"))));
			out = play.run("sneak on", "use entity 6", "list", "data entity 1");
			assertTrue(out.contains("7 vectorbots:cradle at") && out.contains("id:\"vectorbots:vanguard_kit\""), out);
		}
	}
}
