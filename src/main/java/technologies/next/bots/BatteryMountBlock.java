package technologies.next.bots;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * One part of the Missile Battery's 3x3 footprint, placed by {@link MissileBatteryBlock} around
 * its core. Each part finds its core by geometry ({@link #CORE} indexes {@link #OFFSETS}); clicks
 * are forwarded to the core, and removing a part takes the whole battery down.
 */
public class BatteryMountBlock extends Block {
    /** {dx, dz} of each part from the core: the ring of 8 around it. */
    public static final int[][] OFFSETS = {
            {-1, -1}, {0, -1}, {1, -1},
            {-1, 0},           {1, 0},
            {-1, 1},  {0, 1},  {1, 1}
    };

    /** Index of this part's slot in OFFSETS. */
    public static final IntegerProperty CORE = IntegerProperty.create("core", 0, OFFSETS.length - 1);

    public BatteryMountBlock(BlockBehaviour.Properties settings) {
        super(settings);
        registerDefaultState(stateDefinition.any().setValue(CORE, 0));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(CORE);
    }

    /** World position of the core that owns the part at {@code mountPos}. */
    public static BlockPos corePos(BlockState mountState, BlockPos mountPos) {
        int[] o = OFFSETS[mountState.getValue(CORE)];
        return mountPos.offset(-o[0], 0, -o[1]);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter world, BlockPos pos, CollisionContext context) {
        return Shapes.block();
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.INVISIBLE; // the battery renderer draws the whole pallet
    }

    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level world, BlockPos pos,
                                          Player player, InteractionHand hand, BlockHitResult hit) {
        // Handled at the core, so loading arrows works from any part.
        BlockPos core = corePos(state, pos);
        BlockState cs = world.getBlockState(core);
        if (cs.getBlock() instanceof MissileBatteryBlock b) return b.useItemOn(stack, cs, world, core, player, hand, hit);
        return InteractionResult.TRY_WITH_EMPTY_HAND;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level world, BlockPos pos, Player player, BlockHitResult hit) {
        BlockPos core = corePos(state, pos);
        BlockState cs = world.getBlockState(core);
        if (cs.getBlock() instanceof MissileBatteryBlock b) return b.useWithoutItem(cs, world, core, player, hit);
        return InteractionResult.PASS;
    }

    @Override
    protected void affectNeighborsAfterRemoval(BlockState state, ServerLevel world, BlockPos pos, boolean moved) {
        // While the core stands, removing it drops its magazine and clears the other parts. When
        // the core itself is going, it is already air here and nothing more happens.
        BlockPos core = corePos(state, pos);
        if (world.hasChunkAt(core) && world.getBlockState(core).is(VectorBots.MISSILE_BATTERY)) {
            world.setBlock(core, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        }
        super.affectNeighborsAfterRemoval(state, world, pos, moved);
    }
}
