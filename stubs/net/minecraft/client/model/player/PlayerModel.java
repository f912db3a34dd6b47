// Stand-in for Minecraft's PlayerModel: plain, only what the mod calls. The humanoid plus its outer layers (jacket, sleeves,
// pants as children of body, arms and legs), wide or slim arms.
package net.minecraft.client.model.player;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;

public class PlayerModel extends HumanoidModel<AvatarRenderState> {
	public final ModelPart jacket, leftSleeve, rightSleeve, leftPants, rightPants;

	/**
	 * The slim flag is ignored by this stub, unlike the real class, which keeps it.
	 */
	public PlayerModel(ModelPart root, boolean slim) {
		super(root);
		jacket = body.getChild("jacket");
		leftSleeve = leftArm.getChild("left_sleeve");
		rightSleeve = rightArm.getChild("right_sleeve");
		leftPants = leftLeg.getChild("left_pants");
		rightPants = rightLeg.getChild("right_pants");
	}

	public static MeshDefinition createMesh(CubeDeformation g, boolean slim) {
		MeshDefinition mesh = HumanoidModel.createMesh(g);
		PartDefinition r = mesh.getRoot();
		float aw = slim ? 3 : 4;
		CubeDeformation outer = g.extend(0.25f);
		// Both arms pivot at y 2 even when slim here; the real mesh pivots slim arms at y 2.5.
		PartDefinition ra = r.addOrReplaceChild("right_arm", CubeListBuilder.create().texOffs(40, 16).addBox(-aw + 1, -2, -2, aw, 12, 4, g), PartPose.offset(-5, 2, 0));
		PartDefinition la = r.addOrReplaceChild("left_arm", CubeListBuilder.create().texOffs(32, 48).addBox(-1, -2, -2, aw, 12, 4, g), PartPose.offset(5, 2, 0));
		ra.addOrReplaceChild("right_sleeve", CubeListBuilder.create().texOffs(40, 32).addBox(-aw + 1, -2, -2, aw, 12, 4, outer), PartPose.ZERO);
		la.addOrReplaceChild("left_sleeve", CubeListBuilder.create().texOffs(48, 48).addBox(-1, -2, -2, aw, 12, 4, outer), PartPose.ZERO);
		PartDefinition ll = r.addOrReplaceChild("left_leg", CubeListBuilder.create().texOffs(16, 48).addBox(-2, 0, -2, 4, 12, 4, g), PartPose.offset(1.9f, 12, 0));
		ll.addOrReplaceChild("left_pants", CubeListBuilder.create().texOffs(0, 48).addBox(-2, 0, -2, 4, 12, 4, outer), PartPose.ZERO);
		r.getChild("right_leg").addOrReplaceChild("right_pants", CubeListBuilder.create().texOffs(0, 32).addBox(-2, 0, -2, 4, 12, 4, outer), PartPose.ZERO);
		r.getChild("body").addOrReplaceChild("jacket", CubeListBuilder.create().texOffs(16, 32).addBox(-4, 0, -2, 8, 12, 4, outer), PartPose.ZERO);
		return mesh;
	}

	@Override
	public void setupAnim(AvatarRenderState st) {
		super.setupAnim(st);
		hat.visible = st.showHat;
		jacket.visible = st.showJacket;
		leftSleeve.visible = st.showLeftSleeve;
		rightSleeve.visible = st.showRightSleeve;
		leftPants.visible = st.showLeftPants;
		rightPants.visible = st.showRightPants;
	}
}
