// Stand-in for Minecraft's GoalSelector: plain, only what the mod calls (priorities and flag locks).
package net.minecraft.world.entity.ai.goal;

import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GoalSelector {
	private final Set<WrappedGoal> availableGoals = new LinkedHashSet<>();
	private final Map<Goal.Flag, WrappedGoal> lockedFlags = new EnumMap<>(Goal.Flag.class);

	public void addGoal(int priority, Goal goal) {
		availableGoals.add(new WrappedGoal(priority, goal));
	}

	public Set<WrappedGoal> getAvailableGoals() { return availableGoals; }

	/**
	 * Stops running goals that can't continue, starts usable goals whose flags are free or held by
	 * an interruptable goal of lower priority (a higher number), then ticks the running ones.
	 */
	public void tick() {
		for (WrappedGoal w : availableGoals)
			if (w.isRunning() && !w.canContinueToUse()) w.stop();
		lockedFlags.values().removeIf(w -> !w.isRunning());
		for (WrappedGoal w : List.copyOf(availableGoals)) {
			if (w.isRunning() || !flagsFree(w) || !w.canUse()) continue;
			for (Goal.Flag f : w.getFlags()) {
				WrappedGoal old = lockedFlags.get(f);
				if (old != null) old.stop();
				lockedFlags.put(f, w);
			}
			w.start();
		}
		for (WrappedGoal w : List.copyOf(availableGoals))
			if (w.isRunning()) w.tick();
	}

	private boolean flagsFree(WrappedGoal w) {
		for (Goal.Flag f : w.getFlags()) {
			WrappedGoal holder = lockedFlags.get(f);
			if (holder != null && holder.isRunning() && !holder.canBeReplacedBy(w)) return false;
		}
		return true;
	}
}
