/*
 * Using the item on a dock spawns a Field Hand centred on the dock, standing on the block beneath
 * it and facing the player's yaw. It links the Field Hand to the dock and the user, and uses up
 * one item outside creative mode. Clicking anything other than a dock shows an overlay message and
 * fails. The client only reports success and leaves the spawning to the server.
 */
package technologies.next.bots;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.UseOnContext;

/**
 * Field Hand のドックに使うと、その位置に Field Hand を出してドックに結び付ける。
 */
public class FieldHandItem extends Item {
    public FieldHandItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult useOn(UseOnContext ctx) {
        BlockPos pos = ctx.getClickedPos();
        if (!ctx.getLevel().getBlockState(pos).is(VectorBots.FIELD_HAND_DOCK)) {
            if (!ctx.getLevel().isClientSide() && ctx.getPlayer() != null)
                ctx.getPlayer().sendOverlayMessage(
                        Component.translatable("message.vectorbots.field_hand_need_dock"));
            return InteractionResult.FAIL;
        }
        // The client returns SUCCESS here; the spawn itself happens on the server.
        if (!(ctx.getLevel() instanceof ServerLevel sl)) return InteractionResult.SUCCESS;

        FieldHandEntity fieldHand = VectorBots.FIELD_HAND.create(sl, EntitySpawnReason.SPAWN_ITEM_USE);
        // create can return null, and then nothing is consumed.
        if (fieldHand == null) return InteractionResult.FAIL;

        float yaw = ctx.getPlayer() != null ? ctx.getPlayer().getYRot() : 0f;
        // Stands on top of the collision shape below: a full block gives pos.getY(), a bottom slab
        // gives pos.getY() - 0.5.
        double y = pos.getY() - 1 + sl.getBlockState(pos.below())
                .getCollisionShape(sl, pos.below()).max(Direction.Axis.Y);
        // A non-finite height, as from an empty shape, falls back to the dock's own Y.
        if (Double.isInfinite(y) || Double.isNaN(y)) y = pos.getY();
        fieldHand.snapTo(pos.getX() + 0.5, y, pos.getZ() + 0.5, yaw, 0f);
        fieldHand.setYBodyRot(yaw);
        fieldHand.setYHeadRot(yaw);

        // Fails without using the item if the drive box overlaps blocks or entities.
        if (!sl.noCollision(fieldHand, fieldHand.driveBox()))
            return InteractionResult.FAIL;

        fieldHand.finalizeSpawn(sl, sl.getCurrentDifficultyAt(pos), EntitySpawnReason.SPAWN_ITEM_USE, null);
        // Persistence is set before the entity is added, so it is not despawned like an ordinary
        // mob.
        fieldHand.setPersistenceRequired();
        fieldHand.link(pos, ctx.getPlayer()); // ドックと使用者に結び付ける
        sl.addFreshEntity(fieldHand);
        sl.playSound(null, pos, SoundEvents.PISTON_EXTEND, SoundSource.NEUTRAL, 0.7f, 1.1f);
        // Creative players keep the item.
        if (ctx.getPlayer() == null || !ctx.getPlayer().getAbilities().instabuild)
            ctx.getItemInHand().shrink(1);
        return InteractionResult.CONSUME;
    }
}
