// Stand-in for Minecraft's Gui: plain, only what the mod calls. The vanilla HUD parts the stand-in has:
// the action-bar message (shown 60 ticks) and the chat (lines shown 200 ticks); both are also printed to
// the console as [actionbar] / [chat] lines when they arrive.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.PlayerRideableJumping;

public class Gui {
	private static final int OVERLAY_TICKS = 60, CHAT_TICKS = 200, CHAT_LINES = 10;

	private final Minecraft minecraft;
	public final Hud hud = new Hud();
	private Component overlayMessage;
	private int overlayTime;
	private final List<ChatLine> chat = new ArrayList<>();
	private int ticks;

	public Gui(Minecraft minecraft) {
		this.minecraft = minecraft;
	}

	/** The open screen (null when none). */
	public Screen screen() {
		return minecraft.screen;
	}

	/** A chat message arrives. */
	public void addChat(Component message) {
		System.out.println("[chat] " + message.getString());
		chat.add(new ChatLine(message, ticks));
		if (chat.size() > 100) chat.remove(0);
	}

	public void tick() {
		ticks++;
		if (overlayTime > 0) overlayTime--;
	}

	/**
	 * Draws the riding jump bar (while on a vehicle that can jump), the action-bar message above the
	 * hotbar and the recent chat lines at the bottom left.
	 */
	public void extractRenderState(GuiGraphicsExtractor g, DeltaTracker deltaTracker) {
		Font font = minecraft.font;
		LocalPlayer p = minecraft.player;
		if (p != null && p.getVehicle() instanceof PlayerRideableJumping v && v.canJump()) {
			int x = g.guiWidth() / 2 - 91, y = g.guiHeight() - 29;
			g.fill(x, y, x + 182, y + 5, 0xFF303030);
			int w = (int) (p.getJumpRidingScale() * 182.0F);
			if (w > 0) g.fill(x, y, x + w, y + 5, 0xFF40A0FF);
		}
		if (overlayTime > 0 && overlayMessage != null) {
			String s = overlayMessage.getString();
			g.text(font, s, g.guiWidth() / 2 - font.width(s) / 2, g.guiHeight() - 68, 0xFFFFFFFF, true);
		}
		int y = g.guiHeight() - 48, shown = 0;
		for (int i = chat.size() - 1; i >= 0 && shown < CHAT_LINES; i--) {
			ChatLine line = chat.get(i);
			if (ticks - line.addedAt() >= CHAT_TICKS) break;
			g.text(font, line.message().getString(), 2, y, 0xFFFFFFFF, true);
			y -= font.lineHeight;
			shown++;
		}
	}

	private record ChatLine(Component message, int addedAt) {
	}

	public final class Hud {
		/** The HUD is hidden (F1). */
		public boolean isHidden() {
			return minecraft.options.hideGui;
		}

		/** Shows the message above the hotbar for a while. */
		public void setOverlayMessage(Component message, boolean animateColor) {
			System.out.println("[actionbar] " + message.getString());
			overlayMessage = message;
			overlayTime = OVERLAY_TICKS;
		}
	}
}
