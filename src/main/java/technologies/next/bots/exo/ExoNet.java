/*
 * Declares the exo-jacket's custom packets: four client-to-server requests and three
 * server-to-client messages, each a record with a type id and a stream codec. register() must run
 * before any of them is sent, since it records every codec with the payload registry and attaches
 * server receivers for the four requests. Each receiver reads the sending player and passes the
 * payload fields to the matching ExoLogic handler through the server's executor. The integer kind
 * constants are only meaningful if sender and receiver use the same numbers.
 */
package technologies.next.bots.exo;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

/**
 * Wire protocol for the exo-jacket: client actions (reload, fire, moves,
 * safety) and server-sent status, motion and effects.
 */
public final class ExoNet {
    private ExoNet() {}

    private static Identifier id(String n) {
        return Identifier.fromNamespaceAndPath("vectorbots", n);
    }

    /** Reload request. */
    public record ReloadC2S() implements CustomPacketPayload {
        /**
         * Carries no fields, so the unit codec writes nothing and always decodes to the same
         * instance.
         */
        public static final Type<ReloadC2S> ID = new Type<>(id("exo_reload"));
        public static final StreamCodec<RegistryFriendlyByteBuf, ReloadC2S> CODEC =
                StreamCodec.unit(new ReloadC2S());

        public Type<? extends CustomPacketPayload> type() {
            return ID;
        }
    }

    /** Fire request with a kind and a target entity id. */
    public record FireC2S(int kind, int targetId) implements CustomPacketPayload {
        public static final Type<FireC2S> ID = new Type<>(id("exo_fire"));
        /**
         * The kind goes out as a VarInt, while the target id uses a fixed four-byte int.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, FireC2S> CODEC =
                StreamCodec.composite(ByteBufCodecs.VAR_INT, FireC2S::kind,
                        ByteBufCodecs.INT, FireC2S::targetId, FireC2S::new);

        public Type<? extends CustomPacketPayload> type() {
            return ID;
        }
    }

    /** Motion kinds carried by {@link MotionS2C}. */
    public static final int M_STOW = 0, M_RAISE = 1, M_SLIDE = 2, M_DODGE = 3, M_DEAD = 4,
            M_SWAP = 5;
    /**
     * These values are the wire encoding of MotionS2C.kind, so client and server must use the same
     * numbers.
     */
    public static final int M_LEAP = 6, M_DIVE = 7;
    /**
     * Same wire encoding as the motion kinds above; the full set runs from 0 to 9 with no gaps.
     */
    public static final int M_HUD = 8;
    public static final int M_JET = 9;

    /**
     * Movement request; dir is sent as a fixed four-byte int, so negative directions cost no more
     * than positive ones.
     */
    public record MoveC2S(int kind, int dir) implements CustomPacketPayload {
        public static final Type<MoveC2S> ID = new Type<>(id("exo_move"));
        public static final StreamCodec<RegistryFriendlyByteBuf, MoveC2S> CODEC =
                StreamCodec.composite(ByteBufCodecs.VAR_INT, MoveC2S::kind,
                        ByteBufCodecs.INT, MoveC2S::dir, MoveC2S::new);

        public Type<? extends CustomPacketPayload> type() {
            return ID;
        }
    }

    /** Safety raised or lowered. */
    public record SafetyC2S(boolean raised) implements CustomPacketPayload {
        public static final Type<SafetyC2S> ID = new Type<>(id("exo_safety"));
        /**
         * The only field is a single boolean.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, SafetyC2S> CODEC =
                StreamCodec.composite(ByteBufCodecs.BOOL, SafetyC2S::raised, SafetyC2S::new);

        public Type<? extends CustomPacketPayload> type() {
            return ID;
        }
    }

    /** HUD status sent to the client. */
    public record StatusS2C(int power, int heat, int flags, int mag, int gl)
            implements CustomPacketPayload {
        public static final Type<StatusS2C> ID = new Type<>(id("exo_status"));
        /**
         * All five fields are VarInts, which stay short for small non-negative values; decoding
         * reads them back in the same order as the constructor takes them.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, StatusS2C> CODEC =
                StreamCodec.composite(
                        ByteBufCodecs.VAR_INT, StatusS2C::power,
                        ByteBufCodecs.VAR_INT, StatusS2C::heat,
                        ByteBufCodecs.VAR_INT, StatusS2C::flags,
                        ByteBufCodecs.VAR_INT, StatusS2C::mag,
                        ByteBufCodecs.VAR_INT, StatusS2C::gl,
                        StatusS2C::new);

        public Type<? extends CustomPacketPayload> type() {
            return ID;
        }
    }

    /** Motion event of an entity, with a kind and an argument. */
    public record MotionS2C(int entityId, int kind, int arg) implements CustomPacketPayload {
        public static final Type<MotionS2C> ID = new Type<>(id("exo_motion"));
        /**
         * Entity id and kind are VarInts; arg is a fixed int so that any value, including a
         * negative one, keeps a constant size.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, MotionS2C> CODEC =
                StreamCodec.composite(ByteBufCodecs.VAR_INT, MotionS2C::entityId,
                        ByteBufCodecs.VAR_INT, MotionS2C::kind,
                        ByteBufCodecs.INT, MotionS2C::arg, MotionS2C::new);

        public Type<? extends CustomPacketPayload> type() {
            return ID;
        }
    }

    /**
     * Effect kind numbers with distinct values from 0 to 8.
     */
    public static final int FX_RIFLE = 0, FX_CANNON = 1, FX_GRENADE = 2, FX_BURST = 3,
            FX_PUNCH = 4,
            FX_RIFLE_L = 5, FX_MUZZLE_R = 6, FX_MUZZLE_C = 7, FX_IMPACT = 8;

    public record FxS2C(int entityId, int kind, float x, float y, float z,
                        float vx, float vy, float vz)
            implements CustomPacketPayload {
        public static final Type<FxS2C> ID = new Type<>(id("exo_fx"));
        /**
         * Hand-written codec: write and read must keep the same field order, two VarInts followed
         * by six floats, or every later field is misread.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, FxS2C> CODEC =
                StreamCodec.ofMember(FxS2C::write, FxS2C::read);

        /**
         * The position and velocity floats are sent at full four-byte precision.
         */
        private void write(RegistryFriendlyByteBuf b) {
            b.writeVarInt(entityId);
            b.writeVarInt(kind);
            b.writeFloat(x);
            b.writeFloat(y);
            b.writeFloat(z);
            b.writeFloat(vx);
            b.writeFloat(vy);
            b.writeFloat(vz);
        }

        private static FxS2C read(RegistryFriendlyByteBuf b) {
            return new FxS2C(b.readVarInt(), b.readVarInt(),
                    b.readFloat(), b.readFloat(), b.readFloat(),
                    b.readFloat(), b.readFloat(), b.readFloat());
        }

        public Type<? extends CustomPacketPayload> type() {
            return ID;
        }
    }

    /**
     * Client-to-server payloads are registered as serverbound and status, motion and effects as
     * clientbound; only the serverbound ones get a receiver here.
     */
    public static void register() {
        PayloadTypeRegistry.serverboundPlay().register(ReloadC2S.ID, ReloadC2S.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(FireC2S.ID, FireC2S.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(MoveC2S.ID, MoveC2S.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(SafetyC2S.ID, SafetyC2S.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(StatusS2C.ID, StatusS2C.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(MotionS2C.ID, MotionS2C.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(FxS2C.ID, FxS2C.CODEC);
        // The player is read from the context before the task is queued, and the ExoLogic call
        // itself runs on the server's executor.
        ServerPlayNetworking.registerGlobalReceiver(ReloadC2S.ID, (pkt, ctx) -> {
            var p = ctx.player();
            ctx.server().execute(() -> ExoLogic.onReload(p));
        });
        ServerPlayNetworking.registerGlobalReceiver(FireC2S.ID, (pkt, ctx) -> {
            var p = ctx.player();
            ctx.server().execute(() -> ExoLogic.onFire(p, pkt.kind(), pkt.targetId()));
        });
        ServerPlayNetworking.registerGlobalReceiver(MoveC2S.ID, (pkt, ctx) -> {
            var p = ctx.player();
            ctx.server().execute(() -> ExoLogic.onMove(p, pkt.kind(), pkt.dir()));
        });
        ServerPlayNetworking.registerGlobalReceiver(SafetyC2S.ID, (pkt, ctx) -> {
            var p = ctx.player();
            ctx.server().execute(() -> ExoLogic.onSafety(p, pkt.raised()));
        });
    }
}
