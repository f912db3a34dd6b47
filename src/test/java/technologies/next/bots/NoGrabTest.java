/*
 * Starts two client sessions and asks the client whether it holds the mouse. The first runs
 * without the vectorbots.nograb system property and the second runs with it set.
 */
package technologies.next.bots;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.function.Supplier;

import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;

class NoGrabTest {
	/** On the client: whether the game holds the mouse. */
	public static final class Grabbed implements Supplier<Boolean> {
		@Override
		public Boolean get() {
			return Minecraft.getInstance().mouseHandler.isMouseGrabbed();
		}
	}

	@Test
	void noGrabPropertyKeepsTheMouseFree() {
		try (Play play = Play.start("--client")) {
			assertEquals(true, play.call(Grabbed.class));
		}
		System.setProperty("vectorbots.nograb", "true");
		try (Play play = Play.start("--client")) {
			assertEquals(false, play.call(Grabbed.class));
		} finally {
			// Cleared in finally so the property cannot reach later sessions started in the same
			// JVM.
			System.clearProperty("vectorbots.nograb");
		}
	}
}
