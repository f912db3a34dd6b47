// Stand-in for Minecraft's AvatarRenderer: plain, only what the mod calls. Draws avatars (players) with the player model and
// skin, and the first-person arms.
package net.minecraft.client.renderer.entity.player;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.player.PlayerSkin;

public class AvatarRenderer<A extends Avatar> extends LivingEntityRenderer<A, AvatarRenderState, PlayerModel> {
	public AvatarRenderer(EntityRendererProvider.Context context, boolean slim) {
		super(context, new PlayerModel(LayerDefinition.create(PlayerModel.createMesh(CubeDeformation.NONE, slim), 64, 64).bakeRoot(), slim), 0.5F);
	}

	@Override
	public AvatarRenderState createRenderState() { return new AvatarRenderState(); }

	@Override
	public void extractRenderState(A avatar, AvatarRenderState st, float pt) {
		super.extractRenderState(avatar, st, pt);
		st.id = avatar.getId();
		st.skin = skinOf(avatar);
		st.showHat = st.showJacket = st.showLeftSleeve = st.showRightSleeve = st.showLeftPants = st.showRightPants = true;
	}

	/** A client player's own skin, else the default skin for the UUID. */
	public static PlayerSkin skinOf(Avatar avatar) {
		return avatar instanceof AbstractClientPlayer p ? p.getSkin() : DefaultPlayerSkin.get(avatar.getUUID());
	}

	@Override
	public Identifier getTextureLocation(AvatarRenderState st) { return st.skin.body().texturePath(); }

	@Override
	protected void scale(AvatarRenderState st, PoseStack ps) { ps.scale(0.9375F, 0.9375F, 0.9375F); }

	/** The avatar's own turn step (the same as any living entity's here). */
	@Override
	protected void setupRotations(AvatarRenderState st, PoseStack ps, float bodyRot, float scale) {
		super.setupRotations(st, ps, bodyRot, scale);
	}

	public void renderRightHand(PoseStack ps, SubmitNodeCollector out, int light, Identifier skin, boolean sleeve) {
		renderHand(ps, out, light, skin, getModel().rightArm, sleeve);
	}

	public void renderLeftHand(PoseStack ps, SubmitNodeCollector out, int light, Identifier skin, boolean sleeve) {
		renderHand(ps, out, light, skin, getModel().leftArm, sleeve);
	}

	/** One arm (with its sleeve if shown) in its rest pose, in the given pose. */
	private void renderHand(PoseStack ps, SubmitNodeCollector out, int light, Identifier skin, ModelPart arm, boolean sleeve) {
		PlayerModel m = getModel();
		ModelPart s = arm == m.rightArm ? m.rightSleeve : m.leftSleeve;
		arm.resetPose();
		arm.visible = true;
		s.resetPose();
		s.visible = sleeve;
		out.submitModelPart(arm, ps, RenderTypes.entityTranslucent(skin), light, OverlayTexture.NO_OVERLAY);
	}
}
