/*
 * One client test places a wall camera and a hanging one and cycles the wall camera's mode. It
 * checks the camera's saved data, and the client's eased pan and lamp colour, as the player walks
 * into view, presses REC and walks away. Seen formats both client values on each call, so every
 * sampled tick adds one line that the regex below picks apart.
 */
package technologies.next.bots;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;

class SecurityCameraTest {
	/** What the player sees of the wall camera at 2 65 5: the client's eased pan and the lamp colour (-1 dark). */
	public static final class Seen implements Supplier<String> {
		@Override
		public String get() {
			var level = Minecraft.getInstance().level;
			// The cast needs a camera at 2 65 5; any other block there makes this throw.
			SecurityCameraBlockEntity cam = (SecurityCameraBlockEntity) level.getBlockEntity(new BlockPos(2, 65, 5));
			// %x prints the int as unsigned hex, so the dark value -1 shows as ffffffff.
			return String.format("pan %.1f lamp %x%n", cam.renderPan(1), cam.lampRgb(level.getGameTime()));
		}
	}

	@Test
	void camerasHangOrSitOnAWallCycleToTrackFollowThePlayerEasingThePanAndRecSwitchesTheLamp() {
		try (Play play = Play.start("--client")) {
			// Stone at 2 65 6 is the wall whose north face holds the camera at 2 65 5. The second
			// camera hangs at 2 67 0, placed while looking up under stone at 2 68 0. The two plain
			// uses on 2 65 5 step its mode before tp 6 64 1 brings the player into view.
			StringBuilder out = new StringBuilder(play.run("setblock 2 65 6 minecraft:stone", "setblock 2 68 0 minecraft:stone",
					"give vectorbots:security_camera 2", "use 2 65 6 north", "look 0 -60", "use 2 67 0", "data block 2 67 0",
					"use 2 65 5", "use 2 65 5", "tick 20", "data block 2 65 5", "tp 6 64 1"));
			for (int i = 0; i < 9; i++) out.append(play.run("tick 1")).append(play.call(Seen.class));
			// The sneaking use is sampled as the tenth line; then the player moves far off so
			// tracking ends.
			out.append(play.run("sneak on", "use 2 65 5", "tick 1")).append(play.call(Seen.class))
					.append(play.run("tp 40 64 40", "tick 20", "data block 2 65 5"));
			String s = out.toString();
			assertTrue(s.contains("{CamMode:0,Rec:1b,FixPan:0.0f,Track:0,LinkAt:0L}\n") && s.contains("security_camera  message.vectorbots.cam_2")
					&& s.contains("{CamMode:2,Rec:1b,") && s.contains(",Track:1,") && s.endsWith(",Track:0,LinkAt:0L}\n"), s);
			Matcher m = Pattern.compile("pan (\\S+) lamp (\\S+)").matcher(s);
			List<Float> pans = new ArrayList<>();
			List<String> lamps = new ArrayList<>();
			while (m.find()) {
				pans.add(Float.parseFloat(m.group(1)));
				lamps.add(m.group(2));
			}
			// Only rises are bounded here: a pan that fell would still pass this check.
			for (int i = 1; i < 9; i++) assertTrue(pans.get(i) - pans.get(i - 1) <= 8.05f, s); // eased, 8 degrees a tick at most
			// The pan starts below zero, ends past 30 and has settled by the last two samples.
			assertTrue(pans.get(0) < 0 && pans.get(8) > 30 && pans.get(7).equals(pans.get(8)), s);
			// ffffffff is Seen's dark -1; the lamp must show red at least once in the nine ticks.
			assertTrue(lamps.subList(0, 9).stream().allMatch(l -> l.equals("ff3a2e") || l.equals("ffffffff")) && lamps.contains("ff3a2e"), s);
			assertEquals("ffae3c", lamps.get(9), s); // REC off: steady amber
		}
	}
}
