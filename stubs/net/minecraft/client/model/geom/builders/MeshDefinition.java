// Stand-in for Minecraft's MeshDefinition: plain, only what the stand-in's meshes need (the root part of a mesh).
package net.minecraft.client.model.geom.builders;

import net.minecraft.client.model.geom.PartPose;

public final class MeshDefinition {
	private final PartDefinition root = new PartDefinition(CubeListBuilder.create(), PartPose.ZERO);

	public PartDefinition getRoot() { return root; }
}
