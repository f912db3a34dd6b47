// Stand-in for Minecraft's BooleanOp: plain, only what the mod calls (AND).
package net.minecraft.world.phys.shapes;

public enum BooleanOp {
	AND
}
