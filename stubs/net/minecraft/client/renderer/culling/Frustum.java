// Stand-in for Minecraft's Frustum: plain, only what the mod calls (the view volume of the camera, tested with joml).
package net.minecraft.client.renderer.culling;

import net.minecraft.world.phys.AABB;

import org.joml.FrustumIntersection;
import org.joml.Matrix4f;

public class Frustum {
	private final FrustumIntersection planes;
	private double camX, camY, camZ;

	/** view: world (relative to the camera) to view space; projection: view to clip space. */
	public Frustum(Matrix4f view, Matrix4f projection) {
		planes = new FrustumIntersection(new Matrix4f(projection).mul(view));
	}

	public void prepare(double camX, double camY, double camZ) {
		this.camX = camX;
		this.camY = camY;
		this.camZ = camZ;
	}

	public boolean isVisible(AABB box) {
		return planes.testAab((float) (box.minX - camX), (float) (box.minY - camY), (float) (box.minZ - camZ),
				(float) (box.maxX - camX), (float) (box.maxY - camY), (float) (box.maxZ - camZ));
	}
}
