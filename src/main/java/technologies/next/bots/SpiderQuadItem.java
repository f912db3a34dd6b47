/*
 * Spawns a spider-quad entity from an item used on a block face, on the server only. The entity
 * type comes from a supplier that defaults to VectorBots.SPIDER_QUAD. The spider is placed in the
 * block next to the clicked face, turned to the player's yaw and added only if its bounding box is
 * unobstructed. One item is then used up unless the player has instabuild.
 */
package technologies.next.bots;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

public class SpiderQuadItem extends Item {
    private final Supplier<? extends EntityType<? extends SpiderQuadEntity>> type;

    public SpiderQuadItem(Properties properties) {
        // The supplier resolves the type at each use, not at construction.
        this(properties, () -> VectorBots.SPIDER_QUAD);
    }

    public SpiderQuadItem(Properties properties, Supplier<? extends EntityType<? extends SpiderQuadEntity>> type) {
        super(properties);
        this.type = type;
    }

    @Override
    public InteractionResult useOn(UseOnContext ctx) {
        Level level = ctx.getLevel();
        // The client just reports success; only the server spawns.
        if (!(level instanceof ServerLevel serverLevel))
            return InteractionResult.SUCCESS;
        // Clicking the top face of a block at y=64 spawns at y=65.
        BlockPos pos = ctx.getClickedPos().relative(ctx.getClickedFace());
        SpiderQuadEntity spider = type.get().create(serverLevel, EntitySpawnReason.SPAWN_ITEM_USE);
        if (spider == null)
            return InteractionResult.FAIL;
        float yaw = ctx.getPlayer() != null ? ctx.getPlayer().getYRot() : 0f;
        spider.snapTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, yaw, 0f);
        spider.setYBodyRot(yaw);
        spider.setYHeadRot(yaw);
        AABB need = spider.getBoundingBox();
        // If the spot is obstructed, nothing spawns and the item is kept.
        if (!serverLevel.noCollision(spider, need))
            return InteractionResult.FAIL;
        spider.finalizeSpawn(serverLevel, serverLevel.getCurrentDifficultyAt(pos), EntitySpawnReason.SPAWN_ITEM_USE, null);
        spider.setPersistenceRequired();
        spider.setOwner(ctx.getPlayer());
        serverLevel.addFreshEntity(spider);
        serverLevel.playSound(null, pos, SoundEvents.PISTON_EXTEND, SoundSource.NEUTRAL, 0.8f, 0.7f);
        // With no player, the item is still used up.
        if (ctx.getPlayer() == null || !ctx.getPlayer().getAbilities().instabuild)
            ctx.getItemInHand().shrink(1);
        return InteractionResult.CONSUME;
    }
}
