package technologies.next.bots;

import java.util.function.Consumer;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.StringUtil;

import org.jetbrains.annotations.Nullable;

/** Naming a unit from the Terminal: a {@link NamePayload} sent by the client names the unit it points at,
 *  and the server hands the name to {@link RemoteUnit#remoteRename} once the sender holds a Terminal, may
 *  control the unit and is within its range. The match and range rules are {@link RemoteLinks}'. */
public final class TerminalNet {
    /** When set, {@link #register()} skips registering the payload with Fabric networking. */
    public static boolean NATIVE = false;

    /** Client-side hook for sending a {@link NamePayload}. */
    public static Consumer<NamePayload> CLIENT_SEND;

    /**
     * One rename request. blockPos holds a packed BlockPos and is read only when entityId is
     * negative; otherwise the entity id alone picks the unit.
     */
    public record NamePayload(int entityId, long blockPos, String name) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<NamePayload> ID =
                new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("vectorbots", "terminal_name"));

        /** Encodes the same identity {@link RemoteLinks} reads: an entity id for a body, or a packed
         *  position for a block (used when the entity id is negative). */
        public static final StreamCodec<RegistryFriendlyByteBuf, NamePayload> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, NamePayload::entityId,
                ByteBufCodecs.VAR_LONG, NamePayload::blockPos,
                ByteBufCodecs.STRING_UTF8, NamePayload::name,
                NamePayload::new);

        @Override public Type<? extends CustomPacketPayload> type() { return ID; }
    }

    private TerminalNet() {}

    /**
     * Registers the payload type first and the receiver second, both under the same ID. NATIVE
     * must already be set when this runs, because setting it later changes nothing.
     */
    public static void register() {
        if (NATIVE) return;
        PayloadTypeRegistry.serverboundPlay().register(NamePayload.ID, NamePayload.CODEC);
        // Fabric runs play-payload receivers on the server thread, so handle may touch the world
        // and the unit directly.
        ServerPlayNetworking.registerGlobalReceiver(NamePayload.ID,
                (payload, ctx) -> handle(ctx.player(), payload));
    }

    public static void handle(ServerPlayer from, NamePayload p) {
        // Drops the request without a reply when there is no player or the player is not in a
        // server-side level.
        if (from == null || !(from.level() instanceof ServerLevel level)) return;
        // Do NOT trust the packet: re-check the held item. Someone who held the Terminal when they
        // opened the prompt and swapped it away before sending the name must not get a rename off of it.
        if (!from.getMainHandItem().is(VectorBots.TERMINAL) && !from.getOffhandItem().is(VectorBots.TERMINAL)) return;
        // A non-negative id resolves by entity and passes no position. A negative id passes the
        // unpacked block position instead.
        RemoteUnit unit = RemoteLinks.resolve(level, p.entityId(), p.entityId() >= 0 ? null : BlockPos.of(p.blockPos()));
        // Each check drops the request silently. The unit must resolve, still be present and share
        // the sender's world before ownership and distance are checked.
        if (unit == null || RemoteLinks.gone(unit) || !RemoteLinks.sameWorld(level, unit)) return;
        if (!RemoteLinks.mayControl(from, unit)) return;
        // A rename reaches no further than the unit's control range.
        if (RemoteLinks.distance(from.blockPosition(), unit) > RemoteLinks.maxRange(level, unit)) return;
        // Cleaned before the label comparison, so padding or text removed by filtering cannot slip
        // past it.
        String name = clean(p.name());
        // Naming a thing after its own label is not a name — clear it instead, so a unit named after
        // its label and one never named at all read the same afterwards.
        if (name != null && name.equals(unit.remoteKind().label)) name = null;
        // A null name here clears any name the unit already has.
        unit.remoteRename(name);
    }

    /** Normalises what the player typed into what is stored — or {@code null} to carry no name at all.
     *  Routed through {@link StringUtil#filterText} because this string arrives from the network and the
     *  client is not to be trusted with what reaches the world. Names longer than 24 characters are cut. */
    @Nullable
    public static String clean(String raw) {
        String s = StringUtil.filterText(raw == null ? "" : raw).trim();
        // Up to 24 characters pass unchanged. A blank result, null input included, becomes null,
        // so it clears the name.
        if (s.length() <= RemoteLinks.NAME_MAX) return s.isEmpty() ? null : s;
        // Never end the name on half a surrogate pair.
        int last = Character.isHighSurrogate(s.charAt(RemoteLinks.NAME_MAX - 1)) ? RemoteLinks.NAME_MAX - 1 : RemoteLinks.NAME_MAX;
        // Trimmed again because the cut can leave trailing spaces. For example, 30 characters are
        // cut to 24, or to 23 when index 23 is a high surrogate.
        s = s.substring(0, last).trim();
        return s.isEmpty() ? null : s;
    }
}
