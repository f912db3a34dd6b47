/*
 * Encodes a muzzle-shot message sent from server to client: a varint key, a gun byte, a tier byte
 * carrying the plasma flag, an int seed, then position and direction as six floats. write and read
 * must keep the same field order, and register must run before any ShotS2C is sent.
 */
package technologies.next.bots;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Muzzle-shot S2C payload.
 */
public final class MuzzleNet {
	public static final int T1 = 1;
	public static final int T2 = 2;
	public static final int T3 = 3;
	public static final int T4 = 4;
	public static final int T5 = 5;

	private MuzzleNet() {
	}

	public record ShotS2C(int key, int gun, int tier, boolean plasma, int seed,
	                      float x, float y, float z, float dx, float dy,
	                      float dz) implements CustomPacketPayload {
		public static final Type<ShotS2C> ID = new Type<>(
				Identifier.fromNamespaceAndPath("vectorbots", "muzzle_shot"));

		public static final StreamCodec<RegistryFriendlyByteBuf, ShotS2C> CODEC =
				StreamCodec.ofMember(ShotS2C::write, ShotS2C::read);

		private void write(RegistryFriendlyByteBuf b) {
			b.writeVarInt(key);
			// Only the low byte of gun is written, and read uses signed readByte, so values above
			// 127 come back negative.
			b.writeByte(gun);
			// Tier fits 0..127; plasma is the top bit of the same byte (tier | 0x80).
			b.writeByte(tier | (plasma ? 0x80 : 0));
			b.writeInt(seed);
			b.writeFloat(x);
			b.writeFloat(y);
			b.writeFloat(z);
			b.writeFloat(dx);
			b.writeFloat(dy);
			b.writeFloat(dz);
		}

		private static ShotS2C read(RegistryFriendlyByteBuf b) {
			int key = b.readVarInt();
			int gun = b.readByte();
			// Masking with 0xFF undoes sign extension so bit 7 stays the plasma flag; byte 0x83
			// reads as tier 3, plasma true.
			int t = b.readByte() & 0xFF;
			// The seed and six floats are read in write's order and passed to the constructor by
			// position.
			return new ShotS2C(key, gun, t & 0x7F, (t & 0x80) != 0,
					b.readInt(), b.readFloat(), b.readFloat(), b.readFloat(),
					b.readFloat(), b.readFloat(), b.readFloat());
		}

		@Override
		public Type<? extends CustomPacketPayload> type() {
			return ID;
		}
	}

	public static void register() {
		PayloadTypeRegistry.clientboundPlay().register(ShotS2C.ID, ShotS2C.CODEC);
	}
}
