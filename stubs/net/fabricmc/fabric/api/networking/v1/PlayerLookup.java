// Stand-in for Fabric's PlayerLookup: plain, only what the mod calls.
package net.fabricmc.fabric.api.networking.v1;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class PlayerLookup {
	private PlayerLookup() {}

	/** The players tracking the entity: in the stand-in, every other player of its level. */
	public static Collection<ServerPlayer> tracking(Entity entity) {
		List<ServerPlayer> out = new ArrayList<>();
		if (entity.level() instanceof ServerLevel level)
			for (ServerPlayer p : level.players()) if (p != entity) out.add(p);
		return out;
	}

	/** The players of the level within radius of pos. */
	public static Collection<ServerPlayer> around(ServerLevel level, Vec3 pos, double radius) {
		List<ServerPlayer> out = new ArrayList<>();
		for (ServerPlayer p : level.players()) if (p.distanceToSqr(pos) <= radius * radius) out.add(p);
		return out;
	}
}
