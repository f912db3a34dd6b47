// Stand-in for Minecraft's Property: plain, only what the mod calls.
package net.minecraft.world.level.block.state.properties;

import java.util.List;
import java.util.Optional;

/** A named block-state property with a fixed list of values. */
public abstract class Property<T extends Comparable<T>> {
	private final String name;

	protected Property(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public abstract List<T> getPossibleValues();

	public abstract String getName(T value);

	/** The value whose name is s (console parsing). */
	public Optional<T> getValue(String s) {
		for (T v : getPossibleValues()) if (getName(v).equals(s)) return Optional.of(v);
		return Optional.empty();
	}

	@Override
	public String toString() {
		return name;
	}
}
