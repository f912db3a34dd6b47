// Stand-in for Minecraft's MoverType: plain, only what the mod calls.
package net.minecraft.world.entity;

public enum MoverType { SELF }
