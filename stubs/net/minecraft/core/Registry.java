// Stand-in for Minecraft's Registry: plain, only what the mod calls. An insertion-ordered map
// Identifier <-> value with ResourceKeys, aliases (Fabric's addAlias) and tag contents.
package net.minecraft.core;

import net.fabricmc.fabric.api.event.registry.FabricRegistry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public final class Registry<T> implements FabricRegistry, Iterable<T> {
	/** Every registry by its key's location, for RegistryAccess. */
	static final Map<Identifier, Registry<?>> ROOT = new LinkedHashMap<>();

	private final ResourceKey<? extends Registry<T>> key;
	private final Identifier defaultId;
	private final Map<Identifier, Holder.Reference<T>> byId = new LinkedHashMap<>();
	private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
	private final Map<Identifier, Identifier> aliases = new HashMap<>();
	private final Map<TagKey<T>, Set<T>> tags = new HashMap<>();

	/** defaultId (may be null) names the entry getValue falls back to for an unknown id. */
	public Registry(ResourceKey<? extends Registry<T>> key, Identifier defaultId) {
		this.key = key;
		this.defaultId = defaultId;
		ROOT.put(key.location(), this);
	}

	public ResourceKey<? extends Registry<T>> key() { return key; }

	public static <V, T extends V> T register(Registry<V> registry, Identifier id, T value) {
		registry.registerForHolder(id, value);
		return value;
	}

	public static <V, T extends V> T register(Registry<V> registry, ResourceKey<V> key, T value) {
		return register(registry, key.location(), value);
	}

	/** Registers and returns the registry entry (used for holder constants). */
	public Holder.Reference<T> registerForHolder(Identifier id, T value) {
		if (byId.containsKey(id)) throw new IllegalStateException("Duplicate registration " + id + " in " + key.location());
		Holder.Reference<T> ref = new Holder.Reference<>(ResourceKey.create(key, id), value);
		byId.put(id, ref);
		byValue.put(value, ref);
		return ref;
	}

	private Holder.Reference<T> ref(Identifier id) {
		Holder.Reference<T> r = byId.get(id);
		return r != null ? r : byId.get(aliases.get(id));
	}

	public T getValue(Identifier id) {
		Holder.Reference<T> r = ref(id);
		if (r == null && defaultId != null) r = byId.get(defaultId);
		return r == null ? null : r.value();
	}

	public Optional<T> getOptional(Identifier id) { return Optional.ofNullable(ref(id)).map(Holder.Reference::value); }
	public boolean containsKey(Identifier id) { return ref(id) != null; }

	/**
	 * A value that was never registered gives null here, even in a registry with a default id,
	 * whereas Minecraft's defaulted registries, such as blocks and items, return their default id
	 * for it.
	 */
	public Identifier getKey(T value) {
		Holder.Reference<T> r = byValue.get(value);
		return r == null ? null : r.key().location();
	}

	public Holder.Reference<T> getOrThrow(ResourceKey<T> k) {
		Holder.Reference<T> r = ref(k.location());
		if (r == null) throw new IllegalStateException("Missing key in " + key.location() + ": " + k.location());
		return r;
	}

	public Holder.Reference<T> getHolderOrThrow(ResourceKey<T> k) { return getOrThrow(k); }

	@Override
	public void addAlias(Identifier old, Identifier now) { aliases.put(old, now); }

	public void addToTag(TagKey<T> tag, T value) { tags.computeIfAbsent(tag, t -> new HashSet<>()).add(value); }
	public boolean isInTag(TagKey<T> tag, T value) { return tags.getOrDefault(tag, Set.of()).contains(value); }

	/** The values in registration order. */
	@Override
	public Iterator<T> iterator() { return byId.values().stream().map(Holder.Reference::value).iterator(); }
}
