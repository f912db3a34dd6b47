// Stand-in for Minecraft's MapId: plain, only what the mod calls.
package net.minecraft.world.level.saveddata.maps;

public record MapId(int id) {
}
