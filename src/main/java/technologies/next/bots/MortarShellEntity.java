package technologies.next.bots;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import technologies.next.bots.rail.Relays;

/**
 * Ballistic mortar shell. Each tick it moves by its velocity and loses 0.05 of vertical speed. The server
 * clips the step against blocks and foes and detonates on the first hit; the client only moves the shell
 * and draws its trail. The shell is discarded after 200 ticks or once it falls below the world.
 * While descending inside a Dish Relay's coverage it gets a small horizontal nudge toward the nearest foe.
 */
public class MortarShellEntity extends Projectile {
    /**
     * Radius in blocks, measured from the blast point to the nearest point of a foe's bounding
     * box.
     */
    public static final double BLAST_R = 3.5;
    public static final float BLAST_DAMAGE = 12.0F; // base at the blast centre; linear falloff to R
    public static final int MAX_AGE = 200;

    public MortarShellEntity(EntityType<? extends MortarShellEntity> type, Level world) {
        super(type, world);
    }

    public MortarShellEntity(Level world, double x, double y, double z) {
        this(VectorBots.MORTAR_SHELL, world);
        this.setPos(x, y, z);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder data) {
    }

    /** Only living foes detonate the shell on contact. */
    @Override
    protected boolean canHitEntity(Entity e) {
        return e instanceof LivingEntity le && le.isAlive() && SentryTurretBlockEntity.isFoe(le);
    }

    @Override
    public void tick() {
        super.tick();
        Level w = level();
        Vec3 v = this.getDeltaMovement();
        Vec3 from = this.position();
        // One tick's step. The clips below cover the whole segment, so a fast shell can't skip
        // past a thin wall or a foe.
        Vec3 to = from.add(v);

        // A near-zero velocity can't be normalized, so the trail then points straight up.
        if (w.isClientSide()) {
            // Trail + the same per-tick displacement as the server; lifecycle is the server's call.
            Ballistics.trail(w, this.getId(), from,
                    v.lengthSqr() > 1.0E-8 ? v.normalize() : new Vec3(0, 1, 0), Ballistics.TRAIL_MORTAR);
            this.setPos(to);
            this.setDeltaMovement(v.x, v.y - 0.05, v.z);
            return;
        }

        // The 8-block margin lets a shell drop a little below the minimum build height before it
        // is removed.
        if (this.tickCount > MAX_AGE || to.y < w.getMinY() - 8) { discard(); return; } // expired or fell out

        // The nearest colliding block along this step; any hit detonates the shell.
        BlockHitResult bh = w.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, this));
        boolean blockHit = bh.getType() != HitResult.Type.MISS;
        // Ending the entity search at the block hit keeps foes behind the wall out of reach. That
        // is why an entity hit can win over a block hit.
        Vec3 end = blockHit ? bh.getLocation() : to;
        EntityHitResult eh = ProjectileUtil.getEntityHitResult(w, this, from, end,
                this.getBoundingBox().expandTowards(v).inflate(1.0), this::canHitEntity);
        if (eh != null) { detonate(eh.getLocation()); return; }
        if (blockHit) { detonate(end); return; }

        // Gravity is applied after the move, so a shell covers its launch velocity on its first
        // tick.
        this.setPos(to);
        this.setDeltaMovement(v.x, v.y - 0.05, v.z);
        // Landing assist: only while descending and only where a Dish Relay covers this spot. Gentle
        // horizontal nudge toward the horizontally nearest foe within 6 blocks.
        if (w instanceof ServerLevel sw && v.y < 0 && Relays.dishCovers(sw, to)) {
            Vec3 nv = this.getDeltaMovement();
            LivingEntity best = null;
            double bd = 6.0 * 6.0;
            for (LivingEntity le : w.getEntitiesOfClass(LivingEntity.class,
                    new AABB(to, to).inflate(6.0, 12.0, 6.0),
                    le -> SentryTurretBlockEntity.isFoe(le))) {
                // The foe's own y is used, so only horizontal distance ranks candidates. The box
                // still limits them to 12 blocks up or down.
                double d = le.position().distanceToSqr(to.x, le.position().y, to.z);
                if (d < bd) { bd = d; best = le; }
            }
            if (best != null) {
                Vec3 t = best.getBoundingBox().getCenter().subtract(to);
                double hl = Math.hypot(t.x, t.z);
                // A foe straight below gives hl near 0, and dividing by it would blow up k.
                if (hl > 0.05) {
                    // The added vector is at most 0.35 long. With hl = 5, k = 0.07 and the push is
                    // 0.35. With hl = 0.2, k = 1 and the push is 0.2. Existing horizontal speed is
                    // cut to 70%, and vertical speed is untouched.
                    double k = Math.min(0.35, hl) / hl; // a small nudge at most — the arc still does the work
                    this.setDeltaMovement(nv.x * 0.7 + t.x * k, nv.y, nv.z * 0.7 + t.z * k);
                }
            }
        }
    }

    /**
     * Only reached from the server branch of tick, which makes the ServerLevel cast below hold.
     */
    private void detonate(Vec3 at) {
        Level w = level();
        double r = BLAST_R;
        AABB box = new AABB(at.x - r, at.y - r, at.z - r, at.x + r, at.y + r, at.z + r);
        for (Entity e : w.getEntities(this, box, Entity::isAlive)) {
            if (!(e instanceof LivingEntity le) || !SentryTurretBlockEntity.isFoe(le)) continue;
            double d = distanceToBox(le.getBoundingBox(), at);
            // The cube query also returns corner entities, and this check trims it to a sphere.
            if (d > r) continue;
            // The factor runs from 1 at the centre to 0 at the radius. At d = 1.75, k = 0.5 and
            // the damage is 12 × 0.625 = 7.5. At the edge it is 3.
            float k = (float) (1.0 - d / r);
            // Explosion damage: a quarter at the edge, full at the centre.
            le.hurtServer((ServerLevel) le.level(), w.damageSources().explosion(this, null),
                    BLAST_DAMAGE * (0.25F + 0.75F * k));
            Vec3 dir = le.getBoundingBox().getCenter().subtract(at);
            // A foe centred on the blast has no direction to normalize, so it takes damage but no
            // push.
            if (dir.lengthSqr() > 1.0E-4) {
                // Full knockback resistance removes the horizontal push. The 0.15 × k lift ignores
                // resistance.
                double kb = (1.0 - le.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE)) * 0.3 * k;
                Vec3 p = dir.normalize().scale(kb);
                le.push(p.x, 0.15 * k, p.z);
            }
        }
        w.playSound(null, at.x, at.y, at.z, SoundEvents.GENERIC_EXPLODE, SoundSource.BLOCKS, 1.8F, 0.8F);
        if (w instanceof ServerLevel sw) {
            sw.sendParticles(ParticleTypes.EXPLOSION, at.x, at.y, at.z, 3, 0.8, 0.5, 0.8, 0.0);
            sw.sendParticles(ParticleTypes.LARGE_SMOKE, at.x, at.y, at.z, 16, 0.9, 0.6, 0.9, 0.02);
            sw.sendParticles(ParticleTypes.FLAME, at.x, at.y, at.z, 10, 0.7, 0.4, 0.7, 0.05);
            // Players piloting the owner from more than 32 blocks away get the sound and particles
            // sent to them directly.
            Entity owner = this.getOwner();
            for (ServerPlayer p : sw.players()) {
                if (!RemoteAudience.pilots(p, owner)) continue;
                // 1024 = 32². Nearby players already get the broadcast above, so only pilots
                // failing both checks get the direct copy.
                if (!(p.distanceToSqr(at) < 1024.0)
                        && !RemoteAudience.near(p, at.x, at.y, at.z, 32.0)) {
                    p.connection.send(new ClientboundSoundPacket(SoundEvents.GENERIC_EXPLODE,
                            SoundSource.BLOCKS, at.x, at.y, at.z, 1.8F, 0.8f, this.random.nextLong()));
                    sw.sendParticles(p, ParticleTypes.EXPLOSION, true, true, at.x, at.y, at.z, 3, 0.8, 0.5, 0.8, 0.0);
                    sw.sendParticles(p, ParticleTypes.LARGE_SMOKE, true, true, at.x, at.y, at.z, 16, 0.9, 0.6, 0.9, 0.02);
                    sw.sendParticles(p, ParticleTypes.FLAME, true, true, at.x, at.y, at.z, 10, 0.7, 0.4, 0.7, 0.05);
                }
            }
        }
        // Discarded after the effects, so every detonation ends the shell.
        discard();
    }

    /**
     * Gap per axis is 0 when the point lies within the box's span. For a box x 0..1 and p.x = 3,
     * dx = 2. A point inside the box gives 0.
     */
    private static double distanceToBox(AABB b, Vec3 p) {
        double dx = Math.max(Math.max(b.minX - p.x, 0.0), p.x - b.maxX);
        double dy = Math.max(Math.max(b.minY - p.y, 0.0), p.y - b.maxY);
        double dz = Math.max(Math.max(b.minZ - p.z, 0.0), p.z - b.maxZ);
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }
}
