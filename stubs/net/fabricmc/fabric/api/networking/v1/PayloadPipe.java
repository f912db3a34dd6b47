// Stand-in plumbing for Fabric's play networking (not a Fabric API class): the in-process link
// between the stand-in server and client. Every payload is encoded with its registered codec into a
// RegistryFriendlyByteBuf and decoded again on the way.
package net.fabricmc.fabric.api.networking.v1;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

import java.util.function.BiConsumer;

public final class PayloadPipe {
	/** Where server -> client payloads go (set by the launcher when a client is attached); null drops them. */
	public static volatile BiConsumer<ServerPlayer, CustomPacketPayload> toClient;

	private PayloadPipe() {}

	/** Encodes payload with the codec its type has in registry, then decodes a fresh copy. */
	@SuppressWarnings("unchecked")
	public static <T extends CustomPacketPayload> T roundTrip(PayloadTypeRegistry<RegistryFriendlyByteBuf> registry, T payload) {
		CustomPacketPayload.Type<T> type = (CustomPacketPayload.Type<T>) payload.type();
		StreamCodec<? super RegistryFriendlyByteBuf, T> codec = registry.get(type);
		if (codec == null) throw new IllegalArgumentException("Payload type " + type.id() + " is not registered for this direction");
		RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf();
		codec.encode(buf, payload);
		T copy = codec.decode(buf);
		if (buf.readableBytes() != 0) throw new IllegalStateException("Payload " + type.id() + " left " + buf.readableBytes() + " bytes unread");
		return copy;
	}

	/**
	 * Server entry for a client -> server payload of player: encoded and decoded with its serverbound
	 * codec, then handed to the receiver registered with ServerPlayNetworking (ignored when none).
	 */
	@SuppressWarnings("unchecked")
	public static <T extends CustomPacketPayload> void fromClient(ServerPlayer player, T payload) {
		T copy = roundTrip(PayloadTypeRegistry.serverboundPlay(), payload);
		ServerPlayNetworking.PlayPayloadHandler<T> handler =
				(ServerPlayNetworking.PlayPayloadHandler<T>) ServerPlayNetworking.RECEIVERS.get(copy.type());
		if (handler != null) handler.receive(copy, new ServerPlayNetworking.Context(player, player.level().getServer()));
	}
}
