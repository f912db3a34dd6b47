package technologies.next.bots.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.HashMap;

import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

import technologies.next.bots.MissileBatteryBlockEntity;

/**
 * The missile battery: a fixed housing, a turret that yaws, and an elevating cradle carrying two
 * 2x4 missile pods and a twin autocannon, drawn as boxes on the battery_machine sheet.
 *
 * <p>Loaded tubes show a missile nose; the tubes fired last stand empty, as many as the rack is
 * short of {@link MissileBatteryBlockEntity#READY_MAX}. The tube just fired kicks back and flashes
 * for the launch pose; the autocannon barrels spin from the tick the gun opened fire, with a flash
 * on the firing barrel, and two gauges show the belt and the loaded magazine.
 */
public class MissileBatteryRenderer extends LegacyBER<MissileBatteryBlockEntity> {

    private static final Identifier TEX = Identifier.fromNamespaceAndPath("vectorbots", "textures/block/battery_machine.png");
    /** The sheet has 15 tile rows, so the 20-row strip is stretched over 20/15 of its height. */
    private static final float SHEET_V = 20F / 15F;
    /** Tile rows of the sheet (as MissileRenderer names them). */
    private static final int T_GMDARK = 1, T_GM = 2, T_REDOR = 7, T_STENCIL = 9;
    private static final int FLASH = 0xFFD890, GAUGE_BELT = 0x58E070, GAUGE_MAG = 0xFFAE3C, GAUGE_LOW = 0xFF3A2A;

    /** Elevation pivot height, model px (MUZZLE_Y of the block entity). */
    private static final float PIVOT_Y = (float) (MissileBatteryBlockEntity.MUZZLE_Y * 16.0);
    /** Autocannon barrels: x of each, bore height, breech and mouth z, model px. */
    private static final float[] GUN_X = {-3F, 3F};
    private static final float GUN_Y = 46F, GUN_Z0 = 14F, GUN_Z1 = 45F;
    /** Barrel spin while firing, degrees per tick. */
    private static final float SPIN = 36F;
    /** Pod kick at the start of the launch pose, model px. */
    private static final float KICK = 1.5F;

    /** Boxes {x0, y0, z0, x1, y1, z1, tile}, block-centred x/z, y from the floor, +z forward. */
    private static final float[][] HOUSING = {
        {-8, 0, -8, 8, 15, 8, T_GM},
        {-8.2f, 15, -8.2f, 8.2f, 16, 8.2f, T_GMDARK},
        {-8.1f, 4, 6, 8.1f, 8, 8.1f, T_STENCIL},
    };
    /** Turret: turntable, column and the yoke arms, turning with the yaw. */
    private static final float[][] TURRET = {
        {-13, 16, -13, 13, 24, 13, T_GMDARK},
        {-6, 24, -6, 6, 32, 6, T_GM},
        {-11, 32, -5, 11, 35, 5, T_GMDARK},
        {-11, 35, -4, -9, 48, 4, T_GM}, {9, 35, -4, 11, 48, 4, T_GM},
    };
    /** Elevating cradle: axle, the two pods, the gun receiver and the ammo boxes. */
    private static final float[][] CRADLE = {
        {-24, 44.5f, -1.5f, 24, 47.5f, 1.5f, T_GMDARK},
        {-6, 41, -8, 6, 51, 14, T_GMDARK},
        {-9, 40, -6, -6, 49, 6, T_GM}, {6, 40, -6, 9, 49, 6, T_GM},
    };
    private static final float[][] POD = {
        {-23.5f, 38, -12, -12.5f, 54, 23.4f, T_GM},
        {12.5f, 38, -12, 23.5f, 54, 23.4f, T_GM},
    };
    private static final float[][] POD_TRIM = {
        {-23.6f, 44, 0, -23.5f, 50, 12, T_STENCIL}, {23.5f, 44, 0, 23.6f, 50, 12, T_STENCIL},
        {-23.6f, 53, -12, -12.4f, 54.1f, 23.5f, T_REDOR}, {12.4f, 53, -12, 23.6f, 54.1f, 23.5f, T_REDOR},
    };

    /** Tube mouths in model px, read back from {@link MissileBatteryBlockEntity#tubeMouth} at rest aim. */
    private static final float[][] TUBES = new float[MissileBatteryBlockEntity.READY_MAX][];

    static {
        for (int k = 0; k < TUBES.length; k++) {
            // At yaw 0 and pitch 0 the rig turns nothing: the mouth is the block-centre offset itself.
            Vec3 m = MissileBatteryBlockEntity.tubeMouth(BlockPos.ZERO, 0F, 0F, k);
            TUBES[k] = new float[] {(float) (m.x - 0.5) * 16F, (float) m.y * 16F, (float) (m.z - 0.5) * 16F};
        }
    }

    /** What the client last saw of a battery's launches: the launch pose is aged on the client clock. */
    private static final class Seen {
        int tube = -1, launch;
        float at;
    }

    /** Keyed by BlockPos.asLong; cleared past 64 entries. */
    private static final HashMap<Long, Seen> SEEN = new HashMap<>();

    private final Vector3f nrm = new Vector3f();

    @Override
    public void render(MissileBatteryBlockEntity be, float tickDelta, PoseStack pose, MultiBufferSource buffers,
                       int light, int overlay) {
        Level level = be.getLevel();
        BlockPos pos = be.getBlockPos();
        float now = level.getGameTime() + tickDelta;
        float yaw = be.renderYaw(tickDelta), pitch = be.renderPitch(tickDelta);

        // The launch pose: launchLeft is the server's count at the last update, aged here since it
        // was seen (the server does not send its countdown).
        if (SEEN.size() > 64) SEEN.clear();
        Seen seen = SEEN.computeIfAbsent(pos.asLong(), p -> new Seen());
        int launch = be.launchLeft(), tube = be.lastTubeIndex();
        if (launch != seen.launch || tube != seen.tube) {
            seen.launch = launch;
            seen.tube = tube;
            seen.at = now;
        }
        float left = Math.max(0F, launch - (now - seen.at));
        float kick = left / MissileBatteryBlockEntity.LAUNCH_TICKS;

        VertexConsumer vc = buffers.getBuffer(RenderTypes.entityCutout(TEX));
        SpiderQuadRenderer.strip(0F, 1F, SHEET_V);
        pose.pushPose();
        pose.translate(0.5, 0, 0.5);
        pose.scale(1F / 16F, 1F / 16F, 1F / 16F);
        SpiderQuadRenderer.boxes(nrm, vc, pose, HOUSING, light, overlay);

        pose.pushPose();
        pose.rotate(Axis.YP.rotationDegrees(-yaw));
        SpiderQuadRenderer.boxes(nrm, vc, pose, TURRET, light, overlay);

        // Elevation about the trunnion: positive pitch lowers the muzzles, as Ballistics.rigPoint.
        pose.translate(0F, PIVOT_Y, 0F);
        pose.rotate(Axis.XP.rotationDegrees(pitch));
        pose.translate(0F, -PIVOT_Y, 0F);
        SpiderQuadRenderer.boxes(nrm, vc, pose, CRADLE, light, overlay);
        SpiderQuadRenderer.boxes(nrm, vc, pose, POD_TRIM, light, overlay);

        // Pods and tubes: the pod of the tube just fired slides back while the launch pose lasts.
        int ready = be.readyRounds();
        int last = order(tube);
        for (int pod = 0; pod < 2; pod++) {
            pose.pushPose();
            if (left > 0F && tube / 4 == pod) pose.translate(0F, 0F, -KICK * kick);
            SpiderQuadRenderer.box(nrm, vc, pose, POD[pod], (int) POD[pod][6], false, 0, light, overlay);
            for (int k = pod * 4; k < pod * 4 + 4; k++) {
                float[] t = TUBES[k];
                // Tube k is empty when it is among the (READY_MAX - ready) tubes fired last.
                boolean empty = Math.floorMod(last - order(k), TUBES.length) < TUBES.length - ready;
                float x = t[0], y = t[1], z = t[2];
                if (empty) {
                    SpiderQuadRenderer.box(nrm, vc, pose, new float[] {x - 1.8f, y - 1.8f, z - 0.6f, x + 1.8f, y + 1.8f, z},
                            T_GMDARK, false, 0, light, overlay);
                } else {
                    SpiderQuadRenderer.box(nrm, vc, pose, new float[] {x - 1.6f, y - 1.6f, z - 0.6f, x + 1.6f, y + 1.6f, z + 0.6f},
                            T_REDOR, false, 0, light, overlay);
                    SpiderQuadRenderer.box(nrm, vc, pose, new float[] {x - 1f, y - 1f, z + 0.6f, x + 1f, y + 1f, z + 2.2f},
                            T_GMDARK, false, 0, light, overlay);
                }
                if (left > 0F && k == tube) {
                    float s = 1.2f + 2.4f * kick;
                    SpiderQuadRenderer.box(nrm, vc, pose, new float[] {x - s, y - s, z, x + s, y + s, z + 1.5f + 4F * kick},
                            T_GMDARK, true, FLASH, light, overlay);
                }
            }
            pose.popPose();
        }

        // Autocannon: both barrels spin about the bore line from the tick the gun opened fire.
        boolean firing = be.gunFiring();
        float since = now - be.gunAnchorTick();
        pose.pushPose();
        if (firing) {
            pose.translate(0F, GUN_Y, 0F);
            pose.rotate(Axis.ZP.rotationDegrees(since * SPIN));
            pose.translate(0F, -GUN_Y, 0F);
        }
        for (float gx : GUN_X) {
            SpiderQuadRenderer.box(nrm, vc, pose, new float[] {gx - 1F, GUN_Y - 1F, GUN_Z0, gx + 1F, GUN_Y + 1F, GUN_Z1},
                    T_GM, false, 0, light, overlay);
            SpiderQuadRenderer.box(nrm, vc, pose, new float[] {gx - 1.4f, GUN_Y - 1.4f, GUN_Z1 - 3F, gx + 1.4f, GUN_Y + 1.4f, GUN_Z1},
                    T_GMDARK, false, 0, light, overlay);
        }
        pose.popPose();
        if (firing) {
            // The barrels alternate every round, one round a tick.
            float gx = GUN_X[(int) Math.floor(since) & 1];
            SpiderQuadRenderer.box(nrm, vc, pose, new float[] {gx - 1.6f, GUN_Y - 1.6f, GUN_Z1, gx + 1.6f, GUN_Y + 1.6f, GUN_Z1 + 3F},
                    T_GMDARK, true, FLASH, light, overlay);
        }

        // Gauges on the outer faces of the ammo boxes: the belt (right) and the loaded magazine (left).
        float belt = (float) be.gunBeltRounds() / MissileBatteryBlockEntity.GUN_BELT;
        float mag = (float) be.gunRounds() / MissileBatteryBlockEntity.GUN_MAG_CAP;
        gauge(vc, pose, 9F, belt, belt < 0.1f ? GAUGE_LOW : GAUGE_BELT, light, overlay);
        gauge(vc, pose, -9.3f, mag, GAUGE_MAG, light, overlay);

        pose.popPose();
        pose.popPose();
    }

    /** Position of tube {@code k} in the launch order (the pods alternate, then the slots step). */
    private static int order(int k) {
        return (k % 4) * 2 + k / 4;
    }

    /** A glowing bar on an ammo box face, filled from the bottom by {@code frac}. */
    private void gauge(VertexConsumer vc, PoseStack pose, float x, float frac, int rgb, int light, int overlay) {
        if (frac <= 0F) return;
        float top = 40.5f + 8F * Math.min(1F, frac);
        SpiderQuadRenderer.box(nrm, vc, pose, new float[] {x, 40.5f, -1F, x + 0.3f, top, 1F}, T_GMDARK, true, rgb, light, overlay);
    }
}
