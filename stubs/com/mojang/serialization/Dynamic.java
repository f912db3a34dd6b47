// Stand-in for Mojang's Dynamic: plain, only what the mod calls.
package com.mojang.serialization;

public final class Dynamic<T> {
	private final T value;

	public Dynamic(DynamicOps<T> ops, T value) {
		this.value = value;
	}

	public T getValue() { return value; }

	/** NBT is the only format, so the value is carried over as is. */
	@SuppressWarnings("unchecked")
	public <U> Dynamic<U> convert(DynamicOps<U> to) { return new Dynamic<>(to, (U) value); }
}
