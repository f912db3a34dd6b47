/*
 * Places a rail car of a fixed kind by coupling it to the locomotive nearest the clicked rail,
 * ignoring monorails. The server does the search and coupling; the client only reports success.
 */
package technologies.next.bots.rail;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

/** Cargo / gun / tail car item: right-click a rail to couple the car to the nearest
 *  locomotive within 140 blocks. */
public class TrainCarItem extends Item {
    private final int kind;

    public TrainCarItem(Item.Properties s, int kind) { super(s); this.kind = kind; }

    @Override
    public InteractionResult useOn(UseOnContext ctx) {
        Level w = ctx.getLevel();
        BlockPos at = ctx.getClickedPos();
        // Clicks on any block without the rails tag fail.
        if (!w.getBlockState(at).is(BlockTags.RAILS)) return InteractionResult.FAIL;
        // The client returns success without acting; the server decides.
        if (!(w instanceof ServerLevel sw)) return InteractionResult.SUCCESS;
        LocomotiveEntity best = null;
        // Search radius is 140 blocks, compared squared against distance to the rail block centre
        // in x and z.
        double bd = 140 * 140;
        for (LocomotiveEntity l : sw.getEntitiesOfClass(LocomotiveEntity.class,
                new AABB(at).inflate(140), x -> !(x instanceof MonorailEntity))) {
            double d = l.distanceToSqr(at.getX() + .5, at.getY(), at.getZ() + .5);
            if (d < bd) { bd = d; best = l; }
        }
        Player p = ctx.getPlayer();
        if (best == null) {
            if (p != null) p.sendOverlayMessage(Component.literal("SET A LOCOMOTIVE ON THE RAIL FIRST"));
            return InteractionResult.FAIL;
        }
        var c = best.addCar(sw, kind);
        // A null car means the train was refused: 15 or more cars reads as full, otherwise a tail
        // car is already on.
        if (c == null) {
            if (p != null) p.sendOverlayMessage(Component.literal(best.carCount() >= 15
                ? "TRAIN FULL" : "THE TAIL CAR IS ALREADY ON"));
            return InteractionResult.FAIL;
        }
        sw.playSound(null, at, SoundEvents.PISTON_CONTRACT, SoundSource.NEUTRAL, 0.9f, 0.6f);
        if (p != null) {
            p.sendOverlayMessage(Component.literal(TrainCarEntity.label(kind) + " · CAR "
                + best.carCount() + " COUPLED"));
            // The item is only used up for players who are not in creative mode.
            if (!p.getAbilities().instabuild) ctx.getItemInHand().shrink(1);
        }
        return InteractionResult.SUCCESS;
    }
}
