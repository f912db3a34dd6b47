/*
 * Lets the client run without capturing the mouse cursor, switched by a JVM system property.
 */
package technologies.next.bots.mixin.client;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** -Dvectorbots.nograb=true stops the client from grabbing the mouse. */
@Mixin(net.minecraft.client.MouseHandler.class)
public abstract class MouseHandlerNoGrabMixin {

	@org.spongepowered.asm.mixin.injection.Inject(method = "grabMouse",
		at = @At("HEAD"), cancellable = true)
	private void vectorbots$noGrab(org.spongepowered.asm.mixin.injection.callback.CallbackInfo ci) {
		// The property is read on every grab; it counts as set only when its value is "true",
		// ignoring case.
		if (Boolean.getBoolean("vectorbots.nograb")) ci.cancel();
	}
}
