// Stand-in for Minecraft's HumanoidModel: plain, only what the mod calls. Head, hat, body, arms and legs of a 64x64 humanoid
// skin; setupAnim poses them from the render state (look, walk swing, attack swing, crouch).
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.util.Mth;

/**
 * Builds a 64x64 humanoid mesh, and its pose matches Minecraft's for the head look and the crouch
 * offsets. The walk swing differs: here it is one sine of walkAnimationPos times 0.6 times the
 * walk speed, with the arms at plus and minus that swing and the legs at 1.4 times it; Minecraft's
 * HumanoidModel uses cosines and also poses held items, riding and swimming.
 */
public class HumanoidModel<S extends HumanoidRenderState> extends EntityModel<S> {
	public final ModelPart head, hat, body, rightArm, leftArm, rightLeg, leftLeg;

	public HumanoidModel(ModelPart root) {
		super(root);
		head = root.getChild("head");
		hat = root.getChild("hat");
		body = root.getChild("body");
		rightArm = root.getChild("right_arm");
		leftArm = root.getChild("left_arm");
		rightLeg = root.getChild("right_leg");
		leftLeg = root.getChild("left_leg");
	}

	/** The humanoid mesh: pixel units, y down, origin at the neck. */
	public static MeshDefinition createMesh(CubeDeformation g) {
		MeshDefinition mesh = new MeshDefinition();
		PartDefinition r = mesh.getRoot();
		r.addOrReplaceChild("head", CubeListBuilder.create().texOffs(0, 0).addBox(-4, -8, -4, 8, 8, 8, g), PartPose.ZERO);
		r.addOrReplaceChild("hat", CubeListBuilder.create().texOffs(32, 0).addBox(-4, -8, -4, 8, 8, 8, g.extend(0.5f)), PartPose.ZERO);
		r.addOrReplaceChild("body", CubeListBuilder.create().texOffs(16, 16).addBox(-4, 0, -2, 8, 12, 4, g), PartPose.ZERO);
		r.addOrReplaceChild("right_arm", CubeListBuilder.create().texOffs(40, 16).addBox(-3, -2, -2, 4, 12, 4, g), PartPose.offset(-5, 2, 0));
		r.addOrReplaceChild("left_arm", CubeListBuilder.create().texOffs(40, 16).mirror().addBox(-1, -2, -2, 4, 12, 4, g), PartPose.offset(5, 2, 0));
		r.addOrReplaceChild("right_leg", CubeListBuilder.create().texOffs(0, 16).addBox(-2, 0, -2, 4, 12, 4, g), PartPose.offset(-1.9f, 12, 0));
		r.addOrReplaceChild("left_leg", CubeListBuilder.create().texOffs(0, 16).mirror().addBox(-2, 0, -2, 4, 12, 4, g), PartPose.offset(1.9f, 12, 0));
		return mesh;
	}

	@Override
	public void setupAnim(S st) {
		super.setupAnim(st);
		head.yRot = st.yRot * Mth.DEG_TO_RAD;
		head.xRot = st.xRot * Mth.DEG_TO_RAD;
		float swing = Mth.sin(st.walkAnimationPos * 0.6f) * st.walkAnimationSpeed;
		rightArm.xRot = swing;
		leftArm.xRot = -swing;
		rightLeg.xRot = -1.4f * swing;
		leftLeg.xRot = 1.4f * swing;
		if (st.attackTime > 0) {
			float a = Mth.sin(st.attackTime * Mth.PI);
			rightArm.xRot -= 1.2f * a;
			body.yRot = 0.3f * a;
		}
		if (st.isCrouching) {
			body.xRot = 0.5f;
			rightArm.xRot += 0.4f;
			leftArm.xRot += 0.4f;
			rightLeg.z = leftLeg.z = 4;
			rightLeg.y = leftLeg.y = 12.2f;
			head.y = 4.2f;
			body.y = rightArm.y = leftArm.y = 3.2f;
			rightArm.y += 2;
			leftArm.y += 2;
		}
		hat.copyFrom(head);
	}
}
