package technologies.next.bots;

import java.util.function.Consumer;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;

/**
 * Serverbound remote-control input: drive axes, look, buttons and roster selection from a Control Pod seat.
 *
 * <p>Every field is an untrusted hint the server re-validates against state it built itself.
 */
public final class RemoteNet {

    private RemoteNet() {}

    /** When set, {@link #register()} does nothing. */
    public static boolean NATIVE;
    public static Consumer<InputPayload> CLIENT_SEND = null;

    /** @param select negative for none; else a roster row the server resolves against its own roster. */
    public record InputPayload(float forward, float sideways, float yaw, float pitch,
                               int buttons, int select) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<InputPayload> ID =
                new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("vectorbots", "remote_input"));
        /**
         * Field order in this codec is the wire order, and both sides must use this same codec.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, InputPayload> CODEC =
                StreamCodec.composite(
                        ByteBufCodecs.FLOAT, InputPayload::forward,
                        ByteBufCodecs.FLOAT, InputPayload::sideways,
                        ByteBufCodecs.FLOAT, InputPayload::yaw,
                        ByteBufCodecs.FLOAT, InputPayload::pitch,
                        ByteBufCodecs.VAR_INT, InputPayload::buttons,
                        ByteBufCodecs.VAR_INT, InputPayload::select,
                        InputPayload::new);
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return ID; }
    }

    public static void register() {
        if (NATIVE) return;
        PayloadTypeRegistry.serverboundPlay().register(InputPayload.ID, InputPayload.CODEC);
        ServerPlayNetworking.registerGlobalReceiver(InputPayload.ID, (payload, ctx) -> {
            handle(ctx.player(), payload);
        });
    }

    // Only accepted from the player seated in a pod seat in their own level.
    public static void handle(ServerPlayer p, InputPayload in) {
        if (p == null || !(p.getVehicle() instanceof ControlPodSeatEntity seat)
                || seat.level() != p.level() || seat.getFirstPassenger() != p) return;
        // A selection picks a unit and is never parsed as movement.
        if (in.select() >= 0) { select(seat, in.select()); return; }
        RemoteDrive d = seat.drive();
        if (d == null) return; // not linked: there is nothing to drive
        // The unlink bit is honoured before the axes are validated. A packet with unusable axes
        // can still end the link.
        if ((in.buttons() & RemoteDrive.EXIT) != 0) { seat.unlink(RemoteLinks.END_NONE); return; }
        float forward = in.forward(), sideways = in.sideways();
        float yaw = in.yaw(), pitch = in.pitch();
        // A NaN or infinite axis drops the whole packet instead of being clamped into range.
        if (!Float.isFinite(forward) || !Float.isFinite(sideways)
                || !Float.isFinite(yaw) || !Float.isFinite(pitch)) return;
        forward = Mth.clamp(forward, -1, 1);
        sideways = Mth.clamp(sideways, -1, 1);
        // Yaw wraps into -180..180 degrees instead of being clamped, so 270 becomes -90.
        yaw = Mth.wrapDegrees(yaw);
        pitch = Mth.clamp(pitch, -90, 90);
        // The rider's own look follows the drive's.
        p.setYRot(yaw); p.setXRot(pitch);
        // The 0x77F mask keeps bits 0-6 and 8-10. It drops the unlink bit 0x80 and everything from
        // bit 11 up, so 0xFFF reaches the drive as 0x77F.
        d.apply(forward, sideways, yaw, pitch, in.buttons() & 0x77F);
    }

    // ── Selection: the player names a ROW; the server turns it into a unit ─────────────────
    private static void select(ControlPodSeatEntity seat, int select) {
        if (seat.drive() != null) return; // only while unlinked
        if (!(seat.getFirstPassenger() instanceof ServerPlayer p)
            || !(seat.level() instanceof ServerLevel w)) return;
        var be = seat.podEntity();
        if (be == null) return; // the pod this seat was bound to is gone — nothing to validate against
        // The bits above the low byte form the first index and the low byte the second. For
        // example 515 (0x203) asks for entry(2, 3).
        var row = be.entry(select >> 8, select & 0xFF);
        if (row == null) return;
        var u = RemoteLinks.resolve(w, row.entityId(), row.pos());
        // The row only named a slot; the unit behind it is re-checked here: kind, still present,
        // ownership, world, availability and range.
        if (u == null || u.remoteKind() != row.kind() || RemoteLinks.gone(u)
                || !RemoteLinks.mayControl(p, u) || !RemoteLinks.sameWorld(w, u) || !u.remoteAvailable())
            return;
        var host = be.getBlockPos();
        // Range is measured from the pod block, not from the seat or the player.
        if (RemoteLinks.distance(host, u) > RemoteLinks.maxRange(w, u)) return;
        seat.link(u);
    }
}
