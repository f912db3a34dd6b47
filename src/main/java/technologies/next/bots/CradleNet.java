/*
 * Registers the two serverbound payloads, their receivers and a damage hook. Both receivers act
 * only when the sending player is the controlling passenger of a CradleEntity. The light payload
 * calls toggleLight. The input payload either dismounts the rider or forwards its fire, aim,
 * reload, jump and crouch fields to input. The ALLOW_DAMAGE hook moves qualifying damage off
 * player and mob riders onto the cradle they ride, and redirects decides which sources qualify.
 */
package technologies.next.bots;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;

/**
 * Shared server-side glue for the mounted cradle chassis: the riding input channel, the
 * light toggle and the rider damage redirect.
 */
public final class CradleNet {

    private CradleNet() {}

    public static void register() {
        // Payload types are registered before their receivers are bound, so each receiver has a
        // codec to decode with.
        PayloadTypeRegistry.serverboundPlay().register(InputPayload.ID, InputPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(LightPayload.ID, LightPayload.CODEC);

        // light toggle from the driver
        ServerPlayNetworking.registerGlobalReceiver(LightPayload.ID, (payload, ctx) -> {
            ServerPlayer p = ctx.player();
            Entity vehicle = p.getVehicle();
            // Requiring the controlling passenger means a second rider, or a player riding another
            // vehicle, cannot toggle the light.
            if (vehicle instanceof CradleEntity c && c.getControllingPassenger() == p) {
                c.toggleLight(p);
            }
        });

        ServerPlayNetworking.registerGlobalReceiver(InputPayload.ID, (payload, ctx) -> {
            ServerPlayer p = ctx.player();
            Entity vehicle = p.getVehicle();
            if (vehicle instanceof CradleEntity c && c.getControllingPassenger() == p) {
                // Dismount wins over every other field: the rider stops riding and the rest of the
                // packet is dropped.
                if (payload.dismount()) {
                    p.stopRiding();
                    return;
                }
                c.input(p, payload.fire(), payload.aim(),
                        payload.reload(), payload.jump(), payload.crouch());
            }
            // not driving a cradle: ignore
        });

        // player and mob riders don't take sourced damage themselves: the blow
        // is redirected onto the cradle they ride
        ServerLivingEntityEvents.ALLOW_DAMAGE.register((entity, source, amount) -> {
            // Example: a zombie hits a mounted player, all three checks pass, the cradle takes the
            // same amount, and returning false cancels the hit on the player.
            if ((entity instanceof Player || entity instanceof Mob)
                    && entity.getVehicle() instanceof CradleEntity c
                    && redirects(source)) {
                c.hurtServer((ServerLevel) c.level(), source, amount);
                return false;
            }
            return true;
        });
    }

    /** Damage with an attacker, a direct source entity or an explosion redirects to the
     * cradle; damage that bypasses invulnerability never does. */
    static boolean redirects(DamageSource source) {
        // Checked first, so tagged damage stays on the rider even when it has an attacker. Fall
        // damage, which has no entity and no explosion tag, also stays on the rider.
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return false;
        return source.getEntity() != null || source.getDirectEntity() != null
                || source.is(DamageTypeTags.IS_EXPLOSION);
    }

    // jump states carried in InputPayload.jump
    public static final int JUMP_NONE = 0;
    public static final int JUMP_CHARGING = 1;
    public static final int JUMP_LAUNCH = 2;
    public static final int JUMP_BOOST = 3;

    /**
     * Field order must match the codec below, which writes five booleans and, fourth, the jump
     * state as a VarInt. jump carries one of the JUMP_ values and is forwarded unchanged.
     */
    public record InputPayload(boolean fire, boolean aim, boolean reload, int jump, boolean crouch, boolean dismount)
            implements CustomPacketPayload {

        public static final CustomPacketPayload.Type<InputPayload> ID =
                new CustomPacketPayload.Type<>(
                        Identifier.fromNamespaceAndPath("vectorbots", "cradle_input"));

        public static final StreamCodec<RegistryFriendlyByteBuf, InputPayload> CODEC =
                StreamCodec.composite(
                        ByteBufCodecs.BOOL, InputPayload::fire,
                        ByteBufCodecs.BOOL, InputPayload::aim,
                        ByteBufCodecs.BOOL, InputPayload::reload,
                        ByteBufCodecs.VAR_INT, InputPayload::jump,
                        ByteBufCodecs.BOOL, InputPayload::crouch,
                        ByteBufCodecs.BOOL, InputPayload::dismount,
                        InputPayload::new);

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return ID;
        }
    }

    /** driver light toggle — empty payload */
    public record LightPayload() implements CustomPacketPayload {

        public static final CustomPacketPayload.Type<LightPayload> ID =
                new CustomPacketPayload.Type<>(
                        Identifier.fromNamespaceAndPath("vectorbots", "cradle_light"));

        /**
         * unit writes no bytes and decodes every packet to the same shared instance.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, LightPayload> CODEC =
                StreamCodec.unit(new LightPayload());

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return ID;
        }
    }
}
