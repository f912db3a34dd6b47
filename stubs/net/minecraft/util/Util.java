// Stand-in for Minecraft's Util: plain, only what the mod calls.
package net.minecraft.util;

public final class Util {
	private Util() {}

	/** The game runs 20 ticks a second; the stand-in runs them without waiting, so its clock moves 50 ms a tick. */
	private static long millis = System.nanoTime() / 1_000_000L;

	public static long getMillis() { return millis; }

	/** Stand-in's own: one game tick has passed. */
	public static void tick() { millis += 50; }
}
