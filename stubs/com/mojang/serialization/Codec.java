// Stand-in for Mojang's Codec: plain, only what the mod calls. Values are encoded to and decoded
// from NBT tags, the only format in the stand-in.
package com.mojang.serialization;

import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.Tag;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

public interface Codec<A> {
	Codec<Boolean> BOOL = of(b -> new ByteTag((byte) (b ? 1 : 0)),
			t -> t instanceof NumericTag n ? Optional.of(n.box().byteValue() != 0) : Optional.empty());
	Codec<Integer> INT = of(IntTag::new,
			t -> t instanceof NumericTag n ? Optional.of(n.box().intValue()) : Optional.empty());
	Codec<Dynamic<?>> PASSTHROUGH = of(d -> d.convert(NbtOps.INSTANCE).getValue(),
			t -> Optional.of(new Dynamic<>(NbtOps.INSTANCE, t)));

	Tag encode(A value);

	/** Empty when the tag does not hold a valid value. */
	Optional<A> decode(Tag tag);

	static <A> Codec<A> of(Function<A, Tag> enc, Function<Tag, Optional<A>> dec) {
		return new Codec<>() {
			@Override public Tag encode(A value) { return enc.apply(value); }
			@Override public Optional<A> decode(Tag tag) { return dec.apply(tag); }
		};
	}

	static Codec<Integer> intRange(int min, int max) {
		// Encoding skips the range check in this stub, unlike DFU, whose intRange rejects an
		// out-of-range value on encode as well as on decode.
		return of(IntTag::new, t -> INT.decode(t).filter(v -> v >= min && v <= max));
	}

	default Codec<List<A>> listOf(int min, int max) {
		return of(l -> {
			ListTag out = new ListTag();
			for (A a : l) out.add(encode(a));
			return out;
		}, t -> {
			if (!(t instanceof ListTag l) || l.size() < min || l.size() > max) return Optional.empty();
			List<A> out = new ArrayList<>();
			for (Tag e : l) {
				Optional<A> a = decode(e);
				if (a.isEmpty()) return Optional.empty();
				out.add(a.get());
			}
			return Optional.of(List.copyOf(out));
		});
	}

	default <B> Codec<B> xmap(Function<? super A, ? extends B> to, Function<? super B, ? extends A> from) {
		return of(b -> encode(from.apply(b)), t -> decode(t).map(to));
	}
}
