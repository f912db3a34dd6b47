// Stand-in for Minecraft's HolderLookup: plain, only what the mod calls.
package net.minecraft.core;

public interface HolderLookup {
	/** Passed to save and load code; RegistryAccess is the only one. */
	interface Provider {
	}
}
