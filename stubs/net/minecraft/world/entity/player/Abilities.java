// Stand-in for Minecraft's player Abilities: plain, only what the mod calls.
package net.minecraft.world.entity.player;

public class Abilities {
	public boolean invulnerable, flying, mayfly, instabuild;
	public boolean mayBuild = true;
}
