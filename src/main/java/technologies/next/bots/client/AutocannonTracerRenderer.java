/*
 * Renders an autocannon round as a tracer: rods of two crossed quads along the flight axis, a
 * translucent mantle and a bright core ending in a square tip, plus two faint tail segments once
 * the streak is long. Nothing is drawn for the first MIN_FLOWN of flight; after that the tail
 * grows with distance traveled up to a cap. Rounds from a cradle with a fresh first-person muzzle
 * start shifted to that muzzle, and the shift eases away as the round flies.
 */
package technologies.next.bots.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

import technologies.next.bots.AutocannonRoundEntity;
import technologies.next.bots.CradleEntity;

/**
 * Draws the glowing tracer streak of an autocannon round.
 */
public class AutocannonTracerRenderer extends LegacyEntityRenderer<AutocannonRoundEntity> {
    private static final Identifier TEX = Identifier.fromNamespaceAndPath(
            "vectorbots", "textures/block/battery_machine.png");

    private static final float CORE_R = 1.0f, CORE_G = 0.965f, CORE_B = 0.847f;
    private static final float MANTLE_R = 1.0f, MANTLE_G = 0.753f, MANTLE_B = 0.376f;
    private static final float EDGE_R = 1.0f, EDGE_G = 0.549f, EDGE_B = 0.18f;
    private static final float CORE_RAD = 0.03125f;
    private static final float EDGE_RAD = 0.0625f;
    /**
     * Rounds owned by either Nightjar type use these doubled radii and a larger tip.
     */
    private static final float CORE_RAD_T3 = EDGE_RAD;
    private static final float EDGE_RAD_T3 = 0.125f;
    private static final float TIP = 0.3f;

    /**
     * Distance flown before anything is drawn, and the distance over which the view offset shrinks
     * to zero.
     */
    private static final float MIN_FLOWN = 2.2f;
    private static final float VIEW_FADE = 20f;

    /**
     * Caps on tail length behind the tip; the core stops slightly short of the mantle.
     */
    private static final float CORE_TAIL = -13.7f;
    private static final float EDGE_TAIL = -14.0f;
    private static final float TAIL_STEP = 1.5f;
    private static final int TAIL_SEGMENTS = 2;
    private static final float[] TAIL_ALPHA = {0.22f, 0.10f};

    public AutocannonTracerRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.shadowRadius = 0f;
    }

    @Override
    public Identifier getTextureLocation(AutocannonRoundEntity e) {
        return TEX;
    }

    @Override
    public void render(AutocannonRoundEntity e, float yaw, float a, PoseStack ps, MultiBufferSource buffers, int light) {
        if (!e.tracer()) return;

        // try/finally pops the pose on every path, including the early return below MIN_FLOWN.
        ps.pushPose();
        try {
            float flown = e.flownAt(a);

            // Runs once per round: if the owning cradle recorded a first-person muzzle at most 3
            // ticks ago and it lies within 5 blocks of the spawn origin, that offset is kept.
            if (!e.viewChecked && e.spawnOrigin != null) {
                e.viewChecked = true;
                if (e.getOwner() instanceof CradleEntity owner
                        && owner.fpMuzzle != null
                        && owner.tickCount - owner.fpMuzzleAge <= 3) {
                    Vec3 off = owner.fpMuzzle.subtract(e.spawnOrigin);
                    if (off.lengthSqr() < 25.0) e.viewOffset = off;
                }
            }
            if (e.viewOffset != null) {
                // Linear fade: at 5 flown the offset is scaled by 0.75, from 20 on it is gone.
                float vf = 1f - Mth.clamp(flown / VIEW_FADE, 0f, 1f);
                ps.translate(e.viewOffset.x * vf, e.viewOffset.y * vf, e.viewOffset.z * vf);
            }
            // Yaw minus 90 and then pitch about Z turn local +X onto the flight direction, so rods
            // run along x with the tip ahead and tails behind.
            ps.rotate(Axis.YP.rotationDegrees(Mth.lerp(a, e.yRotO, e.getYRot()) - 90f));
            ps.rotate(Axis.ZP.rotationDegrees(Mth.lerp(a, e.xRotO, e.getXRot())));

            Matrix4f pose = ps.last().pose();
            VertexConsumer vc = buffers.getBuffer(RenderTypes.lightning());

            if (flown < MIN_FLOWN) return;
            float traveled = flown - MIN_FLOWN;
            // Tails track the distance traveled until capped; traveled 5 gives -5 for both,
            // traveled 20 gives -14 and -13.7.
            float edgeTail = -Math.min(-EDGE_TAIL, traveled);
            float coreTail = -Math.min(-CORE_TAIL, traveled);
            // Segments 1.5 long sit behind the capped mantle tail, drawn farthest first at 1/3 and
            // 2/3 of the edge radius. One whose far end would pass the traveled distance is
            // skipped, so they appear only from 15.5 and 17 traveled.
            for (int i = TAIL_SEGMENTS; i >= 1; i--) {
                float z1 = edgeTail - TAIL_STEP * (i - 1);
                float z0 = z1 - TAIL_STEP;
                if (-z0 > traveled) continue;
                float t = 1f - (float) i / 3f;
                rod(vc, pose, z0, z1, EDGE_RAD * t, EDGE_R, EDGE_G, EDGE_B, TAIL_ALPHA[i - 1]);
            }
            boolean tier3 = e.getOwner() instanceof technologies.next.bots.NightjarEntity
                    || e.getOwner() instanceof technologies.next.bots.NightjarMk2Entity;
            float edgeRad = tier3 ? EDGE_RAD_T3 : EDGE_RAD;
            float coreRad = tier3 ? CORE_RAD_T3 : CORE_RAD;
            // Mantle is wide and translucent, core narrow and near opaque; both end at TIP.
            rod(vc, pose, edgeTail, TIP, edgeRad, MANTLE_R, MANTLE_G, MANTLE_B, 0.45f);
            rod(vc, pose, coreTail, TIP, coreRad, CORE_R, CORE_G, CORE_B, 0.95f);
            float tipHalf = (tier3 ? 3.0f : 2.0f) / 32.0f;
            // A square in the plane x = TIP closes the front of the streak, 4/32 or 6/32 of a
            // block wide.
            vc.addVertex(pose, TIP, -tipHalf, -tipHalf).setColor(CORE_R, CORE_G, CORE_B, 0.95f);
            vc.addVertex(pose, TIP, tipHalf, -tipHalf).setColor(CORE_R, CORE_G, CORE_B, 0.95f);
            vc.addVertex(pose, TIP, tipHalf, tipHalf).setColor(CORE_R, CORE_G, CORE_B, 0.95f);
            vc.addVertex(pose, TIP, -tipHalf, tipHalf).setColor(CORE_R, CORE_G, CORE_B, 0.95f);

        } finally {
            ps.popPose();
        }
    }

    /**
     * Two quads crossing along the x axis, one in the xy plane and one in xz, so the rod shows
     * from any angle around it; nearly transparent or zero-length rods are skipped.
     */
    private static void rod(VertexConsumer vc, Matrix4f pose, float z0, float z1, float rad,
                            float r, float g, float b, float a) {
        if (a <= 0.004f || z1 - z0 <= 0.0001f) return;

        vc.addVertex(pose, z0, -rad, 0f).setColor(r, g, b, a);
        vc.addVertex(pose, z1, -rad, 0f).setColor(r, g, b, a);
        vc.addVertex(pose, z1, rad, 0f).setColor(r, g, b, a);
        vc.addVertex(pose, z0, rad, 0f).setColor(r, g, b, a);

        vc.addVertex(pose, z0, 0f, -rad).setColor(r, g, b, a);
        vc.addVertex(pose, z1, 0f, -rad).setColor(r, g, b, a);
        vc.addVertex(pose, z1, 0f, rad).setColor(r, g, b, a);
        vc.addVertex(pose, z0, 0f, rad).setColor(r, g, b, a);
    }
}
