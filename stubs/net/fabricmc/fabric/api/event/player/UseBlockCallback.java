// Stand-in for Fabric's UseBlockCallback: plain, only what the mod calls. Fired at the start of the
// player's use-on-block; the first result other than PASS ends the chain and replaces the vanilla handling.
package net.fabricmc.fabric.api.event.player;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

@FunctionalInterface
public interface UseBlockCallback {
	Event<UseBlockCallback> EVENT = EventFactory.createArrayBacked(UseBlockCallback.class, ls -> (player, world, hand, hit) -> {
		for (UseBlockCallback l : ls) {
			InteractionResult r = l.interact(player, world, hand, hit);
			if (r != InteractionResult.PASS) return r;
		}
		return InteractionResult.PASS;
	});

	InteractionResult interact(Player player, Level world, InteractionHand hand, BlockHitResult hitResult);
}
