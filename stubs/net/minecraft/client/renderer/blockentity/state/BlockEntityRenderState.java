// Stand-in for Minecraft's BlockEntityRenderState: plain, only what the mod calls.
package net.minecraft.client.renderer.blockentity.state;

import net.minecraft.client.renderer.LightTexture;

public class BlockEntityRenderState {
	public int lightCoords = LightTexture.FULL_BRIGHT;
}
