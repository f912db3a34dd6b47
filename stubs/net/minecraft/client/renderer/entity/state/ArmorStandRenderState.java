// Stand-in for Minecraft's ArmorStandRenderState: plain, only what the mod calls.
package net.minecraft.client.renderer.entity.state;

public class ArmorStandRenderState extends HumanoidRenderState {
}
