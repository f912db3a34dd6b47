package technologies.next.bots;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.function.Supplier;

import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;
import technologies.next.bots.client.RemoteClient;

class ControlPodTest {
	static final String[] SIT = { "give vectorbots:control_pod", "use 0 63 3 up", "use 0 64 3", "tick 5" };

	/** Where the client's camera is against the piloted unit's eye. */
	public static final class Camera implements Supplier<String> {
		@Override
		public String get() {
			return "camera at eye " + Minecraft.getInstance().gameRenderer.getMainCamera().position().equals(RemoteClient.eye(1f)) + "\n";
		}
	}

	@Test
	void thePilotPicksAQuadFromTheRosterDrivesItAndItFiresWhereHeLooks() {
		try (Play play = Play.start("--client")) {
			play.run("summon vectorbots:spider_quad 4 64 8");
			String out = play.run(SIT) + play.run("tick 5", "screen", "click 200 178", "tick 1", "frame", "tick 60", "frame", "use 0 64 3", "screen")
					+ play.call(Camera.class) + play.run("move 1 0", "tick 20", "move 0 0", "summon minecraft:zombie 4 64 30", "look 0 0",
					"key key.attack 40", "list", "key key.vectorbots.cradle_dismount", "tick 5", "screen");
			assertTrue(out.contains("  text: SPIDER QUAD @200,176\n  text: 6 M") && out.contains("click: handled"), out);
			assertTrue(out.contains("use: PASS\nscreen: none\n"), out); // linked, a use click brings no picker
			assertTrue(out.contains("hud: ESTABLISHING UPLINK") && out.contains("hud: L-ALT  DISCONNECT") && out.contains("camera at eye true"), out);
			// the quad walked ahead and its gun hit the zombie; the pilot sat unhurt in the pod; dismounting brings the picker back
			assertTrue(out.matches("(?s).*spider_quad at \\S+ 64.00 (9|1\\d)\\.\\d\\d .*zombie at [^\\n]* health 1\\d\\.\\d/20.*"), out);
			assertTrue(out.contains("player at 1.00 64.00 5.31 health 20.0/20.0"), out);
			assertTrue(out.matches("(?s).*autocannon_round.*screen: ControlPodScreen.*"), out);
		}
	}

	@Test
	void aBlockedSpotRefusesThePodShiftStandsUpAndBreakingTheAnchorTakesTheCells() {
		try (Play play = Play.start("--client")) {
			String out = play.run("give vectorbots:control_pod", "setblock 1 65 5 minecraft:stone", "use 0 63 3 up", "data block 0 64 3",
					"setblock 1 65 5 minecraft:air") + play.run(SIT) + play.run("data block 1 65 5", "press 256", "use 0 64 3", "press 340",
					"tick 5", "list", "use 0 64 3", "tick 5", "list", "setblock 0 64 3 minecraft:air", "tick 2", "list", "data block 1 65 5", "data block 0 64 5");
			assertTrue(out.startsWith("Gave 1 vectorbots:control_pod (main hand)\nChanged the block at 1, 65, 5 to minecraft:stone\nuse: FAIL\n"
					+ "No block entity at 0, 64, 3 (minecraft:air)"), out);
			// Esc closes the picker and a use click in the seat brings it back, where Shift stands him up
			assertTrue(out.contains("cell=9])\npress: handled; screen: none\nuse: PASS\npress: handled; screen: none\n1 entities\n"), out);
			// the key came up again, so he sits down anew; the pod's removal stands him up and takes its cells
			assertTrue(out.contains("use: CONSUME\n2 entities\n") && out.contains("\n1 entities\n1 minecraft:player at ") && out.endsWith(
					"No block entity at 1, 65, 5 (minecraft:air)\nNo block entity at 0, 64, 5 (minecraft:air)\n"), out);
		}
	}

	@Test
	void aRelayTowerWidensTheRangeAndLosingItEndsTheLink() {
		try (Play play = Play.start("--client")) {
			play.run("summon vectorbots:spider_quad 4 64 130", "setblock 4 64 120 vectorbots:relay_tower");
			String out = play.run(SIT) + play.run("tick 5", "screen", "click 200 178", "tick 60", "setblock 4 64 120 minecraft:air", "tick 2",
					"frame", "tick 20", "screen");
			assertTrue(out.contains("  text: 127 M"), out);
			assertTrue(out.contains("hud: SIGNAL LOST") && out.contains("hud: vectorbots.remote.end.range"), out);
			assertTrue(out.endsWith("  text: NO UNITS IN RANGE @269,178\n  text: CLICK  CONNECT @170,198\n  text: SCROLL   SHIFT  STAND UP @326,198\n  fills: 11\n"), out);
		}
	}

	@Test
	void aSentryTurretAimsByHandTogglesAutoFireWithTheModeKeyAndIsHiddenFromItsPilot() {
		try (Play play = Play.start("--client")) {
			play.run("give vectorbots:sentry_turret", "use 4 63 10 up", "give minecraft:arrow 64", "use 4 64 10");
			String out = play.run(SIT) + play.run("tick 5", "click 200 178", "tick 60", "look 30 0", "tick 20", "key key.attack 20", "list", "frame",
					"key key.vectorbots.remote_mode", "tick 2", "data block 4 64 10", "frame");
			// hand aim: bolts fly off along the look (yaw 30: toward -x, +z)
			assertTrue(out.matches("(?s).*plasma_bolt at -\\d+\\.\\d\\d 64.75 \\d{2}\\..*"), out);
			assertTrue(out.contains("hud: Z  MANUAL") && out.contains("RemoteAuto:1b") && out.contains("hud: Z  AUTO"), out);
			assertTrue(!out.contains("SentryTurretRenderer"), out);
		}
	}
}
