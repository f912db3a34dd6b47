// Stand-in for Minecraft's Mth: plain, only what the mod calls.
package net.minecraft.util;

public final class Mth {
	public static final float PI = (float) Math.PI;
	public static final float TWO_PI = (float) (Math.PI * 2);
	public static final float DEG_TO_RAD = (float) (Math.PI / 180.0);
	public static final float RAD_TO_DEG = (float) (180.0 / Math.PI);

	private Mth() {}

	/**
	 * These call Math directly; Minecraft's sin and cos read a 65536-entry table, so results can
	 * differ slightly.
	 */
	public static float sin(double a) { return (float) Math.sin(a); }
	public static float cos(double a) { return (float) Math.cos(a); }
	public static float sqrt(float v) { return (float) Math.sqrt(v); }
	public static double atan2(double y, double x) { return Math.atan2(y, x); }

	public static int clamp(int v, int lo, int hi) { return Math.min(Math.max(v, lo), hi); }
	public static float clamp(float v, float lo, float hi) { return v < lo ? lo : Math.min(v, hi); }
	public static double clamp(double v, double lo, double hi) { return v < lo ? lo : Math.min(v, hi); }

	public static float lerp(float t, float a, float b) { return a + t * (b - a); }
	public static double lerp(double t, double a, double b) { return a + t * (b - a); }
	public static int lerpInt(float t, int a, int b) { return a + (int) Math.floor(t * (b - a)); }
	public static float rotLerp(float t, float a, float b) { return a + t * wrapDegrees(b - a); }

	public static float wrapDegrees(float d) {
		float r = d % 360.0F;
		if (r >= 180.0F) r -= 360.0F;
		if (r < -180.0F) r += 360.0F;
		return r;
	}

	public static double wrapDegrees(double d) {
		double r = d % 360.0;
		if (r >= 180.0) r -= 360.0;
		if (r < -180.0) r += 360.0;
		return r;
	}

	public static int floor(double v) { return (int) Math.floor(v); }
	public static int ceil(double v) { return (int) Math.ceil(v); }
}
