// Stand-in for Minecraft's ModelPart: plain, only what the mod calls. A posed part (offset in pixels, rotation in
// radians, scale) with box cubes and child parts; render() emits 6 quads per cube of every visible part.
package net.minecraft.client.model.geom;

import java.util.List;
import java.util.Map;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class ModelPart {
	public float x, y, z, xRot, yRot, zRot;
	public float xScale = 1, yScale = 1, zScale = 1;
	public boolean visible = true;
	private final List<Cube> cubes;
	private final Map<String, ModelPart> children;
	private final PartPose initialPose;

	public ModelPart(List<Cube> cubes, Map<String, ModelPart> children, PartPose initialPose) {
		this.cubes = cubes;
		this.children = children;
		this.initialPose = initialPose;
		resetPose();
	}

	/** Back to the rest pose (offset and rotation of the definition, scale 1). */
	public void resetPose() {
		x = initialPose.x();
		y = initialPose.y();
		z = initialPose.z();
		xRot = initialPose.xRot();
		yRot = initialPose.yRot();
		zRot = initialPose.zRot();
		xScale = yScale = zScale = 1;
	}

	public ModelPart getChild(String name) {
		ModelPart p = children.get(name);
		if (p == null) throw new IllegalArgumentException("No child part " + name);
		return p;
	}

	public Iterable<ModelPart> children() { return children.values(); }

	public void copyFrom(ModelPart o) {
		x = o.x;
		y = o.y;
		z = o.z;
		xRot = o.xRot;
		yRot = o.yRot;
		zRot = o.zRot;
		xScale = o.xScale;
		yScale = o.yScale;
		zScale = o.zScale;
	}

	/** Moves the pose into this part's frame: offset (pixels), rotation Z, Y, X, then scale. */
	public void translateAndRotate(PoseStack ps) {
		ps.translate(x / 16f, y / 16f, z / 16f);
		if (xRot != 0 || yRot != 0 || zRot != 0) ps.rotate(new Quaternionf().rotationZYX(zRot, yRot, xRot));
		if (xScale != 1 || yScale != 1 || zScale != 1) ps.scale(xScale, yScale, zScale);
	}

	/** Emits this part and its children (white); returns the number of boxes drawn. */
	public int render(PoseStack ps, VertexConsumer vc, int light, int overlay) {
		if (!visible) return 0;
		int n = 0;
		ps.pushPose();
		translateAndRotate(ps);
		PoseStack.Pose pose = ps.last();
		for (Cube c : cubes) {
			c.emit(pose, vc, light, overlay);
			n++;
		}
		for (ModelPart child : children.values()) n += child.render(ps, vc, light, overlay);
		ps.popPose();
		return n;
	}

	/** A box in pixel units with its six faces (4 corners each, uv in texture fractions). */
	public static final class Cube {
		private static final int[][] FACES = { { 1, 0, 4, 5 }, { 6, 7, 3, 2 }, { 4, 0, 2, 6 }, { 0, 1, 3, 2 }, { 1, 5, 7, 3 }, { 5, 4, 6, 7 } };
		private static final float[][] NORMALS = { { 0, -1, 0 }, { 0, 1, 0 }, { -1, 0, 0 }, { 0, 0, -1 }, { 1, 0, 0 }, { 0, 0, 1 } };
		private final Vector3f[] corners = new Vector3f[8];
		private final float[][] uv = new float[6][4];

		/** Box at (x, y, z) of size w×h×d grown by grow on each side; texture origin (u, v) in a texW×texH texture, box unwrap. */
		public Cube(int u, int v, float x, float y, float z, float w, float h, float d, float grow, boolean mirror, float texW, float texH) {
			float x0 = x - grow, y0 = y - grow, z0 = z - grow, x1 = x + w + grow, y1 = y + h + grow, z1 = z + d + grow;
			if (mirror) {
				float t = x0;
				x0 = x1;
				x1 = t;
			}
			for (int i = 0; i < 8; i++)
				corners[i] = new Vector3f((i & 1) == 0 ? x0 : x1, (i & 2) == 0 ? y0 : y1, (i & 4) == 0 ? z0 : z1);
			// faces: down, up, west, north, east, south; the unwrap rows: top row (down, up), side row (west, north, east, south)
			rect(0, u + d, v, u + d + w, v + d, texW, texH);
			rect(1, u + d + w, v, u + d + w + w, v + d, texW, texH);
			rect(2, u, v + d, u + d, v + d + h, texW, texH);
			rect(3, u + d, v + d, u + d + w, v + d + h, texW, texH);
			rect(4, u + d + w, v + d, u + d + w + d, v + d + h, texW, texH);
			rect(5, u + d + w + d, v + d, u + d + w + d + w, v + d + h, texW, texH);
		}

		private void rect(int face, float u0, float v0, float u1, float v1, float tw, float th) {
			uv[face] = new float[] { u0 / tw, v0 / th, u1 / tw, v1 / th };
		}

		void emit(PoseStack.Pose pose, VertexConsumer vc, int light, int overlay) {
			for (int f = 0; f < 6; f++) {
				float[] r = uv[f];
				float[][] cuv = { { r[2], r[1] }, { r[0], r[1] }, { r[0], r[3] }, { r[2], r[3] } };
				for (int k = 0; k < 4; k++) {
					Vector3f c = corners[FACES[f][k]];
					vc.addVertex(pose.pose(), c.x / 16f, c.y / 16f, c.z / 16f).setColor(-1).setUv(cuv[k][0], cuv[k][1]).setOverlay(overlay)
							.setLight(light).setNormal(pose, NORMALS[f][0], NORMALS[f][1], NORMALS[f][2]);
				}
			}
		}
	}
}
