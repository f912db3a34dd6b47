// Stand-in for Minecraft's ServerLevelAccessor: plain, only what the mod calls.
package net.minecraft.world.level;

/** A server-side level as finalizeSpawn receives it. */
public interface ServerLevelAccessor extends LevelReader {
}
