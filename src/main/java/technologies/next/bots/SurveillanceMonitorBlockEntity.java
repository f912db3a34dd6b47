/*
 * Holds the monitor's pinned camera position and auto-scan flag, saves them with the block, and
 * mirrors them to clients. Each mutator runs sync, which marks the entity dirty; on the server,
 * sync also sends a block update whose packet carries the getUpdateTag data. Because pin clears
 * auto, choosing a camera and auto-scan cannot both be on after a pin.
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

import org.jetbrains.annotations.Nullable;

/**
 * The monitor's state: the pinned camera (null when none is chosen) and whether auto-scan is on.
 * Changes are synced to clients.
 */
public class SurveillanceMonitorBlockEntity extends BlockEntity {

    /**
     * This is passed to the superclass constructor, so it must be assigned before any instance is
     * created.
     */
    public static BlockEntityType<SurveillanceMonitorBlockEntity> TYPE;

    public static final int AUTO_TICKS = 160;
    public static final int LOST_FALLBACK_TICKS = 60;

    private @Nullable BlockPos pinned;
    private boolean auto;

    public SurveillanceMonitorBlockEntity(BlockPos pos, BlockState state) {
        super(TYPE, pos, state);
    }

    @Nullable public BlockPos pinned() { return pinned; }
    public boolean auto() { return auto; }

    /** Pins the screen to a camera and turns auto-scan off. */
    public void pin(@Nullable BlockPos cam) {
        // Stores an immutable copy so that a mutable position passed in cannot change the pin
        // later.
        this.pinned = cam == null ? null : cam.immutable();
        this.auto = false;
        sync();
    }

    /** Toggles auto-scan and returns the new state. */
    public boolean toggleAuto() {
        auto = !auto;
        sync();
        return auto;
    }

    private void sync() {
        setChanged();
        // On the client, or before the entity is in a level, only the dirty mark applies.
        if (level != null && !level.isClientSide()) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        NbtOut nbt = new NbtOut(output);
        HolderLookup.Provider lookup = level != null ? level.registryAccess() : null;
        super.saveAdditional(nbt.raw());
        // A null pin writes no key, and loadAdditional reads a missing key back as null.
        if (pinned != null) nbt.putLong("Pinned", pinned.asLong());
        nbt.putBoolean("Auto", auto);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        NbtIn nbt = new NbtIn(input);
        HolderLookup.Provider lookup = input.lookup();
        super.loadAdditional(nbt.raw());
        // The 0 default is never reached, because the key is checked first.
        pinned = nbt.contains("Pinned") ? BlockPos.of(nbt.getLongOr("Pinned", 0L)) : null;
        auto = nbt.getBooleanOr("Auto", false);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider lookup) {
        // The client receives the same Pinned and Auto keys that saveAdditional writes.
        return saveWithoutMetadata(lookup);
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
