// Stand-in for Minecraft's Holder: plain, only what the mod calls.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;

public interface Holder<T> {
	T value();

	/** A holder of a value that is not in a registry. */
	static <T> Holder<T> direct(T value) { return () -> value; }

	/** A registered entry: its key and value. */
	final class Reference<T> implements Holder<T> {
		private final ResourceKey<T> key;
		private final T value;

		Reference(ResourceKey<T> key, T value) {
			this.key = key;
			this.value = value;
		}

		public ResourceKey<T> key() { return key; }
		@Override public T value() { return value; }
		@Override public String toString() { return "Reference{" + key + "=" + value + "}"; }
	}
}
