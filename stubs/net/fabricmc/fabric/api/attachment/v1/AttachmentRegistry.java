// Stand-in for Fabric's AttachmentRegistry: plain, only what the mod calls.
package net.fabricmc.fabric.api.attachment.v1;

import com.mojang.serialization.Codec;
import net.minecraft.resources.Identifier;

public final class AttachmentRegistry {
	private AttachmentRegistry() {}

	/** A type whose values are saved with the entity. */
	public static <A> AttachmentType<A> createPersistent(Identifier id, Codec<A> codec) { return new AttachmentType<>(id, codec); }
}
