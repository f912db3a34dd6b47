// Stand-in for Mojang's VertexConsumer: plain, only what the mod calls (the per-vertex setters; the rest are defaults over them).
package com.mojang.blaze3d.vertex;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public interface VertexConsumer {
	VertexConsumer addVertex(float x, float y, float z);

	VertexConsumer setColor(int r, int g, int b, int a);

	VertexConsumer setColor(int argb);

	VertexConsumer setUv(float u, float v);

	/** Overlay coordinates. */
	VertexConsumer setUv1(int u, int v);

	/** Light coordinates. */
	VertexConsumer setUv2(int u, int v);

	VertexConsumer setNormal(float x, float y, float z);

	VertexConsumer setLineWidth(float width);

	default VertexConsumer addVertex(Matrix4f pose, float x, float y, float z) {
		Vector3f v = pose.transformPosition(x, y, z, new Vector3f());
		return addVertex(v.x, v.y, v.z);
	}

	default VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z) { return addVertex(pose.pose(), x, y, z); }

	default VertexConsumer setColor(float r, float g, float b, float a) {
		return setColor((int) (r * 255f), (int) (g * 255f), (int) (b * 255f), (int) (a * 255f));
	}

	default VertexConsumer setOverlay(int packed) { return setUv1(packed & 0xFFFF, packed >>> 16); }

	default VertexConsumer setLight(int packed) { return setUv2(packed & 0xFFFF, packed >>> 16); }

	default VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z) {
		Vector3f n = pose.normal().transform(x, y, z, new Vector3f()).normalize();
		return setNormal(n.x, n.y, n.z);
	}

	/** One whole vertex: position, ARGB color, uv, packed overlay and light, normal. */
	default void addVertex(float x, float y, float z, int argb, float u, float v, int overlay, int light, float nx, float ny, float nz) {
		addVertex(x, y, z).setColor(argb).setUv(u, v).setOverlay(overlay).setLight(light).setNormal(nx, ny, nz);
	}
}
