// Stand-in for Minecraft's LocalPlayer: plain, only what the mod calls. The client's own player: same id
// and UUID as its server player, moved by the server (the client mirror); its input, rotation and sneak
// key go to the server. Messages shown to it go to the Gui; riding a jumping vehicle charges the jump bar.
package net.minecraft.client.player;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.PlayerRideableJumping;

public class LocalPlayer extends AbstractClientPlayer {
	private final Minecraft minecraft;
	public ClientInput input = new ClientInput();
	private int jumpRidingTicks;
	private float jumpRidingScale;

	public LocalPlayer(Minecraft minecraft, ClientLevel level, String name) {
		super(level, name);
		this.minecraft = minecraft;
	}

	@Override
	public void displayClientMessage(Component message, boolean overlay) {
		if (overlay) minecraft.gui.hud.setOverlayMessage(message, false);
		else minecraft.gui.addChat(message);
	}

	@Override
	public void tick() {
		input.tick(minecraft.options, minecraft.screen == null);
		setShiftKeyDown(input.keyPresses.shift());
		// Sprinting starts with the sprint key while walking forward and ends when forward movement stops.
		if (input.getMoveVector().y <= 0) setSprinting(false);
		else if (input.keyPresses.sprint() && !isShiftKeyDown()) setSprinting(true);
		xxa = input.getMoveVector().x;
		zza = input.getMoveVector().y;
		tickRidingJump();
		super.tick();
	}

	/** Holding jump on a vehicle that can jump charges it (full after 10 ticks); letting go jumps with that strength. */
	private void tickRidingJump() {
		if (getVehicle() instanceof PlayerRideableJumping v && v.canJump()) {
			if (input.keyPresses.jump()) {
				jumpRidingTicks++;
				jumpRidingScale = Math.min(1.0F, jumpRidingTicks / 10.0F);
				return;
			}
			if (jumpRidingTicks > 0 && minecraft.getConnection() != null) minecraft.getConnection().sendRidingJump(Math.round(jumpRidingScale * 100.0F));
		}
		jumpRidingTicks = 0;
		jumpRidingScale = 0.0F;
	}

	@Override
	public boolean inputMadeHere() { return true; }

	/** How far the riding jump is charged (0..1); the jump bar shows it. */
	public float getJumpRidingScale() {
		return jumpRidingScale;
	}
}
