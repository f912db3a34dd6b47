/*
 * Checks the cradle rider's view on the client. The Hud supplier renders one frame and reports the
 * jump bar, the camera pitch and whether two fill colours were drawn. The test compares that line
 * after boarding, after charging a jump and after a dash with fire. Frame quad counts then follow
 * the aim laser as the rider gets off and back on, and the headlight's cones.
 */
package technologies.next.bots;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.function.Supplier;

import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;

class CradleHudTest {
	/** One frame: the riding jump bar, the view's pitch, and whether the fuel gauge's well and the red reticle were drawn. */
	public static final class Hud implements Supplier<String> {
		@Override
		public String get() {
			Minecraft mc = Minecraft.getInstance();
			// The frame is rendered first so that lastGui holds this frame's fills and not an
			// older frame's.
			mc.gameRenderer.render(mc.getDeltaTracker());
			var fills = mc.gameRenderer.lastGui().fills().stream().map(GuiGraphicsExtractor.Fill::top).toList();
			// Pitch comes from turning the forward vector (0, 0, -1) by the camera rotation and
			// negating the arcsine of its y. Looking 10 degrees down gives y of about -0.174, so
			// the result is 10.00.
			var look = new org.joml.Vector3f(0, 0, -1).rotate(mc.gameRenderer.getMainCamera().rotation());
			return String.format("jump %.2f pitch %.2f fuel %b reticle %b", mc.player.getJumpRidingScale(), Math.toDegrees(-Math.asin(look.y)),
					fills.contains(0x337FE3FF), fills.contains(0xF2FF291F));
		}
	}

	@Test
	void jumpBarFuelGaugeReticleRecoilAmmoReadoutAndHeadlightConesDraw() {
		try (Play play = Play.start("--client")) {
			play.run("give vectorbots:longhammer_drum", "scroll -1", "give vectorbots:cradle", "use 3 63 3 up", "give vectorbots:longhammer",
					"use entity 2", "use entity 2", "key key.vectorbots.cradle_reload", "tick 55", "look 0 10");
			assertEquals("jump 0.00 pitch 10.00 fuel false reticle true", play.call(Hud.class));
			// The aim laser (2 quads of their own render type) draws while boarded and loaded; off the Cradle it fades out in 10 ticks.
			String out = play.run("frame", "key key.use+key.vectorbots.cradle_dismount", "tick 5", "frame", "tick 5", "frame", "tick 50", "use entity 2", "look 0 10");
			assertTrue(out.matches("(?s).*CradleRenderer boxes=0 quads=470 [^\n]* types=2\n.*quads=488 [^\n]* types=3\n.*quads=486 [^\n]* types=2\n.*"), out);
			play.run("key key.jump 10");
			assertEquals("jump 0.50 pitch 10.00 fuel false reticle true", play.call(Hud.class));
			play.run("tick 40", "key key.vectorbots.cradle_dash", "key key.attack 13");
			assertEquals("jump 0.00 pitch 9.55 fuel true reticle true", play.call(Hud.class));
			out = play.run("key key.togglePerspective", "tick 40", "frame", "key key.vectorbots.cradle_light", "tick 2", "frame");
			assertTrue(out.contains("hud: /180  DRUM 0 @") && out.matches("(?s).*hud: 17\\d @.*")
					&& out.indexOf("WorldRenderContext boxes=0 quads=1464") > out.indexOf("[actionbar] vectorbots.cradle.headlight.on"), out);
		}
	}
}
