// Stand-in for Minecraft's CollisionContext: plain, only what the mod calls. No stand-in shape
// depends on who asks, so every context is the same.
package net.minecraft.world.phys.shapes;

import net.minecraft.world.entity.Entity;

public final class CollisionContext {
	private static final CollisionContext ANY = new CollisionContext();

	private CollisionContext() {}

	public static CollisionContext empty() { return ANY; }
	public static CollisionContext of(Entity entity) { return ANY; }
}
