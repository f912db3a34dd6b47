package technologies.next.bots;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

/**
 * Spawn item of the Cradle. Used on a block it deploys the unit on that face, owned by the user;
 * the chassis variants override {@link #spawn} only.
 */
public class CradleItem extends Item {

    public CradleItem(Item.Properties properties) {
        super(properties);
    }

    /** The unit to deploy, or null if none could be created. */
    protected CradleEntity spawn(ServerLevel level) {
        return VectorBots.CRADLE.create(level, EntitySpawnReason.SPAWN_ITEM_USE);
    }

    @Override
    public InteractionResult useOn(UseOnContext ctx) {
        Level level = ctx.getLevel();
        // The client only reports success; the unit is created and the item used up on the server.
        if (!(level instanceof ServerLevel serverLevel))
            return InteractionResult.SUCCESS;
        // Deploys in the block next to the clicked face.
        BlockPos pos = ctx.getClickedPos().relative(ctx.getClickedFace());
        CradleEntity cradle = spawn(serverLevel);
        if (cradle == null)
            return InteractionResult.FAIL;
        float yaw = ctx.getPlayer() != null ? ctx.getPlayer().getYRot() : 0f;
        cradle.snapTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, yaw, 0f);
        cradle.setYBodyRot(yaw);
        cradle.setYHeadRot(yaw);
        // The whole hull must fit; an obstructed spot fails before anything is spawned or used up.
        if (!serverLevel.noCollision(cradle, cradle.getBoundingBox()))
            return InteractionResult.FAIL;
        cradle.finalizeSpawn(serverLevel, serverLevel.getCurrentDifficultyAt(pos), EntitySpawnReason.SPAWN_ITEM_USE, null);
        cradle.setPersistenceRequired();
        cradle.setOwner(ctx.getPlayer());
        serverLevel.addFreshEntity(cradle);
        serverLevel.playSound(null, pos, SoundEvents.PISTON_EXTEND, SoundSource.NEUTRAL, 1.0f, 0.6f);
        // Creative players keep the item; a use with no player always consumes one.
        if (ctx.getPlayer() == null || !ctx.getPlayer().getAbilities().instabuild)
            ctx.getItemInHand().shrink(1);
        return InteractionResult.CONSUME;
    }
}
