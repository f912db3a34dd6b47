/*
 * Holds a Field Hand dock's search radius, kept within 2 to 8, and an on/off flag. Each mutator
 * changes its value and then calls sync, which marks the entity for saving and, on the server,
 * sends a block update. getUpdateTag and getUpdatePacket then carry the full saved data to
 * clients. Loading clamps the radius and restores the defaults when keys are missing.
 */
package technologies.next.bots;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * Field Hand のドックが持つ状態——索敵半径（2〜8で循環・既定4）と
 * 稼働/停止（既定＝稼働）。変更のたびにクライアントへ同期する。
 */
public class FieldHandDockBlockEntity extends BlockEntity {
    /**
     * The constructor passes this to super, so it must be assigned before any dock entity is
     * created.
     */
    public static BlockEntityType<FieldHandDockBlockEntity> TYPE;

    public static final int R_MIN = 2, R_MAX = 8;

    private int radius = 4;
    private boolean active = true; // 既定＝稼働

    public FieldHandDockBlockEntity(BlockPos pos, BlockState state) {
        super(TYPE, pos, state);
    }

    public int getRadius() {
        return radius;
    }

    public boolean isActive() {
        return active;
    }

    /** 半径を次段へ（2〜8循環） */
    public int cycleRadius() {
        // Wraps from 8 back to 2; for example 5 → 6 and 8 → 2.
        radius = radius >= R_MAX ? R_MIN : radius + 1;
        sync();
        return radius;
    }

    /** 稼働/停止の反転 */
    public boolean toggleActive() {
        active = !active;
        sync();
        return active;
    }

    private void sync() {
        // setChanged marks the entity for saving; the client update is sent only from the server
        // side.
        setChanged();
        if (level != null && !level.isClientSide()) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        var tag = new NbtOut(output);
        var lookup = getLevel() != null ? getLevel().registryAccess() : null;
        super.saveAdditional(tag.raw());
        tag.putInt("Radius", radius);
        tag.putBoolean("Active", active);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        var tag = new NbtIn(input);
        var lookup = input.lookup();
        super.loadAdditional(tag.raw());
        // A missing key gives 4; stored values are clamped, so 12 loads as 8 and 0 as 2.
        radius = tag.contains("Radius") ? Math.max(R_MIN, Math.min(R_MAX, tag.getIntOr("Radius", 0))) : 4;
        // A missing key means active; otherwise the stored value is used.
        active = !tag.contains("Active") || tag.getBooleanOr("Active", false); // 既定＝稼働
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider lookup) {
        // Clients receive the same radius and active fields that are saved.
        return saveWithoutMetadata(lookup);
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        // The packet is filled from getUpdateTag.
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
