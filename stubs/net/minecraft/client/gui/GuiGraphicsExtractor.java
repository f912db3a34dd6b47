// Stand-in for Minecraft's GuiGraphicsExtractor: plain, only what the mod calls. One per frame: it keeps
// what the HUD and the screen draw (texts with their position after the pose, filled rectangles),
// clipped to the scissor rectangle while one is set.
package net.minecraft.client.gui;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import net.minecraft.client.Minecraft;
import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;

public class GuiGraphicsExtractor {
	private final int guiWidth, guiHeight;
	private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
	private final Deque<int[]> scissors = new ArrayDeque<>();
	private final List<Text> texts = new ArrayList<>();
	private final List<Fill> fills = new ArrayList<>();

	public GuiGraphicsExtractor(Minecraft mc) {
		this.guiWidth = mc.getWindow().getGuiScaledWidth();
		this.guiHeight = mc.getWindow().getGuiScaledHeight();
	}

	public int guiWidth() { return guiWidth; }

	public int guiHeight() { return guiHeight; }

	public Matrix3x2fStack pose() { return pose; }

	public void enableScissor(int x0, int y0, int x1, int y1) {
		Vector2f a = pose.transformPosition(new Vector2f(x0, y0)), b = pose.transformPosition(new Vector2f(x1, y1));
		scissors.push(new int[]{(int) Math.min(a.x, b.x), (int) Math.min(a.y, b.y), (int) Math.max(a.x, b.x), (int) Math.max(a.y, b.y)});
	}

	public void disableScissor() {
		scissors.poll();
	}

	public void fill(int x0, int y0, int x1, int y1, int color) {
		fillGradient(x0, y0, x1, y1, color, color);
	}

	/** A rectangle shading from top to bottom color; kept when any of it is inside the scissor. */
	public void fillGradient(int x0, int y0, int x1, int y1, int top, int bottom) {
		Vector2f a = pose.transformPosition(new Vector2f(x0, y0)), b = pose.transformPosition(new Vector2f(x1, y1));
		float fx0 = Math.min(a.x, b.x), fy0 = Math.min(a.y, b.y), fx1 = Math.max(a.x, b.x), fy1 = Math.max(a.y, b.y);
		int[] s = scissors.peek();
		if (s != null) {
			fx0 = Math.max(fx0, s[0]);
			fy0 = Math.max(fy0, s[1]);
			fx1 = Math.min(fx1, s[2]);
			fy1 = Math.min(fy1, s[3]);
		}
		if (fx1 <= fx0 || fy1 <= fy0) return;
		fills.add(new Fill(fx0, fy0, fx1, fy1, top, bottom));
	}

	/** One line of text at (x, y); kept when its start is inside the scissor. */
	public void text(Font font, String text, int x, int y, int color, boolean shadow) {
		Vector2f at = pose.transformPosition(new Vector2f(x, y));
		int[] s = scissors.peek();
		if (s != null && (at.x < s[0] || at.x >= s[2] || at.y < s[1] || at.y >= s[3])) return;
		texts.add(new Text(text, at.x, at.y, color));
	}

	/** The texts drawn so far, in order. */
	public List<Text> texts() { return texts; }

	public List<Fill> fills() { return fills; }

	public record Text(String text, float x, float y, int color) {
	}

	public record Fill(float x0, float y0, float x1, float y1, int top, int bottom) {
	}
}
