package technologies.next.bots;

/**
 * Particle and sound effects for machine entities. All effects are vanilla
 * particles and sounds sent from the server; nothing here creates an entity,
 * a block entity or a renderer.
 *
 * Entry points (no-ops unless the entity is on a server level):
 *  - {@link #hit}   : spark shower at the struck point of the bounding box,
 *                     scaled by the damage amount; a remote unit's hit also
 *                     raises its owner's alert.
 *  - {@link #burst} : smoke, spark and explosion burst scaled by the size of
 *                     the bounding box.
 */
public final class MachineFx {
    /**
     * Only static helpers; the class is never instantiated.
     */
    private MachineFx() {}

    /** Hurt sound for machine hulls. */
    public static final net.minecraft.sounds.SoundEvent HURT =
            net.minecraft.sounds.SoundEvents.SHIELD_BLOCK.value();

    /**
     * A metallic hull hit. Sparks emit from the point of the bounding box
     * nearest the shot's origin, along the incoming shot vector.
     */
    public static void hit(net.minecraft.world.entity.LivingEntity e,
                           net.minecraft.world.damagesource.DamageSource src, float amount) {
        // Particles and sounds are sent from the server to clients, so a client-side call does
        // nothing.
        if (!(e.level() instanceof net.minecraft.server.level.ServerLevel sw)) return;
        // The owner's terminal lists the hit in its alerts band.
        if (e instanceof RemoteUnit u) RemoteAlerts.raise(sw, u.remoteOwner(), RemoteAlerts.Kind.UNIT_HIT,
                e.blockPosition(), u.remoteName().getString() + " HIT");
        net.minecraft.world.phys.AABB b = e.getBoundingBox();
        // Where the shot came from: the direct entity (e.g. a projectile) first,
        // then the source position, then the attacker's eyes; else a random
        // point on the body.
        net.minecraft.world.entity.Entity via = src.getDirectEntity();
        // A projectile's own position is the best estimate of the impact side; getSourcePosition
        // may be null, which the next line handles.
        net.minecraft.world.phys.Vec3 from = via != null ? via.position() : src.getSourcePosition();
        // Only reached when there is no direct entity and no source position.
        if (from == null && src.getEntity() != null) from = src.getEntity().getEyePosition();
        net.minecraft.world.phys.Vec3 at;
        net.minecraft.world.phys.Vec3 incoming;
        if (from != null) {
            // Closest point on the box to the shot's origin.
            at = new net.minecraft.world.phys.Vec3(
                    net.minecraft.util.Mth.clamp(from.x, b.minX, b.maxX),
                    net.minecraft.util.Mth.clamp(from.y, b.minY, b.maxY),
                    net.minecraft.util.Mth.clamp(from.z, b.minZ, b.maxZ));
            // The direct entity's velocity, when it is moving, gives the shot direction.
            net.minecraft.world.phys.Vec3 v = via != null ? via.getDeltaMovement()
                    : net.minecraft.world.phys.Vec3.ZERO;
            // A squared length of 1e-4 means a speed of 0.01 blocks/tick. Below that, the vector
            // from the origin to the hit point is used. If the origin is inside the box, `at`
            // equals `from` and the vector is zero.
            incoming = v.lengthSqr() > 1e-4 ? v : at.subtract(from);
        } else {
            // With no origin at all, sparks appear at a random point between 30% and 80% of the
            // body height, with no direction.
            at = randomIn(sw, b, 0.3, 0.8);
            incoming = net.minecraft.world.phys.Vec3.ZERO;
        }
        // The spark count is 3 + amount*0.6, kept within 4..14. For example, 0 damage gives 4, 10
        // gives 9, and 20 or more gives 14.
        Ballistics.impactSparks(sw, at, incoming,
                net.minecraft.util.Mth.clamp(3 + (int) (amount * 0.6f), 4, 14));
    }

    /**
     * A destruction burst. Sized off the bounding box so bigger machines
     * throw denser, wider clouds than smaller ones.
     */
    public static void burst(net.minecraft.world.entity.LivingEntity e) {
        if (!(e.level() instanceof net.minecraft.server.level.ServerLevel sw)) return;
        net.minecraft.world.phys.AABB b = e.getBoundingBox();
        net.minecraft.world.phys.Vec3 c = b.getCenter();
        // Size scalar from the box (clamped so odd sizes stay reasonable).
        double k = net.minecraft.util.Mth.clamp(
                Math.sqrt(b.getXsize() * b.getYsize()) / 2.0, 0.6, 3.0);
        // Particle spread is 35% of each box size. A 4x4x4 box spreads 1.4 blocks per axis. The k
        // above is sqrt(x*y)/2 clamped to 0.6..3, so a 0.6x1.8 box gives 0.6 and a 4x4 box gives
        // 2.
        double sx = b.getXsize() * 0.35, sy = b.getYsize() * 0.35, sz = b.getZsize() * 0.35;
        // Counts scale with k: at k=2 this sends 80 sparks, 28 large smoke and 40 smoke. The last
        // argument is particle speed.
        sw.sendParticles(net.minecraft.core.particles.ParticleTypes.ELECTRIC_SPARK,
                c.x, c.y, c.z, (int) (40 * k), sx, sy, sz, 0.35);
        sw.sendParticles(net.minecraft.core.particles.ParticleTypes.LARGE_SMOKE,
                c.x, c.y, c.z, (int) (14 * k), sx, sy, sz, 0.03);
        sw.sendParticles(net.minecraft.core.particles.ParticleTypes.SMOKE,
                c.x, c.y, c.z, (int) (20 * k), sx, sy, sz, 0.05);
        // A handful of small pops across the body, not one puff at center.
        int pops = 3 + (int) (2 * k);
        // The pop count is 3 + (int)(2k), from 4 at k=0.6 to 9 at k=3.
        for (int i = 0; i < pops; i++) {
            // Pops are kept between 10% and 90% of the body height.
            net.minecraft.world.phys.Vec3 p = randomIn(sw, b, 0.1, 0.9);
            sw.sendParticles(net.minecraft.core.particles.ParticleTypes.EXPLOSION,
                    p.x, p.y, p.z, 1, 0, 0, 0, 0);
        }
        // Mechanical crunch plus an explosion, louder for bigger machines.
        sw.playSound(null, c.x, c.y, c.z, net.minecraft.sounds.SoundEvents.ANVIL_DESTROY,
                net.minecraft.sounds.SoundSource.NEUTRAL, (float) (0.8 + 0.2 * k), 0.8f);
        // This event is a holder, so it is unwrapped with value(). The volume grows from 0.59 at
        // k=0.6 to 0.95 at k=3.
        sw.playSound(null, c.x, c.y, c.z, net.minecraft.sounds.SoundEvents.GENERIC_EXPLODE.value(),
                net.minecraft.sounds.SoundSource.NEUTRAL, (float) (0.5 + 0.15 * k), 1.3f);
    }

    /** A random point inside the box, with its height between fractions {@code [lo,hi]} of the box height. */
    private static net.minecraft.world.phys.Vec3 randomIn(net.minecraft.server.level.ServerLevel w,
                                                          net.minecraft.world.phys.AABB b,
                                                          double lo, double hi) {
        // X and Z span the whole box. Only Y is limited to the [lo,hi] band of the height.
        return new net.minecraft.world.phys.Vec3(
                b.minX + w.getRandom().nextDouble() * b.getXsize(),
                b.minY + (lo + w.getRandom().nextDouble() * (hi - lo)) * b.getYsize(),
                b.minZ + w.getRandom().nextDouble() * b.getZsize());
    }
}
