/*
 * A thin ground pad whose block state holds an ARMED flag, which starts false. Placing the pad
 * schedules one block tick, and that tick sets ARMED and plays a click. On the server,
 * entityInside then lets any living entity that trips() accepts set the mine off: it is removed
 * and a blast follows that damages no blocks and starts no fire. canSurvive and updateShape remove
 * the pad when the block beneath it no longer has a sturdy top face.
 */
package technologies.next.bots.kit;

import technologies.next.bots.exo.ExoConfig;

/**
 * Proximity mine — a flat pad on the ground.
 *
 * <p>Placed with its {@code armed} state false, then arms after {@link #ARM_TICKS} (tripwire
 * click). An armed mine explodes when a living entity that {@link #trips} it moves inside it.
 * It is removed when its support below is gone.
 */
public class ProximityMineBlock extends net.minecraft.world.level.block.Block {

    /**
     * ARMED has to be added in createBlockStateDefinition before the constructor can set its
     * default to false.
     */
    public static final net.minecraft.world.level.block.state.properties.BooleanProperty ARMED =
            net.minecraft.world.level.block.state.properties.BooleanProperty.create("armed");
    /** Quiet ticks after placement before the pad arms (~3s). */
    public static final int ARM_TICKS = 60;
    /**
     * The explosion power passed to level.explode.
     */
    public static final float BLAST = 2.0f;
    /**
     * Box units are sixteenths of a block, so this is a 10/16-wide square centred on the block and
     * 2.5/16 high.
     */
    private static final net.minecraft.world.phys.shapes.VoxelShape SHAPE =
            net.minecraft.world.level.block.Block.box(3, 0, 3, 13, 2.5, 13);

    public ProximityMineBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties props) {
        super(props);
        registerDefaultState(defaultBlockState().setValue(ARMED, false));
    }

    @Override
    protected void createBlockStateDefinition(
            net.minecraft.world.level.block.state.StateDefinition.Builder<net.minecraft.world.level.block.Block,
                    net.minecraft.world.level.block.state.BlockState> builder) {
        builder.add(ARMED);
    }

    @Override
    protected net.minecraft.world.phys.shapes.VoxelShape getShape(
            net.minecraft.world.level.block.state.BlockState state, net.minecraft.world.level.BlockGetter level,
            net.minecraft.core.BlockPos pos, net.minecraft.world.phys.shapes.CollisionContext ctx) {
        return SHAPE;
    }

    @Override
    protected boolean canSurvive(net.minecraft.world.level.block.state.BlockState state,
                                 net.minecraft.world.level.LevelReader level, net.minecraft.core.BlockPos pos) {
        net.minecraft.core.BlockPos d = pos.below();
        // The pad needs the block below to have a full, sturdy upward face.
        return level.getBlockState(d).isFaceSturdy(level, d, net.minecraft.core.Direction.UP);
    }

    @Override
    protected net.minecraft.world.level.block.state.BlockState updateShape(
            net.minecraft.world.level.block.state.BlockState state, net.minecraft.world.level.LevelReader level,
            net.minecraft.world.level.ScheduledTickAccess ticks, net.minecraft.core.BlockPos pos,
            net.minecraft.core.Direction dir, net.minecraft.core.BlockPos pos2,
            net.minecraft.world.level.block.state.BlockState state2, net.minecraft.util.RandomSource rand) {
        // Only a change below can break support; any other neighbour change falls through to the
        // default handling.
        return dir == net.minecraft.core.Direction.DOWN && !canSurvive(state, level, pos)
                ? net.minecraft.world.level.block.Blocks.AIR.defaultBlockState()
                : super.updateShape(state, level, ticks, pos, dir, pos2, state2, rand);
    }

    @Override
    protected void onPlace(net.minecraft.world.level.block.state.BlockState state,
                           net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos,
                           net.minecraft.world.level.block.state.BlockState oldState, boolean movedByPiston) {
        // Scheduling is skipped when the old state was already this block, so the setBlock that
        // arms the pad does not schedule another tick.
        if (!level.isClientSide() && !state.getValue(ARMED) && !oldState.is(this))
            level.scheduleTick(pos, this, ARM_TICKS);
    }

    @Override
    protected void tick(net.minecraft.world.level.block.state.BlockState state,
                        net.minecraft.server.level.ServerLevel level, net.minecraft.core.BlockPos pos,
                        net.minecraft.util.RandomSource rand) {
        if (!state.getValue(ARMED)) {
            // UPDATE_CLIENTS sends the new state to clients without sending neighbour updates.
            level.setBlock(pos, state.setValue(ARMED, true), net.minecraft.world.level.block.Block.UPDATE_CLIENTS);
            level.playSound(null, pos, net.minecraft.sounds.SoundEvents.TRIPWIRE_CLICK_ON,
                    net.minecraft.sounds.SoundSource.BLOCKS, 0.4f, 1.6f);
        }
    }

    @Override
    protected void entityInside(net.minecraft.world.level.block.state.BlockState state,
                                net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos,
                                net.minecraft.world.entity.Entity entity,
                                net.minecraft.world.entity.InsideBlockEffectApplier effects, boolean intersect) {
        // Unarmed pads and client-side calls do nothing.
        if (level.isClientSide() || !state.getValue(ARMED)) return;
        if (!(entity instanceof net.minecraft.world.entity.LivingEntity le) || !trips(le)) return;
        // The block is removed before the explosion, so later contact checks at this position find
        // no mine.
        level.removeBlock(pos, false);
        level.playSound(null, pos, net.minecraft.sounds.SoundEvents.TRIPWIRE_CLICK_OFF,
                net.minecraft.sounds.SoundSource.BLOCKS, 0.8f, 0.6f);
        // No fire, no block damage.
        level.explode(null, pos.getX() + 0.5, pos.getY() + 0.15, pos.getZ() + 0.5,
                BLAST, false, net.minecraft.world.level.Level.ExplosionInteraction.NONE);
    }

    /** Trip rules: vector bots never trip mines; players only when {@code ExoConfig.mineHitsPlayers}
     *  is set and they are neither spectating nor in creative; everything else when
     *  SentryTurretBlockEntity.isFoe says so. */
    public static boolean trips(net.minecraft.world.entity.LivingEntity le) {
        // Every entity type registered under the vectorbots namespace is exempt, whatever its
        // kind.
        net.minecraft.resources.Identifier key = net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE
                .getKey(le.getType());
        if (key.getNamespace().equals("vectorbots")) return false; // never flag ourselves
        // Players are hit only when the config allows it and they are in neither spectator nor
        // creative mode.
        if (le instanceof net.minecraft.world.entity.player.Player player)
            return ExoConfig.mineHitsPlayers && !player.isSpectator() && !player.isCreative();
        // All other living entities trip the mine exactly when the sentry turret's foe check
        // accepts them.
        return technologies.next.bots.SentryTurretBlockEntity.isFoe(le);
    }
}
