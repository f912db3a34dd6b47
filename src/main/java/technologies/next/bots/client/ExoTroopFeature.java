/*
 * Draws an exo-skinned humanoid body and the exo frame over non-player living entities that wear
 * the exo. Each call copies the parent model's limb transforms onto one shared PlayerModel. The
 * body parts and ExoFrameRenderer.frame go into a RecBuffers, which is then flushed into the
 * collector. Render states are tied back to entities through ExoFrameRenderer.TROOP_IDS.
 */
package technologies.next.bots.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;

import technologies.next.bots.exo.ExoItems;

/**
 * Render layer for non-player entities wearing the exo: draws the exo-skinned body (head hidden) posed like the parent model,
 * then the exo frame on top.
 */
final class ExoTroopFeature<S extends HumanoidRenderState, M extends HumanoidModel<S>> extends RenderLayer<S, M> {
    /**
     * Built once on first use and shared by every entity this layer draws, so its pose is fully
     * rewritten on each call.
     */
    private PlayerModel body;

    ExoTroopFeature(RenderLayerParent<S, M> ctx) {
        super(ctx);
    }

    private PlayerModel body() {
        // Mesh inflated by 0.30 on a 64x64 texture, with non-slim arms.
        if (body == null) body = new PlayerModel(
                net.minecraft.client.model.geom.builders.LayerDefinition.create(
                        PlayerModel.createMesh(new net.minecraft.client.model.geom.builders.CubeDeformation(0.30f), false), 64, 64).bakeRoot(),
                false);
        return body;
    }

    private static void copy(ModelPart dst, ModelPart src) {
        dst.x = src.x;
        dst.y = src.y;
        dst.z = src.z;
        dst.xRot = src.xRot;
        dst.yRot = src.yRot;
        dst.zRot = src.zRot;
        dst.xScale = src.xScale;
        dst.yScale = src.yScale;
        dst.zScale = src.zScale;
        // Also forces the part visible, undoing any hiding left over from the previous entity.
        dst.visible = true;
    }

    @Override
    public void submit(PoseStack ms, SubmitNodeCollector out, int light, S st, float yRot, float xRot) {
        Minecraft mc = Minecraft.getInstance();
        Integer id = ExoFrameRenderer.TROOP_IDS.get(st);
        // With no TROOP_IDS entry for this render state, the entity behind it is unknown and
        // nothing is drawn.
        if (mc.level == null || id == null) return;
        if (!(mc.level.getEntity(id) instanceof LivingEntity e) || e instanceof Player
                || !ExoItems.wornBy(e) || e.isInvisible()) return;

        float tickDelta = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        M m = getParentModel();
        PlayerModel bm = body();
        // Clears the previous entity's pose before this entity's part transforms are copied in.
        bm.resetPose();
        copy(bm.body, m.body);
        copy(bm.rightArm, m.rightArm);
        copy(bm.leftArm, m.leftArm);
        copy(bm.rightLeg, m.rightLeg);
        copy(bm.leftLeg, m.leftLeg);
        bm.head.visible = false;
        bm.hat.visible = false;
        // Hide the torso of an armor stand once it is more than half folded open.
        boolean open = (e instanceof ArmorStand) && ExoFrameRenderer.deployK(e, ExoPose.rec(e.getId()), ExoPose.now(tickDelta)) > 0.5f;
        bm.body.visible = !open;
        bm.jacket.visible = !open;
        bm.rightSleeve.visible = true;
        bm.leftSleeve.visible = true;
        bm.rightPants.visible = true;
        bm.leftPants.visible = true;

        // Uses the render state's hurt tint with no white flash.
        int overlay = net.minecraft.client.renderer.entity.LivingEntityRenderer.getOverlayCoords(st, 0f);
        // Body parts and frame share one RecBuffers and are flushed together at the end.
        RecBuffers rb = new RecBuffers();
        var vc = rb.getBuffer(RenderTypes.entityCutout(ExoItems.SKIN_NOHEAD)); // exo-skinned body (head stripped)
        bm.body.render(ms, vc, light, overlay);
        bm.rightArm.render(ms, vc, light, overlay);
        bm.leftArm.render(ms, vc, light, overlay);
        bm.rightLeg.render(ms, vc, light, overlay);
        bm.leftLeg.render(ms, vc, light, overlay);
        ExoFrameRenderer.frame(ms, rb, light, overlay, e, m, tickDelta);
        rb.flush(ms, out);
    }
}
