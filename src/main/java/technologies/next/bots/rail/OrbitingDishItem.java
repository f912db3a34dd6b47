/*
 * Launches an orbiting dish from the block above the clicked one, on the server only and only when
 * every block from there up to the build ceiling has an empty collision shape. A blocked column
 * fails and tells the player. Otherwise it spawns the dish at that block's centre, copies any
 * custom name and the owner, plays a launch sound and uses up one item outside creative.
 */
package technologies.next.bots.rail;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.UseOnContext;

public class OrbitingDishItem extends Item {

    public OrbitingDishItem(Properties props) {
        super(props);
    }

    @Override
    public InteractionResult useOn(UseOnContext ctx) {
        // The client reports success without checking the column; the server makes the real
        // decision.
        if (!(ctx.getLevel() instanceof ServerLevel serverLevel)) return InteractionResult.SUCCESS;
        BlockPos pos = ctx.getClickedPos().above();
        // Require a clear column from the launch pad up to the build ceiling.
        for (int y = pos.getY(); y < serverLevel.getMaxY(); y++) {
            if (!serverLevel.getBlockState(new BlockPos(pos.getX(), y, pos.getZ()))
                    .getCollisionShape(serverLevel, new BlockPos(pos.getX(), y, pos.getZ())).isEmpty()) {
                if (ctx.getPlayer() != null) ctx.getPlayer().sendOverlayMessage(Component.literal("ORBITING DISH \u00b7 SKY NOT CLEAR"));
                return InteractionResult.FAIL;
            }
        }
        OrbitingDishEntity dish = Rail.ORBITING_DISH.create(serverLevel, EntitySpawnReason.SPAWN_ITEM_USE);
        if (dish == null) return InteractionResult.FAIL;
        dish.snapTo(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, 0, 0);
        if (ctx.getItemInHand().has(DataComponents.CUSTOM_NAME)) {
            dish.setCustomName(ctx.getItemInHand().getHoverName());
        }
        dish.setOwner(ctx.getPlayer());
        serverLevel.addFreshEntity(dish);
        serverLevel.playSound(null, pos, SoundEvents.FIREWORK_ROCKET_LAUNCH, SoundSource.NEUTRAL, 4, 0.5f);
        if (ctx.getPlayer() == null || !ctx.getPlayer().getAbilities().instabuild) {
            ctx.getItemInHand().shrink(1);
        }
        // CONSUME marks the use as handled after the dish is launched.
        return InteractionResult.CONSUME;
    }
}
