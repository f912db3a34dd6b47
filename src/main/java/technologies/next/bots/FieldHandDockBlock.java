package technologies.next.bots;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The Field Hand's dock: a floor pad the unit parks and charges on. Click cycles the work radius,
 * shift-click starts or stops the unit; using a Field Hand item on it deploys one here.
 */
public class FieldHandDockBlock extends BaseEntityBlock {

    /** A low pad; the unit stands inside the dock's own cell. */
    private static final VoxelShape SHAPE = Block.box(0, 0, 0, 16, 3, 16);

    public FieldHandDockBlock(BlockBehaviour.Properties settings) {
        super(settings);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter world, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    /** No collision, so the unit can drive onto its dock and park there. */
    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter world, BlockPos pos, CollisionContext context) {
        return Shapes.empty();
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new FieldHandDockBlockEntity(pos, state);
    }

    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level world, BlockPos pos,
                                          Player player, InteractionHand hand, BlockHitResult hit) {
        // A Field Hand item goes on to its own use (deploying on the dock); anything else acts as
        // an empty hand.
        return stack.is(VectorBots.FIELD_HAND_ITEM) ? InteractionResult.PASS : InteractionResult.TRY_WITH_EMPTY_HAND;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level world, BlockPos pos, Player player, BlockHitResult hit) {
        if (!(world.getBlockEntity(pos) instanceof FieldHandDockBlockEntity be)) return InteractionResult.PASS;
        // The client only reports success; the dock changes on the server.
        if (world.isClientSide()) return InteractionResult.SUCCESS;
        if (player.isShiftKeyDown()) {
            boolean on = be.toggleActive();
            world.playSound(null, pos, on ? SoundEvents.NOTE_BLOCK_BIT.value() : SoundEvents.NOTE_BLOCK_HAT.value(),
                    SoundSource.BLOCKS, 0.5f, on ? 1.6f : 1.1f);
            player.sendOverlayMessage(Component.translatable(getDescriptionId()).append("  ")
                    .append(Component.translatable(on ? "message.vectorbots.dock_on" : "message.vectorbots.dock_off"))
                    .withStyle(on ? ChatFormatting.AQUA : ChatFormatting.GRAY));
        } else {
            int r = be.cycleRadius();
            // Pitch rises with the radius: 2 plays at 1.0 and 8 at 1.6.
            world.playSound(null, pos, SoundEvents.IRON_TRAPDOOR_CLOSE, SoundSource.BLOCKS, 0.45f, 0.8f + r * 0.1f);
            player.sendOverlayMessage(Component.translatable(getDescriptionId()).append("  ")
                    .append(Component.translatable("message.vectorbots.dock_radius", r))
                    .withStyle(ChatFormatting.AQUA));
        }
        return InteractionResult.SUCCESS;
    }
}
