/*
 * One client test links a surveillance monitor to the cameras in range and reads the monitor's
 * text. It samples the camera feed three times, as stone and then a zombie come into view. Feed
 * calls BotsCamFeed's static frame through reflection and counts the pixel colours.
 */
package technologies.next.bots;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

class SurveillanceMonitorTest {
	/** The client's feed of the camera at 2 65 5 (what the monitor draws): grey (stone) and hot (monster) pixels. */
	public static final class Feed implements Supplier<String> {
		@Override
		public String get() {
			try {
				// Reflection reaches the declared method even if it is not public; a changed name
				// or signature throws, and the RuntimeException fails the test.
				Method frame = Class.forName("technologies.next.bots.client.BotsCamFeed").getDeclaredMethod("frame", Level.class, BlockPos.class);
				frame.setAccessible(true);
				int grey = 0, hot = 0;
				// invoke with a null receiver requires frame to be static.
				int[] pix = (int[]) frame.invoke(null, Minecraft.getInstance().level, new BlockPos(2, 65, 5));
				if (pix == null) return "no frame\n";
				for (int rgb : pix) {
					// Hot is an exact int match. Grey is any pixel whose three low bytes are
					// equal, so the top byte is ignored.
					if (rgb == 0xFF5440) hot++;
					else if ((rgb >> 16 & 0xFF) == (rgb & 0xFF) && (rgb >> 8 & 0xFF) == (rgb & 0xFF)) grey++;
				}
				return "grey " + grey + " hot " + hot + "\n";
			} catch (ReflectiveOperationException e) {
				throw new RuntimeException(e);
			}
		}
	}

	@Test
	void monitorPinsTheNextCameraInRangeIncludingAServoArmCameraAndShowsWhatTheCameraSees() {
		try (Play play = Play.start("--client")) {
			// The camera on the stone at 2 65 6 sits at 2 65 5. Each U gets a camera from two
			// sneaking uses; the one at 30 is far away. Two uses on the monitor step its channel,
			// and the stone and the zombie are added between feed samples.
			String out = play.run("setblock 2 65 6 minecraft:stone", "setblock 0 65 6 minecraft:stone", "give vectorbots:security_camera",
					"use 2 65 6 north", "give vectorbots:u", "use -3 63 3 up", "give vectorbots:u", "use 30 63 3 up", "sneak on",
					"use -3 64 3", "use -3 64 3", "use 30 64 3", "use 30 64 3", "sneak off", "give vectorbots:surveillance_monitor",
					"use 0 65 6 north", "tick 20", "use 0 65 5", "use 0 65 5", "data block 2 65 5", "use 2 65 5",
					"tp 1 64 1 0 0", "tick 60", "frame") + play.call(Feed.class)
					+ play.run("setblock -1 65 2 minecraft:stone", "setblock -1 66 2 minecraft:stone", "tick 40") + play.call(Feed.class)
					+ play.run("summon minecraft:zombie -5 64 -2", "tick 40") + play.call(Feed.class)
					+ play.run("sneak on", "use 0 65 5", "tick 1", "frame");
			assertTrue(out.contains("surveillance_monitor  CH 1/2\n") && out.contains("surveillance_monitor  CH 2/2\n")
					&& out.contains("LinkAt:20L}"), out); // the U at -3 64 3 counts, the one at 30 64 3 is out of range
			assertTrue(out.contains("text BotsSurveillanceMonitorRenderer: CAM 2,65,5 · REC · 9216px · QUAD 9216q"), out);
			// (?s) fixes the order: first an empty sample, then grey with no hot, then both grey
			// and hot.
			assertTrue(out.contains("grey 0 hot 0\n") && out.matches("(?s).*grey [1-9]\\d* hot 0\n.*grey [1-9]\\d* hot [1-9].*"), out);
			assertTrue(out.contains("monitor_auto_on") && out.contains("text BotsSurveillanceMonitorRenderer: AUTO  CH "), out);
		}
	}
}
