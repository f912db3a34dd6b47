// Stand-in for Minecraft's Font: plain, only what the mod calls. A fixed-width font: every character is
// 6 units wide (5 of glyph, 1 of spacing), lines are 9 high; world text is one textured quad per glyph.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import org.joml.Matrix4f;

public class Font {
	public static final int ADVANCE = 6;
	public static final Identifier ATLAS = Identifier.fromNamespaceAndPath("minecraft", "font/default");
	public final int lineHeight = 9;

	public int width(String text) {
		return text.length() * ADVANCE;
	}

	public int width(FormattedCharSequence text) {
		return width(text.text());
	}

	/** The longest start of text that fits in maxWidth. */
	public String plainSubstrByWidth(String text, int maxWidth) {
		return text.substring(0, Math.max(0, Math.min(text.length(), maxWidth / ADVANCE)));
	}

	/**
	 * Draws a line of world text in the pose: one quad per non-space glyph (and a second, offset and
	 * darkened, with shadow). Returns the x after the text.
	 */
	public float drawInBatch(String text, float x, float y, int color, boolean shadow, Matrix4f pose, MultiBufferSource buffers,
			DisplayMode mode, int backgroundColor, int light) {
		VertexConsumer vc = buffers.getBuffer(RenderTypes.text(ATLAS));
		if (shadow) glyphs(vc, text, x + 1, y + 1, (color & 0xFF000000) | (color & 0xFCFCFC) >> 2, pose, light);
		glyphs(vc, text, x, y, color, pose, light);
		return x + width(text);
	}

	private static void glyphs(VertexConsumer vc, String text, float x, float y, int color, Matrix4f pose, int light) {
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			float x0 = x + i * ADVANCE, x1 = x0 + ADVANCE - 1, y1 = y + 8;
			if (c == ' ') continue;
			float u0 = (c & 15) / 16.0F, v0 = (c >> 4 & 15) / 16.0F, u1 = u0 + 1 / 16.0F, v1 = v0 + 1 / 16.0F;
			vc.addVertex(pose, x0, y, 0).setColor(color).setUv(u0, v0).setLight(light);
			vc.addVertex(pose, x0, y1, 0).setColor(color).setUv(u0, v1).setLight(light);
			vc.addVertex(pose, x1, y1, 0).setColor(color).setUv(u1, v1).setLight(light);
			vc.addVertex(pose, x1, y, 0).setColor(color).setUv(u1, v0).setLight(light);
		}
	}

	public enum DisplayMode {
		NORMAL, SEE_THROUGH, POLYGON_OFFSET
	}
}
