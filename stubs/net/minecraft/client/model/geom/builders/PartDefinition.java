// Stand-in for Minecraft's PartDefinition: plain, only what the stand-in's meshes need (a part's boxes, rest pose and children).
package net.minecraft.client.model.geom.builders;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;

public final class PartDefinition {
	private final CubeListBuilder cubes;
	private final PartPose pose;
	private final Map<String, PartDefinition> children = new LinkedHashMap<>();

	PartDefinition(CubeListBuilder cubes, PartPose pose) {
		this.cubes = cubes;
		this.pose = pose;
	}

	/**
	 * Replacing a child here drops the old child's own children; the real class carries them over
	 * into the new part.
	 */
	public PartDefinition addOrReplaceChild(String name, CubeListBuilder cubes, PartPose pose) {
		PartDefinition p = new PartDefinition(cubes, pose);
		children.put(name, p);
		return p;
	}

	public PartDefinition getChild(String name) { return children.get(name); }

	ModelPart bake(int texW, int texH) {
		List<ModelPart.Cube> baked = cubes.cubes.stream()
				.map(c -> new ModelPart.Cube(c.u(), c.v(), c.x(), c.y(), c.z(), c.w(), c.h(), c.d(), c.grow().grow(), c.mirror(), texW, texH)).toList();
		Map<String, ModelPart> kids = new LinkedHashMap<>();
		children.forEach((n, p) -> kids.put(n, p.bake(texW, texH)));
		return new ModelPart(baked, kids, pose);
	}
}
