// Stand-in for Fabric's FabricRegistry (implemented by every Registry): plain, only what the mod calls.
package net.fabricmc.fabric.api.event.registry;

import net.minecraft.resources.Identifier;

public interface FabricRegistry {
	/** After this, the old id reads as the new one (getValue, containsKey). */
	void addAlias(Identifier old, Identifier now);
}
