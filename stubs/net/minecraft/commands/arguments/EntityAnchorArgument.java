// Stand-in for Minecraft's EntityAnchorArgument: the point of an entity a look is aimed from.
package net.minecraft.commands.arguments;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public final class EntityAnchorArgument {
	private EntityAnchorArgument() {}

	public enum Anchor {
		FEET, EYES;

		public Vec3 apply(Entity e) {
			return this == EYES ? e.getEyePosition() : e.position();
		}
	}
}
