/*
 * Carries servo arm settings from client to server: a payload with the arm's position, a mode
 * number and two flags, applied to the arm's block entity after a distance check. register() must
 * run once during start-up, declaring the serverbound payload type before installing its receiver.
 * It also hooks block use so that sneaking main-hand clicks on the servo arm block are answered on
 * the server.
 */
package technologies.next.bots;

import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.level.block.entity.BlockEntity;

/** Client-to-server config channel for the servo arm: pos + mode/fast/sound. */
public final class ServoArmNet {
    public record ConfigPayload(BlockPos pos, int mode, boolean fast, boolean sound)
            implements CustomPacketPayload {
        public static final Type<ConfigPayload> ID =
                new Type<>(Identifier.fromNamespaceAndPath("vectorbots", "servo_arm_config"));
        /**
         * Fields are written and read in this order: position, mode as a variable-length int, then
         * fast and sound as booleans; both sides must use the same order.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, ConfigPayload> CODEC = StreamCodec.composite(
                BlockPos.STREAM_CODEC, ConfigPayload::pos,
                ByteBufCodecs.VAR_INT, ConfigPayload::mode,
                ByteBufCodecs.BOOL, ConfigPayload::fast,
                ByteBufCodecs.BOOL, ConfigPayload::sound,
                ConfigPayload::new
        );
        @Override
        public Type<? extends CustomPacketPayload> type() {
            return ID;
        }
    }

    private ServoArmNet() {
    }

    public static void register() {
        PayloadTypeRegistry.serverboundPlay().register(ConfigPayload.ID, ConfigPayload.CODEC);

        ServerPlayNetworking.registerGlobalReceiver(ConfigPayload.ID, (payload, ctx) -> {
            ServerPlayer player = ctx.player();
            // The position comes from the client, so it is checked against the sender's own block
            // position by squared distance: 8 blocks along one axis gives 64 and passes, an offset
            // of (8, 1, 0) gives 65 and is dropped.
            BlockPos pos = payload.pos();
            // Ignore requests for arms more than 8 blocks away.
            if (player.blockPosition().distSqr(pos) > 8 * 8) return;
            BlockEntity be = player.level().getBlockEntity(pos);
            // Positions holding anything other than a servo arm block entity are silently ignored.
            if (be instanceof ServoArmBlockEntity arm) {
                arm.applyConfig(payload.mode(), payload.fast(), payload.sound());
            }
        });

        // Sneak-using the arm with the main hand is consumed on the server.
        UseBlockCallback.EVENT.register((player, world, hand, hit) -> {
            if (!world.isClientSide() && hand == InteractionHand.MAIN_HAND
                    && player.isShiftKeyDown() && world.getBlockState(hit.getBlockPos()).getBlock() == VectorBots.SERVO_ARM) {
                return InteractionResult.SUCCESS;
            }
            // Client side, off hand, not sneaking or any other block: PASS lets the normal use
            // handling run.
            return InteractionResult.PASS;
        });
    }
}
