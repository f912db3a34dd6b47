// Stand-in for Minecraft's Font: plain, only what the mod calls. A fixed-width font: every character is
// 6 units wide (5 of glyph, 1 of spacing), lines are 9 high.
package net.minecraft.client.gui;

import net.minecraft.util.FormattedCharSequence;

public class Font {
	public static final int ADVANCE = 6;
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

	public enum DisplayMode {
		NORMAL
	}
}
