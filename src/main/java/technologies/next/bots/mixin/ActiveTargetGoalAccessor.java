package technologies.next.bots.mixin;

import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Reads the {@code targetType} field of vanilla's nearest-target goal, so
 *  {@link MobEntityMixin} can tell which mobs hunt iron golems. */
@Mixin(NearestAttackableTargetGoal.class)
public interface ActiveTargetGoalAccessor {
	/**
	 * The name must match the vanilla field exactly; Mixin fails to apply if that field is not
	 * found.
	 */
	@Accessor("targetType")
	Class<?> vectorbots$getTargetClass();
}
