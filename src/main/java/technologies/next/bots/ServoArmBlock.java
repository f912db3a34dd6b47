/*
 * Defines a horizontally facing block whose model is drawn by its block entity and whose
 * right-click on the server either drives camera controls or cycles the arm's tool and mode.
 * Placement sets FACING toward the placer. The outline stays inside the cell, while collision
 * reaches one block higher. Each click calls one method on the ServoArmBlockEntity, plays a
 * pitched sound and shows the returned state to the player as an overlay line. Ticking is handed
 * to that block entity's static client or server tick, chosen by side.
 */
package technologies.next.bots;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class ServoArmBlock extends BaseEntityBlock {

    /**
     * Variant codes; the one-argument constructor uses V_SERVO_ARM, and in this class the variant
     * only shifts the pitch of the mode-cycle sound.
     */
    public static final int V_SERVO_ARM = 0;
    public static final int V_U = 1;

    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;

    public final int variant;

    /**
     * Outline shape in pixel units (0 to 16): a base plate, a narrower layer above it, and two
     * crossed boxes forming the upright up to the top of the cell.
     */
    private static final VoxelShape SHAPE = Shapes.or(
            Block.box(1.4, 0.0, 0.6, 14.6, 3.4, 15.4),
            Block.box(2.2, 3.4, 2.2, 13.8, 7.2, 13.8),
            Block.box(4.6, 7.2, 3.2, 11.4, 16.0, 12.8),
            Block.box(3.2, 7.2, 4.6, 12.8, 16.0, 11.4)
    );
    // Collision also covers a column reaching one block above.
    private static final VoxelShape COLLISION = Shapes.or(SHAPE,
            Block.box(4.6, 16.0, 4.6, 11.4, 32.0, 11.4));

    public ServoArmBlock(Properties settings) {
        this(settings, V_SERVO_ARM);
    }

    public ServoArmBlock(Properties settings, int variant) {
        super(settings);
        this.variant = variant;
        // The default state faces north; placement replaces it with a direction taken from the
        // placer.
        this.registerDefaultState(this.getStateDefinition().any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // Faces the placer, so a player looking north places an arm with FACING south.
        return this.defaultBlockState().setValue(FACING, ctx.getHorizontalDirection().getOpposite());
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter world, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter world, BlockPos pos, CollisionContext context) {
        return COLLISION;
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.INVISIBLE; // drawn by the block entity renderer
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new ServoArmBlockEntity(pos, state);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level world, BlockPos pos, Player player, BlockHitResult hit) {
        // Only a ServoArmBlock entity at this position is handled; anything else returns PASS so
        // other handling can continue.
        if (world.getBlockEntity(pos) instanceof ServoArmBlockEntity be) {
            // The client only reports SUCCESS and changes nothing; all state changes, sounds and
            // messages come from the server branch below.
            if (world.isClientSide()) return InteractionResult.SUCCESS;
            if (be.isCamera()) { // camera: click cycles mode, shift-click toggles REC
                if (player.isShiftKeyDown()) {
                    boolean on = be.toggleRec();
                    // A null player sends the sound to everyone nearby, the clicker included; the
                    // higher bit note and pitch 1.6 mark REC turning on, hat at 1.1 marks it off.
                    world.playSound(null, pos, on ? SoundEvents.NOTE_BLOCK_BIT.value() : SoundEvents.NOTE_BLOCK_HAT.value(),
                            SoundSource.BLOCKS, 0.5f, on ? 1.6f : 1.1f);
                    player.sendOverlayMessage(Component.translatable(getDescriptionId()).append("  ")
                            .append(Component.translatable(on ? "message.vectorbots.rec_on" : "message.vectorbots.rec_off"))
                            .withStyle(on ? ChatFormatting.RED : ChatFormatting.GRAY));
                    return InteractionResult.SUCCESS;
                }
                // The returned camera mode sets both the sound pitch and the message key, e.g.
                // mode 2 gives pitch 1.3 + 2 × 0.16 = 1.62 and the key message.vectorbots.cam_2.
                int cm = be.cycleCamMode();
                world.playSound(null, pos, SoundEvents.IRON_TRAPDOOR_CLOSE, SoundSource.BLOCKS, 0.45f, 1.3f + cm * 0.16f);
                player.sendOverlayMessage(Component.translatable(getDescriptionId()).append("  ")
                        .append(Component.translatable("message.vectorbots.cam_" + cm)).withStyle(ChatFormatting.AQUA));
                return InteractionResult.SUCCESS;
            }
            // Shift+click: cycle the attached tool.
            if (player.isShiftKeyDown()) {
                // Tool index 0 is shown in grey and any other index in aqua; the pitch climbs 0.18
                // per index, so tool 2 plays at 1.51.
                int tl = be.cycleTool();
                world.playSound(null, pos, SoundEvents.IRON_TRAPDOOR_OPEN, SoundSource.BLOCKS, 0.45f, 1.15f + tl * 0.18f);
                player.sendOverlayMessage(Component.translatable(getDescriptionId()).append("  ")
                        .append(Component.translatable("message.vectorbots.tool_" + tl))
                        .withStyle(tl == 0 ? ChatFormatting.GRAY : ChatFormatting.AQUA));
                return InteractionResult.SUCCESS;
            }
            // Example: mode 1 on the U variant gives pitch 1.22 + 0.22 = 1.44, while the base
            // variant gives 1.32.
            int mode = be.cycleMode();
            // Pitch rises with the mode; the U variant starts higher.
            world.playSound(null, pos, SoundEvents.IRON_TRAPDOOR_CLOSE, SoundSource.BLOCKS, 0.5f, (variant == V_U ? 1.22f : 1.1f) + mode * 0.22f);
            player.sendOverlayMessage(Component.translatable(getDescriptionId()).append("  ").append(be.statusText())
                    .withStyle(ChatFormatting.AQUA));
            return InteractionResult.SUCCESS;
        }
        return InteractionResult.PASS;
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level world, BlockState state, BlockEntityType<T> type) {
        // createTickerHelper yields a ticker only when the requested type is SERVO_ARM_BE; the
        // side is fixed when the ticker is built, so each side calls only its own tick.
        return createTickerHelper(type, VectorBots.SERVO_ARM_BE,
                world.isClientSide()
                        ? (l, p, s, be) -> ServoArmBlockEntity.clientTick(l, p, s, be)
                        : (l, p, s, be) -> ServoArmBlockEntity.serverTick(l, p, s, be));
    }
}
