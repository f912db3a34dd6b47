// Stand-in for Minecraft's WitherBoss: plain, only what the mod calls.
package net.minecraft.world.entity.boss.wither;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

public class WitherBoss extends Monster {
	private int invulnerableTicks;

	public WitherBoss(EntityType<? extends WitherBoss> type, Level level) {
		super(type, level);
	}

	public int getInvulnerableTicks() { return invulnerableTicks; }
}
