// Stand-in for Fabric's ServerPlayNetworking: plain, only what the mod calls. send() encodes the
// payload with its clientbound codec and decodes it again, then hands it to PayloadPipe.toClient
// (dropped when no client is attached). Payloads from the client arrive through PayloadPipe.fromClient.
package net.fabricmc.fabric.api.networking.v1;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import java.util.HashMap;
import java.util.Map;

public final class ServerPlayNetworking {
	static final Map<CustomPacketPayload.Type<?>, PlayPayloadHandler<?>> RECEIVERS = new HashMap<>();

	private ServerPlayNetworking() {}

	/** False (and nothing changes) when the type already has a receiver. */
	public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type, PlayPayloadHandler<T> handler) {
		return RECEIVERS.putIfAbsent(type, handler) == null;
	}

	/** True when the type has a clientbound codec and a client is attached to receive it. */
	public static boolean canSend(ServerPlayer player, CustomPacketPayload.Type<?> type) {
		return PayloadTypeRegistry.clientboundPlay().get(type) != null && PayloadPipe.toClient != null;
	}

	public static void send(ServerPlayer player, CustomPacketPayload payload) {
		CustomPacketPayload copy = PayloadPipe.roundTrip(PayloadTypeRegistry.clientboundPlay(), payload);
		if (PayloadPipe.toClient != null) PayloadPipe.toClient.accept(player, copy);
	}

	@FunctionalInterface
	public interface PlayPayloadHandler<T extends CustomPacketPayload> {
		void receive(T payload, Context context);
	}

	public record Context(ServerPlayer player, MinecraftServer server) {
	}
}
