package technologies.next.bots.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.util.Mth;

/** The rolling-stock drawing, one method per car kind. Pure vertex-and-transform code over
 *  {@link TrainMesh}; callers supply the recoil, gun yaws and door state. */
final class TrainDraw {

    private TrainDraw() {
    }

    private static final float RECOIL = 1.0F / 16.0F;
    /** Turret ring height, block units. */
    private static final float RING_Y = 1.71875F * 2.0F;

    /** Gun yaw relative to the body (deg); a stow sentinel gun yaw (above 900) gives {@code rest}. */
    static float rel(float gunYaw, float faceDeg, float rest) {
        // The result is wrapped into [-180, 180). For example, gunYaw 350 with face 0 gives
        // wrap(440) = 80.
        return gunYaw > 900f ? rest : Mth.wrapDegrees(gunYaw - (faceDeg - 90f));
    }

    /** Wheels from the shared 'kit' set: a pair of axles at z = ±0.5 on both ends,
     *  spun by the odometer. */
    private static void wheels(VertexConsumer c, PoseStack p, int light, int ol,
                               float zFront, float zRear, float odo) {
        // One wheel turn per 2.011 units of odometer, so odo 2.011 gives 360 degrees.
        float spin = (odo / 2.011F) * 360.0F;
        for (int e = -1; e <= 1; e += 2) {
            float z = e > 0 ? zFront : zRear;
            for (int s = -1; s <= 1; s += 2) {
                for (int r = -1; r <= 1; r += 2) {
                    p.pushPose();
                    // Four wheels per end: s picks the side at x = ±0.40625 and r picks the axle
                    // at ±0.5 from the end's z.
                    p.translate(0.40625f * s, 6.0f / 16.0f, z + 0.5f * r);
                    p.rotate(Axis.XP.rotationDegrees(spin));
                    TrainMesh.draw(c, p, light, ol, "kit", "wheel");
                    p.popPose();
                }
            }
        }
    }

    /** One kit turret: gun body plus a pair of barrels; the barrel that fired last recoils. */
    private static void gun(VertexConsumer c, PoseStack p, int light, int ol,
                            float ax, float ay, float az, float yawRel, float since, int barrels) {
        p.pushPose();
        p.translate(ax, ay, az);
        p.rotate(Axis.YP.rotationDegrees(-yawRel));
        TrainMesh.draw(c, p, light, ol, "kit", "gun");
        // The low bit of the shot count picks the recoiling barrel: odd is barrel_r and even is
        // barrel_l.
        int recoilSide = (barrels & 1) == 1 ? 1 : -1;
        for (int side = -1; side <= 1; side += 2) {
            boolean recoiling = side == recoilSide && since < 4f;
            p.pushPose();
            // Recoil starts at -1/16 when since is 0 and shrinks linearly to 0 at since 4, so
            // since 2 gives -1/32.
            p.translate(0, 0, recoiling ? -RECOIL * (1f - since / 4f) : 0f);
            TrainMesh.draw(c, p, light, ol, "kit", side > 0 ? "barrel_r" : "barrel_l");
            p.popPose();
        }
        p.popPose();
    }

    static void head(VertexConsumer c, PoseStack p, int light, int ol, float gunRel,
                     float charge, int lampGreen, float since, int bp, float odo) {
        TrainMesh.draw(c, p, light, ol, "head", "body");
        wheels(c, p, light, ol, 15.0f / 16.0f, -2.5f, odo);
        gun(c, p, light, ol, 0f, RING_Y, -0.25f, gunRel, since, bp);
        TrainMesh.glow(c, p, ol, "head", "g_beacon", lampGreen);
        TrainMesh.glow(c, p, ol, "head", "g_head", TrainMesh.WHITE);
        TrainMesh.glow(c, p, ol, "head", "g_search", TrainMesh.WHITE);
        /* charge stretches the blob along z, pivoting at its front end */
        p.pushPose();
        p.translate(0.0f, 0.0f, -3.8125f);
        // The 0.04 floor keeps the scale non-zero, so an empty charge still shows a sliver rather
        // than a flattened quad.
        p.scale(1f, 1f, Math.max(0.04f, charge));
        p.translate(0.0f, 0.0f, 3.8125f);
        TrainMesh.glow(c, p, ol, "head", "g_charge",
                charge > 0.25f ? 0x58E070 : TrainMesh.RED);
        p.popPose();
    }

    static void cargo(VertexConsumer c, PoseStack p, int light, int ol, int cargo,
                      float door, float odo, boolean lampAmber) {
        TrainMesh.draw(c, p, light, ol, "cargo", "body");
        wheels(c, p, light, ol, 2.0f, -2.0f, odo);
        /* one stowed load per cargo item, at most two, each its own quad range */
        int per = 36;
        for (int i = 0; i < Math.min(cargo, 2); i++) {
            // Item i draws quads [36i, 36i+36); draw clamps the end to the group's size, so a
            // shorter stow group just draws fewer quads.
            TrainMesh.draw(c, p, light, ol, "cargo", "stow", i * per, (i + 1) * per);
        }
        TrainMesh.glow(c, p, ol, "cargo", "g_hold",
                door > 0.05f ? TrainMesh.AMBER : 0x6A5A38);
        TrainMesh.glow(c, p, ol, "cargo", "g_end",
                lampAmber ? TrainMesh.AMBER : 0x4A4030);
        // Smoothstep (3d² - 2d³) eases both ends: door 0.25 gives 0.15625 and 0.5 gives 0.5, while
        // 0 and 1 stay fixed.
        float e = door * door * (3f - 2f * door);
        for (int s = -1; s <= 1; s += 2) {
            /* doors swing outward about their top edge */
            p.pushPose();
            // Pivot at x = ±25/16, y = 2.625. At e = 1 each door has swung 78 degrees.
            p.translate(25.0f / 16.0f * s, 1.3125f * 2, 0f);
            p.rotate(Axis.ZP.rotationDegrees(s * 78f * e));
            p.translate(-25.0f / 16.0f * s, -1.3125f * 2, 0f);
            TrainMesh.draw(c, p, light, ol, "cargo", s > 0 ? "door_r" : "door_l");
            p.popPose();
            // Ramps appear only once the door is past 0.04. Their width follows the eased value,
            // with a 0.05 floor so the scale never reaches zero.
            if (door > 0.04f) {
                p.pushPose();
                p.translate(1.5f * s, 1.1875f, 0f);
                p.rotate(Axis.ZP.rotationDegrees(s * -28f));
                p.scale(Math.max(0.05f, e), 1f, 1f);
                p.translate(-1.5f * s, -1.1875f, 0f);
                TrainMesh.draw(c, p, light, ol, "cargo", s > 0 ? "ramp_r" : "ramp_l");
                p.popPose();
            }
        }
    }

    static void gunCar(VertexConsumer c, PoseStack p, int light, int ol, float gunA,
                       float gunB, float face, float sinceA, int bpA, float sinceB, int bpB, float odo) {
        TrainMesh.draw(c, p, light, ol, "gun", "body");
        wheels(c, p, light, ol, 1.5f, -1.5f, odo);
        TrainMesh.glow(c, p, ol, "gun", "g_hold", TrainMesh.AMBER);
        gun(c, p, light, ol, 0f, RING_Y, 2f, rel(gunA, face, 0f), sinceA, bpA);
        // When stowed, the front gun rests at 0 and the rear gun at 180, facing opposite ways.
        gun(c, p, light, ol, 0f, RING_Y, -2f, rel(gunB, face, 180f), sinceB, bpB);
    }

    static void tail(VertexConsumer c, PoseStack p, int light, int ol, float gunA, float face,
                     float since, int bp, float odo) {
        TrainMesh.draw(c, p, light, ol, "tail", "body");
        wheels(c, p, light, ol, 1.5f, -1.5f, odo);
        gun(c, p, light, ol, 0f, RING_Y, 1.5f, rel(gunA, face, 180f), since, bp);
        TrainMesh.glow(c, p, ol, "tail", "g_tail", TrainMesh.RED);
        TrainMesh.glow(c, p, ol, "tail", "g_beacon", TrainMesh.RED);
    }
}
