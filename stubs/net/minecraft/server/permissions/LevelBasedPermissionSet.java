// Stand-in for Minecraft's LevelBasedPermissionSet: plain, only what the mod calls.
package net.minecraft.server.permissions;

public enum LevelBasedPermissionSet {
	OWNER(4);

	private final int level;

	LevelBasedPermissionSet(int level) {
		this.level = level;
	}

	public int level() {
		return level;
	}
}
