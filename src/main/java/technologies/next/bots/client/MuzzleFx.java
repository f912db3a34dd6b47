/*
 * Client-side muzzle effects. Shot packets from the server, and trail calls from Ballistics,
 * create short-lived flashes, sparks, smoke puffs and ejected casings. These are kept in four
 * static lists, each capped in size. A world render callback runs each frame: it drops entries
 * whose age in game ticks, including the partial tick, is past their lifetime, then draws the rest
 * as camera-relative quads. GUN keeps per-gun timing so that rapid fire can be thinned. register
 * must run before any of this appears; packet-driven spawns are handed to the client thread
 * through execute.
 */
package technologies.next.bots.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

import technologies.next.bots.Ballistics;
import technologies.next.bots.CradleEntity;
import technologies.next.bots.MuzzleNet;
import technologies.next.bots.NightjarMk2Entity;

final class MuzzleFx {

    private MuzzleFx() {}

    private static final Identifier TEX_WARM =
            Identifier.fromNamespaceAndPath("vectorbots", "textures/fx/muzzle_flash.png");
    private static final Identifier TEX_ICE =
            Identifier.fromNamespaceAndPath("vectorbots", "textures/fx/muzzle_flash_ice.png");
    private static final Identifier TEX_SMOKE =
            Identifier.fromNamespaceAndPath("vectorbots", "textures/fx/muzzle_smoke.png");

    /**
     * Pixel size of the flash atlas; vt divides pixel UVs by these to get 0..1 coordinates.
     */
    private static final float AW = 256, AH = 128;
    /**
     * Per-tier tables are indexed by tier 1..5, and index 0 is never read because spawn rejects
     * tier < 1. STAR_N is the star plate size in pixels and also the width of each frame cell;
     * STAR_Y is its atlas row.
     */
    private static final int[] STAR_N     = {0, 8, 10, 14, 20, 14};
    /**
     * Cross plate length, height and atlas row. Tier 5 holds 0 here because flashQuads returns
     * before drawing crosses.
     */
    private static final int[] CROSS_L    = {0, 10, 12, 18, 26,  0};
    private static final int[] CROSS_H    = {0,  3,  4,  6,  8,  0};
    private static final int[] STAR_Y     = {0,  0,  8, 18, 32, 18};
    private static final int[] CROSS_Y    = {0, 52, 55, 59, 65,  0};
    /**
     * Upper bound of flash lifetime in ticks; spawn shortens it for quick repeat fire.
     */
    private static final float[] FLASH_T  = {0, 1.5f, 2.0f, 2.5f, 3.0f, 2.5f};
    private static final int[] SPARKS     = {0, 2, 3, 4, 6, 3};
    /**
     * Smoke on every Nth rendered shot; 0 means this tier never smokes.
     */
    private static final int[] SMOKE_EVERY= {0, 0, 4, 3, 1, 1};

    /**
     * Smoke sprite sizes in pixels, indexed by animation frame 0..5 rather than by tier.
     */
    private static final int[] SMOKE_SMALL= {3, 3, 4, 5, 6, 6};
    private static final int[] SMOKE_BIG  = {6, 8, 10, 12, 16, 20};
    private static final float SW = 128, SH = 32;
    private static final int[] SMOKE_LIFE = {0, 0, 12, 16, 40, 16};

    /**
     * Casing on every Nth rendered shot; 0 means no casings, so tiers 4 and 5 never reach eject.
     */
    private static final int[] CASE_EVERY = {0, 1, 1, 2, 0, 0};

    /**
     * Casing box size in texture pixels (x, y, z), used as half extents of dots/32 blocks. Null
     * entries belong to tiers whose CASE_EVERY is 0.
     */
    private static final int[][] CASE_DOTS = {
            null, {1, 1, 2}, {1, 1, 3}, {2, 1, 4}, null, null
    };

    /**
     * Distance in blocks, multiplied by scale, between the muzzle and the tier-5 rear flash
     * origin.
     */
    private static final float TUBE_BACK = 1.0f;

    private static final int[] HOT   = {255, 230, 160};
    private static final int[] MID   = {255, 192, 96};
    private static final int[] HOT_I = {191, 233, 255};
    private static final int[] MID_I = {108, 196, 240};
    private static final int[][] BRASS = {{200, 154, 60}, {176, 122, 36}, {122, 82, 20}};

    /**
     * Global caps. When they are full, new flashes and sparks are dropped, while smoke and casings
     * evict the oldest entry.
     */
    private static final int FLASH_CAP = 48;
    private static final int SPARK_CAP = 192;
    private static final int SMOKE_CAP = 128;
    private static final int CASE_CAP  = 96;
    /**
     * Per-key caps, so a single shooter cannot fill the whole smoke or casing list.
     */
    private static final int KEY_SMOKE_CAP = 6;
    private static final int KEY_CASE_CAP  = 24;

    /**
     * t0 is the spawn time in fractional ticks and len is the lifetime. shape, turn and the mirror
     * flags choose a sprite variant, k is the scale, and rear marks the tier-5 backblast plate.
     */
    private record Flash(Vec3 at, Vec3 dir, float t0, float len, int tier, boolean ice,
                         int shape, int turn, boolean mirror, boolean mirrorC, float k, boolean rear) {}

    private record Spark(Vec3 p0, Vec3 v, float t0, float life, float px, boolean ice) {}

    private record Smoke(Vec3 p0, Vec3 v, float t0, float life, boolean big, int key) {}

    /**
     * Mutable, because casing() switches an instance to its landed state during rendering.
     */
    private static final class Casing {
        Vec3 p, v; float t0, rx, ry, rz, vx, vy, vz; int[] dots; int key;
        boolean landed; float landedAt;
    }

    private static final List<Flash> FLASHES = new ArrayList<>();
    private static final List<Spark> SPARK = new ArrayList<>();
    private static final List<Smoke> SMOKES = new ArrayList<>();
    private static final List<Casing> CASES = new ArrayList<>();

    /**
     * Packed gun key mapped to {last shot time, shot counter}. The -100 start value marks "no
     * previous shot".
     */
    private static final Map<Long, float[]> GUN = new HashMap<>();

    static void register() {
        ClientPlayNetworking.registerGlobalReceiver(MuzzleNet.ShotS2C.ID, (payload, context) -> {
            MuzzleNet.ShotS2C m = payload;
            context.client().execute(() -> {
                Minecraft mc = context.client();
                Vec3 at = new Vec3(m.x(), m.y(), m.z());
                Entity target;
                // Snap to the Cradle's live muzzle point when it is recent and near the reported one
                if (mc.level != null
                        && (target = mc.level.getEntity(m.key())) instanceof CradleEntity c
                        && c.fpMuzzle != null
                        && c.tickCount - c.fpMuzzleAge <= 3
                        && c.fpMuzzle.distanceToSqr(at) < 9.0) {
                    // Replaces the reported point with the live one only if it was updated within
                    // 3 ticks and lies within 3 blocks (squared distance 9).
                    at = c.fpMuzzle;
                } else if (mc.level != null
                        // Nightjar: same check, per gun index
                        && (target = mc.level.getEntity(m.key()))
                                instanceof NightjarMk2Entity n
                        && m.gun() >= 0 && m.gun() < n.liveMuzzle.length
                        && n.liveMuzzle[m.gun()] != null
                        && n.tickCount - n.liveMuzzleAge <= 3
                        && n.liveMuzzle[m.gun()].distanceToSqr(at) < 64.0) {
                    // The same check for the Nightjar, but with an 8-block radius (squared 64) and
                    // one live point per gun index.
                    at = n.liveMuzzle[m.gun()];
                }
                // Casings are spawned here for every shooter except Cradle entities.
                boolean ownCasing = mc.level == null
                        || !(mc.level.getEntity(m.key()) instanceof CradleEntity);
                spawn(mc, m.key(), m.gun(), m.tier(), m.plasma(),
                        m.seed(), at, new Vec3(m.dx(), m.dy(), m.dz()), 1.0f, ownCasing);
            });
        });

        // Routes projectile trail events from Ballistics into trail on the current client.
        Ballistics.clientTrail =
                (w, key, at, dir, kind) -> trail(Minecraft.getInstance(), key, at, dir, kind);

        WorldRenderContext.register(MuzzleFx::render);
        MuzzleLight.register();
    }

    /**
     * Game time in ticks plus the partial tick, so effect ages advance smoothly between ticks.
     */
    private static float now(Minecraft mc, ClientLevel w) {
        return w.getGameTime() + mc.getDeltaTracker().getGameTimeDeltaPartialTick(true);
    }

    static void spawn(Minecraft mc, int key, int gun, int tier, boolean ice, int seed,
                               Vec3 at, Vec3 dir, float scale, boolean casing) {
        ClientLevel w = mc.level;
        // Rejects a missing level, tiers outside 1..5, and near-zero directions, which could not
        // be normalized.
        if (w == null || tier < 1 || tier > 5 || dir.lengthSqr() < 1.0E-6) return;
        dir = dir.normalize();
        RandomSource r = RandomSource.create(seed);
        float t0 = now(mc, w);
        // Entity id in the high bits and the low 8 bits of the gun index; for example, key 5 with
        // gun 2 gives 0x502.
        long gk = ((long) key << 8) | (gun & 0xFF);
        float[] g = GUN.computeIfAbsent(gk, k -> new float[]{-100f, 0f});
        // If time has gone backwards, the shot counter restarts.
        if (t0 < g[0]) g[1] = 0;
        // The first shot sees the -100 sentinel and gets interval 99, so it is treated as slow
        // fire.
        float interval = g[0] < -50f ? 99f : t0 - g[0];
        g[0] = t0;
        int n = (int) g[1]++;
        // fast fire: only every other shot produces effects
        boolean fast = interval < 1.5f;
        // Below 1.5 ticks between shots, odd-numbered shots produce nothing, and lit counts only
        // the drawn shots. At a 1-tick interval, shots n=0..3 draw n=0 and n=2, with lit 0 and 1.
        if (fast && (n & 1) == 1) return;
        int lit = fast ? n >> 1 : n;
        // Clearing the map once it passes 512 keys resets every gun's timing and counter.
        if (GUN.size() > 512) GUN.clear();

        MuzzleLight.fire(mc, gk, tier, at, dir, r.nextInt(3) - 1);

        // The flash lasts 80% of the shot interval, at least 1 tick and at most FLASH_T. For
        // example, tier 3 at interval 2 gives min(2.5, max(1, 1.6)) = 1.6 ticks.
        float len = Math.min(FLASH_T[tier], Math.max(1.0f, interval * 0.8f));
        if (interval > 5.0f) len = FLASH_T[tier];
        Vec3 d = dir;
        int shape = r.nextInt(3);
        int turn = r.nextInt(4);
        boolean mir = r.nextBoolean(), mirC = r.nextBoolean();
        if (FLASHES.size() < FLASH_CAP)
            FLASHES.add(new Flash(at, d, t0, len, tier, ice, shape, turn, mir, mirC, scale, false));

        // Tier-5 backblast: a second flash behind the muzzle, facing backwards, lasting 5 ticks.
        if (tier == 5 && FLASHES.size() < FLASH_CAP)
            FLASHES.add(new Flash(at.subtract(d.scale(TUBE_BACK * scale)), d.scale(-1), t0, 5.0f,
                    5, ice, 0, 0, mir, mirC, scale, true));

        // One texture pixel in blocks at this scale, used as the spark size.
        float px = scale / 16f;
        for (int i = 0; i < SPARKS[tier]; i++)
            spark(at.add(d.scale(0.03)), cone(r, d, 25), t0, r, px, ice);
        if (tier == 5)
            for (int i = 0; i < 6; i++)
                spark(at.subtract(d.scale(1.0)), cone(r, d.scale(-1), 25), t0, r, px, ice);

        int every = SMOKE_EVERY[tier];
        // Ice shots never smoke. For tier 3, smoke appears when lit is 0, 3, 6 and so on.
        if (every > 0 && lit % every == 0 && !ice) {
            int cnt = tier == 4 ? 4 : tier == 5 ? 2 : 1;
            for (int i = 0; i < cnt; i++)
                smoke(key, at.add(d.scale(0.05 + 0.06 * i)),
                        d.scale(0.005 + 0.01 * r.nextDouble()).add(0, 0.01, 0), t0,
                        SMOKE_LIFE[tier] * (tier == 4 ? 0.75f + 0.25f * r.nextFloat() : 1.0f), tier == 4);
            if (tier == 5)
                for (int i = 0; i < 4; i++)
                    smoke(key, at.subtract(d.scale(1.0 + 0.1 * i)), d.scale(-0.015).add(0, 0.01, 0), t0, 24f, true);
            if (tier >= 4) dust(w, key, at, t0, r);
        }

        if (casing && CASE_EVERY[tier] > 0 && lit % CASE_EVERY[tier] == 0)
            eject(w, key, tier, at, d, t0, r);
    }

    /**
     * A missile gets a small backward flash, one spark and a puff. Other trail kinds get only a
     * puff on even game ticks. The seed mixes key and tick, so repeat calls in the same tick get
     * the same randomness.
     */
    static void trail(Minecraft mc, int key, Vec3 at, Vec3 dir, int kind) {
        ClientLevel w = mc.level;
        if (w == null || dir.lengthSqr() < 1.0E-6) return;
        dir = dir.normalize();
        RandomSource r = RandomSource.create(key * 31 + (int) w.getGameTime());
        float t0 = now(mc, w);
        if (kind == Ballistics.TRAIL_MISSILE) {
            if (FLASHES.size() < FLASH_CAP)
                FLASHES.add(new Flash(at, dir.scale(-1), t0, 1.5f, 2, false,
                        r.nextInt(3), r.nextInt(4), r.nextBoolean(), r.nextBoolean(), 1f, false));
            spark(at, cone(r, dir.scale(-1), 20), t0, r, 1f / 16f, false);
            smoke(key, at.subtract(dir.scale(0.2)), new Vec3(0, 0.005, 0), t0, 14f, false);
        } else if ((w.getGameTime() & 1) == 0) {
            smoke(key, at, new Vec3(0, 0.008, 0), t0, 12f, false);
        }
    }

    /**
     * Returns a velocity inside a cone of deg degrees around dir, at 0.10..0.20 blocks per tick.
     * The sqrt spreads samples evenly over the cone's cross-section instead of bunching them at
     * the axis. The helper axis switches to x when dir is nearly vertical, so the cross product
     * cannot vanish.
     */
    private static Vec3 cone(RandomSource r, Vec3 dir, double deg) {
        Vec3 a = Math.abs(dir.y) < 0.95 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
        Vec3 u = dir.cross(a).normalize();
        Vec3 v = dir.cross(u);
        double th = Math.toRadians(deg) * Math.sqrt(r.nextDouble());
        double ph = r.nextDouble() * (float) (Math.PI * 2);
        Vec3 o = dir.scale(Math.cos(th))
                .add(u.scale(Math.sin(th) * Math.cos(ph)))
                .add(v.scale(Math.sin(th) * Math.sin(ph)));
        return o.scale(0.10 + 0.10 * r.nextDouble());
    }

    /**
     * Sparks live 4..8 ticks and are dropped silently when the list is full.
     */
    private static void spark(Vec3 at, Vec3 v, float t0, RandomSource r, float px, boolean ice) {
        if (SPARK.size() < SPARK_CAP)
            SPARK.add(new Spark(at, v, t0, 4 + 4 * r.nextFloat(), px, ice));
    }

    /**
     * A full list first evicts its oldest puff. If this key already has KEY_SMOKE_CAP puffs, its
     * own oldest puff is also removed, so each key keeps at most six.
     */
    static void smoke(int key, Vec3 at, Vec3 v, float t0, float life, boolean big) {
        if (SMOKES.size() >= SMOKE_CAP) SMOKES.remove(0);
        int same = 0;
        for (Smoke s : SMOKES) same += s.key() == key ? 1 : 0;
        if (same >= KEY_SMOKE_CAP)
            for (int i = 0; i < SMOKES.size(); i++)
                if (SMOKES.get(i).key() == key) { SMOKES.remove(i); break; }
        SMOKES.add(new Smoke(at, v, t0, life, big, key));
    }

    /**
     * Checks the block at the muzzle and up to two blocks below. On the first one with a collision
     * shape, it spawns four radial ground puffs just above that block's top, then stops. Open air
     * below gives no dust.
     */
    private static void dust(ClientLevel w, int key, Vec3 at, float t0, RandomSource r) {
        for (int dy = 0; dy <= 2; dy++) {
            BlockPos bp = BlockPos.containing(at.x, at.y - dy, at.z);
            if (!w.getBlockState(bp).getCollisionShape(w, bp).isEmpty()) {
                double gy = bp.getY() + 1.02;
                for (int i = 0; i < 4; i++) {
                    double a = r.nextDouble() * (float) (Math.PI * 2);
                    smoke(key, new Vec3(at.x, gy, at.z),
                            new Vec3(Math.cos(a) * 0.03, 0.003, Math.sin(a) * 0.03), t0, 20f, true);
                }
                return;
            }
        }
    }

    /**
     * Eviction: if this key is at its cap, its oldest casing goes. Otherwise, if the global list
     * is full, the oldest casing of any key goes.
     */
    private static void eject(ClientLevel w, int key, int tier, Vec3 at, Vec3 d, float t0, RandomSource r) {
        int same = 0;
        for (Casing c : CASES) same += c.key == key ? 1 : 0;
        if (same >= KEY_CASE_CAP || CASES.size() >= CASE_CAP)
            for (int i = 0; i < CASES.size(); i++)
                if (CASES.get(i).key == key || same < KEY_CASE_CAP) { CASES.remove(i); break; }
        // Sideways axis perpendicular to d and vertical; for a near-vertical d it falls back to
        // +x.
        Vec3 right = d.cross(new Vec3(0, 1, 0));
        right = right.lengthSqr() < 1e-4 ? new Vec3(1, 0, 0) : right.normalize();
        Casing c = new Casing();
        // Spawn point behind the muzzle; for example, tier 3 sits 0.27 blocks back, offset 0.03
        // sideways.
        float back = 0.15f + 0.04f * tier;
        c.p = at.subtract(d.scale(back)).add(right.scale(0.03));
        c.v = right.scale(0.05 + 0.03 * r.nextDouble())
                .add(0, 0.04 + 0.03 * r.nextDouble(), 0)
                .add(d.scale(-0.015 + 0.03 * r.nextDouble()));
        c.t0 = t0;
        // Spin rates of 10..40 degrees per tick per axis, with random sign.
        c.vx = (10 + 30 * r.nextFloat()) * (r.nextBoolean() ? 1 : -1);
        c.vy = (10 + 30 * r.nextFloat()) * (r.nextBoolean() ? 1 : -1);
        c.vz = (10 + 30 * r.nextFloat()) * (r.nextBoolean() ? 1 : -1);
        c.dots = CASE_DOTS[tier];
        c.key = key;
        CASES.add(c);
    }

    /**
     * Camera-relative float position, which keeps vertex coordinates small.
     */
    private static Vector3f rel(Vec3 p, Vec3 cp) {
        return new Vector3f((float) (p.x - cp.x), (float) (p.y - cp.y), (float) (p.z - cp.z));
    }

    private static void vt(VertexConsumer b, Matrix4f m, Vector3f p, float u, float v, int a) {
        b.addVertex(m, p.x, p.y, p.z).setUv(u / AW, v / AH).setColor(255, 255, 255, a);
    }

    /**
     * Quad centered at c with half axes hx and hy, textured by a pixel rectangle. It is written
     * twice, the second time in reverse winding, so it shows from both sides.
     */
    private static void plate(VertexConsumer b, Matrix4f m, Vector3f c,
                                       Vector3f hx, Vector3f hy, float u0, float v0,
                                       float uw, float vh, int a) {
        Vector3f p00 = new Vector3f(c).sub(hx).add(hy);
        Vector3f p10 = new Vector3f(c).add(hx).add(hy);
        Vector3f p11 = new Vector3f(c).add(hx).sub(hy);
        Vector3f p01 = new Vector3f(c).sub(hx).sub(hy);
        vt(b, m, p00, u0, v0, a);
        vt(b, m, p10, u0 + uw, v0, a);
        vt(b, m, p11, u0 + uw, v0 + vh, a);
        vt(b, m, p01, u0, v0 + vh, a);
        vt(b, m, p01, u0, v0 + vh, a);
        vt(b, m, p11, u0 + uw, v0 + vh, a);
        vt(b, m, p10, u0 + uw, v0, a);
        vt(b, m, p00, u0, v0, a);
    }

    /**
     * Splits a life fraction into three equal animation frames.
     */
    private static int frame3(float k) {
        return k < 0.34f ? 0 : k < 0.67f ? 1 : 2;
    }

    /**
     * k stays below 1 so the frame index never exceeds 2. Alpha 1-k² fades slowly at first, then
     * fast: k=0.5 gives 191. r and u span the plane perpendicular to the flash direction.
     */
    private static void flashQuads(VertexConsumer b, Matrix4f m, Flash f, Vec3 cp, float now) {
        float age = now - f.t0();
        float k = Mth.clamp(age / f.len(), 0f, 0.999f);
        int a = Mth.clamp((int) ((1.0f - k * k) * 255), 0, 255);
        if (a <= 0) return;

        Vec3 d3 = f.dir();
        Vector3f d = new Vector3f((float) d3.x, (float) d3.y, (float) d3.z);
        Vector3f ref = Math.abs(d.y) < 0.95f ? new Vector3f(0, 1, 0) : new Vector3f(1, 0, 0);
        Vector3f r = new Vector3f(d).cross(ref).normalize();
        Vector3f u = new Vector3f(d).cross(r).normalize();
        float s = f.k();
        float dot = (1.0f / 16.0f) * s;

        // The rear plate plays 5 frames along atlas row 93. Because its origin and direction both
        // point back, its centre sits two tube lengths behind the muzzle; at scale 1 it spans 1 to
        // 3 blocks back, as two crossed plates.
        if (f.rear()) {
            int fr = Mth.clamp((int) (age / f.len() * 5), 0, 4);
            Vector3f c = rel(f.at().add(d3.scale(TUBE_BACK * s)), cp);
            for (int i = 0; i < 2; i++) {
                Vector3f side = i == 0 ? u : r;
                plate(b, m, c, new Vector3f(d).mul(1.0f * s),
                        new Vector3f(side).mul(0.375f * s), fr * 32, 93, 32, 12, a);
            }
            return;
        }

        int t = f.tier();
        int N = STAR_N[t];
        int fr = frame3(k);

        Vector3f c = rel(f.at().add(d3.scale(0.5 * dot)), cp);
        // Tier 4 adds a 20-pixel plate from row 73, one column per frame.
        if (t == 4) {
            Vector3f cr = rel(f.at().add(d3.scale(1.0 * dot)), cp);
            plate(b, m, cr, new Vector3f(r).mul(10 * dot), new Vector3f(u).mul(10 * dot),
                    fr * 20, 73, 20, 20, a);
        }
        // turn rotates the star by quarter turns and mirror flips it. The U offset picks one of
        // nine cells, so tier 3 with shape 2 and frame 1 reads u = (6+1)*14 = 98.
        float th = f.turn() * (float) (Math.PI / 2);
        float ct = Mth.cos(th), st = Mth.sin(th);
        Vector3f rr = new Vector3f(r).mul(ct).fma(st, u);
        Vector3f uu = new Vector3f(u).mul(ct).fma(-st, r);
        if (f.mirror()) rr.negate();
        float h = N * dot / 2f;
        plate(b, m, c, rr.mul(h), uu.mul(h), (f.shape() * 3 + fr) * N, STAR_Y[t], N, N, a);
        if (t == 5) return;
        // Two perpendicular plates run forward from the star, centered L/2 pixels ahead. mirrorC
        // selects which of them has its side axis negated.
        int L = CROSS_L[t], H = CROSS_H[t];
        float len = L * dot, hh = H * dot / 2f;
        Vector3f cc = rel(f.at().add(d3.scale((0.5 + L / 2.0) * dot)), cp);
        for (int i = 0; i < 2; i++) {
            Vector3f side = new Vector3f(i == 0 ? u : r).mul(hh * ((i == 0) == f.mirrorC() ? -1 : 1));
            plate(b, m, cc, new Vector3f(d).mul(len / 2f), side, fr * L, CROSS_Y[t], L, H, a);
        }
    }

    /**
     * Prunes first, then draws casings, smoke, flashes and sparks. A flash whose t0 is more than a
     * tick ahead of now is also discarded. Casings expire 80 ticks after landing, or 110 ticks
     * after spawn if they are still airborne.
     */
    private static void render(WorldRenderContext ctx) {
        Minecraft mc = Minecraft.getInstance();
        PoseStack ms = ctx.matrixStack();
        if (mc.level == null || ms == null
                || (FLASHES.isEmpty() && SPARK.isEmpty() && SMOKES.isEmpty() && CASES.isEmpty())) return;
        float now = mc.level.getGameTime() + ctx.tickCounter().getTickDelta(true);
        WorldRenderContext.Cam cam = ctx.camera();
        Vec3 cp = cam.position();
        Matrix4f m = ms.last().pose();

        // camera-facing billboard axes
        Vector3f bx = new Vector3f(1, 0, 0).rotate(cam.rotation());
        Vector3f by = new Vector3f(0, 1, 0).rotate(cam.rotation());

        FLASHES.removeIf(f -> now - f.t0() > f.len() || now - f.t0() < -1f);
        SPARK.removeIf(s -> now - s.t0() > s.life());
        SMOKES.removeIf(s -> now - s.t0() > s.life());
        CASES.removeIf(c -> now - c.t0 > (c.landed ? (c.landedAt - c.t0) + 80f : 110f));

        MultiBufferSource out = ctx.consumers();

        if (!CASES.isEmpty()) {
            VertexConsumer b = out.getBuffer(RenderTypes.debugQuads());
            for (Casing c : CASES) casing(b, m, mc.level, c, cp, now);
        }

        if (!SMOKES.isEmpty()) {
            VertexConsumer b = out.getBuffer(RenderTypes.entityTranslucent(TEX_SMOKE));
            for (Smoke s : SMOKES) {
                // Puffs drift linearly and step through six frames over their life. Brightness
                // follows the local light level with a floor of 0.25 (light 0 gives 64, light 15
                // gives 255), and alpha falls from 0.5 to 0.
                float age = Math.max(0f, now - s.t0());
                float k = age / s.life();
                Vec3 p = s.p0().add(s.v().scale(age));
                int fr = Mth.clamp((int) (k * 6), 0, 5);
                int px = s.big() ? SMOKE_BIG[fr] : SMOKE_SMALL[fr];
                float size = px / 16.0f / 2f;
                int lit = Math.round(Mth.clamp(
                        mc.level.getMaxLocalRawBrightness(BlockPos.containing(p)) / 15f, 0.25f, 1f) * 255);
                int al = (int) ((0.5f * (1f - k)) * 255);
                Vector3f c = rel(p, cp);
                float u0 = s.big() ? fr * 20f : fr * 8f, v0 = s.big() ? 8f : 0f;
                Vector3f p00 = new Vector3f(c).fma(-size, bx).fma(size, by);
                Vector3f p10 = new Vector3f(c).fma(size, bx).fma(size, by);
                Vector3f p11 = new Vector3f(c).fma(size, bx).fma(-size, by);
                Vector3f p01 = new Vector3f(c).fma(-size, bx).fma(-size, by);
                for (int side = 0; side < 2; side++) {
                    if (side == 0) {
                        sv(b, m, p00, u0, v0, lit, al);
                        sv(b, m, p10, u0 + px, v0, lit, al);
                        sv(b, m, p11, u0 + px, v0 + px, lit, al);
                        sv(b, m, p01, u0, v0 + px, lit, al);
                    } else {
                        sv(b, m, p01, u0, v0 + px, lit, al);
                        sv(b, m, p11, u0 + px, v0 + px, lit, al);
                        sv(b, m, p10, u0 + px, v0, lit, al);
                        sv(b, m, p00, u0, v0, lit, al);
                    }
                }
            }
        }

        // Warm and ice flashes use different textures, so they are drawn in two passes. Each pass
        // requests its buffer only when it has a flash to draw.
        for (int pass = 0; pass < 2; pass++) {
            VertexConsumer b = null;
            for (Flash f : FLASHES) {
                if (f.ice() != (pass == 1)) continue;
                if (b == null) b = out.getBuffer(RenderTypes.eyes(pass == 1 ? TEX_ICE : TEX_WARM));
                flashQuads(b, m, f, cp, now);
            }
        }

        if (!SPARK.isEmpty()) {
            VertexConsumer b = out.getBuffer(RenderTypes.debugQuads());
            for (Spark s : SPARK) {
                // Ballistic path with 0.015·t² drop. The identity-hash bit gives each spark a
                // fixed hot or mid color for all of its frames.
                float t = Math.max(0f, now - s.t0());
                Vec3 p = s.p0().add(s.v().scale(t)).add(0, -0.015 * t * t, 0);
                int[] col = ((System.identityHashCode(s) & 1) == 0)
                        ? (s.ice() ? HOT_I : HOT) : (s.ice() ? MID_I : MID);
                Vector3f c = rel(p, cp);
                float h = s.px() / 2f;
                int a = 255;
                float[] qx = {-1, 1, 1, -1}, qy = {1, 1, -1, -1};
                for (int side = 0; side < 2; side++)
                    for (int i = 0; i < 4; i++) {
                        // j runs the corners forward on the first side and backward on the second,
                        // giving a two-sided quad.
                        int j = side == 0 ? i : 3 - i;
                        b.addVertex(m, c.x + (bx.x * qx[j] + by.x * qy[j]) * h,
                                c.y + (bx.y * qx[j] + by.y * qy[j]) * h,
                                c.z + (bx.z * qx[j] + by.z * qy[j]) * h)
                                .setColor(col[0], col[1], col[2], a);
                    }
            }
        }
    }

    /**
     * Smoke vertex: UVs normalized by the smoke texture size, gray level taken from the light
     * value.
     */
    private static void sv(VertexConsumer b, Matrix4f m, Vector3f p, float u, float v, int lit, int a) {
        b.addVertex(m, p.x, p.y, p.z).setUv(u / SW, v / SH).setColor(lit, lit, lit, a);
    }

    /**
     * In flight, position follows velocity plus 0.02·t² gravity. Once the block just below has
     * collision, or the age passes 30 ticks, the casing lands. It is placed on top of that block,
     * or kept at its current height if higher, plus dots[0]/32, and lies with X fixed at 90° and
     * yaw frozen at its spin angle. From then on landedAt drives its expiry.
     */
    private static void casing(VertexConsumer b, Matrix4f m, ClientLevel w, Casing c, Vec3 cp, float now) {
        float age = Math.max(0f, now - c.t0);
        Vec3 p;
        float rx, ry, rz;
        if (c.landed) {
            p = c.p;
            rx = 90;
            ry = c.ry;
            rz = 0;
        } else {
            p = c.p.add(c.v.scale(age)).add(0, -0.02 * age * age, 0);
            BlockPos bp = BlockPos.containing(p.x, p.y - 0.02, p.z);
            if (!w.getBlockState(bp).getCollisionShape(w, bp).isEmpty() || age > 30f) {
                c.landed = true;
                c.landedAt = now;
                c.p = new Vec3(p.x, Math.max(bp.getY() + 1.0, p.y) + c.dots[0] / 32.0, p.z);
                c.ry = (c.vy * age) % 360f;
                p = c.p;
                rx = 90;
                ry = c.ry;
                rz = 0;
            } else {
                rx = c.vx * age;
                ry = c.vy * age;
                rz = c.vz * age;
            }
        }

        // Camera-relative translation, then yaw, pitch and roll in degrees.
        Matrix4f M = new Matrix4f(m).translate(rel(p, cp))
                .rotateY((float) Math.toRadians(ry))
                .rotateX((float) Math.toRadians(rx))
                .rotateZ((float) Math.toRadians(rz));
        // Box half extents. The +y face is lightest, the ±z faces darkest, and the ±x and -y faces
        // use the middle tone.
        float hx = c.dots[0] / 32f, hy = c.dots[1] / 32f, hz = c.dots[2] / 32f;
        quad(b, M, new float[]{-hx, -hy, hz, hx, -hy, hz, hx, hy, hz, -hx, hy, hz}, BRASS[2]);
        quad(b, M, new float[]{-hx, -hy, -hz, -hx, hy, -hz, hx, hy, -hz, hx, -hy, -hz}, BRASS[2]);
        quad(b, M, new float[]{-hx, hy, -hz, -hx, hy, hz, hx, hy, hz, hx, hy, -hz}, BRASS[0]);
        quad(b, M, new float[]{-hx, -hy, -hz, hx, -hy, -hz, hx, -hy, hz, -hx, -hy, hz}, BRASS[1]);
        quad(b, M, new float[]{hx, -hy, -hz, hx, hy, -hz, hx, hy, hz, hx, -hy, hz}, BRASS[1]);
        quad(b, M, new float[]{-hx, -hy, -hz, -hx, -hy, hz, -hx, hy, hz, -hx, hy, -hz}, BRASS[1]);
    }

    /**
     * Emits the four corners, then the same corners reversed, so each face is visible from both
     * sides.
     */
    private static void quad(VertexConsumer b, Matrix4f M, float[] v, int[] col) {
        for (int i = 0; i < 4; i++)
            b.addVertex(M, v[i * 3], v[i * 3 + 1], v[i * 3 + 2]).setColor(col[0], col[1], col[2], 255);
        for (int i = 3; i >= 0; i--)
            b.addVertex(M, v[i * 3], v[i * 3 + 1], v[i * 3 + 2]).setColor(col[0], col[1], col[2], 255);
    }
}
