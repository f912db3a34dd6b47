package technologies.next.bots.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Vector3f;

import technologies.next.bots.ServoArmBlock;
import technologies.next.bots.ServoArmBlockEntity;

/**
 * The servo arm and the U block: a fixed base turned to the block's facing, then the upper works
 * turned to the head's world yaw and the head pitched about its pivot, as the block entity eases
 * them. The servo arm carries its head on a single column; the U holds it between two uprights.
 * With the camera fitted the head is a camera with a lens and a REC lamp, otherwise a tool flange.
 * A lamp on the base shows the motion program.
 */
public class ServoArmBlockRenderer extends LegacyBER<ServoArmBlockEntity> {

    private static final Identifier TEX = Identifier.fromNamespaceAndPath("vectorbots", "textures/block/machine_v2.png");
    private static final int HULL = 2, PLATE = 3, STEEL = 4, RUBBER = 8, HAZARD = 10, GLASS = 12, WHITE = 17, TUBE = 19;
    /** Head pivot height, model px (the block entity's PIVOT_Y). */
    private static final float PIVOT_Y = 28F;
    /** Program lamp colours: park, sweep, cycle, track. */
    private static final int[] MODE_RGB = {0x8A9099, 0x58E070, 0xFFAE3C, 0x58C8FF};
    private static final int REC_RGB = 0xFF3A2A;

    /** Boxes {x0, y0, z0, x1, y1, z1, tile}, block-centred x/z, y from the floor, +z forward. */
    private static final float[][] BASE = {
        {-6.6f, 0, -7.4f, 6.6f, 3.4f, 7.4f, HULL},
        {-5.8f, 3.4f, -5.8f, 5.8f, 7.2f, 5.8f, PLATE},
        {-6.7f, 0.4f, 5.4f, 6.7f, 1.4f, 7.5f, HAZARD},
    };
    /** Base lamp, glowing in the program colour. */
    private static final float[] LAMP = {-1.2f, 4.4f, 5.8f, 1.2f, 6.2f, 6.1f};
    /** Servo arm: turret drum and a single column up to the head. */
    private static final float[][] ARM = {
        {-4.8f, 7.2f, -4.8f, 4.8f, 12, 4.8f, STEEL},
        {-3.4f, 12, -3.4f, 3.4f, 24.5f, 3.4f, TUBE},
        {-4, 24.5f, -4, 4, 26, 4, STEEL},
    };
    /** U: turret drum and two uprights either side of the head. */
    private static final float[][] YOKE = {
        {-4.8f, 7.2f, -4.8f, 4.8f, 12, 4.8f, STEEL},
        {-7, 12, -3, 7, 15, 3, HULL},
        {-7, 15, -2.5f, -5, 30, 2.5f, PLATE}, {5, 15, -2.5f, 7, 30, 2.5f, PLATE},
        {-5, 26.8f, -1.2f, 5, 29.2f, 1.2f, STEEL},
    };
    /** Camera head around the pivot: housing, hood, lens barrel and glass. */
    private static final float[][] CAMERA = {
        {-2.6f, 25.4f, -4.5f, 2.6f, 30.6f, 3, WHITE},
        {-3, 30.6f, -4.5f, 3, 31.2f, 4.5f, PLATE},
        {-1.7f, 26.3f, 3, 1.7f, 29.7f, 4.7f, TUBE},
        {-1.3f, 26.7f, 4.7f, 1.3f, 29.3f, 5, GLASS},
    };
    private static final float[] REC = {1.2f, 29.6f, 3, 2.2f, 30.4f, 3.3f};
    /** Tool flange: wrist and plate facing along the head. */
    private static final float[][] FLANGE = {
        {-2.4f, 25.6f, -2.4f, 2.4f, 30.4f, 2.4f, STEEL},
        {-1.5f, 26.5f, 2.4f, 1.5f, 29.5f, 4, TUBE},
        {-2.8f, 25.2f, 4, 2.8f, 30.8f, 5, RUBBER},
    };

    private final Vector3f nrm = new Vector3f();

    @Override
    public void render(ServoArmBlockEntity be, float tickDelta, PoseStack pose, MultiBufferSource buffers,
                       int light, int overlay) {
        BlockState state = be.getBlockState();
        float baseYaw = state.hasProperty(ServoArmBlock.FACING) ? state.getValue(ServoArmBlock.FACING).toYRot() : 0F;
        float yaw = be.camWorldYaw(tickDelta), pitch = be.camWorldPitch(tickDelta);

        VertexConsumer vc = buffers.getBuffer(RenderTypes.entityCutout(TEX));
        SpiderQuadRenderer.strip(0F, 1F, 1F);
        pose.pushPose();
        pose.translate(0.5, 0, 0.5);
        pose.scale(1F / 16F, 1F / 16F, 1F / 16F);

        pose.pushPose();
        pose.rotate(Axis.YP.rotationDegrees(-baseYaw));
        SpiderQuadRenderer.boxes(nrm, vc, pose, BASE, light, overlay);
        int mode = Math.floorMod(be.mode(), MODE_RGB.length);
        SpiderQuadRenderer.box(nrm, vc, pose, LAMP, 0, true, MODE_RGB[mode], light, overlay);
        pose.popPose();

        // Upper works follow the head's world yaw; the head pitches about the pivot (positive down).
        pose.pushPose();
        pose.rotate(Axis.YP.rotationDegrees(-yaw));
        SpiderQuadRenderer.boxes(nrm, vc, pose, be.variant() == ServoArmBlock.V_U ? YOKE : ARM, light, overlay);
        pose.translate(0F, PIVOT_Y, 0F);
        pose.rotate(Axis.XP.rotationDegrees(pitch));
        pose.translate(0F, -PIVOT_Y, 0F);
        if (be.isCamera()) {
            SpiderQuadRenderer.boxes(nrm, vc, pose, CAMERA, light, overlay);
            // The REC lamp blinks once a second while recording.
            if (be.recording() && (be.getLevel().getGameTime() / 10) % 2 == 0)
                SpiderQuadRenderer.box(nrm, vc, pose, REC, 0, true, REC_RGB, light, overlay);
        } else {
            SpiderQuadRenderer.boxes(nrm, vc, pose, FLANGE, light, overlay);
        }
        pose.popPose();
        pose.popPose();
    }
}
