// Stand-in for Minecraft's ZombieRenderer: plain, draws zombies and husks with a humanoid model and their type's texture.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.zombie.Zombie;

public class ZombieRenderer extends LivingEntityRenderer<Zombie, HumanoidRenderState, HumanoidModel<HumanoidRenderState>> {
	public ZombieRenderer(EntityRendererProvider.Context context) {
		// Builds one plain humanoid mesh, unlike Minecraft, whose zombie renderer uses zombie
		// models for adults and babies.
		super(context, new HumanoidModel<>(LayerDefinition.create(HumanoidModel.createMesh(CubeDeformation.NONE), 64, 64).bakeRoot()), 0.5F);
	}

	@Override
	public HumanoidRenderState createRenderState() { return new HumanoidRenderState(); }

	@Override
	public Identifier getTextureLocation(HumanoidRenderState st) {
		return Identifier.fromNamespaceAndPath("minecraft", "textures/entity/zombie/" + EntityType.getKey(st.entityType).getPath() + ".png");
	}
}
