/*
 * Implements a wall-, floor- or ceiling-mounted monitor whose placement, support checks and
 * outline all derive from the two state properties FACE and FACING. getDirection reduces those
 * properties to the direction pointing away from the support, which getStateForPlacement,
 * canSurvive and updateShape share. Outline shapes are built once at class load, authored facing
 * north per mount and rotated into the four horizontal facings. The block draws no model, has no
 * collision, and keeps its pinned camera and auto-scan flag in its block entity. Server-side use
 * either toggles auto-scan or advances the pin to the next camera from CamSource.within, flashes
 * it and reports the 1-based channel to the player.
 */
package technologies.next.bots;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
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
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * The surveillance monitor: a screen panel mounted on a wall, floor or ceiling. Clicking it switches
 * to the next camera in range and flashes that camera; shift-clicking toggles auto-scan.
 */
public class SurveillanceMonitorBlock extends BaseEntityBlock {

    public static final EnumProperty<AttachFace> FACE = BlockStateProperties.ATTACH_FACE;
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;

    /** Screen dimensions. */
    public static final float SCREEN_W = 1.35F;
    public static final float SCREEN_H = 0.75F;

    /** The local Z of the screen front face for each mount. */
    public static float frontZ(AttachFace face) {
        // Measured in the 0-16 pixel units of the north-facing shapes: 14 is the front of the wall
        // panel (z 14 to 16), and 7 is the north face of the upright floor or ceiling panel (z 7
        // to 9).
        return face == AttachFace.WALL ? 14F : 7F;
    }

    /**
     * Keyed by FACE and then by FACING, covering all three mounts and the four horizontal facings,
     * so getShape finds an entry for every valid state.
     */
    private static final Map<AttachFace, Map<Direction, VoxelShape>> SHAPES = buildShapes();

    /** Camera link range in blocks. */
    public static final int LINK_R = 24;

    public SurveillanceMonitorBlock(BlockBehaviour.Properties settings) {
        super(settings);
        registerDefaultState(getStateDefinition().any().setValue(FACE, AttachFace.WALL).setValue(FACING, Direction.NORTH));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACE, FACING);
    }

    /** The direction pointing away from the block the monitor is attached to. */
    public static Direction getDirection(BlockState state) {
        // A ceiling mount hangs from the block above, so it points DOWN; a floor mount points UP;
        // a wall mount points along FACING.
        return switch (state.getValue(FACE)) {
            case CEILING -> Direction.DOWN;
            case FLOOR -> Direction.UP;
            default -> state.getValue(FACING);
        };
    }

    @Override
    public @Nullable BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // Directions come ordered by how closely the player looks along them, and the first that
        // survives wins. Example: looking at a wall to the north gives NORTH, so FACING becomes
        // SOUTH and the support is checked at the north neighbour.
        for (Direction d : ctx.getNearestLookingDirections()) {
            BlockState st = d.getAxis() == Direction.Axis.Y
                    ? defaultBlockState().setValue(FACE, d == Direction.UP ? AttachFace.CEILING : AttachFace.FLOOR)
                      .setValue(FACING, ctx.getHorizontalDirection().getOpposite())
                    : defaultBlockState().setValue(FACE, AttachFace.WALL).setValue(FACING, d.getOpposite());
            // For floor and ceiling mounts, FACING is set opposite to the player's horizontal
            // direction so the screen turns toward the player.
            if (st.canSurvive(ctx.getLevel(), ctx.getClickedPos())) return st;
        }
        // No looked-at direction had a supporting face, so placement is refused.
        return null;
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader world, BlockPos pos) {
        Direction d = getDirection(state);
        // The support is the neighbour behind the monitor, and its face toward the monitor must be
        // able to support at its centre.
        return Block.canSupportCenter(world, pos.relative(d.getOpposite()), d);
    }

    @Override
    protected BlockState updateShape(BlockState state, LevelReader world, ScheduledTickAccess ticks, BlockPos pos, Direction direction, BlockPos neighborPos, BlockState neighborState, RandomSource random) {
        // Only a change on the support side can break the mount; the block then turns to air, and
        // every other neighbour change defers to the superclass.
        return getDirection(state).getOpposite() == direction && !state.canSurvive(world, pos)
                ? Blocks.AIR.defaultBlockState() : super.updateShape(state, world, ticks, pos, direction, neighborPos, neighborState, random);
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        // Only FACING turns, so floor and ceiling mounts keep their FACE.
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // The mirror is applied as the rotation that it maps the current FACING onto.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter world, BlockPos pos, CollisionContext context) {
        return SHAPES.get(state.getValue(FACE)).get(state.getValue(FACING));
    }

    /** No collision; selection and interaction use getShape. */
    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter world, BlockPos pos, CollisionContext context) {
        return Shapes.empty();
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.INVISIBLE; // no block model is rendered
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new SurveillanceMonitorBlockEntity(pos, state);
    }

    /** Click -> switch to the next camera in range; shift-click -> toggle auto-scan. */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level world, BlockPos pos, Player player, BlockHitResult hit) {
        // The client just reports success; all the switching happens on the server.
        if (world.isClientSide()) return InteractionResult.SUCCESS;
        if (!(world.getBlockEntity(pos) instanceof SurveillanceMonitorBlockEntity be)) return InteractionResult.PASS;
        if (player.isShiftKeyDown()) {
            // Pitch 1.5 signals auto-scan on and 1.0 signals off; toggleAuto has already synced
            // the new state.
            boolean on = be.toggleAuto();
            world.playSound(null, pos, SoundEvents.NOTE_BLOCK_HAT.value(), SoundSource.BLOCKS, 0.45F, on ? 1.5F : 1.0F);
            player.sendOverlayMessage(Component.translatable(getDescriptionId())
                    .append("  ")
                    .append(Component.translatable(on ? "message.vectorbots.monitor_auto_on" : "message.vectorbots.monitor_auto_off"))
                    .withStyle(ChatFormatting.AQUA));
            return InteractionResult.SUCCESS;
        }
        // cameras in range; with none, show a note instead
        List<BlockPos> cams = CamSource.within(world, pos, LINK_R);
        if (cams.isEmpty()) {
            world.playSound(null, pos, SoundEvents.AMETHYST_BLOCK_STEP, SoundSource.BLOCKS, 0.45F, 0.9F);
            player.sendOverlayMessage(Component.translatable(getDescriptionId())
                    .append("  ")
                    .append(Component.translatable("message.vectorbots.monitor_no_camera", LINK_R))
                    .withStyle(ChatFormatting.GRAY));
            return InteractionResult.SUCCESS;
        }
        // The current camera is the pinned one while it is still in range; otherwise the nearest
        // camera in the list stands in for it.
        BlockPos cur = be.pinned() != null && cams.contains(be.pinned())
                ? be.pinned()
                : CamSource.nearest(cams, pos);
        int i = cams.indexOf(cur);
        // Wraps from the last camera to the first: with 3 cameras and cur at index 2, next is
        // index 0. If cur were missing, indexOf gives -1 and floorMod(0, 3) picks index 0.
        BlockPos next = cams.get(Math.floorMod(i + 1, cams.size()));
        // Pinning also switches auto-scan off, so a click always leaves the monitor on a fixed
        // channel.
        be.pin(next);

        // flash the newly selected camera
        if (world.getBlockEntity(next) instanceof SecurityCameraBlockEntity sc) sc.flashLink();
        
        CamSource c = CamSource.at(world, next);
        // Adds the camera label to the message only when the camera source exists and has a label.
        String label = c != null && c.camLabel() != null ? "  " + c.camLabel() : "";
        world.playSound(null, pos, SoundEvents.AMETHYST_BLOCK_STEP, SoundSource.BLOCKS, 0.45F, 1.3F);
        player.sendOverlayMessage(Component.translatable(getDescriptionId())
                .append("  CH " + (cams.indexOf(next) + 1) + "/" + cams.size() + label)
                .withStyle(ChatFormatting.AQUA));
        return InteractionResult.SUCCESS;
    }

    /** Shapes per mount, authored facing north and rotated for each horizontal facing. */
    private static Map<AttachFace, Map<Direction, VoxelShape>> buildShapes() {
        // In the north-facing frame z grows southward, so this 2-pixel slab lies against the south
        // neighbour, which is the support for FACING NORTH.
        VoxelShape wall = Block.box(0, 2, 14, 16, 14, 16);
        VoxelShape floor = Shapes.or(
                Block.box(0, 2, 7, 16, 14, 9),   // the upright panel
                Block.box(4, 0, 5, 12, 2, 11));  // the foot
        VoxelShape ceiling = Shapes.or(
                Block.box(0, 2, 7, 16, 14, 9),
                Block.box(4, 14, 5, 12, 16, 11));
        Map<AttachFace, Map<Direction, VoxelShape>> out = new EnumMap<>(AttachFace.class);
        out.put(AttachFace.WALL, spin(wall));
        out.put(AttachFace.FLOOR, spin(floor));
        out.put(AttachFace.CEILING, spin(ceiling));
        return out;
    }

    private static Map<Direction, VoxelShape> spin(VoxelShape north) {
        Map<Direction, VoxelShape> out = new EnumMap<>(Direction.class);
        for (Direction d : Direction.values()) {
            // UP and DOWN are skipped because FACING only takes horizontal values.
            if (d.getAxis() == Direction.Axis.Y) continue;
            out.put(d, rotateY(north, d));
        }
        return out;
    }

    /** Horizontal rotation of an axis-aligned shape applied to each of its boxes. */
    static VoxelShape rotateY(VoxelShape shape, Direction dir) {
        // A one-element array lets the lambda below replace the accumulated union.
        VoxelShape[] acc = {Shapes.empty()};
        // Box coordinates here are in 0-1 block units, which matches Shapes.box.
        shape.forAllBoxes((x0, y0, z0, x1, y1, z1) -> {
            double ax0, az0, ax1, az1;
            switch (dir) {
                // A quarter turn maps old z to new x and old x to new z. Example: the wall slab x
                // 0..1, z 0.875..1 becomes x 0..0.125, z 0..1, so it lies against the west side,
                // which is the support for FACING EAST.
                case EAST -> { ax0 = 1 - z1; az0 = x0; ax1 = 1 - z0; az1 = x1; }
                // A half turn mirrors both x and z, moving the wall slab to z 0..0.125, against
                // the north side.
                case SOUTH -> { ax0 = 1 - x1; az0 = 1 - z1; ax1 = 1 - x0; az1 = 1 - z0; }
                // The wall slab becomes x 0.875..1, so it lies against the east neighbour.
                case WEST -> { ax0 = z0; az0 = 1 - x1; ax1 = z1; az1 = 1 - x0; }
                // NORTH keeps the authored box unchanged.
                default -> { ax0 = x0; az0 = z0; ax1 = x1; az1 = z1; }
            }
            acc[0] = Shapes.or(acc[0], Shapes.box(ax0, y0, az0, ax1, y1, az1));
        });
        // Merges the rotated boxes into a compact shape.
        return acc[0].optimize();
    }
}
