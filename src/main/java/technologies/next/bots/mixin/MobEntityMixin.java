package technologies.next.bots.mixin;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import technologies.next.bots.SpiderQuadEntity;

/** Hostile mobs that hunt iron golems also hunt spider-quads and manned
 *  cradles; spiders only do so in the dark. */
@Mixin(Mob.class)
public abstract class MobEntityMixin {

	/**
	 * The mob's own target selector, to which the extra hunt goals are added.
	 */
	@Shadow
	@Final
	protected GoalSelector targetSelector;

	/** Server-side only: the new goals take the priority of the mob's own
	 *  iron golem target goal; mobs without one are left alone. */
	@Inject(method = "<init>", at = @At("TAIL"))
	private void vectorbots$huntSpiderQuads(EntityType<? extends Mob> type, Level level, CallbackInfo ci) {
		// The cast is needed because the mixin class is not a Mob at compile time.
		Mob self = (Mob) (Object) this;
		// Client-side mobs are skipped, as are mobs not marked Enemy; only server-side enemies get
		// the new goals.
		if (level == null || level.isClientSide() || !(self instanceof Enemy)) return;
		// -1 means no iron golem goal has been found yet.
		int prio = -1;
		for (net.minecraft.world.entity.ai.goal.WrappedGoal pg : targetSelector.getAvailableGoals()) {
			// Only goals whose target type is exactly IronGolem match; a goal aimed at a supertype
			// does not.
			if (pg.getGoal() instanceof net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal<?> g
				&& ((technologies.next.bots.mixin.ActiveTargetGoalAccessor) g).vectorbots$getTargetClass() == net.minecraft.world.entity.animal.golem.IronGolem.class) {
				// The new goals reuse this priority, so they compete equally with golem hunting.
				prio = pg.getPriority();
				// The first matching goal found wins.
				break;
			}
		}
		// No golem goal means the mob does not hunt golems, so it gets no new goals either.
		if (prio < 0) return;
		// Spiders only seek targets while the light level is low; both
		// goals share this gate.
		net.minecraft.world.entity.ai.targeting.TargetingConditions.Selector gate =
			self instanceof net.minecraft.world.entity.monster.spider.Spider
				? (t, sl) -> self.getLightLevelDependentMagicValue() < 0.5f
				: null;
		// hunt: the quads themselves …
		targetSelector.addGoal(prio,
			new NearestAttackableTargetGoal<>(self, SpiderQuadEntity.class, 10, true, false, gate));
		// … and manned cradles.
		targetSelector.addGoal(prio,
			new technologies.next.bots.MannedCradleTargetGoal(self, gate));
	}
}
