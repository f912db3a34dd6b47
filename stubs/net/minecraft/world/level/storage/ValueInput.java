// Stand-in for Minecraft's ValueInput: plain, only what the mod calls (load side of entity and
// block entity data).
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import net.minecraft.core.HolderLookup;

import java.util.Optional;

public interface ValueInput {
	/** Empty when the key is absent or its value does not decode. */
	<T> Optional<T> read(String key, Codec<T> codec);

	boolean getBooleanOr(String key, boolean d);
	byte getByteOr(String key, byte d);
	int getShortOr(String key, short d);
	int getIntOr(String key, int d);
	long getLongOr(String key, long d);
	float getFloatOr(String key, float d);
	double getDoubleOr(String key, double d);
	String getStringOr(String key, String d);
	Optional<int[]> getIntArray(String key);

	/** The elements that decode; empty when the key is absent. */
	<T> TypedInputList<T> listOrEmpty(String key, Codec<T> codec);

	HolderLookup.Provider lookup();

	interface TypedInputList<T> extends Iterable<T> {
	}
}
