// Stand-in for Minecraft's PlayerSkin: plain, only what the mod calls.
package net.minecraft.world.entity.player;

import net.minecraft.core.ClientAsset;

import org.jetbrains.annotations.Nullable;

public record PlayerSkin(ClientAsset.Texture body, @Nullable ClientAsset.Texture cape, @Nullable ClientAsset.Texture elytra, PlayerModelType model,
		boolean secure) {
}
