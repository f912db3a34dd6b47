// Stand-in for Minecraft's CompoundTag: plain, only what the mod calls (ordered map of name -> Tag).
package net.minecraft.nbt;

import com.mojang.serialization.Codec;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public class CompoundTag implements Tag {
	public static final Codec<CompoundTag> CODEC = Codec.of(t -> t, t -> t instanceof CompoundTag c ? Optional.of(c) : Optional.empty());

	private final Map<String, Tag> tags = new LinkedHashMap<>();

	public boolean contains(String k) { return tags.containsKey(k); }
	public Tag get(String k) { return tags.get(k); }
	/**
	 * A null tag is accepted here and makes copy throw later, whereas Minecraft's put rejects a
	 * null value at once.
	 */
	public Tag put(String k, Tag t) { return tags.put(k, t); }
	public void remove(String k) { tags.remove(k); }
	public Set<String> keySet() { return tags.keySet(); }
	public boolean isEmpty() { return tags.isEmpty(); }

	public void putBoolean(String k, boolean v) { tags.put(k, new ByteTag((byte) (v ? 1 : 0))); }
	public void putByte(String k, byte v) { tags.put(k, new ByteTag(v)); }
	public void putShort(String k, short v) { tags.put(k, new ShortTag(v)); }
	public void putInt(String k, int v) { tags.put(k, new IntTag(v)); }
	public void putLong(String k, long v) { tags.put(k, new LongTag(v)); }
	public void putFloat(String k, float v) { tags.put(k, new FloatTag(v)); }
	public void putDouble(String k, double v) { tags.put(k, new DoubleTag(v)); }
	public void putString(String k, String v) { tags.put(k, new StringTag(v)); }
	public void putIntArray(String k, int[] v) { tags.put(k, new IntArrayTag(v)); }
	public void putLongArray(String k, long[] v) { tags.put(k, new LongArrayTag(v)); }

	private Optional<Number> num(String k) {
		return tags.get(k) instanceof NumericTag n ? Optional.of(n.box()) : Optional.empty();
	}

	public boolean getBooleanOr(String k, boolean d) { return num(k).map(n -> n.byteValue() != 0).orElse(d); }
	public byte getByteOr(String k, byte d) { return num(k).map(Number::byteValue).orElse(d); }
	public short getShortOr(String k, short d) { return num(k).map(Number::shortValue).orElse(d); }
	public int getIntOr(String k, int d) { return num(k).map(Number::intValue).orElse(d); }
	public long getLongOr(String k, long d) { return num(k).map(Number::longValue).orElse(d); }
	public float getFloatOr(String k, float d) { return num(k).map(Number::floatValue).orElse(d); }
	public double getDoubleOr(String k, double d) { return num(k).map(Number::doubleValue).orElse(d); }
	public String getStringOr(String k, String d) { return tags.get(k) instanceof StringTag s ? s.value() : d; }

	public Optional<int[]> getIntArray(String k) {
		return tags.get(k) instanceof IntArrayTag a ? Optional.of(a.value()) : Optional.empty();
	}

	public Optional<long[]> getLongArray(String k) {
		return tags.get(k) instanceof LongArrayTag a ? Optional.of(a.value()) : Optional.empty();
	}

	public ListTag getListOrEmpty(String k) { return tags.get(k) instanceof ListTag l ? l : new ListTag(); }
	public CompoundTag getCompoundOrEmpty(String k) { return tags.get(k) instanceof CompoundTag c ? c : new CompoundTag(); }

	@Override
	public CompoundTag copy() {
		CompoundTag c = new CompoundTag();
		tags.forEach((k, t) -> c.tags.put(k, t.copy()));
		return c;
	}

	@Override public boolean equals(Object o) { return o instanceof CompoundTag c && tags.equals(c.tags); }
	@Override public int hashCode() { return tags.hashCode(); }

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder("{");
		tags.forEach((k, t) -> b.append(b.length() > 1 ? "," : "").append(k.matches("[A-Za-z0-9._+-]+") ? k : new StringTag(k)).append(':').append(t));
		return b.append('}').toString();
	}
}
