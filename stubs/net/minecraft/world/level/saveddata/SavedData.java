// Stand-in for Minecraft's SavedData: plain, only what the mod calls.
package net.minecraft.world.level.saveddata;

public abstract class SavedData {
	public void setDirty() {}
}
