// Stand-in for Minecraft's DataFixTypes: plain; the stand-in upgrades no old data, so there are none.
package net.minecraft.util.datafix;

public enum DataFixTypes {
}
