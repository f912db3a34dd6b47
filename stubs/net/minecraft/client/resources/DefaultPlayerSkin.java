// Stand-in for Minecraft's DefaultPlayerSkin: plain, only what the mod calls (a wide or slim default skin picked by the UUID).
package net.minecraft.client.resources;

import java.util.UUID;

import net.minecraft.core.ClientAsset;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.entity.player.PlayerSkin;

public final class DefaultPlayerSkin {
	private DefaultPlayerSkin() {}

	private static PlayerSkin skin(String path, PlayerModelType model) {
		Identifier id = Identifier.fromNamespaceAndPath("minecraft", "textures/entity/player/" + path + ".png");
		return new PlayerSkin(new ClientAsset.ResourceTexture(id, id), null, null, model, true);
	}

	private static final PlayerSkin WIDE = skin("wide/steve", PlayerModelType.WIDE), SLIM = skin("slim/alex", PlayerModelType.SLIM);

	public static PlayerSkin get(UUID id) { return (id.hashCode() & 1) == 0 ? WIDE : SLIM; }
}
