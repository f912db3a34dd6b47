// Stand-in for Minecraft's StreamCodec: plain, only what the mod calls.
package net.minecraft.network.codec;

import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Function;

public interface StreamCodec<B, V> {
	V decode(B buf);

	void encode(B buf, V value);

	static <B, V> StreamCodec<B, V> of(BiConsumer<B, V> encoder, Function<B, V> decoder) {
		return new StreamCodec<>() {
			@Override public V decode(B buf) { return decoder.apply(buf); }
			@Override public void encode(B buf, V value) { encoder.accept(buf, value); }
		};
	}

	/** encoder is a method of the value: value.write(buf). */
	static <B, V> StreamCodec<B, V> ofMember(BiConsumer<V, B> encoder, Function<B, V> decoder) {
		return of((b, v) -> encoder.accept(v, b), decoder);
	}

	/**
	 * Encoding accepts any value here, while Minecraft's unit codec throws IllegalStateException
	 * when the value is not equal to the given one.
	 */
	static <B, V> StreamCodec<B, V> unit(V value) { return of((b, v) -> {}, b -> value); }

	default <O> StreamCodec<B, O> apply(CodecOperation<B, V, O> op) { return op.apply(this); }

	interface CodecOperation<B, S, T> {
		StreamCodec<B, T> apply(StreamCodec<B, S> codec);
	}

	interface Function3<A, B, C, R> { R apply(A a, B b, C c); }
	interface Function4<A, B, C, D, R> { R apply(A a, B b, C c, D d); }
	interface Function5<A, B, C, D, E, R> { R apply(A a, B b, C c, D d, E e); }
	interface Function6<A, B, C, D, E, F, R> { R apply(A a, B b, C c, D d, E e, F f); }

	static <B, C, T1> StreamCodec<B, C> composite(StreamCodec<? super B, T1> c1, Function<C, T1> g1, Function<T1, C> f) {
		return of((b, v) -> c1.encode(b, g1.apply(v)), b -> f.apply(c1.decode(b)));
	}

	static <B, C, T1, T2> StreamCodec<B, C> composite(StreamCodec<? super B, T1> c1, Function<C, T1> g1,
			StreamCodec<? super B, T2> c2, Function<C, T2> g2, BiFunction<T1, T2, C> f) {
		return of((b, v) -> {
			c1.encode(b, g1.apply(v));
			c2.encode(b, g2.apply(v));
		}, b -> {
			T1 v1 = c1.decode(b);
			return f.apply(v1, c2.decode(b));
		});
	}

	static <B, C, T1, T2, T3> StreamCodec<B, C> composite(StreamCodec<? super B, T1> c1, Function<C, T1> g1,
			StreamCodec<? super B, T2> c2, Function<C, T2> g2, StreamCodec<? super B, T3> c3, Function<C, T3> g3,
			Function3<T1, T2, T3, C> f) {
		return of((b, v) -> {
			c1.encode(b, g1.apply(v));
			c2.encode(b, g2.apply(v));
			c3.encode(b, g3.apply(v));
		}, b -> {
			T1 v1 = c1.decode(b);
			T2 v2 = c2.decode(b);
			return f.apply(v1, v2, c3.decode(b));
		});
	}

	static <B, C, T1, T2, T3, T4> StreamCodec<B, C> composite(StreamCodec<? super B, T1> c1, Function<C, T1> g1,
			StreamCodec<? super B, T2> c2, Function<C, T2> g2, StreamCodec<? super B, T3> c3, Function<C, T3> g3,
			StreamCodec<? super B, T4> c4, Function<C, T4> g4, Function4<T1, T2, T3, T4, C> f) {
		return of((b, v) -> {
			c1.encode(b, g1.apply(v));
			c2.encode(b, g2.apply(v));
			c3.encode(b, g3.apply(v));
			c4.encode(b, g4.apply(v));
		}, b -> {
			T1 v1 = c1.decode(b);
			T2 v2 = c2.decode(b);
			T3 v3 = c3.decode(b);
			return f.apply(v1, v2, v3, c4.decode(b));
		});
	}

	static <B, C, T1, T2, T3, T4, T5> StreamCodec<B, C> composite(StreamCodec<? super B, T1> c1, Function<C, T1> g1,
			StreamCodec<? super B, T2> c2, Function<C, T2> g2, StreamCodec<? super B, T3> c3, Function<C, T3> g3,
			StreamCodec<? super B, T4> c4, Function<C, T4> g4, StreamCodec<? super B, T5> c5, Function<C, T5> g5,
			Function5<T1, T2, T3, T4, T5, C> f) {
		return of((b, v) -> {
			c1.encode(b, g1.apply(v));
			c2.encode(b, g2.apply(v));
			c3.encode(b, g3.apply(v));
			c4.encode(b, g4.apply(v));
			c5.encode(b, g5.apply(v));
		}, b -> {
			T1 v1 = c1.decode(b);
			T2 v2 = c2.decode(b);
			T3 v3 = c3.decode(b);
			T4 v4 = c4.decode(b);
			return f.apply(v1, v2, v3, v4, c5.decode(b));
		});
	}

	static <B, C, T1, T2, T3, T4, T5, T6> StreamCodec<B, C> composite(StreamCodec<? super B, T1> c1, Function<C, T1> g1,
			StreamCodec<? super B, T2> c2, Function<C, T2> g2, StreamCodec<? super B, T3> c3, Function<C, T3> g3,
			StreamCodec<? super B, T4> c4, Function<C, T4> g4, StreamCodec<? super B, T5> c5, Function<C, T5> g5,
			StreamCodec<? super B, T6> c6, Function<C, T6> g6, Function6<T1, T2, T3, T4, T5, T6, C> f) {
		return of((b, v) -> {
			c1.encode(b, g1.apply(v));
			c2.encode(b, g2.apply(v));
			c3.encode(b, g3.apply(v));
			c4.encode(b, g4.apply(v));
			c5.encode(b, g5.apply(v));
			c6.encode(b, g6.apply(v));
		}, b -> {
			T1 v1 = c1.decode(b);
			T2 v2 = c2.decode(b);
			T3 v3 = c3.decode(b);
			T4 v4 = c4.decode(b);
			T5 v5 = c5.decode(b);
			return f.apply(v1, v2, v3, v4, v5, c6.decode(b));
		});
	}
}
