// Stand-in for Mojang's PoseStack: plain, only what the mod calls (a stack of position + normal matrices, joml).
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionfc;

/**
 * Only the calls shown here exist; Mojang's setIdentity, for one, is absent from this stub.
 */
public class PoseStack {
	private final ArrayDeque<Pose> stack = new ArrayDeque<>();

	public PoseStack() {
		stack.push(new Pose(new Matrix4f(), new Matrix3f()));
	}

	public static final class Pose {
		private final Matrix4f pose;
		private final Matrix3f normal;

		Pose(Matrix4f pose, Matrix3f normal) {
			this.pose = pose;
			this.normal = normal;
		}

		public Matrix4f pose() { return pose; }

		public Matrix3f normal() { return normal; }

		public Pose copy() { return new Pose(new Matrix4f(pose), new Matrix3f(normal)); }
	}

	public void pushPose() { stack.push(stack.peek().copy()); }

	public void popPose() {
		if (stack.size() == 1) throw new IllegalStateException("PoseStack popped below its root");
		stack.pop();
	}

	public Pose last() { return stack.peek(); }

	public void translate(double x, double y, double z) { last().pose.translate((float) x, (float) y, (float) z); }

	public void scale(float x, float y, float z) {
		Pose p = last();
		p.pose.scale(x, y, z);
		if (x == y && y == z) {
			if (x < 0) p.normal.scale(-1);
			return;
		}
		p.normal.scale(1f / x, 1f / y, 1f / z);
		float det = Math.abs(p.normal.determinant());
		if (det > 0) p.normal.scale((float) (1.0 / Math.cbrt(det)));
	}

	public void rotate(Quaternionfc q) {
		Pose p = last();
		p.pose.rotate(q);
		p.normal.rotate(q);
	}

	public void mulPose(Quaternionfc q) { rotate(q); }
}
