// Stand-in for Minecraft's RegistryAccess: plain, only what the mod calls. One shared view of all
// registries: the built-in ones and the data-driven damage types.
package net.minecraft.core;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;

public final class RegistryAccess implements HolderLookup.Provider {
	public static final RegistryAccess INSTANCE = new RegistryAccess();

	static {
		// Damage types are data-driven: their registry exists only here; DamageTypes fills in the
		// vanilla ones when it loads. Touching ITEM loads every built-in registry.
		new Registry<DamageType>(Registries.DAMAGE_TYPE, null);
		BuiltInRegistries.ITEM.key();
		DamageTypes.GENERIC.location();
	}

	private RegistryAccess() {}

	@SuppressWarnings("unchecked")
	public <T> Registry<T> lookupOrThrow(ResourceKey<? extends Registry<? extends T>> key) {
		Registry<?> r = Registry.ROOT.get(key.location());
		if (r == null) throw new IllegalStateException("Missing registry: " + key.location());
		return (Registry<T>) r;
	}

	public <T> Registry<T> registryOrThrow(ResourceKey<? extends Registry<? extends T>> key) { return lookupOrThrow(key); }
}
