// Stand-in for Minecraft's ProjectileUtil: plain, only what the mod calls.
package net.minecraft.world.entity.projectile;

import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

public final class ProjectileUtil {
	private ProjectileUtil() {}

	/** A projectile's hit: the nearest entity in area whose box (grown by 0.3 and its pick radius) the segment crosses. */
	@Nullable
	public static EntityHitResult getEntityHitResult(Level level, Entity projectile, Vec3 from, Vec3 to, AABB area, Predicate<Entity> filter) {
		return nearest(level, projectile, from, to, area, filter, 0.3, Double.MAX_VALUE);
	}

	/** A look or hitscan from the shooter: the nearest entity within maxDistSq whose box (grown by its pick radius) the segment crosses. */
	@Nullable
	public static EntityHitResult getEntityHitResult(Entity shooter, Vec3 from, Vec3 to, AABB area, Predicate<Entity> filter, double maxDistSq) {
		return nearest(shooter.level(), shooter, from, to, area, filter, 0.0, maxDistSq);
	}

	@Nullable
	private static EntityHitResult nearest(Level level, Entity self, Vec3 from, Vec3 to, AABB area, Predicate<Entity> filter,
			double margin, double maxDistSq) {
		double best = maxDistSq;
		EntityHitResult hit = null;
		for (Entity e : level.getEntities(self, area, filter)) {
			AABB box = e.getBoundingBox().inflate(margin + e.getPickRadius());
			Optional<Vec3> p = box.contains(from) ? Optional.of(from) : box.clip(from, to);
			if (p.isEmpty()) continue;
			double d = from.distanceToSqr(p.get());
			if (hit == null ? d <= best : d < best) {
				best = d;
				hit = new EntityHitResult(e, p.get());
			}
		}
		return hit;
	}
}
