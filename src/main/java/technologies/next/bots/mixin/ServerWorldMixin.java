package technologies.next.bots.mixin;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Particles beyond vanilla's send range of a player (32 blocks, 512 when
 *  forced) are still sent when they are within that range of the
 *  player's remote view. The packet goes straight to the player's
 *  connection. */
@Mixin(ServerLevel.class)
public abstract class ServerWorldMixin {

	@Inject(method = "sendParticles(Lnet/minecraft/server/level/ServerPlayer;ZDDDLnet/minecraft/network/protocol/Packet;)Z",
		at = @At("HEAD"), cancellable = true)
	private void vectorbots$remoteEyes(ServerPlayer p, boolean force, double x, double y, double z,
									   net.minecraft.network.protocol.Packet<?> packet,
									   CallbackInfoReturnable<Boolean> cir) {
		// Players in other dimensions are handled by vanilla.
		if (p.level() != (Object) this) return; // other dimension: vanilla's lane
		// These are the same ranges vanilla applies.
		double r = force ? 512.0 : 32.0;
		// Within range of the body, vanilla sends the packet itself, so nothing is done here.
		if (p.blockPosition().closerToCenterThan(
			new net.minecraft.world.phys.Vec3(x, y, z), r)) return; // vanilla delivers normally
		// Out of range and not near any remote view: vanilla runs and sends nothing.
		if (technologies.next.bots.RemoteAudience.near(p, x, y, z, r)) {
			p.connection.send(packet); // direct to the player's connection
			// Returning true here cancels vanilla, so the packet is not sent a second time.
			cir.setReturnValue(true);
		}
	}
}
