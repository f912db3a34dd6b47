// Stand-in for Minecraft's ResourceKey: plain, only what the mod calls.
package net.minecraft.resources;

import net.minecraft.core.Registry;

/** registry is the id of the registry the key belongs to; for registry keys themselves it is "minecraft:root". */
public record ResourceKey<T>(Identifier registry, Identifier location) {
	public static <T> ResourceKey<T> create(ResourceKey<? extends Registry<T>> registryKey, Identifier location) {
		return new ResourceKey<>(registryKey.location(), location);
	}

	public static <T> ResourceKey<Registry<T>> createRegistryKey(Identifier location) {
		return new ResourceKey<>(Identifier.fromNamespaceAndPath("minecraft", "root"), location);
	}

	@Override public String toString() { return "ResourceKey[" + registry + " / " + location + "]"; }
}
