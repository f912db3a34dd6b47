/*
 * Client-side send and receive helpers over named channels. canSend and send go through the
 * current ClientPacketListener and give up, returning false or sending nothing, when it is null.
 * canSend recognizes five channel IDs and asks whether the matching Forge channel is present on
 * the remote side. registerGlobalReceiver attaches a handler to the Forge channel that owns an ID.
 */
package technologies.next.bots.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.game.ServerboundCustomPayloadPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.event.EventNetworkChannel;

import technologies.next.bots.CradleNet;
import technologies.next.bots.MuzzleNet;
import technologies.next.bots.RemoteNet;
import technologies.next.bots.ServoArmNet;
import technologies.next.bots.TerminalNet;
import technologies.next.bots.exo.ExoNet;

public final class ClientPlayNetworking {

    @FunctionalInterface
    public interface PlayChannelHandler {
        /**
         * registerGlobalReceiver passes null for responseSender.
         */
        void receive(Minecraft client, ClientPacketListener handler, FriendlyByteBuf buf, Object responseSender);
    }

    private ClientPlayNetworking() {}

    public static boolean canSend(ResourceLocation channel) {
        ClientPacketListener handler = Minecraft.m_91087_().m_91403_();
        if (handler == null) return false;
        if (ServoArmNet.CONFIG.equals(channel))
            return ServoArmNet.CHANNEL.isRemotePresent(handler.m_104910_());
        if (CradleNet.InputPayload.ID.equals(channel))
            return CradleNet.CHANNEL.isRemotePresent(handler.m_104910_());
        if (RemoteNet.InputPayload.ID.equals(channel))
            return RemoteNet.CHANNEL.isRemotePresent(handler.m_104910_());
        if (CradleNet.LightPayload.ID.equals(channel))
            return CradleNet.LIGHT_CHANNEL.isRemotePresent(handler.m_104910_());
        if (TerminalNet.NamePayload.ID.equals(channel))
            return TerminalNet.CHANNEL.isRemotePresent(handler.m_104910_());
        // Any other channel, including the MuzzleNet and ExoNet ones, reports false.
        return false;
    }

    public static void send(ResourceLocation channel, FriendlyByteBuf buf) {
        ClientPacketListener handler = Minecraft.m_91087_().m_91403_();
        if (handler == null) return;
        // The payload goes out as a vanilla custom payload packet whether or not canSend would
        // return true for the channel.
        handler.m_104955_(new ServerboundCustomPayloadPacket(channel, buf));
    }

    public static void registerGlobalReceiver(ResourceLocation channel, PlayChannelHandler handler) {
        // Only the MuzzleNet shot ID is special-cased; every other ID is resolved through
        // ExoNet.channelOf, and a null result fails fast on the next line.
        EventNetworkChannel net = MuzzleNet.ShotS2C.ID.equals(channel) ? MuzzleNet.CHANNEL : ExoNet.channelOf(channel);
        if (net == null) throw new IllegalStateException("ExoNet にチャンネルが無い: " + channel);
        net.addListener(event -> {
            Minecraft mc = Minecraft.m_91087_();
            handler.receive(mc, mc.m_91403_(), event.getPayload(), null);
            // Marks the packet handled only after the handler returns; if the handler throws, this
            // line is not reached.
            event.getSource().get().setPacketHandled(true);
        });
    }
}
