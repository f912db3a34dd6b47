// Stand-in for Minecraft's TooltipDisplay: plain, only what the mod calls.
package net.minecraft.world.item.component;

public record TooltipDisplay() {
	public static final TooltipDisplay DEFAULT = new TooltipDisplay();
}
