/*
 * Draws client-side pixel-art muzzle flashes, impact and burst stars, sparks and smoke puffs as
 * camera-facing quads. The public spawn methods stamp each effect with the partial-tick game time
 * and add it to capped static lists. `render`, hooked to the level render pass by `register`, ages
 * every entry, drops expired ones and draws the rest into one quad buffer. `fire` moves a shot
 * onto the drawn gun muzzle and stores the offset in shared static fields. The entity-load
 * listener then applies that offset to the next nearby autocannon round.
 */
package technologies.next.bots.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientEntityEvents;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

import technologies.next.bots.AutocannonRoundEntity;

final class ExoMuzzleFx {
    /**
     * Kinds up to GRENADE are gun flashes: `litNow` counts them and `render` can re-anchor them to
     * a moving muzzle, while IMPACT and BURST stay where they were spawned.
     */
    static final int RIFLE = 0;
    static final int CANNON = 1;
    static final int GRENADE = 2;
    static final int IMPACT = 3;
    static final int BURST = 4;

    /**
     * When a list is at its cap, new spawns are dropped; old entries are not evicted.
     */
    private static final int FLASH_CAP = 24;
    private static final int SPARK_CAP = 96;
    private static final int PUFF_CAP = 48;

    private ExoMuzzleFx() {}

    /**
     * Each palette entry is an RGB triple, and `PAL` is indexed by `idx`, so a '.' cell maps to
     * the null slot and is never drawn.
     */
    private static final int[] W = {255, 250, 225};
    private static final int[] Y = {255, 214, 74};
    private static final int[] O = {245, 132, 30};
    private static final int[] D = {170, 62, 14};
    private static final int[][] PAL = {null, W, Y, O, D};

    /**
     * Every pattern is a square grid of odd size, one string per row from top to bottom, and its
     * centre cell sits on the effect position.
     */
    private static final String[][] STAR_RIFLE = {
        {"..O..", ".OYO.", "OYWYO", ".OYO.", "..O.."},
        {"D...D", ".OYO.", ".YWY.", ".OYO.", "D...D"},
        {"..Y..", "..Y..", "YYWYO", ".OY..", "..O.."}
    };
    private static final String[][] STAR_CANNON = {
        {"...O...", "...Y...", "..OYO..", "OYYWYYO", "..OYO..", "...Y...", "...O..."},
        {"D..O..D", ".O.Y.O.", "..YWY..", "OYWWWYO", "..YWY..", ".O.Y.O.", "D..O..D"},
        {"...D...", "..OYO..", ".OYWYO.", "DYWWWYD", ".OYWYO.", "..OYO..", "...D..."}
    };
    private static final String[] STAR_SMALL = {".O.", "OWO", ".O."};
    private static final String[] STAR_BURST = {"..DOD..", ".OYYYO.", "DYWWWYD", "OYWWWYO", "DYWWWYD", ".OYYYO.", "..DOD.."};

    /**
     * `t0` is the partial-tick spawn time. In `turn`, the low two bits give quarter turns and bit
     * 4 mirrors. `tongue` is the streak length in cells along `dir`, and `ent`/`gun` of -1 keep
     * the flash fixed at `pos`.
     */
    private record Flash(Vec3 pos, Vec3 dir, float t0, int kind, boolean fp, int pat, int turn, float scale, int tongue, int ent, int gun) {
    }

    private record Spark(Vec3 origin, Vec3 v, float t0, float life, float px) {
    }

    private record Puff(Vec3 origin, Vec3 v, float t0, float life, float px) {
    }

    private static final List<Flash> FLASHES = new ArrayList<>();
    private static final List<Spark> SPARKS = new ArrayList<>();
    private static final List<Puff> PUFFS = new ArrayList<>();
    private static final Map<Long, Float> LIT_T = new HashMap<>();
    private static final Map<Long, Float> LIT_GAP = new HashMap<>();
    /**
     * This state is handed from `fire` to the entity-load listener, and a null `shiftAt` means no
     * shift is pending.
     */
    private static Vec3 shiftAt;
    private static Vec3 shiftBy;
    private static long shiftT = Long.MIN_VALUE;

    /**
     * Call this once, since each call adds another render hook and load listener.
     */
    static void register() {
        LevelRenderEvents.COLLECT_SUBMITS.register(ExoMuzzleFx::render);
        ClientEntityEvents.ENTITY_LOAD.register((e, w) -> {
            // A round matches only within 10 ticks of the shot and within 1.5 blocks of the old
            // origin (2.25 is 1.5 squared).
            if (e instanceof AutocannonRoundEntity && shiftAt != null
                    && w.getGameTime() - shiftT <= 10 && e.position().distanceToSqr(shiftAt) <= 2.25) {
                e.setPos(e.position().add(shiftBy));
                // Resetting the previous and old positions stops interpolation from drawing the
                // round sliding over from its server position.
                e.xo = e.getX();
                e.yo = e.getY();
                e.zo = e.getZ();
                e.xOld = e.getX();
                e.yOld = e.getY();
                e.zOld = e.getZ();
                // Clearing the pending origin means one shot shifts at most one round.
                shiftAt = null;
            }
        });
    }

    /** Number of active muzzle flashes (rifle, cannon and grenade kinds). */
    static int litNow() {
        int n = 0;
        for (Flash f : FLASHES) n += f.kind() <= GRENADE ? 1 : 0;
        return n;
    }

    private static float now(Minecraft mc, ClientLevel w) {
        // `render` reads the same clock, so every effect's age is measured in fractional ticks on
        // one timeline.
        return w.getGameTime() + mc.getDeltaTracker().getGameTimeDeltaPartialTick(true);
    }

    /**
     * Speed along `dir` is scaled by a random factor from 0.55 to 1.25, and each axis gets uniform
     * jitter of ±spread/2; for example, speed 0.18 gives 0.099 to 0.225.
     */
    private static Vec3 cone(RandomSource r, Vec3 dir, double speed, double spread) {
        return dir.scale(speed * (0.55 + 0.7 * r.nextDouble()))
                .add((r.nextDouble() - 0.5) * spread, (r.nextDouble() - 0.5) * spread, (r.nextDouble() - 0.5) * spread);
    }

    private static void spark(Vec3 at, Vec3 v, float t0, RandomSource r, float px) {
        if (SPARKS.size() < SPARK_CAP) SPARKS.add(new Spark(at, v, t0, 1.3F + 1.4F * r.nextFloat(), px));
    }

    private static void puff(Vec3 at, Vec3 v, float t0, float life, float px) {
        if (PUFFS.size() < PUFF_CAP) PUFFS.add(new Puff(at, v, t0, life, px));
    }

    static void impact(Minecraft mc, Vec3 at, Vec3 dir, int n) {
        ClientLevel w = mc.level;
        if (w == null) return;
        RandomSource r = w.getRandom();
        float t0 = now(mc, w);
        // Sparks fly back out along the reversed hit direction, and a near-zero direction falls
        // back to straight up.
        Vec3 back = dir.lengthSqr() < 1.0E-6 ? new Vec3(0, 1, 0) : dir.normalize().scale(-1);
        // The spark count is 1 + n/4, capped at 4: n=0 gives 1, n=8 gives 3 and n of 12 or more
        // gives 4.
        for (int i = 0; i < Math.min(4, 1 + n / 4); i++) spark(at, cone(r, back, 0.18, 0.4).add(0, 0.05, 0), t0, r, 0.0625F);
        if (FLASHES.size() < FLASH_CAP)
            FLASHES.add(new Flash(at, back, t0, IMPACT, false, 0, r.nextInt(4), 0.9F + 0.3F * r.nextFloat(), 0, -1, -1));
    }

    static void burst(Minecraft mc, Vec3 at) {
        ClientLevel w = mc.level;
        if (w == null) return;
        RandomSource r = w.getRandom();
        float t0 = now(mc, w);
        for (int i = 0; i < 14; i++) {
            // Sparks spread out in a horizontal ring at 0.3 per tick, with an upward speed from
            // 0.10 to 0.35.
            double a = r.nextDouble() * Mth.TWO_PI;
            spark(at, new Vec3(Math.cos(a) * 0.3, 0.10 + r.nextDouble() * 0.25, Math.sin(a) * 0.3), t0, r, 0.09375F);
        }
        // Puffs start inside a 1×0.5×1 box, drift up 0.02 per tick and live 26 to 36 ticks.
        for (int i = 0; i < 6; i++)
            puff(at.add((r.nextDouble() - 0.5) * 1.0, r.nextDouble() * 0.5, (r.nextDouble() - 0.5) * 1.0),
                    new Vec3((r.nextDouble() - 0.5) * 0.02, 0.02, (r.nextDouble() - 0.5) * 0.02), t0, 26 + 10 * r.nextFloat(), 0.1875F);
        if (FLASHES.size() < FLASH_CAP)
            FLASHES.add(new Flash(at, new Vec3(0, 1, 0), t0, BURST, false, 0, r.nextInt(4), 1.0F, 0, -1, -1));
    }

    /** Downward exhaust flashes and sparks on both sides of the entity's back. */
    static void jet(Minecraft mc, LivingEntity e) {
        ClientLevel w = mc.level;
        if (w == null) return;
        double y = Math.toRadians(e.yBodyRot);
        // These are unit vectors from body yaw; at yaw 0, back is (0,0,-1) and right is (-1,0,0).
        Vec3 back = new Vec3(Math.sin(y), 0, -Math.cos(y));
        Vec3 right = new Vec3(-Math.cos(y), 0, -Math.sin(y));
        RandomSource r = w.getRandom();
        float t = now(mc, w);
        // s = -1 and s = 1 place two nozzles 0.16 to either side, 0.85 up and 0.42 behind the
        // entity.
        for (int s = -1; s <= 1; s += 2) {
            Vec3 at = e.position().add(0, 0.85, 0).add(back.scale(0.42)).add(right.scale(0.16 * s));
            if (FLASHES.size() < FLASH_CAP)
                FLASHES.add(new Flash(at, new Vec3(0, -1, 0), t, RIFLE, false, r.nextInt(STAR_RIFLE.length), r.nextInt(8),
                        0.8F + 0.3F * r.nextFloat(), 2 + r.nextInt(2), -1, -1));
            spark(at, new Vec3((r.nextDouble() - 0.5) * 0.06, -0.3 - r.nextDouble() * 0.2, (r.nextDouble() - 0.5) * 0.06),
                    t, r, 0.0625F);
        }
    }

    /** Spark and occasional smoke puff behind a moving projectile. */
    static void trail(Minecraft mc, Vec3 at, Vec3 vel) {
        ClientLevel w = mc.level;
        if (w == null) return;
        RandomSource r = w.getRandom();
        float t0 = now(mc, w);
        // The spark trails at -0.05 times the projectile velocity, and a 14-tick puff is added 35%
        // of the time.
        spark(at, vel.scale(-0.05), t0, r, 0.0625F);
        if (r.nextFloat() < 0.35F) puff(at, new Vec3(0, 0.01, 0), t0, 14, 0.09375F);
    }

    /**
     * Moves the shot origin onto the drawn muzzle (first or third person), remembers the offset so the round entity
     * loaded next can be shifted the same way, and spawns the muzzle effect there.
     */
    static void fire(Minecraft mc, int entityId, int kind, Vec3 at, Vec3 dir) {
        ClientLevel w = mc.level;
        // A zero-length direction returns here, before `normalize` can be reached.
        if (w == null || dir.lengthSqr() < 1.0E-6) return;
        dir = dir.normalize();
        // The first-person muzzle is used only when the shooter is the local player and the camera
        // is in first person.
        boolean fp = mc.player != null && entityId == mc.player.getId() && mc.options.getCameraType().isFirstPerson();
        int gunIdx = -1;
        Vec3 drawn;
        if (fp) {
            drawn = ExoFrameRenderer.fpMuzzle(kind, w.getGameTime());
            // With no first-person muzzle position available, no effect is spawned at all.
            if (drawn == null) return;
        } else {
            // In third person, gun index 2 is the cannon and 3 the grenade. The rifle uses 0 or 1,
            // depending on which side of the eye the shot starts, with the view direction crossed
            // with up as the side axis.
            int i = kind == CANNON ? 2 : kind == GRENADE ? 3 : 0;
            gunIdx = i;
            if (kind == RIFLE && w.getEntity(entityId) instanceof LivingEntity le) {
                Vec3 side = le.getViewVector(1).cross(new Vec3(0, 1, 0));
                i = at.subtract(le.getEyePosition()).dot(side) >= 0 ? 0 : 1;
            }
            gunIdx = i;
            Vec3 m = ExoFrameRenderer.tpMuzzle(entityId, i, w.getGameTime());
            // The drawn muzzle is accepted only within 3 blocks (9 is 3 squared) of the reported
            // origin; otherwise the original point is kept and no shift is stored.
            drawn = m != null && m.distanceToSqr(at) <= 9.0 ? m : null;
        }
        if (drawn != null) {
            shiftAt = at;
            shiftBy = drawn.subtract(at);
            shiftT = w.getGameTime();
            at = drawn;
        }
        // The direction is jittered by up to ±0.025 per axis, then renormalized.
        dir = dir.add((w.getRandom().nextDouble() - 0.5) * 0.05, (w.getRandom().nextDouble() - 0.5) * 0.05,
                (w.getRandom().nextDouble() - 0.5) * 0.05).normalize();
        int tier = kind == CANNON ? 3 : kind == GRENADE ? 4 : 1;
        // The tier is 1 for rifle, 3 for cannon and 4 for grenade. The rifle passes its gun index
        // in place of its kind, and in first person the scale is halved.
        MuzzleFx.spawn(mc, entityId, kind == RIFLE ? gunIdx : kind, tier, false, w.getRandom().nextInt(), at, dir, fp ? 0.5F : 1.0F, true);
    }

    /**
     * Lifetimes are in ticks and are compared against age in `render`.
     */
    private static float life(int kind) {
        return switch (kind) {
            case RIFLE, CANNON, GRENADE -> 0.55F;
            case IMPACT -> 0.8F;
            default -> 2.5F;
        };
    }

    /**
     * The modulo keeps any `pat` value in range, and grenade always uses the first rifle pattern.
     */
    private static String[] pattern(Flash f) {
        return switch (f.kind()) {
            case RIFLE -> STAR_RIFLE[f.pat() % STAR_RIFLE.length];
            case CANNON -> STAR_CANNON[f.pat() % STAR_CANNON.length];
            case GRENADE -> STAR_RIFLE[0];
            case IMPACT -> STAR_SMALL;
            default -> STAR_BURST;
        };
    }

    private static void render(LevelRenderContext ctx) {
        Minecraft mc = Minecraft.getInstance();
        PoseStack ms = ctx.poseStack();
        // `&&` binds tighter than `||`, so this returns when there is no level, no pose stack, or
        // all three lists are empty.
        if (mc.level == null || ms == null || FLASHES.isEmpty() && SPARKS.isEmpty() && PUFFS.isEmpty()) return;
        float now = mc.level.getGameTime() + mc.getDeltaTracker().getGameTimeDeltaPartialTick(true);
        CameraRenderState cam = ctx.levelState().cameraRenderState;
        Vec3 cp = cam.pos;
        // The camera's right and up axes span the plane every quad is drawn in, so sprites always
        // face the viewer.
        Vector3f bx = new Vector3f(1, 0, 0).rotate(cam.orientation);
        Vector3f by = new Vector3f(0, 1, 0).rotate(cam.orientation);
        RecBuffers rb = new RecBuffers();
        VertexConsumer b = rb.getBuffer(RenderTypes.debugQuads());
        Matrix4f m = ms.last().pose();
        boolean any = false;
        // Iterating backwards lets `remove(i)` run without skipping entries. An age below -1 means
        // the spawn time lies more than a tick ahead of the clock, so the entry is dropped.
        for (int i = PUFFS.size() - 1; i >= 0; i--) {
            Puff s = PUFFS.get(i);
            float age = now - s.t0();
            if (age > s.life() || age < -1) {
                PUFFS.remove(i);
                continue;
            }
            float k = Math.max(0, age) / s.life();
            Vec3 p = s.origin().add(s.v().scale(Math.max(0, age)));
            // Alpha ramps from 0 to 0.32 over the first 10% of life, then fades linearly; k=0.05
            // and k=0.5 both give 0.16. Past 40% of life the puff grows 1.5×, and it lightens at
            // half life.
            float a = 0.32F * (k < 0.1F ? k / 0.1F : 1 - k);
            int g = k < 0.5F ? 150 : 175;
            float h = s.px() * (k < 0.4F ? 1 : 1.5F);
            sq(b, m, rel(p, cp), bx, by, 0, 0, h, new int[]{g, g, g - 4}, a);
            any = true;
        }
        for (int i = FLASHES.size() - 1; i >= 0; i--) {
            Flash f = FLASHES.get(i);
            float age = now - f.t0();
            if (age > life(f.kind()) || age < -1) {
                FLASHES.remove(i);
                continue;
            }
            // `u` is the size of one pattern cell, scale/16 of a block. It is multiplied by 0.45
            // in first person and by 1.25, 1.3 or 3 for cannon, grenade or burst. For example, a
            // cannon at scale 1 in third person gives 0.078.
            float u = (f.fp() ? 0.45F : 1.0F) * f.scale() / 16.0F
                    * (f.kind() == CANNON ? 1.25F : f.kind() == GRENADE ? 1.3F : f.kind() == BURST ? 3.0F : 1);
            Vec3 at = f.pos();
            // A tracked flash follows its gun while the live muzzle stays within 2 blocks of the
            // spawn point, nudged slightly forward along `dir`.
            if (f.kind() <= GRENADE && f.ent() >= 0) {
                long wt = mc.level.getGameTime();
                Vec3 live = f.fp() ? ExoFrameRenderer.fpMuzzle(f.kind(), wt) : ExoFrameRenderer.tpMuzzle(f.ent(), f.gun(), wt);
                if (live != null && live.distanceToSqr(f.pos()) < 4.0)
                    at = live.add(f.dir().scale(f.fp() ? 0.02 : 0.05));
            }
            Vector3f c = rel(at, cp);
            // Burst alpha stays at 1 for the first 20% of life, then fades; at age 1.25 of 2.5 it
            // is 0.7.
            float a = f.kind() == BURST ? Mth.clamp(1.2F - age / life(BURST), 0, 1) : 1F;
            String[] pat = pattern(f);
            int n = pat.length;
            int h = n / 2;
            for (int yy = 0; yy < n; yy++)
                for (int xx = 0; xx < n; xx++) {
                    int ci = idx(pat[yy].charAt(xx));
                    if (ci == 0) continue;
                    // These are cell coordinates centred on the middle with y pointing up.
                    int gx = xx - h;
                    int gy = h - yy;
                    // Each pass maps (gx, gy) to (-gy, gx), a 90° counter-clockwise turn; for
                    // example, (1,0) becomes (0,1).
                    for (int q = 0; q < (f.turn() & 3); q++) {
                        int t = gx;
                        gx = -gy;
                        gy = t;
                    }
                    if ((f.turn() & 4) != 0) gx = -gx;
                    // A half-size of u/2 makes neighbouring cells tile without gaps.
                    sq(b, m, c, bx, by, gx * u, gy * u, u * 0.5F, PAL[ci], a);
                }
            if (f.tongue() > 0) {
                Vector3f d = new Vector3f((float) f.dir().x, (float) f.dir().y, (float) f.dir().z);
                // `sx` and `sy` are the shot direction projected on screen. Below a length of 0.15
                // the shot points mostly toward or away from the camera, so the tongue is skipped.
                float sx = d.dot(bx), sy = d.dot(by), sl = (float) Math.sqrt(sx * sx + sy * sy);
                if (sl > 0.15F) {
                    float ang = (float) Math.atan2(sy, sx);
                    // Snapping to the nearest 45° keeps the streak on grid rows, columns or
                    // diagonals; at 45°, g=2 rounds to cell (1,1).
                    ang = Math.round(ang / (Mth.PI / 4)) * (Mth.PI / 4);
                    float ux = Mth.cos(ang), uy = Mth.sin(ang);
                    int start = h + 1;
                    for (int s = 0; s < f.tongue(); s++) {
                        float g = start + s;
                        // Colours run white first, then yellow, orange and a dark last cell;
                        // tongue 3 gives W, Y, D. The last cell is drawn smaller.
                        int[] col = s == 0 ? W : s < f.tongue() / 2 + 1 ? Y : s < f.tongue() - 1 ? O : D;
                        float half = u * (s < f.tongue() - 1 ? 0.5F : 0.35F);
                        sq(b, m, c, bx, by, Math.round(ux * g) * u, Math.round(uy * g) * u, half, col, a);
                    }
                }
            }
            any = true;
        }
        for (int i = SPARKS.size() - 1; i >= 0; i--) {
            Spark s = SPARKS.get(i);
            float age = now - s.t0();
            if (age > s.life() || age < -1) {
                SPARKS.remove(i);
                continue;
            }
            float tt = Math.max(0, age);
            // Velocity decays by a factor of 0.86 per tick, so distance travelled is
            // v·(1−0.86^t)/0.14, approaching 7.14 v. Gravity adds a drop of 0.012·t²; for example,
            // at t=1 the drag factor is 1.
            double drag = (1 - Math.pow(0.86, tt)) / 0.14;
            Vec3 pos = s.origin().add(s.v().scale(drag)).add(0, -0.012 * tt * tt, 0);
            float k = tt / s.life();
            // Sparks are yellow for the first 35% of life, orange until 70%, then dark.
            int[] col = k < 0.35F ? Y : k < 0.7F ? O : D;
            sq(b, m, rel(pos, cp), bx, by, 0, 0, s.px() * 0.5F, col, 1F);
            any = true;
        }
        // The buffer is flushed only when at least one quad was written this frame.
        if (!any) return;
        rb.flush(ms, ctx.submitNodeCollector());
    }

    /**
     * Any character other than W, Y, O or D maps to 0, which `render` skips.
     */
    private static int idx(char ch) {
        return switch (ch) {
            case 'W' -> 1;
            case 'Y' -> 2;
            case 'O' -> 3;
            case 'D' -> 4;
            default -> 0;
        };
    }

    /**
     * Camera-relative float coordinates keep precision far from the world origin.
     */
    private static Vector3f rel(Vec3 p, Vec3 cp) {
        return new Vector3f((float) (p.x - cp.x), (float) (p.y - cp.y), (float) (p.z - cp.z));
    }

    /**
     * Writes four corners of a square with half-size `h`, centred at offset (ox, oy) in the camera
     * plane around `c`.
     */
    private static void sq(VertexConsumer b, Matrix4f m, Vector3f c, Vector3f bx, Vector3f by,
                           float ox, float oy, float h, int[] col, float a) {
        float x0 = ox - h, x1 = ox + h, y0 = oy - h, y1 = oy + h;
        v(b, m, c, bx, by, x0, y0, col, a);
        v(b, m, c, bx, by, x1, y0, col, a);
        v(b, m, c, bx, by, x1, y1, col, a);
        v(b, m, c, bx, by, x0, y1, col, a);
    }

    /**
     * Alpha in the range 0 to 1 is scaled to 0 to 255 and clamped.
     */
    private static void v(VertexConsumer b, Matrix4f m, Vector3f c, Vector3f bx, Vector3f by, float x, float y, int[] col, float a) {
        b.addVertex(m, c.x + bx.x * x + by.x * y, c.y + bx.y * x + by.y * y, c.z + bx.z * x + by.z * y)
                .setColor(col[0], col[1], col[2], Mth.clamp((int) (a * 255), 0, 255));
    }
}
