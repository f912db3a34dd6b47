package technologies.next.bots;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Shared ballistics helpers for the autocannon carriers:
 *
 * <ul>
 *   <li>{@link #rigPoint} — model-pixel → world transform through a yaw+pitch rig
 *   <li>{@link #muzzleShot} / {@link #trail} — muzzle flash broadcast and client tracer hook
 *   <li>{@link #impactSparks} — the spark burst where a round came to rest
 * </ul>
 */
public final class Ballistics {
    private Ballistics() {}

    /**
     * World point for a model-space (pixel) offset on a rig that pivots at height
     * {@code ay}, pitched then yawed; locals are X right, Y up, Z nose.
     */
    public static Vec3 rigPoint(BlockPos pos, double ay, float yaw, float pitch, double lx, double ly, double lz) {
        // Rotates about the X axis around pivot height ay. Positive pitch lowers the nose: lz 1 at
        // pitch 90 gives y1 -1.
        double y0 = ly - ay, pr = Math.toRadians(pitch), cp = Math.cos(pr), sp = Math.sin(pr);
        double y1 = y0 * cp - lz * sp, z1 = y0 * sp + lz * cp;
        double yr = Math.toRadians(-yaw), cy = Math.cos(yr), sy = Math.sin(yr);
        // The yaw is negated so that yaw 0 faces +Z and yaw 90 faces -X, matching axis().
        double x2 = lx * cy + z1 * sy, z2 = -lx * sy + z1 * cy;
        // Pixels are divided by 16 to get blocks. X and Z are measured from the block centre, Y
        // from the block bottom.
        return new Vec3(pos.getX() + 0.5 + x2 / 16, pos.getY() + (ay + y1) / 16, pos.getZ() + 0.5 + z2 / 16);
    }

    /** unit barrel axis for the given yaw and pitch. */
    public static Vec3 axis(float yaw, float pitch) {
        double pr = Math.toRadians(pitch);
        double y1 = -Math.sin(pr), z1 = Math.cos(pr);
        double yr = Math.toRadians(-yaw);
        return new Vec3(z1 * Math.sin(yr), y1, z1 * Math.cos(yr));
    }

    /** yaw/pitch that point {@code from}'s +Z straight at {@code aim}, ignoring gravity. */
    public static float yawTo(Vec3 from, Vec3 aim) {
        // Subtracting 90 makes +Z yaw 0. Aiming along +X gives -90, and axis(-90, 0) points to +X.
        return (float) Math.toDegrees(Math.atan2(aim.z - from.z, aim.x - from.x)) - 90f;
    }

    public static float pitchTo(Vec3 from, Vec3 aim) {
        double dx = aim.x - from.x, dz = aim.z - from.z;
        // Negated so that aiming upward gives negative pitch, as axis() expects.
        return (float) -Math.toDegrees(Math.atan2(aim.y - from.y, Math.sqrt(dx * dx + dz * dz)));
    }

    // client-side seam: the tracer effect, set by the client.
    public interface Trail { void trail(Level w, int key, Vec3 at, Vec3 dir, int kind); }
    /**
     * volatile, so a hook installed on the client thread is visible to other threads. While it is
     * null, trail does nothing.
     */
    public static volatile Trail clientTrail;

    /** tracer kinds. */
    public static final int TRAIL_MISSILE = 0, TRAIL_MORTAR = 1;

    /**
     * Announce one fired round to every player within 112 blocks of the muzzle who can
     * receive the packet. Does nothing unless {@code w} is a server level.
     */
    public static void muzzleShot(Level w, Vec3 tip, Vec3 dir, int tier, boolean plasma, int key, int gun) {
        if (!(w instanceof net.minecraft.server.level.ServerLevel sw)) return;
        MuzzleNet.ShotS2C pk = new MuzzleNet.ShotS2C(key, gun, tier, plasma,
                w.getRandom().nextInt(),
                (float) tip.x, (float) tip.y, (float) tip.z, (float) dir.x, (float) dir.y, (float) dir.z);
        for (net.minecraft.server.level.ServerPlayer p : net.fabricmc.fabric.api.networking.v1.PlayerLookup.around(sw, tip, 112.0))
            if (net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking.canSend(p, pk.type()))
                net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking.send(p, pk);
    }

    /** Hands one tracer to the client hook, if one is installed. */
    public static void trail(Level w, int key, Vec3 at, Vec3 dir, int kind) {
        // Read once into a local, so the hook cannot change between the null check and the call.
        Trail t = clientTrail;
        if (t != null) t.trail(w, key, at, dir, kind);
    }

    /**
     * The armour "ping": electric crackle where the round hit, with a short streamer
     * opposite the impact direction. Server level only.
     */
    public static void impactSparks(Level w, Vec3 at, Vec3 incoming, int electricCount) {
        if (!(w instanceof net.minecraft.server.level.ServerLevel sw)) return;
        double len = incoming.length();
        // A zero-length incoming direction falls back to straight up.
        Vec3 back = len > 1.0e-6 ? incoming.scale(-1 / len) : new Vec3(0, 1, 0);
        sw.sendParticles(ParticleTypes.ELECTRIC_SPARK, at.x, at.y, at.z,
                electricCount, 0.08, 0.08, 0.08, 0.25);
        // With a count of 0, sendParticles treats the offset as one particle's direction and the
        // last value as its speed. The streamer therefore flies back along the incoming path,
        // tilted upward.
        sw.sendParticles(ParticleTypes.CRIT, at.x, at.y, at.z,
                0, back.x, back.y + 0.2, back.z, 0.35);
    }
}
