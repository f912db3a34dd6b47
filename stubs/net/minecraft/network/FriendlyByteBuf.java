// Stand-in for Minecraft's FriendlyByteBuf: plain, only what the mod calls. Our own growable byte
// buffer (no netty): writes append at the writer index, reads consume from the reader index.
package net.minecraft.network;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class FriendlyByteBuf {
	private byte[] data = new byte[64];
	private int writerIndex;
	private int readerIndex;

	public int readableBytes() { return writerIndex - readerIndex; }

	public void writeByte(int b) {
		if (writerIndex == data.length) data = Arrays.copyOf(data, data.length * 2);
		data[writerIndex++] = (byte) b;
	}

	public byte readByte() {
		if (readerIndex >= writerIndex) throw new IndexOutOfBoundsException("read past the end of the buffer");
		return data[readerIndex++];
	}

	public void writeBoolean(boolean v) { writeByte(v ? 1 : 0); }
	public boolean readBoolean() { return readByte() != 0; }

	public void writeInt(int v) {
		for (int s = 24; s >= 0; s -= 8) writeByte(v >>> s);
	}

	public int readInt() {
		int v = 0;
		for (int i = 0; i < 4; i++) v = v << 8 | readByte() & 0xFF;
		return v;
	}

	public void writeLong(long v) {
		writeInt((int) (v >>> 32));
		writeInt((int) v);
	}

	public long readLong() { return (long) readInt() << 32 | readInt() & 0xFFFFFFFFL; }
	public void writeFloat(float v) { writeInt(Float.floatToIntBits(v)); }
	public float readFloat() { return Float.intBitsToFloat(readInt()); }

	/** 7 bits per byte, high bit set while more bytes follow. */
	public void writeVarLong(long v) {
		while ((v & ~0x7FL) != 0) {
			writeByte((int) (v & 0x7F) | 0x80);
			v >>>= 7;
		}
		writeByte((int) v);
	}

	public long readVarLong() {
		long v = 0;
		for (int s = 0; ; s += 7) {
			byte b = readByte();
			v |= (long) (b & 0x7F) << s;
			if ((b & 0x80) == 0) return v;
			if (s >= 63) throw new IllegalStateException("VarLong too big");
		}
	}

	public void writeVarInt(int v) { writeVarLong(v & 0xFFFFFFFFL); }
	/**
	 * Reads up to ten bytes and keeps the low 32 bits, whereas Minecraft's readVarInt throws once
	 * a VarInt runs past five bytes.
	 */
	public int readVarInt() { return (int) readVarLong(); }

	/**
	 * There is no length limit here, whereas Minecraft's writeUtf and readUtf reject strings
	 * longer than 32767 characters by default.
	 */
	public void writeUtf(String s) {
		byte[] b = s.getBytes(StandardCharsets.UTF_8);
		writeVarInt(b.length);
		for (byte x : b) writeByte(x);
	}

	public String readUtf() {
		int n = readVarInt();
		if (n < 0 || n > readableBytes()) throw new IndexOutOfBoundsException("string length " + n);
		String s = new String(data, readerIndex, n, StandardCharsets.UTF_8);
		readerIndex += n;
		return s;
	}
}
