/*
 * Runs a client session in which a battery fires at a zombie. After each rendered frame it samples
 * two things on the client: the block light the fluid renderer computes for a water block, and the
 * autocannon loop sounds the sound manager has played, with whether each is active. The samples
 * show that muzzle effects light nearby water and that the loop sound plays only while the gun
 * fires.
 */
package technologies.next.bots;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.block.FluidRenderer;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.util.LightCoordsUtil;

class MuzzleFxTest {
	/** On the client: the block light the fluid renderer gives the water at 5 67 7, and the autocannon loops played (* = playing). */
	public static final class Heard implements Supplier<String> {
		@Override
		public String get() {
			try {
				// getLightCoords is not public, so it is looked up by reflection and made
				// accessible before it is invoked.
				Method light = FluidRenderer.class.getDeclaredMethod("getLightCoords", BlockAndTintGetter.class, BlockPos.class);
				light.setAccessible(true);
				Minecraft mc = Minecraft.getInstance();
				// LightCoordsUtil.block takes only the block-light part of the packed light value,
				// so sky light cannot make the reading nonzero.
				StringBuilder out = new StringBuilder("water light " + LightCoordsUtil.block((int) light.invoke(new FluidRenderer(), mc.level, new BlockPos(5, 67, 7))));
				for (SoundInstance s : mc.getSoundManager().played())
					if (s instanceof technologies.next.bots.client.AutocannonLoop) out.append(" loop").append(mc.getSoundManager().isActive(s) ? "*" : "");
				return out + "\n";
			} catch (ReflectiveOperationException e) {
				// Supplier.get cannot throw checked exceptions, so reflection failures are
				// rethrown unchecked.
				throw new RuntimeException(e);
			}
		}
	}

	@Test
	void batteryShotsDrawMuzzleEffectsLightTheWaterAndLoopTheAutocannonSoundWhileItFires() {
		try (Play play = Play.start("--client")) {
			String out = play.run("give vectorbots:missile_battery", "use 5 63 5 up", "give minecraft:arrow 64", "use 5 64 5 up",
					"setblock 5 67 7 minecraft:water", "tick 1", "frame") + play.call(Heard.class)
					+ play.run("summon minecraft:zombie 5.5 64 25");
			// Thirty rounds of five ticks give 150 ticks, with a frame and a sample after each
			// round, while the zombie closes in.
			for (int i = 0; i < 30; i++) out += play.run("tick 5", "frame") + play.call(Heard.class);
			out += play.run("tick 140", "list") + play.call(Heard.class);
			// Before any shot, the water's block light is 0.
			assertTrue(out.contains("water light 0\n"), out);
			// flashes (eyes), sparks and casings (debug quads) and smoke (translucent): three render types
			assertTrue(out.matches("(?s).*WorldRenderContext boxes=0 quads=\\d+ lines=0 vertices=\\d+ types=3\n.*water light [1-9]\\d* loop\\*\n.*"), out);
			// After 140 more ticks only the player is left, the light is back to 0, and the loop
			// has been played but is no longer active.
			assertTrue(out.endsWith("1 entities\n1 minecraft:player at 0.50 64.00 0.50 health 20.0/20.0 name \"Player\"\nwater light 0 loop\n"), out);
		}
	}
}
