// Stand-in for Minecraft's InventoryScreen (E): plain, only what the stand-in needs to show item tooltips. The
// player's 36 slots in the game's layout (176x166, centred); the slot under the pointer shows its tooltip: the
// item's name, then the lines the item adds (appendHoverText). Items are not moved here.
package net.minecraft.client.gui.screens.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;

public class InventoryScreen extends Screen {
	private final Player player;

	public InventoryScreen(Player player) {
		super(Component.translatable("container.crafting"));
		this.player = player;
	}

	@Override
	public boolean isPauseScreen() { return false; }

	@Override
	public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
		super.extractRenderState(g, mouseX, mouseY, partialTick);
		int left = (width - 176) / 2, top = (height - 166) / 2;
		for (int i = 0; i < 36; i++) {
			int x = left + 8 + i % 9 * 18, y = top + (i < 9 ? 142 : 84 + (i / 9 - 1) * 18);
			g.fill(x, y, x + 16, y + 16, 0xFF8B8B8B);
			ItemStack stack = player.getInventory().getItem(i);
			if (stack.isEmpty() || mouseX < x || mouseX >= x + 16 || mouseY < y || mouseY >= y + 16) continue;
			List<Component> lines = new ArrayList<>(List.of(stack.getHoverName()));
			stack.getItem().appendHoverText(stack, Item.TooltipContext.EMPTY, TooltipDisplay.DEFAULT, lines::add, TooltipFlag.NORMAL);
			for (int l = 0; l < lines.size(); l++) g.text(font, lines.get(l).getString(), mouseX + 12, mouseY - 12 + l * 10, 0xFFFFFFFF, true);
		}
	}
}
