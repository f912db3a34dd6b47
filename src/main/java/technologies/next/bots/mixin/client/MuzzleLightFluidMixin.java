package technologies.next.bots.mixin.client;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Muzzle flashes light fluids: the dynamic light raises the block light
 * of vanilla's packed value, never lowers it. */
@Mixin(net.minecraft.client.renderer.block.FluidRenderer.class)
public abstract class MuzzleLightFluidMixin {

	@Inject(method = "getLightCoords", at = @At("RETURN"), cancellable = true)
	private void vectorbots$muzzleLight(
		net.minecraft.client.renderer.block.BlockAndTintGetter world,
		net.minecraft.core.BlockPos pos,
		CallbackInfoReturnable<Integer> cir) {
		// This cheap check comes first, so the per-position lookup is skipped while no flash is
		// active.
		if (!technologies.next.bots.client.MuzzleLight.any()) return;
		int dyn = technologies.next.bots.client.MuzzleLight.at(pos.getX(), pos.getY(), pos.getZ());
		// no muzzle light at this position
		if (dyn <= 0) return;
		// Only the block-light part changes; sky light is kept. For example, block 7 with a flash
		// of 12 becomes 12, while a flash of 5 leaves it at 7.
		int packed = cir.getReturnValueI();
		// only replace the block light when the flash is brighter
		if (dyn > net.minecraft.util.LightCoordsUtil.block(packed))
			cir.setReturnValue(net.minecraft.util.LightCoordsUtil.withBlock(packed, dyn));
	}
}
