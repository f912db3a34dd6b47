// Stand-in for Minecraft's RandomSource: plain, only what the mod calls.
package net.minecraft.util;

import java.util.Random;

public final class RandomSource {
	private final Random random;

	/** Seeds for unseeded sources: one fixed sequence per start, so a run can be repeated. */
	private static final Random SEEDS = new Random(0x5EEDL);

	private RandomSource(Random random) { this.random = random; }

	public static RandomSource create() { return new RandomSource(new Random(SEEDS.nextLong())); }
	public static RandomSource create(long seed) { return new RandomSource(new Random(seed)); }

	public boolean nextBoolean() { return random.nextBoolean(); }
	public double nextDouble() { return random.nextDouble(); }
	public float nextFloat() { return random.nextFloat(); }
	public double nextGaussian() { return random.nextGaussian(); }
	public int nextInt() { return random.nextInt(); }
	public int nextInt(int bound) { return random.nextInt(bound); }
	public long nextLong() { return random.nextLong(); }
}
