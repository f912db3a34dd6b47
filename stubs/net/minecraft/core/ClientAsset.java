// Stand-in for Minecraft's ClientAsset: plain, only what the mod calls.
package net.minecraft.core;

import net.minecraft.resources.Identifier;

public interface ClientAsset {
	interface Texture extends ClientAsset {
		Identifier texturePath();
	}

	record ResourceTexture(Identifier id, Identifier texturePath) implements Texture {
	}
}
