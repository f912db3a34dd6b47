// Stand-in for Minecraft's chat Component: plain, only what the mod calls.
package net.minecraft.network.chat;

import net.minecraft.util.FormattedCharSequence;

public interface Component {
	static MutableComponent literal(String text) { return new MutableComponent(text, null, null, new Object[0]); }
	static MutableComponent empty() { return literal(""); }
	static MutableComponent translatable(String key, Object... args) { return new MutableComponent(null, key, null, args); }
	static MutableComponent translatableWithFallback(String key, String fallback) { return new MutableComponent(null, key, fallback, new Object[0]); }

	/** The plain text of this component and its siblings. */
	String getString();

	default FormattedCharSequence getVisualOrderText() { return new FormattedCharSequence(getString()); }
}
