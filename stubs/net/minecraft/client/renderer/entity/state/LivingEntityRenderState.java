// Stand-in for Minecraft's LivingEntityRenderState: plain, only what the stand-in's living renderers need.
package net.minecraft.client.renderer.entity.state;

public class LivingEntityRenderState extends EntityRenderState {
	public float bodyRot, yRot, xRot;
	public float scale = 1;
	public float deathTime;
	public boolean hasRedOverlay;
	public boolean isCrouching;
}
