// Stand-in for Minecraft's Pose: plain, only what the mod calls.
package net.minecraft.world.entity;

public enum Pose { STANDING }
