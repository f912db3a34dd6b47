package technologies.next.bots;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.function.Supplier;

import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;

class RemoteParticlesTest {
	/** The particles the pilot's client got, counted by kind, with the nearest z from the pod. */
	public static final class Seen implements Supplier<String> {
		@Override
		public String get() {
			var all = Minecraft.getInstance().level.particles();
			return "sparks " + all.stream().filter(p -> p.options().toString().contains("electric_spark")).count()
					+ " all beyond 90 " + all.stream().allMatch(p -> p.z() > 90) + "\n";
		}
	}

	@Test
	void particlesAtAPilotedQuadFarFromThePodReachThePilot() {
		try (Play play = Play.start("--client")) {
			play.run("summon vectorbots:spider_quad 4 64 100", "setblock 4 64 95 vectorbots:relay_tower");
			String out = play.run(ControlPodTest.SIT) + play.run("tick 5", "click 200 178", "tick 60", "summon minecraft:zombie 4 64 103",
					"tick 60", "list") + play.call(Seen.class);
			// the zombie hits the quad 95 blocks from the pilot's body: its sparks still come to him
			assertTrue(out.contains("spider_quad at 4.00 64.00 100.00 health 9") && out.contains("all beyond 90 true"), out);
			assertTrue(out.matches("(?s).*sparks [1-9]\\d* .*"), out);
		}
	}
}
