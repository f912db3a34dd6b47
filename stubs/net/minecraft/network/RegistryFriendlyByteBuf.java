// Stand-in for Minecraft's RegistryFriendlyByteBuf: plain, only what the mod calls (payload buffer).
package net.minecraft.network;

public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
}
