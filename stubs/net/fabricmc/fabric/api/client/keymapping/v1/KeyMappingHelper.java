// Stand-in for Fabric's KeyMappingHelper: plain, only what the mod calls. A mod key mapping joins the
// client's key mappings (the console's `key <name>` finds it by name) and the game's controls list.
package net.fabricmc.fabric.api.client.keymapping.v1;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.KeyMapping;

public final class KeyMappingHelper {
	private KeyMappingHelper() {}

	private static final List<KeyMapping> REGISTERED = new ArrayList<>();

	public static KeyMapping registerKeyMapping(KeyMapping mapping) {
		if (KeyMapping.get(mapping.getName()) != mapping) throw new IllegalArgumentException("Key mapping name taken: " + mapping.getName());
		REGISTERED.add(mapping);
		return mapping;
	}

	/** The mods' mappings in the order registered (the controls list, each under its category). */
	public static List<KeyMapping> registered() { return List.copyOf(REGISTERED); }
}
