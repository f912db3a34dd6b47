package technologies.next.bots.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.WeakHashMap;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

import org.joml.Vector3f;

import technologies.next.bots.rail.MonorailEntity;

/**
 * {@link MonorailEntity} drawn as a box mesh on the machine_v2 atlas through the shared
 * SpiderQuadRenderer boxes. The body follows the interpolated facing and pitch; only the
 * two turrets yaw separately, towards the gun bearing. Lamps are emissive boxes.
 */
public class MonorailRenderer extends LegacyEntityRenderer<MonorailEntity> {

    private static final Identifier TEX = Identifier.fromNamespaceAndPath("vectorbots", "textures/block/machine_v2.png");
    /** Atlas tile ids used by this renderer. */
    private static final int HULL   = 2;
    private static final int PLATE  = 3;
    private static final int STEEL  = 4;
    private static final int RUBBER = 8;
    private static final int LAMP   = 11;
    private static final int GLASS  = 12;
    private static final int WHITE  = 17;
    private static final int TUBE   = 19;
    private static final int HAZARD = 10;
    /** Emissive lamp colours. */
    private static final int AMBER  = 0xFFAE3C;
    private static final int GREEN  = 0x58E070;
    private static final int FLASH  = 0xFFD890;

    public MonorailRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.shadowRadius = 0.8f;
    }

    @Override
    public Identifier getTextureLocation(MonorailEntity e) {
        return TEX;
    }

    /**
     * Scratch vector reused by every box call instead of being allocated per box.
     */
    private final Vector3f nrm = new Vector3f();

    @Override
    public void render(MonorailEntity e, float yaw, float pt, PoseStack ps, MultiBufferSource buf, int light) {
        // rotLerp takes the short way round the ±180° wrap, so the body does not spin a full turn
        // when the facing crosses it.
        float face = Mth.rotLerp(pt, e.facePrev, e.faceNow);
        float pitch = Mth.lerp(pt, e.xRotO, e.getXRot());
        VertexConsumer vc = buf.getBuffer(RenderTypes.entityCutout(TEX));

        ps.pushPose();
        ps.translate(0, 0.05, 0);
        // The body frame is turned by 90 - face; the turret yaw below subtracts the same offset to
        // get a bearing relative to the hull.
        ps.rotate(Axis.YP.rotationDegrees(90 - face));
        ps.rotate(Axis.XP.rotationDegrees(-pitch));
        // Every box below is in sixteenths of a block, so the deck's z range of -40..40 is 5
        // blocks long.
        ps.scale(1f / 16f, 1f / 16f, 1f / 16f);

        final int o = OverlayTexture.NO_OVERLAY;

        // 1. deck slab + the two side-chassis bars
        box(ps, vc, -12, 3, -40, 12, 5, 40, HULL, light, o);
        box(ps, vc, -13, -9, -38, -12, 5, 38, PLATE, light, o);
        box(ps, vc, 12, -9, -38, 13, 5, 38, PLATE, light, o);

        // 2. 6 wheels, outriggered under the chassis
        for (int s = -1; s <= 1; s += 2) {
            // Each wheel is 3 units wide, giving x -15..-12 on the left and 12..15 on the right,
            // mirror images about x = 0.
            float gx = s < 0 ? -15 : 12;
            for (int z : new int[]{-30, 0, 28}) {
                box(ps, vc, gx, -6, z, gx + 3, -2, z + 5, RUBBER, light, o);
            }
        }

        // 3. warning-stripe band at the rear
        box(ps, vc, -13, -9, -38, 13, -8, -36, HAZARD, light, o);

        // 4. side walls (lower band / window / upper band) + the two inner benches
        for (int s = -1; s <= 1; s += 2) {
            // Each wall is 1 unit thick, -12..-11 or 11..12, so both sides sit inside the deck's
            // -12..12 width.
            float bx = s < 0 ? -12 : 11;
            box(ps, vc, bx, 5, -38, bx + 1, 11, 26, WHITE, light, o);
            box(ps, vc, bx, 11, -38, bx + 1, 31, 26, GLASS, light, o);
            box(ps, vc, bx, 31, -38, bx + 1, 36, 26, WHITE, light, o);
            // Each bench is 6 wide, -11..-5 or 5..11, so each one sits against its own wall.
            float kx = s < 0 ? -11 : 5;
            box(ps, vc, kx, 5, -36, kx + 6, 8, 24, PLATE, light, o);
            box(ps, vc, kx, 8, -36, kx + 6, 11, 24, RUBBER, light, o);
        }

        // 5. roof + rear wall
        box(ps, vc, -12, 36, -39, 12, 38, 27, WHITE, light, o);
        box(ps, vc, -12, 5, -39, 12, 36, -38, PLATE, light, o);

        // 6. slanted windscreen, nose and the two headlamps
        tilted(ps, vc, -11, 36, 26, 11, 37, 40, GLASS, 52, 36, light, o);
        box(ps, vc, -11, 5, 26, 11, 7, 41, HAZARD, light, o);
        box(ps, vc, -9, 8, 40.5f, -4, 11, 41.5f, LAMP, true, 0xFFF2D0, light, o);
        box(ps, vc, 4, 8, 40.5f, 9, 11, 41.5f, LAMP, true, 0xFFF2D0, light, o);

        // 7. two turrets; only their yaw follows the gun bearing, relative to the body
        float gunRel = Mth.wrapDegrees(e.gunYaw() - (face - 90f));
        // muzzle flash at the barrel tips for a couple of ticks after a new shot
        boolean flash = flashing(e);
        for (int s = -1; s <= 1; s += 2) {
            float eyeX = s * 17;
            box(ps, vc, s < 0 ? -18 : 12, -3, 22, s < 0 ? -12 : 18, -1.5f, 26, STEEL, light, o);
            // Each turret gets its own pose, so its yaw does not leak into the other turret or the
            // roof lamp.
            ps.pushPose();
            ps.translate(eyeX, -3, 24);
            ps.rotate(Axis.YP.rotationDegrees(-gunRel));
            // turret body + twin barrels
            box(ps, vc, -3.5f, -7, -5, 3.5f, 0, 4, PLATE, light, o);
            box(ps, vc, -2.5f, -6.5f, 4, -0.5f, -4.5f, 20f, TUBE, light, o);
            box(ps, vc, 0.5f, -6.5f, 4, 2.5f, -4.5f, 20f, TUBE, light, o);
            if (flash) {
                box(ps, vc, -3, -7, 20, 3, -4, 23, LAMP, true, FLASH, light, o);
            }
            ps.popPose();
        }

        // 8. status lamp on the roof: red without power, amber in mode 1, green otherwise
        int mode = e.mode();
        // The power check comes first, so an unpowered monorail shows red whatever its mode.
        int sc = e.power() <= 0 ? 0xFF3A2A : (mode == 1 ? AMBER : GREEN);
        box(ps, vc, -1.5f, 38, -4, 1.5f, 39.5f, 0, LAMP, true, sc, light, o);
        ps.popPose();
    }

    /** muzzle-flash latch per entity: last seen shot count + the tick it changed on;
     *  flashes while {@code tickCount} is less than 2 ticks past that change */
    private static final WeakHashMap<MonorailEntity, int[]> SEEN = new WeakHashMap<>();
    private static boolean flashing(MonorailEntity e) {
        // A newly seen entity is seeded with its current shot count and tick -100, so shots fired
        // before first sight never flash.
        int[] s = SEEN.computeIfAbsent(e, k -> new int[]{e.shots(), -100});
        if (s[0] != e.shots()) { s[0] = e.shots(); s[1] = e.tickCount; }
        // This is true for the change tick and the tick after it (differences 0 and 1). Because
        // the map is weak, an entry goes away once its entity is no longer referenced.
        return e.tickCount - s[1] < 2;
    }

    private void box(PoseStack ps, VertexConsumer vc, float x0, float y0, float z0, float x1, float y1, float z1,
                     int tile, int light, int o) {
        SpiderQuadRenderer.box(nrm, vc, ps.last(), x0, y0, z0, x1, y1, z1, tile, false, 0, light, o);
    }

    private void box(PoseStack ps, VertexConsumer vc, float x0, float y0, float z0, float x1, float y1, float z1,
                     int tile, boolean glow, int tint, int light, int o) {
        SpiderQuadRenderer.box(nrm, vc, ps.last(), x0, y0, z0, x1, y1, z1, tile, glow, tint, light, o);
    }

    /** a box rotated by {@code deg} about +X through the pivot (0, pivotY, z0) */
    private void tilted(PoseStack ps, VertexConsumer vc, float x0, float y0, float z0, float x1, float y1, float z1,
                        int tile, float deg, float pivotY, int light, int o) {
        ps.pushPose();
        ps.translate(0, pivotY, z0);
        ps.rotate(Axis.XP.rotationDegrees(deg));
        // Coordinates are shifted so the pivot becomes the origin. For the windscreen this gives y
        // 0..1 and z 0..14 before the rotation.
        box(ps, vc, x0, y0 - pivotY, 0, x1, y1 - pivotY, z1 - z0, tile, light, o);
        ps.popPose();
    }
}
