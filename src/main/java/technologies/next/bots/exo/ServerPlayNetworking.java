/*
 * Sends a custom payload to one player by wrapping the channel and buffer in a
 * ClientboundCustomPayloadPacket and passing it to the player's f_8906_ listener.
 */
package technologies.next.bots.exo;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.game.ClientboundCustomPayloadPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/**
 * Send-side shim mirroring Fabric's API. Channel registration isn't checked:
 * {@link #canSend} always reports true.
 */
public final class ServerPlayNetworking {

    private ServerPlayNetworking() {
    }

    /**
     * Player and channel are ignored, so any caller that gates sends on this check always goes
     * ahead.
     */
    public static boolean canSend(ServerPlayer player, ResourceLocation channel) {
        return true;
    }

    public static void send(ServerPlayer player, ResourceLocation channel,
            FriendlyByteBuf buf) {
        player.f_8906_.m_9829_(new ClientboundCustomPayloadPacket(channel, buf));
    }
}
