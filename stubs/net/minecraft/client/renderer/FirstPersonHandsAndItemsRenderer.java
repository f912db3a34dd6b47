// Stand-in for Minecraft's FirstPersonHandsAndItemsRenderer: plain, only what the mod calls. Draws the local player's hands
// in first person: each hand's held item (a flat sprite), or the bare main arm.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.FirstPersonHandsAndItemsRenderState;
import net.minecraft.client.renderer.state.level.PlayerRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;

public class FirstPersonHandsAndItemsRenderer {
	private final EntityRenderDispatcher dispatcher;

	public FirstPersonHandsAndItemsRenderer(EntityRenderDispatcher dispatcher) {
		this.dispatcher = dispatcher;
	}

	public void submitHandsWithItems(float partialTick, PoseStack ps, SubmitNodeCollector out, PlayerRenderState player,
			FirstPersonHandsAndItemsRenderState st) {
		float sway = (st.xRot - st.xBob) * 0.1F;
		submitArmWithItem(player, st, st.xRot, sway, InteractionHand.MAIN_HAND, st.attackAnim, st.mainHandItem, st.mainHandEquip, ps, out, st.lightCoords);
		submitArmWithItem(player, st, st.xRot, sway, InteractionHand.OFF_HAND, 0, st.offHandItem, st.offHandEquip, ps, out, st.lightCoords);
	}

	private void submitArmWithItem(PlayerRenderState player, FirstPersonHandsAndItemsRenderState st, float pitch, float swayAmt, InteractionHand hand,
			float swing, ItemStack item, float equip, PoseStack ps, SubmitNodeCollector out, int light) {
		HumanoidArm arm = hand == InteractionHand.MAIN_HAND ? st.mainArm : st.mainArm == HumanoidArm.RIGHT ? HumanoidArm.LEFT : HumanoidArm.RIGHT;
		ps.pushPose();
		ps.rotate(Axis.XP.rotationDegrees(swayAmt));
		if (item.isEmpty()) {
			if (hand == InteractionHand.MAIN_HAND && !player.avatarRenderState.isInvisible) renderPlayerArm(ps, out, light, equip, swing, arm, player);
		} else {
			float side = arm == HumanoidArm.RIGHT ? 1 : -1;
			ps.translate(side * 0.5F, -0.5F - 0.6F * equip, -0.7F);
			ps.rotate(Axis.XP.rotationDegrees(-80.0F * (float) Math.sin(swing * Math.PI)));
			// Every held item here is one flat quad of its item texture, unlike the game, which
			// draws the item's model, so a block item shows no cube.
			submitItemSprite(item, ps, out, light);
		}
		ps.popPose();
	}

	/** The bare arm: lowered by equip (0 = up), swung by swing (0..1), on the given side. */
	protected void renderPlayerArm(PoseStack ps, SubmitNodeCollector out, int light, float equip, float swing, HumanoidArm arm, PlayerRenderState player) {
		float side = arm == HumanoidArm.RIGHT ? 1 : -1;
		float s = (float) Math.sin(swing * Math.PI);
		// shoulder low at the side of the view, the arm (model +y) pointing forward and a little up; a swing drops it
		ps.translate(side * 0.45F, -0.5F - 0.6F * equip, -0.3F - 0.3F * s);
		ps.rotate(Axis.XP.rotationDegrees(-80.0F - 30.0F * s));
		ps.rotate(Axis.ZP.rotationDegrees(side * 10.0F));
		ps.translate(side * 5 / 16F, -2 / 16F, 0);
		AvatarRenderState a = player.avatarRenderState;
		if (!(dispatcher.getRenderer(a) instanceof AvatarRenderer<?> r)) return;
		Identifier skin = a.skin.body().texturePath();
		if (arm == HumanoidArm.RIGHT) r.renderRightHand(ps, out, light, skin, a.showRightSleeve);
		else r.renderLeftHand(ps, out, light, skin, a.showLeftSleeve);
	}

	/** A held item as one flat textured quad (its item texture). */
	private static void submitItemSprite(ItemStack item, PoseStack ps, SubmitNodeCollector out, int light) {
		Identifier id = BuiltInRegistries.ITEM.getKey(item.getItem());
		Identifier tex = Identifier.fromNamespaceAndPath(id.getNamespace(), "textures/item/" + id.getPath() + ".png");
		out.submitCustomGeometry(ps, RenderTypes.entityCutout(tex), (pose, vc) -> {
			float[][] c = { { -0.25F, -0.25F, 0, 1 }, { 0.25F, -0.25F, 1, 1 }, { 0.25F, 0.25F, 1, 0 }, { -0.25F, 0.25F, 0, 0 } };
			for (float[] v : c)
				vc.addVertex(pose, v[0], v[1], 0).setColor(-1).setUv(v[2], v[3]).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(pose, 0, 0, 1);
		});
	}
}
