// Stand-in for Minecraft's LevelRenderState: plain, only what the mod calls (the level's state of one frame).
package net.minecraft.client.renderer.state.level;

public class LevelRenderState {
	public final CameraRenderState cameraRenderState = new CameraRenderState();
}
