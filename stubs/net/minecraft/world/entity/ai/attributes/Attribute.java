// Stand-in for Minecraft's Attribute (with its value range): plain, only what the mod calls.
package net.minecraft.world.entity.ai.attributes;

public class Attribute {
	private final String id;
	private final double defaultValue, min, max;

	public Attribute(String id, double defaultValue, double min, double max) {
		this.id = id;
		this.defaultValue = defaultValue;
		this.min = min;
		this.max = max;
	}

	public String id() {
		return id;
	}

	public double getDefaultValue() {
		return defaultValue;
	}

	public double sanitizeValue(double v) {
		return Double.isNaN(v) ? min : Math.max(min, Math.min(max, v));
	}
}
