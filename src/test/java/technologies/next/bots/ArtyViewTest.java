package technologies.next.bots;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class ArtyViewTest {
	@Test
	void theModeKeyOpensTheArtilleryViewAndTheMortarShellsLandOnItsMark() {
		try (Play play = Play.start("--client")) {
			play.run("give vectorbots:spider_quad_mortar", "use 4 63 8 up");
			String out = play.run(ControlPodTest.SIT) + play.run("tick 5", "click 200 178", "tick 60", "mouse 100 0", "tick 2", "data entity 1",
					"look 0 0", "key key.vectorbots.remote_mode", "tick 10", "frame", "mouse 100 0", "mouse 0 -100", "tick 2", "frame", "data entity 1",
					"key key.attack 100") + NightjarTest.watch(play, 60);
			// outside the view the mouse turns the player; in it, it moves the mark (first 18 blocks ahead, south, of the
			// mortar at 4.5 8.5: no look hit within 9..36 blocks) 4 blocks right (west) and 4 further, and the player stays
			assertTrue(out.contains("Rotation:[15.0") && out.contains("hud: ARTY VIEW") && out.contains("WorldRenderContext boxes=0 quads=217"), out);
			assertTrue(out.matches("(?s).*hud: DIST 18  ELEV.*hud: DIST 22  ELEV.*Rotation:\\[0\\.0f,0\\.0f\\].*"), out);
			Matcher m = Pattern.compile("mortar_shell at (\\S+) (\\S+) (\\S+) ").matcher(out);
			double x = 0, z = 0;
			while (m.find()) {
				x = Double.parseDouble(m.group(1));
				z = Double.parseDouble(m.group(3));
			}
			assertTrue(Math.abs(x - 0.5) < 1.5 && Math.abs(z - 30.5) < 1.5, "last seen at " + x + " " + z + "\n" + out);
		}
	}
}
