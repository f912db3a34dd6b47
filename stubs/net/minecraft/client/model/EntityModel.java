// Stand-in for Minecraft's EntityModel: plain, only what the stand-in's renderers need (a root part posed from a render state).
package net.minecraft.client.model;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.EntityRenderState;

public abstract class EntityModel<S extends EntityRenderState> {
	protected final ModelPart root;
	private final List<ModelPart> allParts = new ArrayList<>();

	protected EntityModel(ModelPart root) {
		this.root = root;
		collect(root);
	}

	private void collect(ModelPart p) {
		allParts.add(p);
		for (ModelPart c : p.children()) collect(c);
	}

	public ModelPart root() { return root; }

	/** Every part back to its rest pose (and visible). */
	public void resetPose() {
		for (ModelPart p : allParts) {
			p.resetPose();
			p.visible = true;
		}
	}

	public void setupAnim(S state) { resetPose(); }
}
