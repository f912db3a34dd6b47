// Stand-in for Minecraft's HumanoidRenderState: plain, only what the mod calls (walk animation, swing, worn items).
package net.minecraft.client.renderer.entity.state;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

public class HumanoidRenderState extends LivingEntityRenderState {
	public float walkAnimationPos, walkAnimationSpeed;
	public float attackTime;
	public final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
}
