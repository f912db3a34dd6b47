// Stand-in for Minecraft's DimensionDataStorage: plain; a level's saved data by id, kept in memory
// (the stand-in writes no world files).
package net.minecraft.world.level.storage;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import java.util.HashMap;
import java.util.Map;

public final class DimensionDataStorage {
	private final Map<Identifier, SavedData> data = new HashMap<>();

	@SuppressWarnings("unchecked")
	public <T extends SavedData> T computeIfAbsent(SavedDataType<T> type) {
		return (T) data.computeIfAbsent(type.id(), k -> type.constructor().get());
	}
}
