// Stand-in for Minecraft's DataComponentMap: plain, only what the mod calls (an immutable map of
// component type -> value).
package net.minecraft.core.component;

import java.util.LinkedHashMap;
import java.util.Map;

public final class DataComponentMap implements DataComponentGetter {
	private final Map<DataComponentType<?>, Object> values;

	private DataComponentMap(Map<DataComponentType<?>, Object> values) { this.values = values; }

	public static Builder builder() { return new Builder(); }

	@SuppressWarnings("unchecked")
	@Override
	public <T> T get(DataComponentType<? extends T> type) { return (T) values.get(type); }

	public static final class Builder {
		private final Map<DataComponentType<?>, Object> values = new LinkedHashMap<>();

		/** A null value removes the component. */
		public <T> Builder set(DataComponentType<T> type, T value) {
			if (value == null) values.remove(type);
			else values.put(type, value);
			return this;
		}

		public DataComponentMap build() { return new DataComponentMap(new LinkedHashMap<>(values)); }
	}
}
