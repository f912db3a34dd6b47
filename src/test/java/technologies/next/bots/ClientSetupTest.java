package technologies.next.bots;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.util.Mth;
import org.joml.Quaternionf;

/** The client entrypoint's setup: the holo theme from its file, the stomp shake. */
class ClientSetupTest {
	/** Read in the game: the colour the pod's title is drawn in, the camera's tilt. */
	public static final class Client implements Supplier<String> {
		@Override
		public String get() {
			StringBuilder b = new StringBuilder();
			Minecraft mc = Minecraft.getInstance();
			for (GuiGraphicsExtractor.Text t : mc.gameRenderer.lastGui().texts())
				if (t.text().equals("CONTROL POD")) b.append("\ntitle ").append(Integer.toHexString(t.color() & 0xFFFFFF));
			Camera cam = mc.gameRenderer.getMainCamera();
			Quaternionf plain = new Quaternionf().rotationYXZ((float) Math.PI - cam.getYRot() * Mth.DEG_TO_RAD, -cam.getXRot() * Mth.DEG_TO_RAD, 0);
			return b.append(cam.rotation().equals(plain, 1e-6F) ? "\nsteady" : "\nshaken").toString();
		}
	}

	@Test
	void theHoloThemeFileColoursThePod() throws Exception {
		try (Play play = Play.start("--client")) {
			Path config = Files.createDirectories(Path.of(System.getProperty("standin.gameDir"), "config"));
			Files.writeString(config.resolve("vector-holo.json"), "{\"theme\": \"red\"}");
			play.run("give vectorbots:control_pod", "use 0 63 -3 up", "use 0 64 -3", "tick 2", "frame");
			assertEquals("\ntitle ffe8dc\nsteady", play.call(Client.class));
		}
	}

	/** NightjarShake.apply turns the camera after a stomp within 20 blocks (ticked one console line at a time). */
	@Test
	void aNightjarStompingNearbyShakesTheCamera() {
		try (Play play = Play.start("--client")) {
			play.run("give vectorbots:nightjar", "use 3 63 3 up", "tp 0.5 64 -14 0 0");
			String seen = "";
			for (int i = 0; i < 80 && !seen.endsWith("shaken"); i++) seen = play.run("tick 1") + play.call(Client.class);
			assertTrue(seen.endsWith("shaken"), seen);
		}
	}
}
