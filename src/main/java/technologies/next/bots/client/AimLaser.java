package technologies.next.bots.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Red aim laser: a beam traced to the first solid block or living entity, plus an impact dot where it hits.
 * {@link #drawRig} derives the ray from a pose matrix and a tip point; {@link #draw} takes a ray in the
 * renderer's local space.
 * <p>
 * Each overlay owns a private fade {@link State} keyed by {@code key}. While held the beam is fully opaque;
 * after release it fades out over {@link #FADE} ticks, measured from the last time it was held.
 */
public final class AimLaser {
    /** Beam core width at close range. */
    public static final float WIDTH = 0.03125F;
    /** Beam core opacity. */
    public static final float ALPHA = 0.55F;
    /** Width multiplier and opacity of the soft outer halo drawn under the core. */
    private static final float HALO = 2.6F;
    private static final float HALO_ALPHA = 0.16F;
    /** Ticks the beam takes to fade out after release. */
    public static final float FADE = 10.0F;
    /** Beam width growth per block of view distance, so the beam keeps a roughly constant screen size. */
    private static final double PIXEL = 0.0012;
    /** Minimum impact dot size and its growth per block of view distance. */
    private static final double DOT = 0.07;
    private static final double DOT_PIXEL = 0.0045;
    /** Beam and dot color (red); translucency lives in the alpha only. */
    private static final float R = 1.0F, G = 0.16F, B = 0.12F;

    private AimLaser() {}

    /**
     * Per-overlay memory. tick is the game tick of the last trace, and dist/hit are that trace's
     * result. lastOn is the last held time; -1e9 means never held, so a released beam starts fully
     * faded.
     */
    private static final class State {
        long tick = Long.MIN_VALUE;
        double dist;
        boolean hit;
        double lastOn = -1e9;
    }

    /**
     * Weak keys let a state drop once its key is no longer strongly reachable. Keys match by
     * equals/hashCode, so equal keys share one fade.
     */
    private static final Map<Object, State> STATES = new WeakHashMap<>();

    /**
     * Emit the laser for a rig: the ray runs from {@code tipLocal} along the local +Z axis, both transformed
     * by {@code pose}, and is traced up to {@code range} blocks.
     */
    public static void drawRig(Object key, Level level, Entity self, Vec3 base, Matrix4f pose,
                               float[] tipLocal, double range, boolean on, float td,
                               PoseStack ms, MultiBufferSource buffers) {
        Vector3f o = pose.transformPosition(tipLocal[0], tipLocal[1], tipLocal[2], new Vector3f());
        // A second point 16 units further along local +Z. Only the difference is used, and it is
        // normalized, so the 16 sets just the sampling distance, not the ray length.
        Vector3f f = pose.transformPosition(tipLocal[0], tipLocal[1], tipLocal[2] + 16.0f, new Vector3f());
        Vec3 origin = new Vec3(o.x, o.y, o.z);
        Vec3 fwd = new Vec3(f.x - o.x, f.y - o.y, f.z - o.z).normalize();
        draw(key, level, self, null, base, origin, fwd, range, on, td, ms, buffers);
    }

    /** Rotate {@code pose} by {@code deg} about {@code pivot}, around the X axis when {@code axis} is 'x'
     *  and around Y otherwise. Pivot-compensated so the hinge stays put. */
    public static Matrix4f about(Matrix4f pose, float[] pivot, char axis, float deg) {
        // Translate, rotate, translate back, so the rotation turns about the pivot rather than the
        // local origin. This mutates pose and returns the same matrix.
        pose.translate(pivot[0], pivot[1], pivot[2]);
        float r = (float) Math.toRadians(deg);
        if (axis == 'x') pose.rotateX(r); else pose.rotateY(r);
        return pose.translate(-pivot[0], -pivot[1], -pivot[2]);
    }

    /**
     * Draw a body-local line (origin and direction in the renderer's coordinate space). Traces forward up to
     * {@code range}, draws the ribbon and, on a hit, the impact dot, driven by this overlay's own fade.
     *
     * @param key       per-overlay identity keying the private fade state.
     * @param self      entity ignored by the trace (null = local player for the block trace).
     * @param ignore    block positions the trace passes through, or null.
     * @param base      render origin in world space.
     * @param origin    line start, body-local.
     * @param dir       unit direction, body-local.
     * @param hold      whether the laser is currently on.
     * @param td        partial tick; current time = {@code level.getGameTime()+td}.
     */
    public static void draw(Object key, Level level, Entity self, Predicate<BlockPos> ignore,
                            Vec3 base, Vec3 origin, Vec3 dir, double range, boolean hold, float td,
                            PoseStack ms, MultiBufferSource buffers) {
        // The first call for a key creates a state whose tick can never equal a game time, so the
        // first frame always traces.
        State st = STATES.computeIfAbsent(key, k -> new State());
        // Fade: held -> solid 1.0; released -> decays linearly from the last held time over FADE ticks.
        double now = level.getGameTime() + td;
        // Without this reset, a lastOn in the future would make the elapsed time negative and the
        // fade exceed 1.
        if (now < st.lastOn) st.lastOn = -1e9;   // time went backwards: forget the last on-time
        if (hold) st.lastOn = now;
        // For example, released 4 ticks ago with FADE 10 gives 1 - 4/10 = 0.6. At 10 ticks or more
        // the beam is gone.
        float fade = hold ? 1.0f : 1.0f - (float) ((now - st.lastOn) / FADE);
        if (fade <= 0.0f) return;
        // Whole ticks only: frames within one tick reuse the stored dist and hit. The beam is
        // still redrawn each frame from the current origin and dir, so it can lag the pose by up
        // to one tick.
        long gt = level.getGameTime();
        // The trace runs at most once per game tick.
        if (gt != st.tick) {
            st.tick = gt;
            // The trace needs world space, while drawing stays base-relative.
            cast(st, level, self, ignore, base.add(origin), dir, range);
        }
        // The camera is expressed relative to base so that it shares a space with origin and
        // endLocal when sizing the ribbon and dot.
        Vec3 cam = Minecraft.getInstance().gameRenderer.mainCamera().position().subtract(base);
        Vec3 endLocal = origin.add(dir.scale(st.dist));
        VertexConsumer v = buffers.getBuffer(RenderTypes.debugQuads());
        Matrix4f mat = ms.last().pose();
        // Hot core over a wider, dimmer halo for a cheap glow.
        ribbon(v, mat, origin, endLocal, cam, HALO, HALO_ALPHA * fade);
        ribbon(v, mat, origin, endLocal, cam, 1f, ALPHA * fade);
        if (st.hit) {
            Vec3 dotEnd = endLocal.subtract(dir.scale(0.03));  // nudged off the surface
            dot(v, mat, dotEnd, cam, 2.2, 0.28f * fade);   // soft halo
            dot(v, mat, dotEnd, cam, 1.0, 0.95f * fade);   // solid core
        }
    }

    /** Laser along a world-space segment, rebased to the render {@code base}; draws the ribbon and, when
     *  {@code hit}, the impact dot at {@code e}. No trace is done here. */
    static void segment(MultiBufferSource buffers, Matrix4f mat, Vec3 base, Vec3 o, Vec3 e,
                        boolean hit, float alphaMul) {
        Vec3 cam = Minecraft.getInstance().gameRenderer.mainCamera().position().subtract(base);
        Vec3 a = o.subtract(base), b = e.subtract(base);
        VertexConsumer v = buffers.getBuffer(RenderTypes.debugQuads());
        ribbon(v, mat, a, b, cam, HALO, HALO_ALPHA * alphaMul);
        ribbon(v, mat, a, b, cam, 1f, ALPHA * alphaMul);
        if (hit) {
            Vec3 dotEnd = b.subtract(b.subtract(a).normalize().scale(0.03));
            dot(v, mat, dotEnd, cam, 2.2, 0.28f * alphaMul);
            dot(v, mat, dotEnd, cam, 1.0, 0.95f * alphaMul);
        }
    }

    /** Trace origin along dir up to range (blocks under {@code ignore} pass through), then check nearby
     *  living entities along the remaining segment and keep the nearest hit, so the beam ends on a mob's
     *  surface instead of passing through it to the block behind. */
    private static void cast(State st, Level level, Entity self, Predicate<BlockPos> ignore,
                             Vec3 worldOrigin, Vec3 dir, double range) {
        Entity self0 = self != null ? self : Minecraft.getInstance().player;
        // With no entity to pass to the trace, the beam draws at full range with no impact dot.
        if (self0 == null) { st.dist = range; st.hit = false; return; }
        Vec3 origin = worldOrigin;
        Vec3 end = origin.add(dir.scale(range));
        ClipContext.Block shape = ClipContext.Block.COLLIDER;
        ClipContext.Fluid fluid = ClipContext.Fluid.NONE;
        ClipContext ctx = ignore == null
                ? new ClipContext(origin, end, shape, fluid, self0)
                : new ClipContext(origin, end, shape, fluid, self0) {
                    @Override
                    public VoxelShape getBlockShape(BlockState s, BlockGetter w, BlockPos p) {
                        // An empty shape makes the clip pass straight through ignored positions.
                        return ignore.test(p) ? Shapes.empty() : super.getBlockShape(s, w, p);
                    }
                };
        BlockHitResult hit = level.clip(ctx);
        boolean block = hit.getType() != HitResult.Type.MISS;
        double best = block ? hit.getLocation().distanceTo(origin) : range;
        Vec3 reach = origin.add(dir.scale(best));
        // Nearest alive, non-spectator living entity along origin -> reach, using a slightly inflated hitbox.
        AABB region = new AABB(origin, reach).inflate(1.0);
        List<Entity> es = level.getEntities(self, region,
                e -> e instanceof LivingEntity && e.isAlive() && !e.isSpectator());
        for (Entity e : es) {
            // A 0.05 margin on each hitbox. clip gives the entry point, so the beam stops on the
            // near face.
            Optional<Vec3> hp = e.getBoundingBox().inflate(0.05).clip(origin, reach);
            if (hp.isPresent()) {
                double d = hp.get().distanceTo(origin);
                // block now means "hit anything". An entity closer than the block hit replaces it.
                if (d < best) { best = d; block = true; }
            }
        }
        st.dist = best;
        st.hit = block;
    }

    private static void ribbon(VertexConsumer v, Matrix4f mat, Vec3 a, Vec3 b, Vec3 cam,
                               float widthMul, float alpha) {
        Vec3 axis = b.subtract(a);
        // Segments shorter than 0.001 blocks are skipped.
        if (axis.lengthSqr() < 1e-6) return;
        Vec3 sa = side(axis, a.subtract(cam), widthMul);
        Vec3 sb = side(axis, b.subtract(cam), widthMul);
        // A null side means the view looks straight down the segment. No quad is drawn then.
        if (sa == null || sb == null) return;
        v.addVertex(mat, (float) (a.x - sa.x), (float) (a.y - sa.y), (float) (a.z - sa.z)).setColor(R, G, B, alpha);
        v.addVertex(mat, (float) (b.x - sb.x), (float) (b.y - sb.y), (float) (b.z - sb.z)).setColor(R, G, B, alpha);
        v.addVertex(mat, (float) (b.x + sb.x), (float) (b.y + sb.y), (float) (b.z + sb.z)).setColor(R, G, B, alpha);
        v.addVertex(mat, (float) (a.x + sa.x), (float) (a.y + sa.y), (float) (a.z + sa.z)).setColor(R, G, B, alpha);
    }

    /** Half-width offset perpendicular to both {@code axis} and the view direction, sized to a roughly
     *  constant screen width at {@code viewed}'s distance (never below half of {@link #WIDTH}). */
    private static Vec3 side(Vec3 axis, Vec3 viewed, float widthMul) {
        Vec3 s = axis.cross(viewed);
        double sl = s.length();
        if (sl < 1e-9) return null;
        // Half-width is 0.015625 until distance × 0.0006 overtakes it, past about 26 blocks. At 50
        // blocks it is 0.03, or 0.078 for the halo at ×2.6.
        double half = Math.max(WIDTH * 0.5, viewed.length() * PIXEL * 0.5) * widthMul;
        return s.scale(half / sl);
    }

    /** Impact dot: a camera-facing quad centered at {@code p}, sized by distance so it keeps a steady
     *  screen size at range. */
    private static void dot(VertexConsumer v, Matrix4f mat, Vec3 p, Vec3 cam,
                            double sizeMul, float alpha) {
        Vec3 toCam = p.subtract(cam);
        double dist = toCam.length();
        if (dist < 1e-6) return;
        Vec3 z = toCam.scale(1.0 / dist);
        // The up reference must not be parallel to the view. When the view is near vertical, X is
        // used instead.
        Vec3 up = Math.abs(z.y) > 0.99 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0);
        Vec3 x = z.cross(up).normalize();
        Vec3 y = x.cross(z);
        // The floor is 0.07 up to about 15.6 blocks. At 40 blocks the size is 0.18, so half is
        // 0.09, times sizeMul.
        double h = Math.max(DOT, dist * DOT_PIXEL) * 0.5 * sizeMul;
        Vec3 hx = x.scale(h);
        Vec3 hy = y.scale(h);
        v.addVertex(mat, (float) (p.x - hx.x - hy.x), (float) (p.y - hx.y - hy.y), (float) (p.z - hx.z - hy.z)).setColor(R, G, B, alpha);
        v.addVertex(mat, (float) (p.x + hx.x - hy.x), (float) (p.y + hx.y - hy.y), (float) (p.z + hx.z - hy.z)).setColor(R, G, B, alpha);
        v.addVertex(mat, (float) (p.x + hx.x + hy.x), (float) (p.y + hx.y + hy.y), (float) (p.z + hx.z + hy.z)).setColor(R, G, B, alpha);
        v.addVertex(mat, (float) (p.x - hx.x + hy.x), (float) (p.y - hx.y + hy.y), (float) (p.z - hx.z + hy.z)).setColor(R, G, B, alpha);
    }
}
