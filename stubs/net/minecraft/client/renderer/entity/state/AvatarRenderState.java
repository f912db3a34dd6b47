// Stand-in for Minecraft's AvatarRenderState: plain, only what the mod calls.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.world.entity.player.PlayerSkin;

public class AvatarRenderState extends HumanoidRenderState {
	public int id;
	public PlayerSkin skin;
	public boolean showHat = true, showJacket = true, showLeftSleeve = true, showRightSleeve = true, showLeftPants = true, showRightPants = true;
}
