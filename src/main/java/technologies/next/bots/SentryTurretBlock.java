/*
 * Block side of the Sentry Turret, with its magazine, owner and aiming handled by
 * SentryTurretBlockEntity. Placement turns the facing toward the placer and, on the server,
 * records the placing player as owner. A held round goes through useItemOn into the block entity's
 * load. Any other item falls through to useWithoutItem, which ejects the magazine on a sneak or
 * else shows a status line. On removal, playerWillDestroy and affectNeighborsAfterRemoval each
 * unload the magazine and drop it if it is not empty. getTicker gives the client and the server
 * their own tick.
 */
package technologies.next.bots;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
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
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The Sentry Turret block, drawn by its block entity renderer. Arrows load its magazine,
 * sneak-use ejects it, a plain use shows the status; breaking the block drops the magazine.
 */
public class SentryTurretBlock extends BaseEntityBlock {
    /**
     * Only the four horizontal directions; the idle sweep is centred on this value.
     */
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;

    /** The base and the gun cradle, ±6 px about the centre and 15 px tall. */
    private static final VoxelShape SHAPE = Block.box(2, 0, 2, 14, 15, 14);

    public SentryTurretBlock(BlockBehaviour.Properties settings) {
        super(settings);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    /**
     * Example: a player looking north has NORTH as horizontal direction, so the turret gets SOUTH
     * and faces back at them.
     */
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // The idle sweep centres on the facing, so the turret faces the player who places it.
        return defaultBlockState().setValue(FACING, ctx.getHorizontalDirection().getOpposite());
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter world, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    /**
     * The collision box matches the outline, so entities stand on and bump the same 12 by 12 by 15
     * px box they can click.
     */
    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter world, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.INVISIBLE; // drawn by the block entity renderer
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new SentryTurretBlockEntity(pos, state);
    }

    /**
     * Called after the block and its block entity are placed, so the block entity lookup below can
     * find the new one.
     */
    @Override
    public void setPlacedBy(Level world, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(world, pos, state, placer, stack);
        // The owner is kept on the server only.
        if (world.isClientSide()) return;
        // Only a Player becomes owner; any other LivingEntity placer sets no owner.
        if (placer instanceof Player p && world.getBlockEntity(pos) instanceof SentryTurretBlockEntity be) {
            be.setOwner(p.getUUID());
        }
    }

    @Override
    public BlockState playerWillDestroy(Level world, BlockPos pos, BlockState state, Player player) {
        // A player's break runs before the block entity is removed, so the magazine drops here.
        if (!world.isClientSide() && world.getBlockEntity(pos) instanceof SentryTurretBlockEntity be) {
            // Unload runs on the server only; the client returns before touching the magazine.
            ItemStack mag = be.unload();
            if (!mag.isEmpty()) popResource(world, pos, mag);
        }
        return super.playerWillDestroy(world, pos, state, player);
    }

    /**
     * Runs on the server for every removal, player or not, as long as the block entity is still
     * there.
     */
    @Override
    protected void affectNeighborsAfterRemoval(BlockState state, ServerLevel world, BlockPos pos, boolean moved) {
        // The magazine drops before the block entity is gone.
        if (world.getBlockEntity(pos) instanceof SentryTurretBlockEntity be) {
            ItemStack mag = be.unload();
            if (!mag.isEmpty()) popResource(world, pos, mag);
        }
        super.affectNeighborsAfterRemoval(state, world, pos, moved);
    }

    /**
     * On the client, a held round only reports SUCCESS; the load and messages happen on the
     * server.
     */
    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level world, BlockPos pos,
                                          Player player, InteractionHand hand, BlockHitResult hit) {
        // Only rounds load; anything else falls through to useWithoutItem.
        if (world.getBlockEntity(pos) instanceof SentryTurretBlockEntity be && SentryTurretBlockEntity.isRound(stack)) {
            if (world.isClientSide()) return InteractionResult.SUCCESS;
            // In creative a copy is passed, so whatever load takes from it leaves the held stack
            // as it was; n is the number of rounds taken in.
            int n = be.load(player.getAbilities().instabuild ? stack.copy() : stack);
            if (n == 0) {
                // Full, or a different kind of arrow than the loaded one.
                say(player, (be.magazineCount() >= SentryTurretBlockEntity.MAG_CAP ? "SENTRY  MAGAZINE FULL — " : "SENTRY  OTHER ROUNDS LOADED — ")
                        + be.magazineCount() + " / " + SentryTurretBlockEntity.MAG_CAP);
                // CONSUME ends the use with no sound, since nothing was loaded.
                return InteractionResult.CONSUME;
            }
            world.playSound(null, pos, SoundEvents.IRON_TRAPDOOR_CLOSE, SoundSource.BLOCKS, 0.6f, 1.5f);
            say(player, "SENTRY  LOADED +" + n + "  —  " + be.magazineCount() + " / " + SentryTurretBlockEntity.MAG_CAP);
            return InteractionResult.SUCCESS;
        }
        // TRY_WITH_EMPTY_HAND sends the click on to useWithoutItem, so a non-round item still
        // shows the status or ejects.
        return InteractionResult.TRY_WITH_EMPTY_HAND;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level world, BlockPos pos, Player player, BlockHitResult hit) {
        if (world.getBlockEntity(pos) instanceof SentryTurretBlockEntity be) {
            if (world.isClientSide()) return InteractionResult.SUCCESS;
            // A sneak with an empty magazine is not an eject; it drops to the status line below.
            if (player.isShiftKeyDown() && be.magazineCount() > 0) {
                ItemStack out = be.unload();
                // If the inventory cannot take the whole stack, the stack is dropped at the player
                // instead.
                if (!player.getInventory().add(out)) {
                    player.drop(out, false, net.minecraft.util.Prediction.SERVER_ONLY);
                }
                world.playSound(null, pos, SoundEvents.IRON_TRAPDOOR_OPEN, SoundSource.BLOCKS, 0.6f, 1.2f);
                say(player, "SENTRY  MAGAZINE EJECTED");
                return InteractionResult.SUCCESS;
            }
            // RANGE is truncated to a whole number for display, so 24.5 would show as "24m".
            say(player, "SENTRY  " + be.magazineCount() + " / " + SentryTurretBlockEntity.MAG_CAP
                    + "   —   RANGE " + (int) SentryTurretBlockEntity.RANGE + "m"
                    + (be.venting() ? "   —   VENTING" : ""));
            return InteractionResult.SUCCESS;
        }
        // PASS when no turret block entity is at the position, leaving the click to other
        // handlers.
        return InteractionResult.PASS;
    }

    private static void say(Player player, String s) {
        player.sendOverlayMessage(
                net.minecraft.network.chat.Component.literal(s).withStyle(net.minecraft.ChatFormatting.GOLD));
    }

    /**
     * createTickerHelper returns a ticker only when the type is SENTRY_TURRET_BE, so any other
     * type gets no ticker.
     */
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level world, BlockState state, BlockEntityType<T> type) {
        return createTickerHelper(type, VectorBots.SENTRY_TURRET_BE, world.isClientSide()
                ? (l, p, s, be) -> SentryTurretBlockEntity.clientTick(l, p, s, be)
                : (l, p, s, be) -> SentryTurretBlockEntity.serverTick(l, p, s, be));
    }
}
