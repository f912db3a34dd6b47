// Stand-in for Minecraft's ToolMaterial: plain, only what the mod calls.
package net.minecraft.world.item;

public record ToolMaterial(float attackDamageBonus) {
	public static final ToolMaterial DIAMOND = new ToolMaterial(3.0F);
}
