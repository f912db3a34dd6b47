package technologies.next.bots;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Who counts as watching a remote unit: only a player seated in a control pod,
 * whose view point is the linked unit's position.
 */
public final class RemoteAudience {
    private RemoteAudience() {}

    /** The pilot's viewpoint while riding the remote's pod, else null. */
    @Nullable
    public static Vec3 eye(ServerPlayer p) {
        if (p.getVehicle() instanceof ControlPodSeatEntity seat) {
            RemoteUnit u = seat.unit();
            // The viewpoint is the linked unit's position, not the player's own.
            if (u != null) return RemoteLinks.posOf(u);
        }
        return null;
    }

    /** Is {@code p}'s eye point within {@code r} of the given point? */
    public static boolean near(ServerPlayer p, double x, double y, double z, double r) {
        Vec3 e = eye(p);
        // A player not piloting gives a null eye and is never near; the bound is strict.
        return e != null && e.distanceToSqr(x, y, z) < r * r;
    }

    /** Is {@code p} riding {@code unit}'s pod? */
    public static boolean pilots(ServerPlayer p, @Nullable Object unit) {
        // Units are compared by identity, not equals.
        return unit != null && p.getVehicle() instanceof ControlPodSeatEntity seat && seat.unit() == unit;
    }
}
