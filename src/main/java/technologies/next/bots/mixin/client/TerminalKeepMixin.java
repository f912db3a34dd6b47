/*
 * Answers vanilla's first-person check on whether the held stack should replace the shown one
 * without animation, returning true when both stacks are terminals.
 */
package technologies.next.bots.mixin.client;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** Switching from one terminal stack to another replaces the shown item
 * instantly, without the re-equip animation. */
@Mixin(net.minecraft.client.player.FirstPersonHandsAndItems.class)
public abstract class TerminalKeepMixin {

	@org.spongepowered.asm.mixin.injection.Inject(method = "shouldInstantlyReplaceVisibleItem", at = @At("HEAD"), cancellable = true)
	private void vectorbots$terminalKeep(net.minecraft.world.item.ItemStack shown,
										 net.minecraft.world.item.ItemStack held,
										 net.minecraft.client.player.LocalPlayer p,
										 org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable<Boolean> cir) {
		// Any other pairing, including a null stack, falls through to vanilla's own answer.
		if (shown != null && held != null
			&& shown.is(technologies.next.bots.VectorBots.TERMINAL)
			&& held.is(technologies.next.bots.VectorBots.TERMINAL))
			cir.setReturnValue(Boolean.TRUE);
	}
}
