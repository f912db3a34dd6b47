package technologies.next.bots;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.function.Supplier;

import org.junit.jupiter.api.Test;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.AABB;

class TerminalTest {
	@Test
	void theHeldTerminalKeepsItsFeedListsUnitsAndAlertsAndNamesTheUnitInSight() {
		try (Play play = Play.start("--client")) {
			String out = play.run("give vectorbots:spider_quad", "use 2 63 4 up", "give vectorbots:terminal", "tick 1",
					"summon vectorbots:spider_quad 6 64 6", "data entity 1", "tick 20", "data entity 1", "attack 2", "tick 20", "use", "tick 5",
					"screen", "click 200 183", "press 78", "type Alpha-1", "press 257", "tick 20", "list", "look -27 20", "sneak on", "use",
					"sneak off", "tick 5", "screen");
			assertTrue(out.contains("Rows:[{K:3,N:\"SPIDER QUAD\",E:2,D:4,H:1.0f,B:0b,C:0b}],Alerts:[]"), out);
			assertTrue(out.contains("Rows:[{K:3,N:\"SPIDER QUAD\",E:2,D:4,H:1.0f,B:0b,C:0b},{K:3,N:\"SPIDER QUAD\",E:3,D:8"), out);
			// the owner's unit was hit: the alert band tells where from the holder
			assertTrue(out.contains("screen: TerminalScreen") && out.contains("  text: SPIDER QUAD HIT    +2 +4 @174,160\n"), out);
			assertTrue(out.contains("spider_quad at 2.50 64.00 4.50 health 99.4/100.0 name \"Alpha-1\""), out);
			assertTrue(out.contains("screen: TerminalNameScreen") && out.contains("widget: EditBox \"\" 175,164 290x10 value=\"Alpha-1\" focused"), out);
		}
	}

	/** Names the server accepts or refuses, sent as a client would send them. */
	public static final class Rename implements Supplier<String> {
		static String send(ServerLevel level, double x, double z, String name) {
			var q = level.getEntitiesOfClass(SpiderQuadEntity.class, new AABB(x - 1, 63, z - 1, x + 1, 66, z + 1)).get(0);
			ClientPlayNetworking.send(new TerminalNet.NamePayload(q.getId(), 0, name));
			return q.getName().getString();
		}

		@Override
		public String get() {
			ServerLevel level = Minecraft.getInstance().getSingleplayerServer().overworld();
			ServerPlayer p = level.players().get(0);
			level.getEntitiesOfClass(SpiderQuadEntity.class, new AABB(5, 63, 5, 7, 66, 7)).get(0).setOwner(new ServerPlayer(level.getServer(), level, "Other"));
			String named = send(level, 2.5, 4.5, "  Bravo\u00a72\u0007 with a name far longer than allowed");
			send(level, 6, 6, "Mine");
			send(level, 4, 200, "Far");
			p.getInventory().setSelectedSlot(1);
			send(level, 2.5, 4.5, "Unheld");
			p.getInventory().setSelectedSlot(0);
			return "named \"" + named + "\" then " + send(level, 2.5, 4.5, "  ") + " then "
					+ send(level, 2.5, 4.5, "Charlie") + " then " + send(level, 2.5, 4.5, "SPIDER QUAD") + "\n";
		}
	}

	@Test
	void theServerRechecksTheTerminalOwnerAndRangeAndCleansTheName() {
		try (Play play = Play.start("--client")) {
			play.run("give vectorbots:spider_quad", "use 2 63 4 up", "give vectorbots:terminal", "summon vectorbots:spider_quad 6 64 6",
					"summon vectorbots:spider_quad 4 64 200", "tick 1");
			String out = play.call(Rename.class) + play.run("list");
			// filtered, cut to 24 and trimmed; a blank name clears it, and so does the kind's own label
			assertTrue(out.startsWith("named \"Bravo2 with a name far l\" then entity.vectorbots.spider_quad then Charlie"
					+ " then entity.vectorbots.spider_quad\n"), out);
			// another's unit, a unit out of range and a request without the terminal in hand are refused
			assertTrue(!out.contains("Mine") && !out.contains("Far") && !out.contains("Unheld") && !out.contains("\"SPIDER QUAD\""), out);
		}
	}
}
