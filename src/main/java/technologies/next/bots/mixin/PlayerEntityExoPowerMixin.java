/*
 * Adds an int exo power field to every Player, exposes it through ExoPowerHolder, and persists it
 * in the player's save data under VectorBotsExoPower. Writing skips negative values, and reading
 * falls back to -1 when the key is absent. As a result, an unset value survives a save and reload
 * as -1.
 */
package technologies.next.bots.mixin;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import technologies.next.bots.exo.ExoPowerHolder;

@Mixin(Player.class)
public abstract class PlayerEntityExoPowerMixin implements ExoPowerHolder {

    @Unique
    private int vectorbots$exoPower = -1;

    @Override
    public int vectorbots$getExoPower() {
        return vectorbots$exoPower;
    }

    @Override
    public void vectorbots$setExoPower(int v) {
        this.vectorbots$exoPower = v;
    }

    @Inject(method = "addAdditionalSaveData", at = @At("TAIL"))
    private void vectorbots$writeExoPower(CompoundTag nbt, CallbackInfo ci) {
        // For example, 0 is saved, while -1 or any other negative value writes no key and reloads
        // as -1.
        if (vectorbots$exoPower >= 0) {
            nbt.m_128405_("VectorBotsExoPower", vectorbots$exoPower);
        }
    }

    // Tag type 3 is an int; a missing or mistyped value reads as -1.
    @Inject(method = "readAdditionalSaveData", at = @At("TAIL"))
    private void vectorbots$readExoPower(CompoundTag nbt, CallbackInfo ci) {
        vectorbots$exoPower = nbt.m_128425_("VectorBotsExoPower", 3)
                ? nbt.m_128451_("VectorBotsExoPower") : -1;
    }
}
