// Stand-in for Minecraft's CameraRenderState: plain, only what the mod calls (the camera of one frame).
package net.minecraft.client.renderer.state.level;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

public class CameraRenderState {
	public Vec3 pos = Vec3.ZERO;
	/** Camera-local to world (local -Z looks forward, +X right, +Y up). */
	public Quaternionf orientation = new Quaternionf();
	public Matrix4f projectionMatrix = new Matrix4f();
	/** World (relative to pos) to camera-local: the inverse of orientation. */
	public Matrix4f viewRotationMatrix = new Matrix4f();
	public float fov;
}
