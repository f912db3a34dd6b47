package technologies.next.bots;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * A thing a Control Pod can link to and drive remotely — an entity or a block entity.
 * How it is driven lives in {@link RemoteDrive}.
 */
public interface RemoteUnit {

    RemoteKind remoteKind();

    /**
     * The owning player, or {@code null} for a unit with no owner. {@link RemoteLinks#mayControl} lets
     * anyone control a unit whose owner is {@code null}.
     */
    @Nullable UUID remoteOwner();

    Component remoteName();

    /** False while the unit can't be linked. */
    boolean remoteAvailable();

    /**
     * Units that never carry crew keep this default.
     */
    default boolean remoteCrewed() { return false; }

    /** The eye — where it <i>is</i>, which is not where it <i>looks</i>. */
    Vec3 remoteEye(float partialTick);

    /** Where it looks. */
    float remoteYaw(float partialTick);

    float remotePitch(float partialTick);

    float remoteHealth();

    double remoteRange();

    // ── How a drive attaches and detaches ────

    void remoteAttach(RemoteDrive drive);

    void remoteDetach();

    /** Null while no drive is attached. */
    @Nullable RemoteDrive remoteDrive();

    /** Whether the unit has fire modes to show. */
    default boolean remoteHasFireModes() { return false; }

    /**
     * Without an override, auto-fire always reads off and remoteSetAutoFire() is ignored.
     */
    default boolean remoteAutoFire() { return false; }

    default void remoteSetAutoFire(boolean auto) {}

    /** Entities take a vanilla custom name; other units ignore the rename unless they override this. */
    default void remoteRename(@Nullable String name) {
        if (this instanceof Entity e)
            e.setCustomName(name == null ? null : Component.literal(name));
    }
}
