// Stand-in for Fabric's KeyMappingHelper: plain, only what the mod calls. A mod key mapping joins the
// client's key mappings (the console's `key <name>` finds it by name).
package net.fabricmc.fabric.api.client.keymapping.v1;

import net.minecraft.client.KeyMapping;

public final class KeyMappingHelper {
	private KeyMappingHelper() {}

	public static KeyMapping registerKeyMapping(KeyMapping mapping) {
		if (KeyMapping.get(mapping.getName()) != mapping) throw new IllegalArgumentException("Key mapping name taken: " + mapping.getName());
		return mapping;
	}
}
