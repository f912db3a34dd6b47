// Stand-in for Minecraft's PlayerRenderState: plain, only what the mod calls (the local player's avatar state for the first-person pass).
package net.minecraft.client.renderer.state.level;

import net.minecraft.client.renderer.entity.state.AvatarRenderState;

public class PlayerRenderState {
	public AvatarRenderState avatarRenderState;
}
