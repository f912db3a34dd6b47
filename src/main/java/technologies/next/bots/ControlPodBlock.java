package technologies.next.bots;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * The control pod's anchor block ("cell 0"). Placing it builds the remaining cells
 * as {@link ControlPodPartBlock}s and breaking it removes them again; it owns the seat
 * and the block entity. The block itself renders invisibly; its outline and collision
 * come from {@link ControlPodShapes}.
 */
public class ControlPodBlock extends BaseEntityBlock {

    /** seat direction of the pod. */
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;

    public static final float SEAT_X = 16f, SEAT_Y = 9.6f, SEAT_Z = 37f;
    public static final double SEAT_HIP = 0.6;

    public ControlPodBlock(BlockBehaviour.Properties settings) {
        super(settings);
        // NORTH is the identity facing of cellOffset.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    // --- the cell-offset map -------------------------------------------------
    // Every cell position is derived from ControlPodShapeData.CELLS through cellOffset;
    // NORTH is the identity and the other facings are quarter-turn rotations of it.

    /** local (x, y, z) → world block delta for the given facing; identity for NORTH. */
    public static BlockPos cellOffset(Direction facing, int wx, int wy, int wz) {
        return switch (facing) {
            // Quarter-turn rotations of the NORTH layout. Local (1, 0, 2) becomes (-2, 0, 1) for
            // EAST, (-1, 0, -2) for SOUTH and (2, 0, -1) for WEST.
            case EAST -> new BlockPos(-wz, wy, wx);
            case SOUTH -> new BlockPos(-wx, wy, -wz);
            case WEST -> new BlockPos(wz, wy, -wx);
            default -> new BlockPos(wx, wy, wz);
        };
    }

    /** World block offset of canonical cell {@code i} relative to the controller (local 0,0,0). */
    public static BlockPos cellOffset(Direction facing, int i) {
        // i must be a valid index into CELLS.
        int[] c = ControlPodShapeData.CELLS[i];
        return cellOffset(facing, c[0], c[1], c[2]);
    }

    /** World position of platform cell {@code i} for the controller at {@code anchor}. */
    public static BlockPos cellPos(BlockPos anchor, Direction facing, int i) {
        return anchor.offset(cellOffset(facing, i));
    }

    /** world (x, z) for a block-local (lx, lz) of the controller at {@code anchor}, rotated
     *  about the anchor's centre by {@code facing}; cos/sin are rounded to exact -1/0/1. */
    public static double[] worldXZ(BlockPos anchor, Direction facing, double lx, double lz) {
        // Rounding cos and sin makes quarter turns exact. NORTH (toYRot 180) gives c 1 and s 0, so
        // the result is anchor plus (lx, lz).
        double a = Math.toRadians(180f - facing.toYRot());
        double c = Math.round(Math.cos(a));
        double s = Math.round(Math.sin(a));
        // Rotates about the point (0.5, 0.5) inside the anchor block.
        return new double[]{anchor.getX() + 0.5 + (lx - 0.5) * c + (lz - 0.5) * s,
                anchor.getZ() + 0.5 - (lx - 0.5) * s + (lz - 0.5) * c};
    }

    // --- structure: build / break ------------------------------------------

    static BlockState partState(Direction facing, int cell) {
        return VectorBots.CONTROL_POD_PART.defaultBlockState()
                .setValue(ControlPodPartBlock.FACING, facing).setValue(ControlPodPartBlock.CELL, cell);
    }

    /** Can cells {@code 1..N-1} of a pod anchored at {@code anchor} be placed? Every slot
     *  must be inside the world and border, in a loaded chunk, replaceable, and clear of
     *  entities. {@link #getStateForPlacement} uses it to cancel a placement that cannot
     *  be built, and {@link #setPlacedBy} then builds the same set. */
    static boolean fits(Level world, BlockPos anchor, Direction facing, @Nullable Player player) {
        // With no player, the empty context is used for the obstruction test.
        CollisionContext sc = player == null ? CollisionContext.empty() : CollisionContext.of(player);
        // Starts at 1 because cell 0 is the anchor block being placed.
        for (int i = 1; i < ControlPodShapes.N; i++) {
            BlockPos p = cellPos(anchor, facing, i);
            // The chunk must be loaded before its block state is read below.
            if (world.isOutsideBuildHeight(p) || !world.getWorldBorder().isWithinBounds(p)
                    || !world.hasChunkAt(p)) return false;
            // Checking with the part's own state rejects slots where an entity overlaps that
            // part's collision shape.
            if (!world.getBlockState(p).canBeReplaced() || !world.isUnobstructed(partState(facing, i), p, sc)) return false;
        }
        return true;
    }

    /**
     * Remove the part cells of this pod: only loaded cells that are still a
     * {@link ControlPodPartBlock} with this facing and the expected cell index.
     * Anything else in those positions stays intact.
     */
    static void dismantle(Level world, BlockPos anchor, Direction facing) {
        for (int i = 1; i < ControlPodShapes.N; i++) {
            BlockPos p = cellPos(anchor, facing, i);
            // Unloaded cells are skipped and stay in the world.
            if (!world.hasChunkAt(p)) continue;
            BlockState s = world.getBlockState(p);
            // Only a part with the same facing and cell index is removed, so neighbouring pods and
            // other blocks keep their cells.
            if (s.is(VectorBots.CONTROL_POD_PART) && s.getValue(ControlPodPartBlock.FACING) == facing
                    && s.getValue(ControlPodPartBlock.CELL) == i)
                world.setBlock(p, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        }
    }

    /** Cancel the anchor block when the rest of the pod can't be built. The pod faces
     *  the player; the parts themselves go down in {@link #setPlacedBy}. */
    @Override
    public @Nullable BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // The opposite of the player's horizontal direction makes the pod face the player.
        Direction f = ctx.getHorizontalDirection().getOpposite();
        // Returning null cancels the placement, so no anchor is placed.
        if (!fits(ctx.getLevel(), ctx.getClickedPos(), f, ctx.getPlayer())) return null; // no room → no block
        return defaultBlockState().setValue(FACING, f);
    }

    /** The anchor block is placed — build the other cells around it on the server. */
    @Override
    public void setPlacedBy(Level world, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(world, pos, state, placer, stack);
        // Parts are built only on the server; clients receive them through block updates.
        if (world.isClientSide()) return;
        Direction f = state.getValue(FACING);
        // Places every part without checking again, relying on fits() having passed in
        // getStateForPlacement. setBlock overwrites whatever occupies the slot.
        for (int i = 1; i < ControlPodShapes.N; i++) world.setBlock(cellPos(pos, f, i), partState(f, i), Block.UPDATE_ALL);
    }

    // --- shapes, interaction and removal -----------------------------------

    /** outline of the anchor cell. */
    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter world, BlockPos pos, CollisionContext ctx) {
        return ControlPodShapes.outline(0, state.getValue(FACING));
    }

    /** collision of the anchor cell. */
    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter world, BlockPos pos, CollisionContext ctx) {
        return ControlPodShapes.collision(0, state.getValue(FACING));
    }

    /** no visual shape. */
    @Override
    protected VoxelShape getVisualShape(BlockState state, BlockGetter world, BlockPos pos, CollisionContext ctx) {
        return Shapes.empty();
    }
    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.INVISIBLE; // no block model is rendered
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new ControlPodBlockEntity(pos, state);
    }

    /** Sit world position for the controller at {@code pos} facing {@code facing}:
        block-local (0.5, 0.6, 1.8125) rotated about the block centre by {@code facing}. */
    public static Vec3 seatPos(BlockPos pos, Direction facing) {
        // SEAT_X / 32 gives a local x of 0.5.
        final double lx = SEAT_X / 32.0, lz = 1.8125;
        // Uses the same angle as worldXZ, but lx and lz here are already offsets from the block
        // centre. For NORTH the seat is at (x + 1.0, y + 0.6, z + 2.3125).
        double a = Math.toRadians(180f - facing.toYRot()); // match ControlPodBlock.worldXZ (block-centre rotation)
        double c = Math.cos(a), s = Math.sin(a);
        return new Vec3(pos.getX() + 0.5 + lx * c + lz * s, pos.getY() + 0.6f, pos.getZ() + 0.5 - lx * s + lz * c);
    }

    /** A plain right-click sits; sneaking, spectators and riders fall through. */
    static InteractionResult use(Level world, BlockPos anchor, Player player) {
        // PASS lets the interaction fall through to other handling.
        if (player.isShiftKeyDown() || player.isSpectator() || player.isPassenger()) return InteractionResult.PASS;
        if (!(world.getBlockEntity(anchor) instanceof ControlPodBlockEntity pod)) return InteractionResult.PASS;
        // The client reports success only when the pod looks free; the server decides the actual
        // seating through sit().
        if (world.isClientSide()) return pod.occupied() ? InteractionResult.PASS : InteractionResult.SUCCESS;
        return pod.sit(player, world.getBlockState(anchor)) ? InteractionResult.CONSUME : InteractionResult.PASS;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level world, BlockPos pos, Player player, BlockHitResult hit) {
        return use(world, pos, player);
    }

    /** A player breaking the anchor shuts down its block entity while it still exists. */
    @Override
    public BlockState playerWillDestroy(Level world, BlockPos pos, BlockState state, Player player) {
        if (!world.isClientSide() && world.getBlockEntity(pos) instanceof ControlPodBlockEntity pod) pod.shutdown(RemoteLinks.END_NONE);
        return super.playerWillDestroy(world, pos, state, player);
    }

    /** Removing the anchor removes the pod's part cells. */
    @Override
    protected void affectNeighborsAfterRemoval(BlockState state, ServerLevel world, BlockPos pos, boolean moved) {
        if (!world.isClientSide()) {
            dismantle(world, pos, state.getValue(FACING));
            if (world.getBlockEntity(pos) instanceof ControlPodBlockEntity pod) pod.shutdown(RemoteLinks.END_NONE);
        }
        super.affectNeighborsAfterRemoval(state, world, pos, moved);
    }

    // --- tick -------------------------------------------------------------

    @Override
    public <T extends BlockEntity> @Nullable BlockEntityTicker<T> getTicker(Level world, BlockState state, BlockEntityType<T> type) {
        // Only the server ticks the block entity; the client gets no ticker.
        return world.isClientSide() ? null : createTickerHelper(type, VectorBots.CONTROL_POD_BE, ControlPodBlockEntity::serverTick);
    }
}
