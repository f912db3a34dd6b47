// Stand-in for Minecraft's PlayerModelType: plain, only what the mod calls (wide or slim arms).
package net.minecraft.world.entity.player;

public enum PlayerModelType { SLIM, WIDE }
