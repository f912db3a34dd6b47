// Stand-in for Minecraft's MutableComponent: plain, only what the mod calls. There are no language
// files in the stand-in: a translatable text reads as its fallback if it has one, else as its key
// followed by its arguments in brackets.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

import java.util.ArrayList;
import java.util.List;

public final class MutableComponent implements Component {
	final String text;
	final String key;
	final String fallback;
	final Object[] args;
	final List<Component> siblings = new ArrayList<>();
	final List<ChatFormatting> styles = new ArrayList<>();

	MutableComponent(String text, String key, String fallback, Object[] args) {
		this.text = text;
		this.key = key;
		this.fallback = fallback;
		this.args = args;
	}

	public MutableComponent append(Component c) {
		siblings.add(c);
		return this;
	}

	public MutableComponent append(String s) { return append(Component.literal(s)); }

	public MutableComponent withStyle(ChatFormatting f) {
		styles.add(f);
		return this;
	}

	@Override
	public String getString() {
		StringBuilder b = new StringBuilder();
		if (text != null) b.append(text);
		else if (fallback != null) b.append(fallback);
		else {
			b.append(key);
			if (args.length > 0) {
				b.append('[');
				for (int i = 0; i < args.length; i++)
					b.append(i > 0 ? ", " : "").append(args[i] instanceof Component c ? c.getString() : String.valueOf(args[i]));
				b.append(']');
			}
		}
		for (Component c : siblings) b.append(c.getString());
		return b.toString();
	}

	@Override public String toString() { return getString(); }
}
