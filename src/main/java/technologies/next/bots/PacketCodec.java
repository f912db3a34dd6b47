/*
 * Pairs an encoder and a decoder for values V over a buffer type B, so one object can both write a
 * value and read it back.
 */
package technologies.next.bots;

public final class PacketCodec<B, V> {
    private final Encoder<B, V> enc;
    private final Decoder<B, V> dec;

    private PacketCodec(Encoder<B, V> enc, Decoder<B, V> dec) {
        this.enc = enc;
        this.dec = dec;
    }

    public static <B, V> PacketCodec<B, V> of(Encoder<B, V> enc, Decoder<B, V> dec) {
        return new PacketCodec<>(enc, dec);
    }

    /**
     * Takes the buffer first but passes it second, matching Encoder's value-then-buffer order.
     */
    public void encode(B buf, V value) {
        enc.encode(value, buf);
    }

    public V decode(B buf) {
        return dec.decode(buf);
    }

    @FunctionalInterface
    public interface Encoder<B, V> {
        void encode(V value, B buf);
    }

    @FunctionalInterface
    public interface Decoder<B, V> {
        V decode(B buf);
    }
}
