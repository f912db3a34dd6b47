/*
 * Draws each train car entity. It blends the car's facing across the partial tick and turns and
 * tilts the pose to match. It splits the packed shot counter into one value per gun. Then it hands
 * the drawing to the TrainDraw method picked by the car's kind: 1 is a gun car, 2 is a tail car,
 * and any other kind is cargo. All of these transforms sit between one push and one pop of the
 * pose.
 */
package technologies.next.bots.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

import technologies.next.bots.rail.TrainCarEntity;

/** Dispatcher for one rigged mesh per rolling-stock kind; the car-specific drawing lives in
 *  {@link TrainDraw}. */
public class TrainCarRenderer extends LegacyEntityRenderer<TrainCarEntity> {

    private static final Identifier TEX = TrainMesh.SHEET;

    public TrainCarRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 1.4F;
    }

    @Override
    public Identifier getTextureLocation(TrainCarEntity e) { return TEX; }

    /**
     * Returning true means the car is never frustum-culled, so it is drawn even when its bounding
     * box is off screen.
     */
    @Override
    public boolean shouldRender(TrainCarEntity e, Frustum f, double x, double y, double z, float pt) { return true; }

    @Override
    public void render(TrainCarEntity e, float yaw, float pt, PoseStack pose, MultiBufferSource buffers, int light) {
        // rotLerp blends the previous and current facing the short way around the circle, so
        // turning past the wrap point does not spin the car backwards.
        float face = Mth.rotLerp(pt, e.facePrev, e.faceNow);
        pose.pushPose();
        /* turn the car lengthwise to its facing */
        pose.translate(0.0D, 0.05D, 0.0D);
        // The model's long axis starts 90 degrees off the facing, so a facing of 90 gives no yaw
        // turn.
        pose.rotate(Axis.YP.rotationDegrees(90.0F - face));
        /* banking tilt */
        pose.rotate(Axis.XP.rotationDegrees(-e.tilt()));
        VertexConsumer cons = buffers.getBuffer(RenderTypes.entityCutout(TEX));
        int ol = OverlayTexture.NO_OVERLAY;
        // Two 16-bit counters share one int: the low half belongs to gun A and the high half to
        // gun B. For example, 0x00030005 gives shotA 5 and shotB 3.
        int shotA = e.shots() & 0xFFFF, shotB = e.shots() >>> 16;
        // The result drives the barrel recoil, which in TrainDraw.gun only moves while the value
        // is below 4.
        float sinceA = LocomotiveRenderer.since(e, 0, shotA, e.tickCount, pt);
        float sinceB = LocomotiveRenderer.since(e, 1, shotB, e.tickCount, pt);
        switch (e.kind()) {
            case 1 -> {
                TrainDraw.gunCar(cons, pose, light, ol, e.gunYawA(), e.gunYawB(), face,
                        sinceA, shotA, sinceB, shotB, e.odo);
            }
            case 2 -> {
                TrainDraw.tail(cons, pose, light, ol, e.gunYawA(), face, sinceA, shotA, e.odo);
            }
            default -> {
                // The door opening is blended between ticks, so the doors and ramps swing
                // smoothly.
                TrainDraw.cargo(cons, pose, light, ol, e.cargoCount(),
                        Mth.lerp(pt, e.doorPrev, e.door), e.odo, e.cargoCount() > 0);
            }
        }
        // This pop balances the push above, so later entities do not inherit this car's rotation.
        pose.popPose();
    }
}
