// Stand-in for Minecraft's ClientInput: plain, only what the mod calls. The movement keys held this tick
// and the move vector they give (x strafe, y forward); the console's `move` adds its own amounts.
package net.minecraft.client.player;

import net.minecraft.client.Options;
import net.minecraft.world.phys.Vec2;

public class ClientInput {
	public Input keyPresses = Input.EMPTY;
	private Vec2 moveVector = Vec2.ZERO;
	private float forward, strafe;
	private boolean jump;

	/** The console's `move` amounts, held until changed. */
	public void setConsoleMove(float forward, float strafe, boolean jump) {
		this.forward = forward;
		this.strafe = strafe;
		this.jump = jump;
	}

	/** Reads the keys (ignored while keysFree is false) and the console's movement. */
	public void tick(Options o, boolean keysFree) {
		boolean f = forward > 0 || keysFree && o.keyUp.isDown(), b = forward < 0 || keysFree && o.keyDown.isDown();
		boolean l = strafe > 0 || keysFree && o.keyLeft.isDown(), r = strafe < 0 || keysFree && o.keyRight.isDown();
		keyPresses = new Input(f, b, l, r, jump || keysFree && o.keyJump.isDown(), keysFree && o.keyShift.isDown(), keysFree && o.keySprint.isDown());
		float fwd = forward != 0 ? forward : (f ? 1 : 0) - (b ? 1 : 0);
		float side = strafe != 0 ? strafe : (l ? 1 : 0) - (r ? 1 : 0);
		moveVector = new Vec2(side, fwd);
	}

	public Vec2 getMoveVector() { return moveVector; }

	public record Input(boolean forward, boolean backward, boolean left, boolean right, boolean jump, boolean shift, boolean sprint) {
		public static final Input EMPTY = new Input(false, false, false, false, false, false, false);
	}
}
