/*
 * Runs the exo controls on a client through the real key bindings and checks what the HUD text,
 * the frame report and the entity list show. Each test dresses the player first. ExoLogicTest, by
 * contrast, hands payloads in directly.
 */
package technologies.next.bots;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ExoClientTest {
	@Test
	void exoKeysSendTheirPayloadsAndTheServersStatusMotionAndFxDriveTheClient() {
		try (Play play = Play.start("--client")) {
			// The first c2s call only registers Pilot's tick listener; the later "rig" call rigs
			// the jacket once the player is known.
			String out = ExoLogicTest.c2s(play::call, "") + play.run("give vectorbots:combat_jacket", "use", "scroll -1",
					"give vectorbots:exo_grenade 4", "scroll -1", "give vectorbots:exo_clip 2", "tick 1") + ExoLogicTest.c2s(play::call, "rig")
					+ play.run("tick 1", "key key.vectorbots.exo_reload", "tick 25", "key key.vectorbots.exo_reload", "tick 25",
							"key key.vectorbots.exo_mode", "key key.vectorbots.exo_arms", "tick 26", "summon minecraft:zombie 0.5 64 8.5", "tick 1",
							"key key.vectorbots.exo_fire", "key key.vectorbots.exo_launch", "move 1 0", "tick 5", "key key.vectorbots.exo_slide",
							"move 0 0", "frame", "list");
			// Over the run, the HUD must pass through each of these readouts, and the muzzle
			// effect must be drawn.
			assertTrue(out.contains("hud: 90/90 ") && out.contains("hud: 9/10 ") && out.contains("hud: 3/16 ") && out.contains("hud: READY MAN ")
					&& out.contains("hud: 1.5S ") && out.contains("ExoMuzzleFx boxes=0 quads="), out);
			assertTrue(out.matches("(?s).*zombie at [^\\n]* health 0.0/20.0.*"), out);
		}
	}

	@Test
	void sneakJumpLeapsADoubleTappedStrafeDodgesJumpInTheAirBurnsTheJetsAndAimPlusAttackFiresTheRifle() {
		try (Play play = Play.start("--client")) {
			// Leaps by holding sneak for 12 ticks and then jumping, and dodges by double-tapping
			// left. It then jumps and holds jump for 10 ticks in the air, and finally holds use
			// and attack together for 6 ticks at a zombie.
			String out = play.run("give vectorbots:combat_jacket", "offhand vectorbots:jump_jet_1", "use", "offhand minecraft:air", "use",
					"give vectorbots:exo_clip", "tick 1", "key key.vectorbots.exo_reload", "tick 25", "scroll -1", "sneak on", "tick 12", "key key.jump",
					"tick 3", "sneak off", "list", "tick 30", "key key.left", "tick 2", "key key.left", "tick 12", "list", "key key.jump", "tick 3",
					"key key.jump 10", "list", "tick 40", "summon minecraft:zombie 6.5 64 9", "tick 1", "key key.use+key.attack 6", "frame", "list");
			// The three listed positions are taken after the leap, after the dodge and after the
			// jets.
			assertTrue(out.contains("player at 0.50 66.84 1.18 ") && out.contains("player at 6.84 64.00 2.99 ")
					&& out.contains("player at 6.84 68.55 2.99 "), out);
			assertTrue(out.contains("hud: 87/90 ") && out.matches("(?s).*zombie at [^\\n]* health \\d\\.\\d/20.0.*"), out);
		}
	}

	@Test
	void inAutoModeTheRaisedCannonFiresByItselfAtAFoeAhead() {
		try (Play play = Play.start("--client")) {
			// No fire key is pressed: the jacket comes rigged through its item component, and the
			// arms are raised before the zombie appears 10 blocks ahead.
			String out = play.run("give vectorbots:combat_jacket[vectorbots:exo_rig=true]", "use", "give vectorbots:exo_clip 2", "tick 1",
					"key key.vectorbots.exo_reload", "tick 25", "key key.vectorbots.exo_arms", "tick 26", "summon minecraft:zombie 0.5 64 10", "tick 20", "frame");
			// This reading appears only if the cannon fired on its own.
			assertTrue(out.contains("hud: 9/10 "), out);
		}
	}
}
