package technologies.next.bots.mixin.client;

import net.minecraft.client.player.LocalPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LocalPlayer.class)
public abstract class ClientPlayerEntityMixin {

    // While riding a cradle, the riding jump bar shows the cradle's charge
    // progress at the current frame's partial tick.
    @Inject(method = "getJumpRidingScale", at = @At("HEAD"), cancellable = true)
    private void vectorbots$cradleCharge(CallbackInfoReturnable<Float> cir) {
        // In a cradle, vanilla's jump-bar value is replaced outright; other vehicles keep
        // vanilla's. The partial tick lets the bar fill smoothly between ticks.
        if (((LocalPlayer) (Object) this)
            .getVehicle() instanceof technologies.next.bots.CradleEntity c)
            cir.setReturnValue(c.chargeProgress(net.minecraft.client.Minecraft
                .getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false)));
    }
}
