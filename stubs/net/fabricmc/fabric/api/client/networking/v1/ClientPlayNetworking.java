// Stand-in for Fabric's ClientPlayNetworking: plain, only what the mod calls. send() goes through the
// connection to the in-process server (PayloadPipe.fromClient: encoded, decoded, the server receiver runs);
// payloads from the server reach the receivers registered here through handle().
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public final class ClientPlayNetworking {
	private static final Map<CustomPacketPayload.Type<?>, PlayPayloadHandler<?>> RECEIVERS = new HashMap<>();

	private ClientPlayNetworking() {}

	/** False (and nothing changes) when the type already has a receiver. */
	public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type, PlayPayloadHandler<T> handler) {
		return RECEIVERS.putIfAbsent(type, handler) == null;
	}

	/** True while connected and the type has a serverbound codec. */
	public static boolean canSend(CustomPacketPayload.Type<?> type) {
		Minecraft mc = Minecraft.getInstance();
		return mc != null && mc.getConnection() != null && PayloadTypeRegistry.serverboundPlay().get(type) != null;
	}

	public static void send(CustomPacketPayload payload) {
		Minecraft mc = Minecraft.getInstance();
		ClientPacketListener connection = mc == null ? null : mc.getConnection();
		if (connection == null) throw new IllegalStateException("Cannot send packets when not in game");
		connection.send(payload);
	}

	/** The stand-in's delivery of a (decoded) payload from the server: its receiver runs, if any. */
	@SuppressWarnings("unchecked")
	public static <T extends CustomPacketPayload> void handle(T payload, Minecraft client) {
		PlayPayloadHandler<T> handler = (PlayPayloadHandler<T>) RECEIVERS.get(payload.type());
		if (handler != null) handler.receive(payload, new Context(client));
	}

	@FunctionalInterface
	public interface PlayPayloadHandler<T extends CustomPacketPayload> {
		void receive(T payload, Context context);
	}

	public record Context(Minecraft client) {
	}
}
