/*
 * Turns a right-click on a rail block into a locomotive entity spawned on the server, centred on
 * the rail, facing the player's yaw, owned by the player and carrying the item's custom name if it
 * has one. The entity type comes from a supplier, so one item class serves both the default
 * locomotive and the monorail. On the client the method only checks for rails and then reports
 * success; spawning, the creative starter train, the sound and item consumption all run inside the
 * server branch.
 */
package technologies.next.bots.rail;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** Spawns a {@link LocomotiveEntity} when used on rails (sneaking in creative adds a starter train). */
public class LocomotiveItem extends Item {

    /**
     * Read only when the item is used, so building the item does not depend on the entity type
     * field's value at that moment.
     */
    private final Supplier<EntityType<? extends LocomotiveEntity>> type;

    public LocomotiveItem(Properties props) {
        this(props, () -> Rail.LOCOMOTIVE);
    }

    public LocomotiveItem(Properties props, Supplier<EntityType<? extends LocomotiveEntity>> type) {
        super(props);
        this.type = type;
    }

    @Override
    public InteractionResult useOn(UseOnContext ctx) {
        Level level = ctx.getLevel();
        BlockPos pos = ctx.getClickedPos();
        BlockState state = level.getBlockState(pos);
        // Non-rail blocks fail on both client and server before anything is created.
        if (!state.is(BlockTags.RAILS)) return InteractionResult.FAIL;

        if (level instanceof ServerLevel serverLevel) {
            LocomotiveEntity loco = type.get().create(serverLevel, EntitySpawnReason.SPAWN_ITEM_USE);
            if (loco == null) return InteractionResult.FAIL;
            // Without a player the yaw falls back to 0 and no heading is set below.
            float yaw = ctx.getPlayer() != null ? ctx.getPlayer().getYRot() : 0f;
            // The 0.0625 lift raises the entity one sixteenth of a block above the rail block's
            // base.
            loco.snapTo(pos.getX() + 0.5, pos.getY() + 0.0625, pos.getZ() + 0.5, yaw, 0.0f);
            if (ctx.getItemInHand().has(DataComponents.CUSTOM_NAME)) {
                loco.setCustomName(ctx.getItemInHand().getHoverName());
            }
            loco.setOwner(ctx.getPlayer());
            if (ctx.getPlayer() != null) {
                double r = Math.toRadians(yaw);
                // Converts yaw to a horizontal direction: yaw 0 gives (-0, 1), pointing +Z, and
                // yaw 90 gives about (-1, 0), pointing -X.
                loco.setHeading(-Math.sin(r), Math.cos(r));
            }
            serverLevel.addFreshEntity(loco);

            // Sneaking creative players get seven cars appended in the order 0,0,0,1,0,0,2, the
            // same kinds Rail gives the cargo, gun and tail car items; this runs after
            // addFreshEntity, so the locomotive is already in the level, and monorails are
            // excluded.
            if (ctx.getPlayer() != null && ctx.getPlayer().isShiftKeyDown() && ctx.getPlayer().getAbilities().instabuild && !(loco instanceof MonorailEntity)) {
                for (int kind : new int[]{0, 0, 0, 1, 0, 0, 2}) loco.addCar(serverLevel, kind);
            }
            serverLevel.playSound(null, pos, SoundEvents.PISTON_EXTEND, SoundSource.NEUTRAL, 0.8f, 0.7f);
            // The item is used up only outside creative, or when there is no player at all.
            if (ctx.getPlayer() == null || !ctx.getPlayer().getAbilities().instabuild) {
                ctx.getItemInHand().shrink(1);
            }
        }
        return InteractionResult.SUCCESS;
    }
}
