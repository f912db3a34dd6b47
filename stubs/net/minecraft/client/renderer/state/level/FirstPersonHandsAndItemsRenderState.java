// Stand-in for Minecraft's FirstPersonHandsAndItemsRenderState: plain, only what the stand-in's hand pass needs (items shown
// in each hand, their equip progress, the swing, the view bob).
package net.minecraft.client.renderer.state.level;

import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;

public class FirstPersonHandsAndItemsRenderState {
	public ItemStack mainHandItem = ItemStack.EMPTY, offHandItem = ItemStack.EMPTY;
	public float mainHandEquip, offHandEquip;
	public float attackAnim;
	/** Pitch now and a tick ago (the hands lag behind a quick look up or down). */
	public float xRot, xBob;
	public HumanoidArm mainArm = HumanoidArm.RIGHT;
	public int lightCoords;
}
