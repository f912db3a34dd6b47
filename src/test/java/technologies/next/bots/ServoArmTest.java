/*
 * One client test. Plain uses on the servo arm step its mode, and a sneaking use opens its screen,
 * where clicks set mode, speed and sound. A click made from 10 blocks away changes nothing.
 * Sneaking uses on a U step its tool, REC and camera settings.
 */
package technologies.next.bots;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ServoArmTest {
	@Test
	void servoArmClicksThroughModesItsScreenSetsModeSpeedAndSoundWithinEightBlocksAndTheUTakesACamera() {
		try (Play play = Play.start("--client")) {
			// Clicks go by screen coordinates, so moving a button on the config screen breaks
			// them; tp 12 64 3 puts the player 10 blocks from the arm at 2 64 3 before the second
			// screen opens.
			String out = play.run("give vectorbots:servo_arm", "use 2 63 3 up", "use 2 64 3", "sneak on", "use 2 64 3", "screen",
					"click 210 150", "click 210 180", "click 300 240", "sneak off", "data block 2 64 3", "use 2 64 3",
					"tp 12 64 3", "sneak on", "use 2 64 3", "click 210 205", "close", "sneak off", "data block 2 64 3",
					"tp 0.5 64 0.5", "give vectorbots:u", "use -2 63 3 up", "use -2 64 3", "sneak on", "use -2 64 3", "use -2 64 3", "use -2 64 3",
					"sneak off", "use -2 64 3", "data block -2 64 3");
			assertTrue(out.contains("widget: Button \"   vectorbots.servo_arm.config.mode_3\"") && out.contains("Button \"▶ vectorbots.servo_arm.config.mode_2\"")
					&& out.contains("widget: Button \"vectorbots.servo_arm.config.sound_on\""), out);
			// Mode:3 comes from the screen clicks; the plain use after it steps to mode 0, with
			// fast speed and sound still on.
			assertTrue(out.contains("{Mode:3,Fast:1b,Sound:1b,Tool:0,") && out.contains("servo_arm  vectorbots.servo_arm.config.mode_0  "
					+ "vectorbots.servo_arm.config.speed_fast  vectorbots.servo_arm.config.sound_on"), out);
			assertTrue(out.contains("{Mode:0,Fast:1b,Sound:1b,Tool:0,"), out); // the sound click from 10 blocks away is ignored
			assertTrue(out.contains("u  message.vectorbots.tool_2\n") && out.contains("u  message.vectorbots.rec_off\n")
					&& out.contains("u  message.vectorbots.cam_1\n") && out.contains("Tool:2,CamMode:1,Rec:0b,"), out);
		}
	}
}
