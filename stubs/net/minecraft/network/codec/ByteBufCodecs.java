// Stand-in for Minecraft's ByteBufCodecs: plain, only what the mod calls.
package net.minecraft.network.codec;

import net.minecraft.network.FriendlyByteBuf;

import java.util.ArrayList;
import java.util.List;

public final class ByteBufCodecs {
	public static final StreamCodec<FriendlyByteBuf, Boolean> BOOL = StreamCodec.of(FriendlyByteBuf::writeBoolean, FriendlyByteBuf::readBoolean);
	public static final StreamCodec<FriendlyByteBuf, Integer> INT = StreamCodec.of(FriendlyByteBuf::writeInt, FriendlyByteBuf::readInt);
	public static final StreamCodec<FriendlyByteBuf, Integer> VAR_INT = StreamCodec.of(FriendlyByteBuf::writeVarInt, FriendlyByteBuf::readVarInt);
	public static final StreamCodec<FriendlyByteBuf, Long> VAR_LONG = StreamCodec.of(FriendlyByteBuf::writeVarLong, FriendlyByteBuf::readVarLong);
	public static final StreamCodec<FriendlyByteBuf, Float> FLOAT = StreamCodec.of(FriendlyByteBuf::writeFloat, FriendlyByteBuf::readFloat);
	public static final StreamCodec<FriendlyByteBuf, String> STRING_UTF8 = StreamCodec.of(FriendlyByteBuf::writeUtf, FriendlyByteBuf::readUtf);

	private ByteBufCodecs() {}

	/** A list of at most maxSize elements, written as a VarInt count then the elements. */
	public static <B extends FriendlyByteBuf, V> StreamCodec.CodecOperation<B, V, List<V>> list(int maxSize) {
		return element -> StreamCodec.of((b, l) -> {
			// Too many elements throw IllegalArgumentException here, while Minecraft's list codec
			// throws Netty's EncoderException when writing and DecoderException when reading.
			if (l.size() > maxSize) throw new IllegalArgumentException("list of " + l.size() + " > " + maxSize);
			b.writeVarInt(l.size());
			for (V v : l) element.encode(b, v);
		}, b -> {
			int n = b.readVarInt();
			if (n < 0 || n > maxSize) throw new IllegalArgumentException("list of " + n + " > " + maxSize);
			List<V> out = new ArrayList<>(n);
			for (int i = 0; i < n; i++) out.add(element.decode(b));
			return out;
		});
	}
}
