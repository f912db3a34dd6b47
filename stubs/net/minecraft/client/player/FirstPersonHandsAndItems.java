// Stand-in for Minecraft's FirstPersonHandsAndItems: plain, only what the mod calls (and the first-person
// renderer reads). The items shown in the hands: when the held item changes, the shown one is lowered and
// the new one raised (0.4 of the way per tick), unless shouldInstantlyReplaceVisibleItem says swap at once.
package net.minecraft.client.player;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

public class FirstPersonHandsAndItems {
	private final Minecraft minecraft;
	private ItemStack mainHandItem = ItemStack.EMPTY, offHandItem = ItemStack.EMPTY;
	private float mainHandHeight, oMainHandHeight, offHandHeight, oOffHandHeight;

	public FirstPersonHandsAndItems(Minecraft minecraft) {
		this.minecraft = minecraft;
	}

	public void tick() {
		LocalPlayer p = minecraft.player;
		if (p == null) return;
		oMainHandHeight = mainHandHeight;
		oOffHandHeight = offHandHeight;
		ItemStack main = p.getMainHandItem(), off = p.getOffhandItem();
		if (shouldInstantlyReplaceVisibleItem(mainHandItem, main, p)) mainHandItem = main;
		if (shouldInstantlyReplaceVisibleItem(offHandItem, off, p)) offHandItem = off;
		mainHandHeight += Mth.clamp((mainHandItem == main ? 1.0F : 0.0F) - mainHandHeight, -0.4F, 0.4F);
		offHandHeight += Mth.clamp((offHandItem == off ? 1.0F : 0.0F) - offHandHeight, -0.4F, 0.4F);
		if (mainHandHeight < 0.1F) mainHandItem = main;
		if (offHandHeight < 0.1F) offHandItem = off;
	}

	/** The shown stack may become the held one without lowering the hand: the same item with the same components. */
	private boolean shouldInstantlyReplaceVisibleItem(ItemStack shown, ItemStack held, LocalPlayer player) {
		return ItemStack.isSameItemSameComponents(shown, held);
	}

	public ItemStack mainHandItem() { return mainHandItem; }

	public ItemStack offHandItem() { return offHandItem; }

	public float mainHandHeight(float partialTick) { return Mth.lerp(partialTick, oMainHandHeight, mainHandHeight); }

	public float offHandHeight(float partialTick) { return Mth.lerp(partialTick, oOffHandHeight, offHandHeight); }
}
