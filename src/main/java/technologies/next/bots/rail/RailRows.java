/*
 * Builds the rail rows for the terminal in three groups: living locomotives in a box reaching 256
 * blocks around the player, relay towers within 256 blocks, and orbiting dishes from Relays.
 * Locomotives and dishes owned by another player are skipped, while unowned ones are shown to
 * everyone.
 */
package technologies.next.bots.rail;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import technologies.next.bots.TerminalFeed;

/** Terminal "extra rows": the player's locomotives, nearby relay towers and the player's orbiting dishes. */
public final class RailRows {
    private RailRows() {}

    public static List<TerminalFeed.ExtraRow> rows(ServerLevel level, ServerPlayer player) {
        List<TerminalFeed.ExtraRow> out = new ArrayList<>();
        BlockPos origin = player.blockPosition();
        List<LocomotiveEntity> locos = level.getEntitiesOfClass(LocomotiveEntity.class,
                new AABB(origin).inflate(256), LocomotiveEntity::isAlive);
        for (LocomotiveEntity loco : locos) {
            if (loco.owner() != null && !loco.owner().equals(player.getUUID())) continue;
            String name = loco.displayName();
            String note = loco.note().isEmpty() ? "" : " " + loco.note();
            // Power is shown as a percentage of 24000, for example 6000 reads as 25.
            out.add(new TerminalFeed.ExtraRow("RAIL", loco instanceof MonorailEntity ? "MONO" : "LOCO", name,
                    loco.status() + note + "  " + loco.power() * 100 / 24000 + "%  CARGO " + loco.cargoCount()));
        }
        Vec3 player2 = player.position();
        for (BlockPos tower : Relays.towers(level)) {
            // Compares squared distances, so a tower's centre must be under 256 blocks away in a
            // sphere, unlike the box used for locomotives.
            if (Vec3.atCenterOf(tower).distanceToSqr(player2) >= 256 * 256.0) continue;
            out.add(new TerminalFeed.ExtraRow("RELAY", "TWR", "SIGNAL RELAY",
                    tower.getX() + " " + tower.getY() + " " + tower.getZ()));
        }
        for (Relays.Dish dish : Relays.dishes(level)) {
            if (dish.owner() != null && !dish.owner().equals(player.getUUID())) continue;
            // Wait is in game ticks; adding 19 before dividing rounds up to whole seconds, so 21
            // ticks shows RELOAD 2S and 20 ticks shows RELOAD 1S.
            long wait = dish.readyAt() - level.getGameTime();
            out.add(new TerminalFeed.ExtraRow("ORBIT", "DISH", dish.name(),
                    (wait > 0 ? "RELOAD " + ((wait + 19) / 20) + "S" : "READY") + "  " + (int) Math.floor(dish.x()) + " " + (int) Math.floor(dish.z())));
        }
        return out;
    }
}
