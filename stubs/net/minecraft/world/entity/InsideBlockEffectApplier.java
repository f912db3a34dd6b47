// Stand-in for Minecraft's InsideBlockEffectApplier: plain, only what the mod calls.
package net.minecraft.world.entity;

public interface InsideBlockEffectApplier {
}
