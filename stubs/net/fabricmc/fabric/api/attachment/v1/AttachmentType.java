// Stand-in for Fabric's AttachmentType: plain, only what the mod calls. Entities keep their values
// in a map keyed by the type; persistent types are saved with persistenceCodec under identifier.
package net.fabricmc.fabric.api.attachment.v1;

import com.mojang.serialization.Codec;
import net.minecraft.resources.Identifier;
import org.jetbrains.annotations.Nullable;

import java.util.HashMap;
import java.util.Map;

public final class AttachmentType<A> {
	private static final Map<Identifier, AttachmentType<?>> BY_ID = new HashMap<>();

	private final Identifier identifier;
	private final Codec<A> persistenceCodec;

	AttachmentType(Identifier identifier, @Nullable Codec<A> persistenceCodec) {
		if (BY_ID.containsKey(identifier)) throw new IllegalArgumentException("Attachment type " + identifier + " is already registered");
		this.identifier = identifier;
		this.persistenceCodec = persistenceCodec;
		BY_ID.put(identifier, this);
	}

	/** The registered type with this id, or null (for loading saved attachments). */
	public static @Nullable AttachmentType<?> byId(Identifier id) { return BY_ID.get(id); }

	public Identifier identifier() { return identifier; }

	/** The save codec; null when the attachment is not saved. */
	public @Nullable Codec<A> persistenceCodec() { return persistenceCodec; }
}
