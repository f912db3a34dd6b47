// Stand-in for Minecraft's ComponentSerialization: plain, only what the mod calls. A plain literal
// is stored as a string tag, anything else as a compound (text/translate/fallback/with/extra/style).
package net.minecraft.network.chat;

import com.mojang.serialization.Codec;
import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

import java.util.Optional;

public final class ComponentSerialization {
	public static final Codec<Component> CODEC = Codec.of(ComponentSerialization::encode, ComponentSerialization::decode);

	private ComponentSerialization() {}

	private static Tag encode(Component c) {
		MutableComponent m = (MutableComponent) c;
		if (m.text != null && m.siblings.isEmpty() && m.styles.isEmpty()) return StringTag.valueOf(m.text);
		CompoundTag t = new CompoundTag();
		if (m.text != null) t.putString("text", m.text);
		else {
			t.putString("translate", m.key);
			if (m.fallback != null) t.putString("fallback", m.fallback);
			ListTag with = new ListTag();
			for (Object a : m.args) with.add(a instanceof Component ac ? encode(ac) : StringTag.valueOf(String.valueOf(a)));
			if (!with.isEmpty()) t.put("with", with);
		}
		ListTag extra = new ListTag();
		for (Component s : m.siblings) extra.add(encode(s));
		if (!extra.isEmpty()) t.put("extra", extra);
		// Formats are kept as a style list of ChatFormatting names, whereas Minecraft writes style
		// as separate fields, such as color and bold, beside the text.
		ListTag style = new ListTag();
		for (ChatFormatting f : m.styles) style.add(StringTag.valueOf(f.name()));
		if (!style.isEmpty()) t.put("style", style);
		return t;
	}

	private static Optional<Component> decode(Tag tag) {
		if (tag instanceof StringTag s) return Optional.of(Component.literal(s.value()));
		if (!(tag instanceof CompoundTag t)) return Optional.empty();
		MutableComponent m;
		if (t.contains("text")) m = Component.literal(t.getStringOr("text", ""));
		else if (t.contains("translate")) {
			ListTag with = t.getListOrEmpty("with");
			Object[] args = new Object[with.size()];
			for (int i = 0; i < args.length; i++) args[i] = decode(with.get(i)).orElse(Component.empty());
			m = new MutableComponent(null, t.getStringOr("translate", ""), t.contains("fallback") ? t.getStringOr("fallback", "") : null, args);
		} else return Optional.empty();
		for (Tag e : t.getListOrEmpty("extra")) decode(e).ifPresent(m::append);
		ListTag style = t.getListOrEmpty("style");
		for (int i = 0; i < style.size(); i++) m.withStyle(ChatFormatting.valueOf(style.getStringOr(i, "")));
		return Optional.of(m);
	}
}
