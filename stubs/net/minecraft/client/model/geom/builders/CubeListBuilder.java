// Stand-in for Minecraft's CubeListBuilder: plain, only what the stand-in's meshes need (boxes with texture offsets).
package net.minecraft.client.model.geom.builders;

import java.util.ArrayList;
import java.util.List;

public final class CubeListBuilder {
	record CubeDef(int u, int v, float x, float y, float z, float w, float h, float d, CubeDeformation grow, boolean mirror) {}

	final List<CubeDef> cubes = new ArrayList<>();
	private int u, v;
	private boolean mirror;

	public static CubeListBuilder create() { return new CubeListBuilder(); }

	public CubeListBuilder texOffs(int u, int v) {
		this.u = u;
		this.v = v;
		return this;
	}

	public CubeListBuilder mirror() {
		mirror = true;
		return this;
	}

	public CubeListBuilder addBox(float x, float y, float z, float w, float h, float d, CubeDeformation grow) {
		cubes.add(new CubeDef(u, v, x, y, z, w, h, d, grow, mirror));
		return this;
	}
}
