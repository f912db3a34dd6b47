/*
 * Turns the locomotive into a six-seat monorail by overriding its tuning hooks: cruise speed, seat
 * layout, zero cargo capacity, no sorties, two muzzle points at a lowered height, and its own drop
 * item and label. Seat and muzzle offsets are measured along the facing returned by faceTarget().
 * Dismounting tries spots beside the rider's seat on both sides and at several heights, and falls
 * back to a point above the track.
 */
package technologies.next.bots.rail;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** The monorail: a six-seat locomotive variant with no cargo and no sorties. */
public class MonorailEntity extends LocomotiveEntity {

    public MonorailEntity(EntityType<?> type, Level world) {
        super(type, world);
    }

    @Override protected double cruise() { return 0.42; }
    @Override protected int seats() { return 6; }
    @Override protected double[] seatAt(int s) {
        // Seats fill in pairs from front to back through integer division: seats 0 and 1 sit 1.0
        // ahead, 2 and 3 at -0.5, and 4 and 5 at -2.0, with even seats at +0.38 to the side and
        // odd seats at -0.38.
        double along = 1.0 - 1.5 * (s / 2);
        return new double[]{along, (s % 2 == 0 ? 0.38 : -0.38)};
    }
    @Override protected double seatFoot() { return 0.14; }
    @Override protected int cargoMax() { return 0; }
    @Override protected boolean canSortie() { return false; }
    @Override protected double muzzleHeight() { return -0.3; }
    @Override protected Vec3[] muzzles() {
        double yaw = Math.toRadians(faceTarget());
        // (fx,fz) points forward and (sx,sz) is perpendicular to it, since cos·sin + sin·(-cos) =
        // 0; both muzzles sit 1.5 ahead and 1.1 to either side.
        double fx = Math.cos(yaw), fz = Math.sin(yaw), sx = Math.sin(yaw), sz = -Math.cos(yaw);
        double y = getY() + muzzleHeight();
        return new Vec3[]{
                new Vec3(getX() + fx * 1.5 + sx * 1.1, y, getZ() + fz * 1.5 + sz * 1.1),
                new Vec3(getX() + fx * 1.5 - sx * 1.1, y, getZ() + fz * 1.5 - sz * 1.1)};
    }
    @Override protected boolean twinGun() { return false; }
    @Override protected Item drop() { return Rail.MONORAIL_ITEM; }
    @Override protected String label() { return "MONORAIL"; }

    @Override
    public Vec3 getDismountLocationForPassenger(LivingEntity passenger) {
        double yaw = Math.toRadians(faceTarget());
        double fx = Math.cos(yaw), fz = Math.sin(yaw), sx = -fz, sz = fx;
        int seat = getPassengers().indexOf(passenger);
        double along; double side;
        // A seated rider exits on its seat's side at the seat's along offset; anyone else has
        // their own offset projected onto the forward and side axes.
        if (seat >= 0) { double[] at = seatAt(seat); along = at[0]; side = at[1] >= 0 ? 1 : -1; }
        else {
            double dx = passenger.getX() - getX(), dz = passenger.getZ() - getZ();
            along = dx * fx + dz * fz;
            side = (dx * sx + dz * sz) >= 0 ? 1 : -1;
        }
        double px = getX() + fx * along, pz = getZ() + fz * along;
        // Tries the preferred side first and then the other, each at heights 0, -1 and -2 and
        // distances 1.6 then 2.2; the first of these 12 spots with ground under it and room for
        // the passenger's box is returned.
        for (double s : new double[]{side, -side}) for (double y : new double[]{0, -1, -2}) for (double d : new double[]{1.6, 2.2}) {
            Vec3 v = new Vec3(px + sx * d * s, getY() + y, pz + sz * d * s);
            // The block half a unit below the candidate must have a non-empty collision shape to
            // count as ground.
            BlockPos feet = BlockPos.containing(v.x, v.y - 0.5, v.z);
            boolean ground = !level().getBlockState(feet).getCollisionShape(level(), feet).isEmpty();
            if (ground && level().noCollision(passenger, passenger.getBoundingBox().move(v.subtract(passenger.position())))) return v;
        }
        // When none of the 12 spots fits, the rider goes half a block above the monorail at its
        // along offset.
        return new Vec3(px, getY() + 0.5, pz);
    }
}
