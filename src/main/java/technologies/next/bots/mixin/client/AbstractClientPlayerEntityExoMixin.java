package technologies.next.bots.mixin.client;

import net.minecraft.client.player.AbstractClientPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** While the exo-frame is worn, the player's skin is replaced by the
 *  head-less exo skin on the wide model, keeping the elytra texture and
 *  the secure flag. */
@Mixin(AbstractClientPlayer.class)
public abstract class AbstractClientPlayerEntityExoMixin {

	/** Exo skin textures; the head-less one is the one worn. */
	@Unique
	private static final net.minecraft.core.ClientAsset.Texture VECTORBOTS$SKIN =
		new net.minecraft.core.ClientAsset.ResourceTexture(
			technologies.next.bots.exo.ExoItems.SKIN,
			technologies.next.bots.exo.ExoItems.SKIN);
	/**
	 * The texture's asset id and its path are the same identifier.
	 */
	@Unique
	private static final net.minecraft.core.ClientAsset.Texture VECTORBOTS$SKIN_NOHEAD =
		new net.minecraft.core.ClientAsset.ResourceTexture(
			technologies.next.bots.exo.ExoItems.SKIN_NOHEAD,
			technologies.next.bots.exo.ExoItems.SKIN_NOHEAD);

	/**
	 * RETURN: vanilla's skin is built first, so its elytra texture and secure flag can be copied
	 * over.
	 */
	@Inject(method = "getSkin", at = @At("RETURN"), cancellable = true)
	private void vectorbots$exoSkin(CallbackInfoReturnable<net.minecraft.world.entity.player.PlayerSkin> cir) {
		AbstractClientPlayer me = (AbstractClientPlayer) (Object) this;
		// When the suit is not worn, vanilla's skin is returned unchanged.
		if (technologies.next.bots.exo.ExoItems.worn(me)) {
			var o = cir.getReturnValue();
			// The cape is dropped (null), and the wide model is forced whatever vanilla picked.
			// Only the elytra and secure flag are carried over from the original skin.
			cir.setReturnValue(new net.minecraft.world.entity.player.PlayerSkin(
				VECTORBOTS$SKIN_NOHEAD, null, o.elytra(),
				net.minecraft.world.entity.player.PlayerModelType.WIDE, o.secure()));
		}
	}
}
