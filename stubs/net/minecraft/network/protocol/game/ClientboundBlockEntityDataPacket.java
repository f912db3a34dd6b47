// Stand-in for Minecraft's ClientboundBlockEntityDataPacket: plain, only what the mod calls.
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

public record ClientboundBlockEntityDataPacket(BlockPos pos, BlockEntityType<?> type, CompoundTag tag)
		implements Packet<ClientGamePacketListener> {
	/** Carries the block entity's update tag. */
	public static ClientboundBlockEntityDataPacket create(BlockEntity be) {
		return new ClientboundBlockEntityDataPacket(be.getBlockPos(), be.getType(), be.getUpdateTag(RegistryAccess.INSTANCE));
	}
}
