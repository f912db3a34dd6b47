/*
 * Defines a train car entity with no physics or gravity whose position, facing and tilt are set
 * from outside through place, and which syncs its kind, facing, tilt, cargo count, door state, two
 * gun yaws and a packed shot counter to clients. On the client, tick only eases the drawn facing,
 * door slide and wheel odometer toward the synced values. On the server, tick runs the timed cargo
 * unload, which spawns spider entities beside the car, and for gun and tail kinds a gun loop that
 * aims, fires and spends locomotive power. Cargo is a list of item id strings that is saved with
 * the car and dumped as items when a player breaks it. Riders take fixed seats per kind, rotated
 * by the synced facing.
 */
package technologies.next.bots.rail;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import technologies.next.bots.VectorBots;

/**
 * A car of the train, positioned each tick by its locomotive.
 *  - CARGO: holds up to 2 spiders; one-click unload through the cargo door.
 *  - GUN:   two autocannon nests powered by the locomotive.
 *  - TAIL:  a single autocannon nest.
 */
public class TrainCarEntity extends Entity {

    /**
     * Values stored in KIND. drop and seats treat any value other than GUN or TAIL as cargo, while
     * label treats any value other than CARGO or GUN as tail.
     */
    public static final int CARGO = 0, GUN = 1, TAIL = 2;
    public static final int CARGO_CAP = 2;
    public static final double GUN_RANGE = 22.0;

    /**
     * Cargo cars are 7 long and every other kind 6.
     */
    public static double length(int kind) {
        return kind == CARGO ? 7 : 6;
    }

    public static String label(int kind) {
        return kind == CARGO ? "CARGO CAR" : kind == GUN ? "GUN CAR" : "TAIL CAR";
    }

    private static final EntityDataAccessor<Integer> KIND =
        SynchedEntityData.defineId(TrainCarEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> FACE =
        SynchedEntityData.defineId(TrainCarEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> TILT =
        SynchedEntityData.defineId(TrainCarEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Integer> CARGO_N =
        SynchedEntityData.defineId(TrainCarEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> DOOR =
        SynchedEntityData.defineId(TrainCarEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Gun yaw in degrees per nest; 999 is the default and the value written back after a long idle
     * spell, meaning no current aim.
     */
    private static final EntityDataAccessor<Float> GUN_A =
        SynchedEntityData.defineId(TrainCarEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> GUN_B =
        SynchedEntityData.defineId(TrainCarEntity.class, EntityDataSerializers.FLOAT);
    /**
     * Holds two 16-bit shot counters, gun A in the low half and gun B in the high half.
     */
    private static final EntityDataAccessor<Integer> SHOTS =
        SynchedEntityData.defineId(TrainCarEntity.class, EntityDataSerializers.INT);

    /**
     * UUID of the locomotive this car belongs to; it is only resolved to an entity on the server,
     * in leadEntity.
     */
    @Nullable private UUID lead;
    private final List<String> cargo = new ArrayList<>();   // spider item ids
    /**
     * Ticks since the cargo door opened; -1 means no unload is running.
     */
    private int unloadTick = -1;
    /**
     * Queue of cargo ids still to set down during the current unload, consumed front first.
     */
    private final List<String> pending = new ArrayList<>();
    /**
     * Per-gun cooldowns in ticks, counted down every server tick in guns.
     */
    private int gunCd;
    private int gunCdB;
    /**
     * Consecutive target checks without a foe, one counter per nest.
     */
    private final int[] gunIdle = new int[2];

    // Client smoothing
    public float faceNow, facePrev;
    /**
     * door moves 0.045 per tick toward the synced DOOR state, so a full slide takes 23 ticks.
     */
    public float door, doorPrev;           // hatch slide 0..1
    public float odo;                      // accumulated travel for wheel roll
    private boolean faceInit;
    /**
     * Position from the previous client tick, used to measure travel for odo.
     */
    private Vec3 lastPos;

    public TrainCarEntity(EntityType<?> type, Level world) {
        super(type, world);
        // With physics off the car does not move itself; its position comes only from place.
        this.noPhysics = true;
    }

    public int kind() { return (int) entityData.get(KIND); }
    public void setKind(int k) { entityData.set(KIND, k); }
    public double length() { return length(kind()); }
    public float faceTarget() { return entityData.get(FACE); }
    public float tilt() { return entityData.get(TILT); }
    public int cargoCount() { return entityData.get(CARGO_N); }
    public boolean doorOpen() { return entityData.get(DOOR); }
    public float gunYawA() { return entityData.get(GUN_A); }
    public float gunYawB() { return entityData.get(GUN_B); }
    public int shots() { return entityData.get(SHOTS); }

    @Nullable public UUID leadId() { return lead; }
    public void setLead(@Nullable UUID l) { lead = l; }

    /** Set the car's position, facing and tilt; driven by the train. */
    public void place(Vec3 at, float face, float tilt) {
        setPos(at);
        entityData.set(FACE, face);
        entityData.set(TILT, tilt);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
        b.define(KIND, CARGO); b.define(FACE, 0f); b.define(TILT, 0f);
        b.define(CARGO_N, 0); b.define(DOOR, false);
        // GUN_A and GUN_B start at 999 so a new car shows no aim.
        b.define(GUN_A, 999f); b.define(GUN_B, 999f); b.define(SHOTS, 0);
    }

    @Override public boolean isNoGravity() { return true; }
    @Override public boolean isPickable() { return !isRemoved(); }
    @Override public boolean canBeCollidedWith(Entity other) { return false; }
    @Override public boolean isPushable() { return false; }
    /**
     * The pick result is the same item the car refunds when broken.
     */
    @Override public ItemStack getPickResult() { return new ItemStack(drop()); }

    public Item drop() {
        return switch (kind()) {
            case GUN -> Rail.GUN_CAR_ITEM;
            case TAIL -> Rail.TAIL_CAR_ITEM;
            default -> Rail.CARGO_CAR_ITEM;
        };
    }

    @Nullable
    public LocomotiveEntity leadEntity() {
        // Returns null on the client, when no lead is set, or when the UUID does not resolve to a
        // locomotive in this level.
        if (lead == null || !(level() instanceof ServerLevel w)) return null;
        return w.getEntity(lead) instanceof LocomotiveEntity l ? l : null;
    }

    @Override
    public boolean hurtServer(ServerLevel hurtLevel, DamageSource src, float amount) {
        // Only damage caused by a player breaks the car; any other damage returns false and leaves
        // it untouched.
        if (level().isClientSide() || isRemoved()) return false;
        if (src.getEntity() instanceof Player p) {
            // Dump cargo as items, drop the car, and refund the car item.
            LocomotiveEntity l = leadEntity();
            // The locomotive is told to drop this car by UUID before the car is discarded.
            if (l != null) l.dropCar(getUUID());
            for (String id : cargo) spawnAtLocation((ServerLevel) level(),
                new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.parse(id))));
            cargo.clear();
            // Creative players get no refund of the car item, but cargo is still dropped.
            if (!p.getAbilities().instabuild)
                spawnAtLocation((ServerLevel) level(), new ItemStack(drop()));
            level().playSound(null, blockPosition(), SoundEvents.ANVIL_BREAK,
                SoundSource.NEUTRAL, 0.6f, 0.7f);
            discard();
            return true;
        }
        return false;
    }

    @Override
    public InteractionResult interact(Player p, InteractionHand hand, Vec3 at) {
        ItemStack st = p.getItemInHand(hand);
        boolean cargoCar = kind() == CARGO;

        // Terminal = diagnostics.
        if (st.getItem() instanceof technologies.next.bots.TerminalItem) {
            if (!level().isClientSide()) {
                String s = label(kind());
                // With a terminal a plain click calls unload(true) and opens the door, while a
                // shift-click only reports the state.
                if (cargoCar) s += " · CARGO " + cargo.size() + "/" + CARGO_CAP
                    + " · " + unload(!p.isShiftKeyDown());
                p.sendOverlayMessage(Component.literal(s));
            }
            return InteractionResult.SUCCESS;
        }

        // Sneaking skips mounting so shift-clicks reach the cargo handling; a full car with no
        // sneak falls through to PASS.
        if (!p.isShiftKeyDown() && canAddPassenger(p) && !p.isPassenger()) {
            if (!level().isClientSide()) p.startRiding(this);
            return InteractionResult.SUCCESS;
        }
        // Shift: load a spider into this cargo car.
        if (cargoCar && p.isShiftKeyDown()) {
            // Only spider items are accepted, up to CARGO_CAP; the registry key is stored so the
            // mortar variant can be told apart when unloading.
            if (st.getItem() instanceof technologies.next.bots.SpiderQuadItem
                && cargo.size() < CARGO_CAP) {
                if (!level().isClientSide()) {
                    cargo.add(BuiltInRegistries.ITEM.getKey(st.getItem()).toString());
                    entityData.set(CARGO_N, cargo.size());
                    if (!p.getAbilities().instabuild) st.shrink(1);
                    level().playSound(null, blockPosition(), SoundEvents.PISTON_CONTRACT,
                        SoundSource.NEUTRAL, 0.8f, 0.8f);
                    p.sendOverlayMessage(Component.literal("CARGO CAR · " + cargo.size() + "/" + CARGO_CAP));
                }
                return InteractionResult.SUCCESS;
            }
            // A shift-click with an empty hand opens the door; holding another item, or a spider
            // when the car is full, passes.
            if (st.isEmpty()) {
                if (!level().isClientSide()) {
                    p.sendOverlayMessage(Component.literal("CARGO CAR · " + unload(true)));
                }
                return InteractionResult.SUCCESS;
            }
        }
        return InteractionResult.PASS;
    }

    // ── Seating: car-local (forward, side) offsets per car kind.
    private static final double[][] SEATS_CARGO = {
        {2.95, 0.5}, {2.95, -0.5}, {-2.95, 0.5}, {-2.95, -0.5}};
    /**
     * Seat offsets are (forward, side) in blocks and are rotated by facing in positionRider.
     */
    private static final double[][] SEATS_GUN = {
        {-1.1, -0.3125}, {-1.1, -0.9375},
        { 1.1,  0.3125}, { 1.1,  0.9375}};
    private static final double[][] SEATS_TAIL = {{-0.5, 0.5}, {-0.5, -0.5}};

    /**
     * The seat table also sets capacity: four riders for cargo and gun cars, two for the tail.
     */
    private double[][] seats() {
        return switch (kind()) {
            case GUN -> SEATS_GUN;
            case TAIL -> SEATS_TAIL;
            default -> SEATS_CARGO;
        };
    }

    /** Gun geometry (block units). */
    public static final double GUN_AXIS_Y = 3.8625;    // pivot height above the car
    public static final double GUN_TIP = 1.9375;       // muzzle distance from the pivot
    public static final double GUN_BX = 0.3125;        // sideways offset of each barrel

    @Override
    protected boolean canAddPassenger(Entity p) {
        return getPassengers().size() < seats().length;
    }

    @Override
    protected void positionRider(Entity p, MoveFunction cb) {
        double[][] s = seats();
        // indexOf gives -1 for a rider not yet listed, which is clamped to seat 0; an index past
        // the table uses the last seat.
        int i = Math.min(s.length - 1, Math.max(0, getPassengers().indexOf(p)));
        double th = Math.toRadians(faceTarget());
        // The forward axis is (fx, fz) and the side axis (-fz, fx); at facing 90° seat {2.95, 0.5}
        // lands at x -0.5 and z +2.95 from the car.
        double fx = Math.cos(th), fz = Math.sin(th);
        cb.accept(p, getX() + fx * s[i][0] - fz * s[i][1],
            getY() + 1.0,
            getZ() + fz * s[i][0] + fx * s[i][1]);
    }

    /** Dismount beside the car on the seat's side, or the other side if that is blocked. */
    @Override
    public Vec3 getDismountLocationForPassenger(LivingEntity p) {
        double th = Math.toRadians(faceTarget());
        double fx = Math.cos(th), fz = Math.sin(th);
        double[][] s = seats();
        // Seated riders exit on the side of their seat and at its forward offset.
        int i = getPassengers().indexOf(p);
        double along, side;
        if (i >= 0) {
            along = s[Math.min(s.length - 1, i)][0];
            side = s[Math.min(s.length - 1, i)][1] >= 0 ? 1 : -1;
        } else {
            // Not seated: use the rider's position relative to the car.
            double dx = p.getX() - getX(), dz = p.getZ() - getZ();
            // Projects the rider's offset onto the car's forward and side axes.
            along = dx * fx + dz * fz;
            side = (dx * -fz + dz * fx) >= 0 ? 1 : -1;
        }
        Vec3 first = null;
        // Tries a spot 2.4 blocks out on the preferred side, then the opposite side; if both
        // collide the first spot is returned anyway.
        for (double sd : new double[]{side, -side}) {
            Vec3 at = new Vec3(getX() + fx * along - fz * 2.4 * sd, getY(),
                getZ() + fz * along + fx * 2.4 * sd);
            if (first == null) first = at;
            if (level().noCollision(p, p.getBoundingBox().move(at.subtract(p.position()))))
                return at;
        }
        return first;
    }

    /** Report the cargo door state; when go, open the door and start unloading all cargo. */
    public String unload(boolean go) {
        if (kind() != CARGO) return "NO CARGO DOOR";
        if (cargo.isEmpty()) return "EMPTY";
        if (unloadTick >= 0) return "UNLOADING";
        if (go) {
            // One-click: queue all cargo, set down one every 14 ticks.
            pending.clear(); pending.addAll(cargo); unloadTick = 0;
            entityData.set(DOOR, true);
            return "DOOR OPEN";
        }
        return "READY";
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide()) {
            float target = faceTarget();
            // The first client tick snaps to the target so a new car does not swing round from 0°.
            if (!faceInit) { faceInit = true; faceNow = target; lastPos = position(); }
            facePrev = faceNow;
            // Turns at most 14° per tick along the short way: from 350° toward 10° the difference
            // wraps to 20, clamps to 14, and faceNow becomes 364.
            faceNow += Mth.clamp(Mth.wrapDegrees(target - faceNow), -14f, 14f);
            doorPrev = door;
            door += (doorOpen() ? 0.045f : -0.045f);
            door = Mth.clamp(door, 0f, 1f);
            Vec3 now = position();
            Vec3 d = now.subtract(lastPos);
            double th = Math.toRadians(faceNow);
            // Adds travel projected onto the facing, so moving backwards winds the odometer down.
            odo += (float) (d.x * Math.cos(th) + d.z * Math.sin(th));
            lastPos = now;
            return;
        }
        if (!(level() instanceof ServerLevel w)) return;

        if (kind() == CARGO && unloadTick >= 0) {
            unloadTick++;
            // Set-downs happen at unload ticks 16, 30, 44 and so on; with two cargo that is ticks
            // 16 and 30.
            if (!pending.isEmpty() && unloadTick >= 16 && (unloadTick - 16) % 14 == 0) {
                setDownOne(w, pending.get(0));
                pending.remove(0);
            }
            // The door closes once the queue is empty and tick 121 is reached. An id whose
            // set-down found no room stays in cargo, so a later unload retries it.
            if (pending.isEmpty() && unloadTick > 120) {
                unloadTick = -1;
                entityData.set(DOOR, false);
            }
        }
        // Gun nests sit 2 blocks ahead of and behind the centre; the tail's single nest is 1.5
        // blocks ahead, all at pivot height.
        if (kind() == GUN) guns(w, new double[][]{{2.0, GUN_AXIS_Y}, {-2.0, GUN_AXIS_Y}});
        else if (kind() == TAIL) guns(w, new double[][]{{1.5, GUN_AXIS_Y}}); // single gun
    }

    private void setDownOne(ServerLevel w, String id) {
        // Spawn the spider beside the car, alternating sides and moving further out
        // until there is room.
        Item it = BuiltInRegistries.ITEM.getValue(Identifier.parse(id));
        // The mortar spider item yields the mortar entity type; any other id yields the plain
        // spider type.
        EntityType<?> et = (it == Rail.itemOf("spider_quad_mortar"))
            ? VectorBots.SPIDER_QUAD_MORTAR : VectorBots.SPIDER_QUAD;
        Entity e = et.create(w, EntitySpawnReason.SPAWN_ITEM_USE);
        // If the type does not create a spider entity, the id is dropped from cargo with nothing
        // spawned, so it is never retried.
        if (!(e instanceof technologies.next.bots.SpiderQuadEntity q)) { cargo.remove(id); entityData.set(CARGO_N, cargo.size()); return; }
        double th = Math.toRadians(faceTarget());
        double fx = Math.cos(th), fz = Math.sin(th);
        // (rx, rz) is the car's side axis.
        double rx = -fz, rz = fx;
        // The set-down slot (first, then second) picks one of two dock points along the car.
        double along = unloadTick - 16 < 14 ? -1.2 : 1.2;     // two dock points
        boolean ok = false;
        // Up to six tries alternate sides at distances 3.5, 3.5, 5.1, 5.1, 6.7 and 6.7 blocks.
        for (int k = 0; k < 6 && !ok; k++) {
            double sgn = (k % 2 == 0) ? 1 : -1;
            double dist = 3.5 + (k / 2) * 1.6;
            // The yaw points the spider away from the car, along its spawn side.
            float yaw = (float) Math.toDegrees(Math.atan2(-rx * sgn, rz * sgn));
            q.snapTo(getX() + rx * dist * sgn + fx * along, getY() + 0.2,
                getZ() + rz * dist * sgn + fz * along, yaw, 0f);
            if (w.noCollision(q, q.getBoundingBox())) ok = true;
        }
        // If all six spots collide nothing spawns and the id stays in cargo.
        if (!ok) return;
        q.finalizeSpawn(w, w.getCurrentDifficultyAt(q.blockPosition()),
            EntitySpawnReason.MOB_SUMMONED, null);
        q.setPersistenceRequired();
        LocomotiveEntity l = leadEntity();
        // The spider gets an owner only when the locomotive's owner is a player present in this
        // level.
        if (l != null && l.owner() != null && w.getPlayerByUUID(l.owner()) != null)
            q.setOwner(w.getPlayerByUUID(l.owner()));
        w.addFreshEntity(q);
        cargo.remove(id);
        entityData.set(CARGO_N, cargo.size());
        w.playSound(null, blockPosition(), SoundEvents.PISTON_EXTEND, SoundSource.NEUTRAL, 1f, 0.6f);
        w.sendParticles(ParticleTypes.CLOUD, q.getX(), q.getY() + 0.3, q.getZ(), 6, 0.6, 0.2, 0.6, 0.02);
    }

    /** Fire one autocannon round from a gun pivot toward its aim; barrels alternate by shot count. */
    static void fireTrainGun(ServerLevel w, Entity owner, Vec3 axis, Vec3 dir,
            int count, int gun) {
        Vec3 flat = new Vec3(dir.x, 0, dir.z);
        // A straight vertical aim has no horizontal part, so +Z is used as the barrel heading.
        flat = flat.lengthSqr() < 1e-6 ? new Vec3(0, 0, 1) : flat.normalize();
        Vec3 right = new Vec3(flat.z, 0, -flat.x);
        // Odd counts fire from the right barrel and even counts from the left, 0.3125 blocks to
        // each side of the 1.9375-block muzzle point.
        double side = ((count & 1) == 1) ? 1 : -1;
        Vec3 tip = axis.add(flat.scale(GUN_TIP)).add(right.scale(side * GUN_BX));
        technologies.next.bots.AutocannonRoundEntity round =
            new technologies.next.bots.AutocannonRoundEntity(w, tip.x, tip.y, tip.z);
        round.setOwner(owner);
        // Speed 12 with zero spread.
        round.shoot(dir.x, dir.y, dir.z, 12f, 0f);
        round.setBaseDamage(3.0);
        w.addFreshEntity(round);
        technologies.next.bots.Ballistics
            .muzzleShot(w, tip, dir, 1, false, owner.getId(), gun * 2 + (side > 0 ? 1 : 0));
        w.playSound(null, tip.x, tip.y, tip.z,
            technologies.next.bots.VectorBots.NIGHTJAR_FIRE, SoundSource.NEUTRAL,
            2.0f, 0.94f + w.getRandom().nextFloat() * 0.12f);
    }

    /** Aim each gun nest at the nearest visible foe in range and fire, paid from the
     *  locomotive's power. */
    private void guns(ServerLevel w, double[][] nests) {
        // Cooldowns drop every tick but targeting runs every fourth tick; a cooldown of 3 is back
        // to 0 by the next check, giving one shot per 4 ticks.
        if (gunCd > 0) gunCd--;
        if (gunCdB > 0) gunCdB--;
        if (tickCount % 4 != 0) return;
        LocomotiveEntity l = leadEntity();
        // Each shot costs 15 power, so a locomotive below 15 silences every nest.
        if (l == null || l.power() < 15) return;
        double th = Math.toRadians(faceTarget());
        double fx = Math.cos(th), fz = Math.sin(th);
        for (int i = 0; i < nests.length; i++) {
            // The nest pivot is offset only along the facing, not sideways.
            Vec3 m = new Vec3(getX() + fx * nests[i][0], getY() + nests[i][1],
                getZ() + fz * nests[i][0]);
            LivingEntity best = null;
            // Range is 22 blocks, measured from the pivot to each foe's position; the nearest foe
            // with a clear line to its box centre wins.
            double bd = 22 * 22;
            for (LivingEntity e : w.getEntitiesOfClass(LivingEntity.class,
                    getBoundingBox().inflate(22),
                    technologies.next.bots.SentryTurretBlockEntity::isFoe)) {
                double d = e.position().distanceToSqr(m);
                if (d >= bd) continue;
                Vec3 aim = e.getBoundingBox().getCenter();
                // Any block collider between the pivot and the foe's centre rules that foe out.
                if (w.clip(new net.minecraft.world.level.ClipContext(m, aim,
                        net.minecraft.world.level.ClipContext.Block.COLLIDER,
                        net.minecraft.world.level.ClipContext.Fluid.NONE, this))
                        .getType() != net.minecraft.world.phys.HitResult.Type.MISS) continue;
                bd = d; best = e;
            }
            if (best == null) {
                // After more than 40 empty checks, about 160 ticks, the shown yaw resets to 999.
                if (++gunIdle[i] > 40) entityData.set(i == 0 ? GUN_A : GUN_B, 999f);
                continue;
            }
            gunIdle[i] = 0;
            Vec3 aim = best.getBoundingBox().getCenter();
            Vec3 dir = aim.subtract(m);
            float yaw = (float) Math.toDegrees(Math.atan2(-dir.x, dir.z));
            entityData.set(i == 0 ? GUN_A : GUN_B, Mth.wrapDegrees(yaw));
            int cd = i == 0 ? gunCd : gunCdB;
            if (cd > 0) continue;
            if (i == 0) gunCd = 3; else gunCdB = 3;     // 5 Hz
            // Per-gun shot counters in SHOTS: gun A in the low 16 bits, gun B in the high.
            int count = (i == 0 ? (shots() & 0xffff) : (shots() >>> 16)) + 1;
            fireTrainGun(w, this, m, dir.normalize(), count, i);
            l.spend(15);
            // Adding 65536 bumps gun B's counter in the high half.
            entityData.set(SHOTS, shots() + (i == 0 ? 1 : 65536));
        }
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput out) {
        // Unload progress, pending queue, door state, gun yaws and shot counts are not saved, so a
        // reloaded car starts idle with the door closed.
        technologies.next.bots.NbtOut n = new technologies.next.bots.NbtOut(out);
        n.putInt("Kind", kind());
        if (lead != null) n.putUUID("Lead", lead);
        var l = new net.minecraft.nbt.ListTag();
        for (String c : cargo) l.add(net.minecraft.nbt.StringTag.valueOf(c));
        n.put("Cargo", l);
        n.putFloat("Face", faceTarget());
        n.putFloat("Tilt", tilt());
    }

    @Override
    protected void readAdditionalSaveData(ValueInput in) {
        technologies.next.bots.NbtIn n = new technologies.next.bots.NbtIn(in);
        // A missing kind reads as cargo and a missing list as empty; unreadable cargo entries
        // become empty strings.
        entityData.set(KIND, n.getIntOr("Kind", CARGO));
        lead = n.hasUUID("Lead") ? n.getUUID("Lead") : null;
        cargo.clear();
        var l = n.getListOrEmpty("Cargo");
        for (int i = 0; i < l.size(); i++) cargo.add(l.getStringOr(i, ""));
        entityData.set(CARGO_N, cargo.size());
        entityData.set(FACE, n.getFloatOr("Face", 0f));
        entityData.set(TILT, n.getFloatOr("Tilt", 0f));
    }

    /**
     * Returns the live list; changes made through it do not update the synced CARGO_N count.
     */
    public java.util.List<String> cargoList() { return cargo; }

    /** Add an item id to a cargo car's cargo if there is room. */
    public boolean loadCargo(String itemId) {
        // Unlike the shift-click path this does not check that the id is a spider.
        if (kind() != CARGO || cargo.size() >= CARGO_CAP) return false;
        cargo.add(itemId);
        entityData.set(CARGO_N, cargo.size());
        return true;
    }
}
