// Stand-in for Minecraft's Enemy marker: plain, only what the mod calls.
package net.minecraft.world.entity.monster;

public interface Enemy {
}
