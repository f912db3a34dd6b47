// Stand-in for Minecraft's EntityDataAccessor: plain, only what the mod calls.
package net.minecraft.network.syncher;

public record EntityDataAccessor<T>(int id) {
}
