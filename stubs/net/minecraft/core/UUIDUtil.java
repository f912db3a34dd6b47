// Stand-in for Minecraft's UUIDUtil: plain, only what the mod calls.
package net.minecraft.core;

import com.mojang.serialization.Codec;
import net.minecraft.nbt.IntArrayTag;

import java.util.Optional;
import java.util.UUID;

public final class UUIDUtil {
	/**
	 * Only an IntArrayTag of exactly four ints decodes here, while Minecraft's codec accepts any
	 * stream of four ints.
	 */
	public static final Codec<UUID> CODEC = Codec.of(u -> new IntArrayTag(uuidToIntArray(u)),
			t -> t instanceof IntArrayTag a && a.value().length == 4 ? Optional.of(uuidFromIntArray(a.value())) : Optional.empty());

	private UUIDUtil() {}

	public static int[] uuidToIntArray(UUID u) {
		long hi = u.getMostSignificantBits(), lo = u.getLeastSignificantBits();
		return new int[]{(int) (hi >> 32), (int) hi, (int) (lo >> 32), (int) lo};
	}

	public static UUID uuidFromIntArray(int[] a) {
		return new UUID((long) a[0] << 32 | a[1] & 0xFFFFFFFFL, (long) a[2] << 32 | a[3] & 0xFFFFFFFFL);
	}
}
