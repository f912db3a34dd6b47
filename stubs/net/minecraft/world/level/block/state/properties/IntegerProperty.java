// Stand-in for Minecraft's IntegerProperty: plain, only what the mod calls.
package net.minecraft.world.level.block.state.properties;

import java.util.ArrayList;
import java.util.List;

public final class IntegerProperty extends Property<Integer> {
	private final List<Integer> values;
	private final int max;

	/**
	 * The range is unchecked here; Minecraft throws when min < 0 or max <= min.
	 */
	private IntegerProperty(String name, int min, int max) {
		super(name);
		List<Integer> v = new ArrayList<>();
		for (int i = min; i <= max; i++) v.add(i);
		values = List.copyOf(v);
		this.max = max;
	}

	public static IntegerProperty create(String name, int min, int max) {
		return new IntegerProperty(name, min, max);
	}

	public int getMax() {
		return max;
	}

	@Override
	public List<Integer> getPossibleValues() {
		return values;
	}

	@Override
	public String getName(Integer value) {
		return value.toString();
	}
}
