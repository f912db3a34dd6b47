// Stand-in for Minecraft's TagKey: plain, only what the mod calls. Tag contents live in the
// Registry (Registry.addToTag / isInTag).
package net.minecraft.tags;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public record TagKey<T>(ResourceKey<? extends Registry<T>> registry, Identifier location) {
	public static <T> TagKey<T> create(ResourceKey<? extends Registry<T>> registry, Identifier location) {
		return new TagKey<>(registry, location);
	}

	static <T> TagKey<T> vanilla(ResourceKey<? extends Registry<T>> registry, String path) {
		return create(registry, Identifier.fromNamespaceAndPath("minecraft", path));
	}
}
