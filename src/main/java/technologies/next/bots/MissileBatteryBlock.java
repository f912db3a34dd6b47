/*
 * Core block of a multiblock missile battery: placement is refused unless every mount spot in
 * BatteryMountBlock.OFFSETS is replaceable and the 3x3 of blocks below has sturdy tops, and a
 * successful placement records the player owner and fills each mount spot with a mount tagged with
 * its offset index. Removal drops the gun magazine and clears only the mounts whose index matches
 * their position. Arrows used on the block load the gun through MissileBatteryBlockEntity, and an
 * empty hand shows status or, when sneaking, ejects the magazine. Ticking is passed to the block
 * entity's client or server tick.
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
import net.minecraft.world.item.Items;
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
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The Missile Battery — a multiblock missile turret with an arrow-fed gun.
 * This block is the CORE (block entity + footprint ownership); the footprint
 * around it at {@link BatteryMountBlock#OFFSETS} is filled with
 * {@link BatteryMountBlock} parts.
 */
public class MissileBatteryBlock extends BaseEntityBlock {
    /**
     * Set at placement to the opposite of the placer's horizontal facing, so the battery faces the
     * player who placed it.
     */
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;

    /**
     * Outline and selection use this one full cube, while collision uses COLLISION, which adds a
     * slab from 1.0 to 1.5 blocks up reaching 0.3125 past each side, plus a box from 1.5 to 2.0
     * blocks up inset 2/16 from each side.
     */
    private static final VoxelShape SHAPE = Shapes.block();
    // Collision also covers the turret parts above the block.
    private static final VoxelShape COLLISION = Shapes.or(SHAPE,
            Shapes.box(-0.3125, 1.0, -0.3125, 1.3125, 1.5, 1.3125),
            Block.box(2, 24, 2, 14, 32, 14));

    public MissileBatteryBlock(BlockBehaviour.Properties settings) {
        super(settings);
        // NORTH is only the registered default; getStateForPlacement always sets FACING from the
        // placer.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        Level w = ctx.getLevel();
        BlockPos p = ctx.getClickedPos();
        // A non-null result is a translation key; returning null from this method cancels the
        // placement, so no core and no mounts are created.
        String bad = footprintFault(w, p);
        if (bad != null) {
            Player pl = ctx.getPlayer();
            // Placement runs on both sides, and the refusal message is sent only from the
            // client-side run.
            if (w.isClientSide() && pl != null) {
                // Tell the placer why the placement was refused.
                pl.sendOverlayMessage(net.minecraft.network.chat.Component.translatable(bad)
                        .withStyle(net.minecraft.ChatFormatting.RED));
            }
            return null;
        }
        return defaultBlockState().setValue(FACING, ctx.getHorizontalDirection().getOpposite());
    }

    /** Why this spot can't house a battery, as the translation key to show (null if it can). */
    private static String footprintFault(Level w, BlockPos core) {
        // Space is checked before the base, so when both fail the player sees the space message.
        // Each OFFSETS entry is a (dx, dz) pair at the core's own height.
        for (int i = 0; i < BatteryMountBlock.OFFSETS.length; i++) {
            BlockPos q = core.offset(BatteryMountBlock.OFFSETS[i][0], 0, BatteryMountBlock.OFFSETS[i][1]);
            if (!w.getBlockState(q).canBeReplaced()) return "message.vectorbots.battery_needs_space";
        }
        // The base is always the 3x3 directly below the core (nine blocks at y-1), whatever
        // OFFSETS contains; each needs a sturdy upward face.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                BlockPos below = core.offset(dx, -1, dz);
                if (!w.getBlockState(below).isFaceSturdy(w, below, Direction.UP))
                    return "message.vectorbots.battery_needs_base";
            }
        }
        return null;
    }

    @Override
    public void setPlacedBy(Level world, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(world, pos, state, placer, stack);
        // Owner and mounts are written only on the server; the client learns of the mounts through
        // the block updates.
        if (world.isClientSide()) return;
        // The owner is set only when a player places the block; other placers leave it as the
        // block entity has it.
        if (placer instanceof Player p && world.getBlockEntity(pos) instanceof MissileBatteryBlockEntity be) {
            be.setOwner(p.getUUID());
        }
        for (int i = 0; i < BatteryMountBlock.OFFSETS.length; i++) {
            BlockPos q = pos.offset(BatteryMountBlock.OFFSETS[i][0], 0, BatteryMountBlock.OFFSETS[i][1]);
            // Each mount stores its offset index i in CORE, which removal uses to recognise mounts
            // that belong to this core.
            world.setBlock(q, VectorBots.BATTERY_MOUNT.defaultBlockState()
                    .setValue(BatteryMountBlock.CORE, i), Block.UPDATE_ALL);
        }
    }

    @Override
    public BlockState playerWillDestroy(Level world, BlockPos pos, BlockState state, Player player) {
        // A player's break runs before the block entity is removed, so the gun magazine drops here.
        if (!world.isClientSide() && world.getBlockEntity(pos) instanceof MissileBatteryBlockEntity be) {
            // An empty stack means there is nothing to drop.
            ItemStack mag = be.unloadGun();
            if (!mag.isEmpty()) popResource(world, pos, mag);
        }
        return super.playerWillDestroy(world, pos, state, player);
    }

    @Override
    protected void affectNeighborsAfterRemoval(BlockState state, ServerLevel world, BlockPos pos, boolean moved) {
        // The block entity check lets this path skip the magazine drop when no battery block
        // entity is found at the position.
        if (world.getBlockEntity(pos) instanceof MissileBatteryBlockEntity be) {
            ItemStack mag = be.unloadGun();   // the gun magazine drops
            if (!mag.isEmpty()) popResource(world, pos, mag);
        }
        // Only remove mounts that belong to this core.
        for (int i = 0; i < BatteryMountBlock.OFFSETS.length; i++) {
            BlockPos q = pos.offset(BatteryMountBlock.OFFSETS[i][0], 0, BatteryMountBlock.OFFSETS[i][1]);
            BlockState s = world.getBlockState(q);
            // A mount is removed only if its CORE equals the index of the offset it sits at; for
            // example the mount at OFFSETS[2] must hold CORE 2, otherwise it is left in place.
            if (s.is(VectorBots.BATTERY_MOUNT) && s.getValue(BatteryMountBlock.CORE) == i) {
                world.setBlock(q, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            }
        }
        super.affectNeighborsAfterRemoval(state, world, pos, moved);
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
        // No block model is drawn for the core.
        return RenderShape.INVISIBLE;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new MissileBatteryBlockEntity(pos, state);
    }

    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level world, BlockPos pos,
                                          Player player, InteractionHand hand, BlockHitResult hit) {
        // Only plain and tipped arrows load the gun; any other item returns TRY_WITH_EMPTY_HAND so
        // useWithoutItem handles the click.
        if (world.getBlockEntity(pos) instanceof MissileBatteryBlockEntity be
                && (stack.is(Items.ARROW) || stack.is(Items.TIPPED_ARROW))) {
            if (world.isClientSide()) return InteractionResult.SUCCESS;
            // In creative a copy is passed, so the held stack is left as it is; the return value
            // is the number of arrows taken, and 0 is reported as a full magazine.
            int n = be.loadGun(player.getAbilities().instabuild ? stack.copy() : stack);
            if (n == 0) {
                say(player, "BATTERY  GUN MAGAZINE FULL — " + be.gunMagazineCount() + " / 512");
                return InteractionResult.CONSUME;
            }
            world.playSound(null, pos, SoundEvents.IRON_TRAPDOOR_CLOSE,
                    SoundSource.BLOCKS, 0.6f, 1.4f);
            say(player, "BATTERY  GUN LOADED +" + n + "  —  " + be.gunMagazineCount() + " / 512");
            return InteractionResult.SUCCESS;
        }
        return InteractionResult.TRY_WITH_EMPTY_HAND;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level world, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        if (world.getBlockEntity(pos) instanceof MissileBatteryBlockEntity be) {
            if (world.isClientSide()) return InteractionResult.SUCCESS;
            // Sneaking ejects only when the magazine holds something; otherwise the status line is
            // shown. If the inventory cannot take the stack, it is dropped at the player.
            if (player.isShiftKeyDown() && be.gunMagazineCount() > 0) {
                ItemStack out = be.unloadGun();
                if (!player.getInventory().add(out)) {
                    player.drop(out, false, net.minecraft.util.Prediction.SERVER_ONLY);
                }
                world.playSound(null, pos, SoundEvents.IRON_TRAPDOOR_OPEN, SoundSource.BLOCKS, 0.6f, 1.1f);
                say(player, "BATTERY  GUN MAGAZINE EJECTED");
                return InteractionResult.SUCCESS;
            }
            // The status shows ready rounds out of 8, the 128m range, the gun count out of 512 and
            // a feed marker when gunFeeding is true.
            say(player, "BATTERY  " + be.readyRounds() + " / 8  READY   —   RANGE 128m"
                    + "   —   GUN " + be.gunMagazineCount() + " / 512"
                    + (be.gunFeeding() ? " (+FEED)" : ""));
            return InteractionResult.SUCCESS;
        }
        // PASS when no battery block entity is present, so the click is not handled here.
        return InteractionResult.PASS;
    }

    private static void say(Player player, String s) {
        player.sendOverlayMessage(
                net.minecraft.network.chat.Component.literal(s).withStyle(net.minecraft.ChatFormatting.GOLD));
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level world, BlockState state, BlockEntityType<T> type) {
        // The side is chosen once when the ticker is made, and createTickerHelper gives a ticker
        // only when the type is MISSILE_BATTERY_BE.
        return createTickerHelper(type, VectorBots.MISSILE_BATTERY_BE, world.isClientSide()
                ? (level, pos, blockState, be) -> MissileBatteryBlockEntity.clientTick(level, pos, blockState, (MissileBatteryBlockEntity) be)
                : (level, pos, blockState, be) -> MissileBatteryBlockEntity.serverTick(level, pos, blockState, (MissileBatteryBlockEntity) be));
    }
}
