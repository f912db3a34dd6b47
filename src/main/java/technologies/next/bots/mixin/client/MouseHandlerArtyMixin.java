package technologies.next.bots.mixin.client;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import technologies.next.bots.client.ArtyView;

/** In the artillery view the mouse steers the aim point instead of turning the player. */
@Mixin(net.minecraft.client.MouseHandler.class)
public abstract class MouseHandlerArtyMixin {

	@Shadow
	private double accumulatedDX;

	@Shadow
	private double accumulatedDY;

	@Inject(method = "turnPlayer", at = @At("HEAD"), cancellable = true)
	private void vectorbots$artyAim(CallbackInfo ci) {
		if (!ArtyView.on()) return;
		// The raw deltas go to the view and are used up, as a turn would use them.
		ArtyView.mouse(accumulatedDX, accumulatedDY);
		accumulatedDX = 0;
		accumulatedDY = 0;
		ci.cancel();
	}
}
