// Stand-in for Minecraft's Avatar: plain, only what the mod calls (a living entity drawn with the player model).
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public abstract class Avatar extends LivingEntity {
	protected Avatar(EntityType<? extends LivingEntity> type, Level level) {
		super(type, level);
	}
}
