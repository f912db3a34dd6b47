/*
 * Two server tests of the sentry. The first loads 64 arrows by hand, lets the sentry kill a zombie
 * over 300 ticks and unloads it. The second feeds it from a chest set under it, checks that it
 * stops firing once the chest is empty, and breaks it to find its magazine dropped as an item.
 */
package technologies.next.bots;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class SentryTurretTest {
	@Test
	void sentryLoadsArrowsShootsAZombieDeadSpendingRoundsAndUnloads() {
		try (Play play = Play.start()) {
			String out = play.run("give vectorbots:sentry_turret", "use 0 63 4 up", "give minecraft:arrow 64", "use 0 64 4 up",
					"summon minecraft:zombie 0.5 64 12", "tick 300", "list", "data block 0 64 4",
					"sneak on", "use 0 64 4 up", "data entity 1");
			assertTrue(out.contains("SENTRY  LOADED +64  —  64 / 256"), out);
			assertFalse(out.contains("minecraft:zombie at"), out);
			// MagCount is taken from the turret's block data, the line that also holds the owner
			// array.
			Matcher left = Pattern.compile("Owner:\\[I;[-\\d,]+].*MagCount:(\\d+)}").matcher(out);
			assertTrue(left.find() && Integer.parseInt(left.group(1)) < 64, out);
			// left.group(1) still holds the count found above, so the ejected arrows must match
			// what was left in the magazine.
			assertTrue(out.contains("SENTRY  MAGAZINE EJECTED")
					&& out.contains("Inventory:[{id:\"minecraft:arrow\",count:" + left.group(1) + ","), out);
		}
	}

	@Test
	void sentryFeedsFromAChestHoldsFireWhenDryAndDropsItsMagazineWhenBroken() {
		try (Play play = Play.start()) {
			String out = play.run("give vectorbots:sentry_turret", "use 0 63 4 up", "setblock 0 63 4 minecraft:chest",
					"item replace block 0 63 4 container.3 with minecraft:arrow 3", "summon minecraft:zombie 0.5 64 12",
					"tick 60", "data block 0 63 4", "list", "tick 40", "list",
					"give minecraft:arrow 5", "use 0 64 4 up", "setblock 0 64 4 minecraft:air", "list");
			// The empty {} is the chest's data after 60 ticks, when its three arrows are gone.
			assertTrue(out.contains("Summoned 2 minecraft:zombie\n{}\n"), out);
			Matcher hp = Pattern.compile("zombie at [^\\n]* health ([\\d.]+)/20").matcher(out);
			assertTrue(hp.find() && hp.group(1).compareTo("20.0") < 0, out);
			String dry = hp.group(1);
			// The second list, 40 ticks later, must show the same health: no shot lands once the
			// arrows run out.
			assertTrue(hp.find() && hp.group(1).equals(dry), out);
			// After the turret is broken, one item must lie at the centre of its block; that
			// item's id from the list is then used to read its data.
			Matcher item = Pattern.compile("(\\d+) minecraft:item at 0.50 64.50 4.50").matcher(out);
			assertTrue(item.find(), out);
			assertTrue(play.run("data entity " + item.group(1)).contains("Item:{id:\"minecraft:arrow\",count:5}"), out);
		}
	}
}
