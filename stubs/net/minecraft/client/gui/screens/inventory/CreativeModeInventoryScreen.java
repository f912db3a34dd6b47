// Stand-in for Minecraft's CreativeModeInventoryScreen: plain, only what the stand-in needs to show the creative tabs.
// The registered tabs in a row of 28x28 tabs above the panel; a click on one selects it, which builds its items (the
// tab's generator). The selected tab's title, then its items in rows of 9 slots, each drawn as its item id with the
// components set on the stack as give takes them. Items are not taken out here.
package net.minecraft.client.gui.screens.inventory;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;

public class CreativeModeInventoryScreen extends Screen {
	private final List<CreativeModeTab> tabs = new ArrayList<>();
	private CreativeModeTab selected;
	private List<ItemStack> items = List.of();

	public CreativeModeInventoryScreen() {
		super(Component.empty());
		BuiltInRegistries.CREATIVE_MODE_TAB.forEach(tabs::add);
		if (!tabs.isEmpty()) select(tabs.get(0));
	}

	private void select(CreativeModeTab tab) {
		selected = tab;
		items = tab.getDisplayItems();
	}

	@Override
	public boolean isPauseScreen() { return false; }

	@Override
	public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
		super.extractRenderState(g, mouseX, mouseY, partialTick);
		int left = (width - 195) / 2, top = (height - 136) / 2;
		for (int i = 0; i < tabs.size(); i++) {
			g.fill(left + i * 29, top - 28, left + i * 29 + 28, top, tabs.get(i) == selected ? 0xFFC6C6C6 : 0xFF8B8B8B);
			g.text(font, tabs.get(i).getDisplayName().getString(), left + i * 29 + 4, top - 18, 0xFFFFFFFF, true);
		}
		if (selected != null) g.text(font, selected.getDisplayName().getString(), left + 8, top + 6, 0xFF404040, false);
		for (int i = 0; i < items.size(); i++) {
			int x = left + 9 + i % 9 * 18, y = top + 18 + i / 9 * 18;
			g.fill(x, y, x + 16, y + 16, 0xFF8B8B8B);
			g.text(font, name(items.get(i)), x, y + 4, 0xFFFFFFFF, true);
		}
	}

	@Override
	public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
		int left = (width - 195) / 2, top = (height - 136) / 2, i = (int) Math.floor((event.x() - left) / 29);
		if (event.y() < top - 28 || event.y() >= top || i < 0 || i >= tabs.size()) return super.mouseClicked(event, doubleClick);
		select(tabs.get(i));
		return true;
	}

	/** The item id, then [component=value,...] for the components that differ from the item's own. */
	private static String name(ItemStack stack) {
		List<String> set = new ArrayList<>();
		ItemStack plain = new ItemStack(stack.getItem());
		for (DataComponentType<?> t : BuiltInRegistries.DATA_COMPONENT_TYPE)
			if (!Objects.equals(stack.get(t), plain.get(t))) set.add(BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(t) + "=" + stack.get(t));
		return BuiltInRegistries.ITEM.getKey(stack.getItem()) + (set.isEmpty() ? "" : "[" + String.join(",", set) + "]");
	}
}
