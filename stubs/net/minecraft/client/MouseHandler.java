// Stand-in for Minecraft's MouseHandler: plain, only what the mod calls. The buttons held, the pointer
// position (GUI coordinates), whether the game holds the mouse (grabbed while no screen is open) and the
// raw movement accumulated since the last frame, which turns the player.
package net.minecraft.client;

public class MouseHandler {
	private final boolean[] buttons = new boolean[8];
	private double guiX, guiY;
	private boolean mouseGrabbed;
	private double accumulatedDX, accumulatedDY;

	public boolean isLeftPressed() { return buttons[0]; }

	public boolean isRightPressed() { return buttons[1]; }

	public boolean isMiddlePressed() { return buttons[2]; }

	/** The stand-in's mouse: a button goes down or up. */
	public void setButton(int button, boolean down) {
		if (button >= 0 && button < buttons.length) buttons[button] = down;
	}

	public void moveTo(double x, double y) {
		guiX = x;
		guiY = y;
	}

	public double guiX() { return guiX; }

	public double guiY() { return guiY; }

	/** The game takes the mouse (no pointer): called when the last screen closes. */
	public void grabMouse() {
		mouseGrabbed = true;
	}

	/** Gives the pointer back (a screen opened). */
	public void releaseMouse() {
		mouseGrabbed = false;
	}

	public boolean isMouseGrabbed() { return mouseGrabbed; }

	/** The stand-in's mouse moves by raw units; only a grabbed mouse turns the player. */
	public void move(double dx, double dy) {
		if (!mouseGrabbed) return;
		accumulatedDX += dx;
		accumulatedDY += dy;
	}

	/** Once a frame: the movement accumulated since the last frame turns the player. */
	public void turnPlayer() {
		Minecraft mc = Minecraft.getInstance();
		if (mc.player != null) mc.player.turn(accumulatedDX, accumulatedDY);
		accumulatedDX = 0;
		accumulatedDY = 0;
	}
}
