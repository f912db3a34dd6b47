// Stand-in for Minecraft's SynchedEntityData: plain, only what the mod calls. Values are stored by
// accessor id; set marks an entry dirty, packDirty hands the dirty ones over (to a client mirror),
// assignValues applies them on the other side.
package net.minecraft.network.syncher;

import net.minecraft.world.entity.Entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class SynchedEntityData {
	private static int nextId;

	private final Entity owner;
	private final Map<Integer, Item<?>> items;
	private boolean dirty;

	private SynchedEntityData(Entity owner, Map<Integer, Item<?>> items) {
		this.owner = owner;
		this.items = items;
	}

	/** Ids are unique over all classes, so an entity's accessors never collide. */
	public static <T> EntityDataAccessor<T> defineId(Class<?> owner, EntityDataSerializer<T> serializer) {
		return new EntityDataAccessor<>(nextId++);
	}

	@SuppressWarnings("unchecked")
	private <T> Item<T> item(EntityDataAccessor<T> a) {
		Item<T> i = (Item<T>) items.get(a.id());
		if (i == null) throw new IllegalArgumentException("Data value id " + a.id() + " was not defined for " + owner.getClass().getSimpleName());
		return i;
	}

	public <T> T get(EntityDataAccessor<T> a) { return item(a).value; }

	public <T> void set(EntityDataAccessor<T> a, T value) {
		Item<T> i = item(a);
		if (!Objects.equals(i.value, value)) {
			i.value = value;
			i.dirty = true;
			dirty = true;
		}
	}

	/** The changed values since the last call; clears the dirty marks. */
	public List<DataValue<?>> packDirty() {
		List<DataValue<?>> out = new ArrayList<>();
		if (!dirty) return out;
		for (Item<?> i : items.values()) {
			if (i.dirty) {
				i.dirty = false;
				out.add(i.pack());
			}
		}
		dirty = false;
		return out;
	}

	/** Every value, for a new mirror. */
	public List<DataValue<?>> getNonDefaultValues() {
		List<DataValue<?>> out = new ArrayList<>();
		for (Item<?> i : items.values()) out.add(i.pack());
		return out;
	}

	public void assignValues(List<DataValue<?>> values) {
		for (DataValue<?> v : values) assign(v);
	}

	private <T> void assign(DataValue<T> v) { item(v.accessor()).value = v.value(); }

	public record DataValue<T>(EntityDataAccessor<T> accessor, T value) {}

	private static final class Item<T> {
		final EntityDataAccessor<T> accessor;
		T value;
		boolean dirty;

		Item(EntityDataAccessor<T> accessor, T value) {
			this.accessor = accessor;
			this.value = value;
		}

		DataValue<T> pack() { return new DataValue<>(accessor, value); }
	}

	public static final class Builder {
		private final Entity owner;
		private final Map<Integer, Item<?>> items = new LinkedHashMap<>();

		public Builder(Entity owner) { this.owner = owner; }

		public <T> Builder define(EntityDataAccessor<T> a, T value) {
			if (items.containsKey(a.id())) throw new IllegalArgumentException("Duplicate id value for " + a.id());
			items.put(a.id(), new Item<>(a, value));
			return this;
		}

		public SynchedEntityData build() { return new SynchedEntityData(owner, items); }
	}
}
