// Stand-in for Minecraft's EntityDataSerializers: plain, only what the mod calls.
package net.minecraft.network.syncher;

import net.minecraft.core.BlockPos;

import java.util.Optional;

/**
 * Carry no codec; Minecraft's serializers encode values for packets.
 */
public final class EntityDataSerializers {
	public static final EntityDataSerializer<Boolean> BOOLEAN = new EntityDataSerializer<>();
	public static final EntityDataSerializer<Integer> INT = new EntityDataSerializer<>();
	public static final EntityDataSerializer<Float> FLOAT = new EntityDataSerializer<>();
	public static final EntityDataSerializer<Optional<BlockPos>> OPTIONAL_BLOCK_POS = new EntityDataSerializer<>();

	private EntityDataSerializers() {}
}
