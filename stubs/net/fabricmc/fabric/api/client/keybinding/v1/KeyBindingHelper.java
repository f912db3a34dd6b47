// Stand-in for Fabric's KeyBindingHelper: plain, only what the mod calls.
package net.fabricmc.fabric.api.client.keybinding.v1;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.client.KeyMapping;

public final class KeyBindingHelper {
	private KeyBindingHelper() {}

	/** The key the mapping is bound to now. */
	public static InputConstants.Key getBoundKeyOf(KeyMapping mapping) {
		return mapping.getKey();
	}
}
