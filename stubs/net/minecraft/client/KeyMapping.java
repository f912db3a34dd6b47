// Stand-in for Minecraft's KeyMapping: plain, only what the mod calls. A named action bound to one
// key; it is down while its key is held and counts the clicks not yet consumed.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public class KeyMapping {
	/** Every mapping by name, in creation order. */
	private static final Map<String, KeyMapping> ALL = new LinkedHashMap<>();

	private final String name;
	private final InputConstants.Key key;
	private boolean down;
	private int clickCount;

	public KeyMapping(String name, InputConstants.Type type, int code, Category category) {
		this.name = name;
		this.key = type.getOrCreate(code);
		ALL.put(name, this);
	}

	public static Collection<KeyMapping> all() { return ALL.values(); }

	public static KeyMapping get(String name) { return ALL.get(name); }

	private static List<KeyMapping> boundTo(InputConstants.Key key) {
		List<KeyMapping> out = new ArrayList<>();
		for (KeyMapping m : ALL.values()) if (m.key == key) out.add(m);
		return out;
	}

	/** The key goes down or up: every mapping bound to it follows. */
	public static void set(InputConstants.Key key, boolean down) {
		for (KeyMapping m : boundTo(key)) m.setDown(down);
	}

	/** One press of the key: every mapping bound to it gets a click. */
	public static void click(InputConstants.Key key) {
		for (KeyMapping m : boundTo(key)) m.clickCount++;
	}

	/** Lets go of every mapping (the screen took the input). */
	public static void releaseAll() {
		for (KeyMapping m : ALL.values()) m.setDown(false);
	}

	public String getName() { return name; }

	public InputConstants.Key getKey() { return key; }

	public boolean isDown() { return down; }

	public void setDown(boolean down) { this.down = down; }

	/** True (and one click used up) while clicks are pending. */
	public boolean consumeClick() {
		if (clickCount == 0) return false;
		clickCount--;
		return true;
	}

	public boolean isUnbound() { return key == InputConstants.UNKNOWN; }

	public String saveString() { return key.getName(); }

	public Component getTranslatedKeyMessage() { return Component.literal(key.getName()); }

	public record Category() {
		public static Category register(Identifier id) { return new Category(); }
	}
}
