// Stand-in for Minecraft's ArmorStandRenderer: plain, only what the mod calls (armor stands with a humanoid stand model).
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.renderer.entity.state.ArmorStandRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.decoration.ArmorStand;

public class ArmorStandRenderer extends LivingEntityRenderer<ArmorStand, ArmorStandRenderState, HumanoidModel<ArmorStandRenderState>> {
	private static final Identifier TEXTURE = Identifier.fromNamespaceAndPath("minecraft", "textures/entity/armorstand/wood.png");

	public ArmorStandRenderer(EntityRendererProvider.Context context) {
		// Builds a plain humanoid mesh, unlike Minecraft, which draws armor stands with their own
		// armor stand model.
		super(context, new HumanoidModel<>(LayerDefinition.create(HumanoidModel.createMesh(CubeDeformation.NONE), 64, 64).bakeRoot()), 0.0F);
	}

	@Override
	public ArmorStandRenderState createRenderState() { return new ArmorStandRenderState(); }

	@Override
	public Identifier getTextureLocation(ArmorStandRenderState state) { return TEXTURE; }
}
