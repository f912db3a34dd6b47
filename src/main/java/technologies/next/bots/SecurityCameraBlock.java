/*
 * Mounts a camera under a ceiling or on a wall, picks the mount from the player's look at
 * placement, and turns to air when its support goes. The state holds HANGING and FACING, and
 * support() derives the holding side from them for both canSurvive and updateShape. Shapes are
 * precomputed per facing by spin. Use and ticking hand off to SecurityCameraBlockEntity: a
 * sneaking use toggles recording, a plain use cycles the mode, each with a sound and an overlay
 * message, and the ticker picks the client or server tick by side.
 */
package technologies.next.bots;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A ceiling- or wall-mounted security camera. Right-click cycles its mode, shift-right-click toggles recording.
 */
public class SecurityCameraBlock extends BaseEntityBlock {

    /**
     * HANGING true means a ceiling mount; FACING is the horizontal way the camera looks.
     */
    public static final BooleanProperty HANGING = BlockStateProperties.HANGING;
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;

    /** Wall and ceiling shapes, built facing north and spun to each horizontal facing. */
    private static final Map<Direction, VoxelShape> WALL_SHAPE = spin(
            Shapes.or(
                    Block.box(5, 8.5, 15, 11, 15, 16),
                Block.box(7, 9.0, 9.5, 9, 13, 15),
                    Block.box(5.5, 4, 1, 10.5, 9, 15.2)));
    /**
     * The wall plate sits at z 15–16, the south side, which is the support side for a north-facing
     * camera as support() computes it; the ceiling plate sits at y 15–16 instead.
     */
    private static final Map<Direction, VoxelShape> CEIL_SHAPE = spin(
            Shapes.or(
                    Block.box(5, 15, 5, 11, 16, 11),
                Block.box(7, 11.6, 7, 9, 15, 9),
                    Block.box(5.5, 7.5, 1, 10.5, 12.1, 15.2)));

    public SecurityCameraBlock(BlockBehaviour.Properties props) {
        super(props);
        // Defaults to a north-facing wall mount, but getStateForPlacement sets both properties.
        registerDefaultState(stateDefinition.any().setValue(HANGING, false).setValue(FACING, Direction.NORTH));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Both properties must be registered here before setValue can use them anywhere else.
        builder.add(HANGING, FACING);
    }

    /** Which way the supporting block is: up for a ceiling mount, behind the camera for a wall mount. */
    private static Direction support(BlockState st) {
        // Example: a wall camera facing EAST is held by the block to its WEST, while a hanging
        // camera is held from above whatever its FACING.
        return st.getValue(HANGING) ? Direction.UP : st.getValue(FACING).getOpposite();
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // Try the directions the player looks along, nearest first: looking up mounts on the ceiling,
        // a horizontal look mounts on the wall ahead, facing out from it; looking down is skipped.
        for (Direction d : ctx.getNearestLookingDirections()) {
            // Example: a player looking mostly north gives d = NORTH, so FACING = SOUTH and
            // support = NORTH, the block ahead; if that block cannot hold it, the next nearest
            // direction is tried.
            BlockState st;
            if (d == Direction.UP) {
                // A ceiling camera takes the player's horizontal direction, so it looks the same
                // way the player faces.
                st = defaultBlockState().setValue(HANGING, true).setValue(FACING, ctx.getHorizontalDirection());
            } else if (d != Direction.DOWN) {
                st = defaultBlockState().setValue(HANGING, false).setValue(FACING, d.getOpposite());
            } else continue;
            if (st.canSurvive(ctx.getLevel(), ctx.getClickedPos())) return st;
        }
        // Returning null makes the placement fail.
        return null; // no valid support — placement fails
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader world, BlockPos pos) {
        Direction s = support(state);
        // Checks that the neighbour's face turned toward the camera can hold a block attached at
        // its centre.
        return net.minecraft.world.level.block.Block.canSupportCenter(world, pos.relative(s), s.getOpposite());
    }

    @Override
    protected BlockState updateShape(BlockState state, LevelReader world,
            ScheduledTickAccess ticks, BlockPos pos,
            Direction direction, BlockPos neighborPos, BlockState neighborState, RandomSource random) {
        // Only an update from the support side can remove the camera; updates from any other side
        // go to super.
        return direction == support(state) && !state.canSurvive(world, pos)
                ? Blocks.AIR.defaultBlockState()
                : super.updateShape(state, world, ticks, pos, direction, neighborPos, neighborState, random);
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        // Only FACING turns; support follows because it is derived from FACING and HANGING.
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // A mirror is applied as the rotation it causes for this facing.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    // North geometry, spun to the facing.
    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter world, BlockPos pos, CollisionContext context) {
        // Looked up from the precomputed maps, so no shape is built per call.
        return (state.getValue(HANGING) ? CEIL_SHAPE : WALL_SHAPE).get(state.getValue(FACING));
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // Drawn with the block's own model.
        return RenderShape.MODEL;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new SecurityCameraBlockEntity(pos, state);
    }

    @Override
    public void setPlacedBy(Level world, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(world, pos, state, placer, stack);
        // Setup runs only on the server, after super has placed the block.
        if (world.isClientSide()) return;
        if (world.getBlockEntity(pos) instanceof SecurityCameraBlockEntity be) be.placed();
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level world, BlockPos pos, Player player, BlockHitResult hit) {
        // PASS when no camera block entity is at pos lets the use go on elsewhere.
        if (!(world.getBlockEntity(pos) instanceof SecurityCameraBlockEntity be)) return InteractionResult.PASS;
        // The client only reports success; the server makes the change.
        if (world.isClientSide()) return InteractionResult.SUCCESS;
        if (player.isShiftKeyDown()) {
            // toggleRec returns the new state: on gets the higher pitch and red text, off gets
            // grey.
            boolean on = be.toggleRec();
            world.playSound(null, pos, on ? SoundEvents.NOTE_BLOCK_BIT.value() : SoundEvents.NOTE_BLOCK_HAT.value(),
                    SoundSource.BLOCKS, 0.5f, on ? 1.6f : 1.1f);
            player.sendOverlayMessage(Component.translatable(getDescriptionId()).append("  ")
                    .append(Component.translatable(on ? "message.vectorbots.rec_on" : "message.vectorbots.rec_off"))
                    .withStyle(on ? ChatFormatting.RED : ChatFormatting.GRAY));
        } else {
            int mode = be.cycleMode();
            // Pitch rises 0.16 per mode index, e.g. mode 0 at 1.4 and mode 2 at 1.72; the message
            // key ends with the mode number.
            world.playSound(null, pos, SoundEvents.IRON_TRAPDOOR_CLOSE, SoundSource.BLOCKS, 0.45f, 1.4f + mode * 0.16f);
            player.sendOverlayMessage(Component.translatable(getDescriptionId()).append("  ")
                    .append(Component.translatable("message.vectorbots.cam_" + mode))
                    .withStyle(ChatFormatting.AQUA));
        }
        return InteractionResult.SUCCESS;
    }

    /** Turn a NORTH-built shape to each horizontal facing. */
    private static Map<Direction, VoxelShape> spin(VoxelShape north) {
        // Only the four horizontal directions get a shape, which covers every value FACING can
        // hold.
        Map<Direction, VoxelShape> out = new EnumMap<>(Direction.class);
        for (Direction d : Direction.Plane.HORIZONTAL)
            out.put(d, SurveillanceMonitorBlock.rotateY(north, d));
        return out;
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level world, BlockState state, BlockEntityType<T> type) {
        // createTickerHelper gives a ticker only when the type matches
        // SecurityCameraBlockEntity.TYPE; the side of the world picks which tick runs.
        return createTickerHelper(type, SecurityCameraBlockEntity.TYPE,
                world.isClientSide() ? (l, p, s, be) -> SecurityCameraBlockEntity.clientTick(l, p, s, be)
                        : (l, p, s, be) -> SecurityCameraBlockEntity.serverTick(l, p, s, be));
    }
}
