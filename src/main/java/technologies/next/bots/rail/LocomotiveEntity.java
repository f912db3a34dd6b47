package technologies.next.bots.rail;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.minecart.Minecart;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import technologies.next.bots.SentryTurretBlockEntity;

/**
 * RAIL LOCOMOTIVE — a battery-powered minecart engine. It runs between
 * stations, parks at them for a dwell, and can be dispatched on a SORTIE
 * where it drives faster, fires its turret and deploys carried spiders.
 * It pulls a consist of up to {@link #MAX_CARS} TrainCarEntity wagons, each
 * placed by {@link #layCars} on the lead's recorded rail {@link #trail}.
 *
 * <p>{@link #hx}/{@link #hz} is the heading unit vector — the drive pushes
 * along it, so vanilla's rail yaw can't flip it.
 */
public class LocomotiveEntity extends Minecart {
    /** FIELD MODES: AUTO runs between stations; STATION parks; SORTIE
     *  drives faster, fires and deploys its cargo. */
    public static final int AUTO = 0;
    public static final int STATION = 1;
    public static final int SORTIE = 2;
    public static final int POWER_MAX = 24_000;
    /** BASE DWELL: the floor wait at a station, plus this per consist car.
     *  Past the limit the engine leaves once no player is near the train,
     *  and after DWELL_MAX_HOLD it leaves regardless. */
    public static final int DWELL = 200;
    public static final int DWELL_PER_CAR = 40;
    public static final int DWELL_MAX_HOLD = 1_200;
    public static final int NEAR = 6;
    public static final int SEATS = 4;

    /** Cargo bay size of the base class: deployables boarded into the bays
     *  are dropped on deploy. */
    public static final int CARGO_MAX = 0;
    /** CONSIST: up to 15 wagons pulled on the lead's rail path. */
    public static final int MAX_CARS = 15;
    /** Extra gap between cars beyond their half-lengths. */
    public static final double GAP = 0.5;
    /** The loco's own length: its first car sits behind half of this. */
    public static final double HEAD_LEN = 8.0;
    public static final double CRUISE = 0.3;
    public static final double SORTIE_SPEED = 0.52;
    public static final double TURRET_RANGE = 22.0;
    /** A sortie deploys its wing once ≥3 foes sit within this radius. */
    public static final double SIEGE_R = 28.0;
    private static final int SORTIE_MAX_TICKS = 2400;

    private static final EntityDataAccessor<Integer> MODE =
            SynchedEntityData.defineId(LocomotiveEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> POWER =
            SynchedEntityData.defineId(LocomotiveEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> GUN_YAW =
            SynchedEntityData.defineId(LocomotiveEntity.class, EntityDataSerializers.FLOAT);
    /** Cumulative shots fired — synced for the client. */
    private static final EntityDataAccessor<Integer> SHOTS =
            SynchedEntityData.defineId(LocomotiveEntity.class, EntityDataSerializers.INT);

    /** YAW in DEGREES (atan2 frame) of travel — synced so the CLIENT can
     *  chase it smoothly instead of snapping on a corner or a reverse. */
    private static final EntityDataAccessor<Float> FACE =
            SynchedEntityData.defineId(LocomotiveEntity.class, EntityDataSerializers.FLOAT);

    /** Count of cargo deployables aboard (the IDs themselves are
     *  server-side; clients only need the count). */
    private static final EntityDataAccessor<Integer> CARGO_N =
            SynchedEntityData.defineId(LocomotiveEntity.class, EntityDataSerializers.INT);

    /** The owning player: deployed spiders are given to it. */
    @Nullable private UUID owner;
    /** DEPLOYABLES aboard, by item id (re-spawned on deploy). */
    private final List<String> cargo = new ArrayList<>();
    /** UNIT heading (cardinals) — the tick applies motion along THIS, so
     *  vanilla rail-metadata yaw can't reverse/steer it. */
    private double hx = 1, hz = 0;
    /** Consecutive ticks slow while driving on a rail — to detect a
     *  dead-end that railAhead misses. */
    private int stuck;
    private int dwell, sortieTicks;
    /** Ignore the at-station check until here — so leaving a station
     *  (which sits ON it) doesn't instantly re-park us. */
    private long ignoreStationUntil;
    private int gunCd, gunIdle, reverseCd; // gun cooldown, idle ticks without a target, reverse cooldown
    /** The crew asked for a sortie via the handheld — latched until the
     *  engine can comply (leaves a station, or is mid-line). */
    private boolean wantSortie;
    /** Player-facing line — status (e.g. NO BATTERY) or a dispatch reason. */
    private String note = "";
    /** The CONSIST: trailer UUIDs in lead-to-rear order. */
    private final List<UUID> consist = new ArrayList<>();
    /** TRAIL: the lead's recorded rail path, so cars are placed where the
     *  TRACK goes (loco-centred arc-length), not on a chord that cuts
     *  corners. */
    private final TrainTrail trail = new TrainTrail();
    private boolean trailSeeded;
    /** True when the train stopped at the end of the line (or after a
     *  deploy) with cars behind it — distinct from a station dwell. Only an
     *  explicit RELEASE (or a sortie order) clears it. */
    private boolean halted;

    /** Client-side signed distance travelled along the smoothed heading. */
    public float odo;
    private Vec3 odoLast;
    /** Smoothed travel heading in DEGREES (client side), exposed for the
     *  render. */
    public float faceNow, facePrev;
    private boolean faceInit;

    public LocomotiveEntity(EntityType<?> type, Level world) {
        super(type, world);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
        super.defineSynchedData(b);
        b.define(MODE, AUTO);
        // Half of POWER_MAX is 12,000 units.
        b.define(POWER, POWER_MAX / 2); // starts half charged
        // 999 is the stowed gun yaw the base class also sets after idling (see turret).
        // Derivatives start at 0 and are never stowed.
        b.define(GUN_YAW, getClass() == LocomotiveEntity.class ? 999f : 0f);
        b.define(SHOTS, 0);
        b.define(CARGO_N, 0);
        b.define(FACE, 0f);
    }

    // ---- CLASS CHASSIS ------------------------------------------------
    // Per-class hooks; derivatives override these.

    /** Top speed. */
    protected double cruise() { return CRUISE; }
    /** Crew seats. */
    protected int seats() { return SEATS; }
    /** Cargo bay size; 0 = no bays. */
    protected int cargoMax() { return 0; }
    /** Whether this class can be ordered on a sortie. */
    protected boolean canSortie() { return true; }
    /** Muzzle height hook for derivatives. */
    protected double muzzleHeight() { return 1.9; }
    /** MUZZLE POSITIONS (world space) — every aim and LOS check walks this
     *  list. The loco has one mount just behind its centre. */
    protected Vec3[] muzzles() {
        double th = Math.toRadians(faceTarget()); // SERVER heading: no client lerp lag
        return new Vec3[]{ new Vec3(getX() - Math.cos(th) * 0.25,
                getY() + 3.8625, getZ() - Math.sin(th) * 0.25) };
    }
    /** True → fire through the shared {@link TrainCarEntity#fireTrainGun};
     *  false → fire a plasma sentry bolt. */
    protected boolean twinGun() { return true; }
    /** This entity's drop item. */
    protected Item drop() { return Rail.LOCOMOTIVE_ITEM; }
    /** Base name for HUD strings. */
    protected String label() { return "LOCOMOTIVE"; }

    // ---- shared read surface (render + HUD) ----------------------------
    public int mode() { return entityData.get(MODE); }
    public int power() { return entityData.get(POWER); }
    public float gunYaw() { return entityData.get(GUN_YAW); }
    public int shots() { return entityData.get(SHOTS); }
    /** Synced travel heading (degrees, atan2). */
    public float faceTarget() { return entityData.get(FACE); }
    public int cargoCount() { return entityData.get(CARGO_N); }

    public void setOwner(@Nullable Player p) { owner = p == null ? null : p.getUUID(); }
    @Nullable public UUID owner() { return owner; }

    public String status() {
        return switch (mode()) {
            case STATION -> "AT STATION";
            case SORTIE -> "SORTIE";
            default -> "RUNNING";
        };
    }
    public String note() { return note; }

    /** CREW DISPATCH from the handheld: order the engine into SORTIE.
     *  Returns the verdict the terminal shows. */
    public String dispatch() {
        if (!canSortie()) return "TRANSPORT ONLY";
        // 600 matches the battery a parked engine needs before it departs in AUTO.
        if (power() < 600) return "BATTERY LOW";
        if (mode() == SORTIE) return "ALREADY ON SORTIE";
        wantSortie = true;
        halted = false;
        sortieTicks = 0;
        note = "";
        return "SORTIE ORDERED";
    }

    /** Breaking the engine uncouples every car, then drops the engine. */
    @Override
    protected void destroy(ServerLevel level, DamageSource src) {
        if (level() instanceof ServerLevel w)
            for (TrainCarEntity c : cars(w)) {
                // Cars are uncoupled first so none keeps pointing at a removed lead.
                c.setLead(null);
            }
        destroy(level, drop());
    }

    @Override protected Item getDropItem() { return drop(); }
    @Override public ItemStack getPickResult() { return new ItemStack(drop()); }

    /**
     * 0.62 stays above both drive targets (0.3 cruise, 0.52 sortie), so the vanilla cap doesn't
     * clip them.
     */
    @Override protected double getMaxSpeed(ServerLevel level) { return 0.62; }

    @Override protected boolean canAddPassenger(Entity p) { return getPassengers().size() < seats(); }

    /** SEAT LAYOUT {longitudinal, lateral} in WORLD units — ranks of two
     *  seats, one block apart. */
    protected double[] seatAt(int i) {
        // Seats 0–3 give {0.25, 0.5}, {0.25, -0.5}, {-0.75, 0.5}, {-0.75, -0.5}: two ranks one
        // block apart.
        return new double[]{ 0.25 - 1.0 * (i / 2), i % 2 == 0 ? 0.5 : -0.5 };
    }
    /** Foot height of a seated rider above the loco. */
    protected double seatFoot() { return 1.0; }

    @Override
    protected void positionRider(Entity p, Entity.MoveFunction mover) {
        // indexOf is -1 for an entity not aboard; it is then placed in seat 0.
        int i = Math.max(0, getPassengers().indexOf(p));
        double[] s = seatAt(i);
        double along = s[0], across = s[1];
        double th = Math.toRadians(faceTarget()); // SERVER heading (no lerp lag)
        double fx = Math.cos(th), fz = Math.sin(th);
        // Rotates the seat offset by the heading: forward is (fx, fz), lateral is (-fz, fx).
        // Facing +x, along moves in x and across in z.
        mover.accept(p,
                getX() + fx * along - fz * across,
                getY() + seatFoot(),
                getZ() + fz * along + fx * across);
    }

    @Override
    public InteractionResult interact(Player p, InteractionHand hand, Vec3 at) {
        var st = p.getItemInHand(hand);
        // THE HANDHELD DIALS IN: using it on a locomotive orders a sortie.
        if (st.getItem() instanceof technologies.next.bots.TerminalItem) {
            // The terminal is checked before the shift branch, so shift-use with it still
            // dispatches.
            if (!level().isClientSide())
                p.sendOverlayMessage(Component.literal(name() + " · " + dispatch()));
            return InteractionResult.SUCCESS;
        }
        // A jacket cell tops up the battery: 4 battery units per charge point.
        if (st.is(technologies.next.bots.exo.ExoItems.JACKET_CELL)) {
            if (!level().isClientSide()) {
                int charge = technologies.next.bots.exo.ExoItems.charge(st);
                // Integer division rounds the room down to whole charge points. For example, power
                // 23,990 leaves room for 2 points, adding 8 units; the last 2 units stay unfilled.
                // The cell loses exactly the points taken.
                int take = Math.min(charge, (POWER_MAX - power()) / 4);
                if (take > 0) {
                    entityData.set(POWER, power() + take * 4);
                    if (!p.getAbilities().instabuild)
                        st.set(technologies.next.bots.exo.ExoItems.CHARGE, charge - take);
                    level().playSound(null, blockPosition(),
                            SoundEvents.BEACON_POWER_SELECT, SoundSource.NEUTRAL, 0.8f, 1.4f);
                }
                p.sendOverlayMessage(Component.literal(name() + " · BATTERY "
                        + (power() * 100 / POWER_MAX) + "%"));
            }
            return InteractionResult.SUCCESS;
        }
        // DEPLOYABLES BOARD THE BAYS: a spider item goes into a free
        // cargo bay (shift-use).
        if (p.isShiftKeyDown()) {
            if (st.getItem() instanceof technologies.next.bots.SpiderQuadItem
                    && cargoMax() > 0 && cargo.size() < cargoMax()) {
                if (!level().isClientSide()) {
                    // Stored as the item's registry id; deploy() and the empty-hand drop rebuild
                    // items from it.
                    cargo.add(BuiltInRegistries.ITEM.getKey(st.getItem()).toString());
                    entityData.set(CARGO_N, cargo.size());
                    if (!p.getAbilities().instabuild) st.shrink(1);
                    level().playSound(null, blockPosition(), SoundEvents.PISTON_CONTRACT,
                            SoundSource.NEUTRAL, 0.8f, 0.8f);
                    p.sendOverlayMessage(Component.literal(
                            name() + " · CARGO " + cargo.size() + "/" + cargoMax()));
                }
                return InteractionResult.SUCCESS;
            }
            // empty-hand: drop the bays' deployables as items.
            if (st.isEmpty() && !cargo.isEmpty()) {
                if (!level().isClientSide()) {
                    for (String id : cargo)
                        spawnAtLocation((ServerLevel) level(),
                                new ItemStack(BuiltInRegistries.ITEM.getValue(
                                        net.minecraft.resources.Identifier.parse(id))));
                    cargo.clear();
                    entityData.set(CARGO_N, 0);
                }
                return InteractionResult.SUCCESS;
            }
            return InteractionResult.PASS;
        }
        // Right-click boards a free seat.
        if (!p.isShiftKeyDown() && canAddPassenger(p) && !p.isPassenger()) {
            if (!level().isClientSide()) p.startRiding(this);
            return InteractionResult.SUCCESS;
        }
        return super.interact(p, hand, at);
    }

    /** Display label: a player-given NAME reads in its place, else the
     *  conveyance's own. */
    public String displayName() { return name(); }

    private String name() {
        return hasCustomName() ? getCustomName().getString() : label();
    }

    @Override
    public void tick() {
        if (!level().isClientSide() && level() instanceof ServerLevel world) {
            // drive() sets the velocity before super.tick() so vanilla's minecart movement
            // integrates it this same tick. Swapping the order delays every command by one tick.
            drive(world); // command motion BEFORE super, so vanilla rides it
        }
        super.tick();
        // SMOOTH heading on the client so the render turns round corners
        // instead of snapping ±90°.
        if (level().isClientSide()) {
            float target = faceTarget();
            if (!faceInit) { faceInit = true; faceNow = target; }
            facePrev = faceNow;
            // Capped chase: at most 12° per tick towards the synced heading.
            faceNow += Mth.clamp(Mth.wrapDegrees(target - faceNow), -12f, 12f);
            // DISTANCE TRAVELED: each tick's movement projected onto the
            // current smoothed heading, so it is signed (reverse counts back).
            Vec3 now = position();
            if (odoLast != null) {
                Vec3 dd = now.subtract(odoLast);
                double th = Math.toRadians(faceNow);
                // Movement is projected onto the smoothed heading, so running backwards lowers
                // odo.
                odo += (float) (dd.x * Math.cos(th) + dd.z * Math.sin(th));
            }
            odoLast = now;
        } else {
            // The server derives FACE from hx/hz each tick. The half-degree threshold avoids
            // resending the synced value for tiny changes.
            float f = (float) Math.toDegrees(Math.atan2(hz, hx));
            // Only resync the heading when it changed by more than half a degree.
            if (Math.abs(Mth.wrapDegrees(f - faceTarget())) > 0.5f) entityData.set(FACE, f);
        }
        if (level() instanceof ServerLevel world) {
            if (!level().isClientSide()) after(world);
            train(world);
        }
    }

    /** Snap the heading to the nearer cardinal of (dx, dz) and drop the
     *  recorded trail so the consist re-seeds along the new heading. */
    public void setHeading(double dx, double dz) {
        // Ties and a zero vector pick the x axis, with +x for dx = 0.
        if (Math.abs(dx) >= Math.abs(dz)) {
            hx = dx >= 0 ? 1 : -1; hz = 0;
        } else {
            hx = 0; hz = dz >= 0 ? 1 : -1;
        }
        entityData.set(FACE, (float) Math.toDegrees(Math.atan2(hz, hx)));
        trailSeeded = false; // direction changed → re-record from the wheels
    }

    /** Release a halted train: clear the halt and any sortie order and
     *  expire the dwell so it leaves the station on its next check. */
    public void release() {
        halted = false;
        wantSortie = false;
        // Setting dwell to the limit makes the next ++dwell pass it. The power and near-player
        // checks in drive() still apply, since the largest limit (800 with 15 cars) is below
        // DWELL_MAX_HOLD.
        dwell = dwellLimit();
        note = "";
    }

    /** Minimum stop: base plus a per-car allowance. */
    private int dwellLimit() {
        // For example, 3 cars give 200 + 3 × 40 = 320 ticks; 15 cars give 800.
        return DWELL + DWELL_PER_CAR * consist.size();
    }

    /** Dwell guard: a player standing near the loco or any car (not seated
     *  in a vehicle) keeps the train waiting. */
    private boolean someoneNearTrain(ServerLevel w) {
        for (Player p : w.players()) {
            if (p.isSpectator() || p.isPassenger()) continue; // seated players don't hold the train
            // Compares squared distances: NEAR² = 36, a six-block radius.
            if (p.distanceToSqr(this) <= NEAR * NEAR) return true;
            for (TrainCarEntity c : cars(w))
                if (p.distanceToSqr(c) <= NEAR * NEAR) return true;
        }
        return false;
    }

    // ── CONSIST ──────────────────────────────────────────────────────────
    /** The train is halted until released. */
    public boolean isHalted() { return halted; }

    /** Cars currently in the consist (including ones not yet resolved). */
    public int carCount() { return consist.size(); }
    /** Has any cars at all. */
    public boolean hasCars() { return !consist.isEmpty(); }
    /** Forget a car that's gone (broken/unlinked by the car itself). */
    public void dropCar(UUID id) { consist.remove(id); }
    /** Spend battery from the train's pool. */
    public void spend(int n) { entityData.set(POWER, Math.max(0, power() - n)); }

    /** Resolved live cars, lead-to-rear. */
    public List<TrainCarEntity> cars(ServerLevel w) {
        List<TrainCarEntity> out = new ArrayList<>();
        // UUIDs that don't resolve, e.g. unloaded cars, are skipped here but stay in the consist.
        for (UUID id : consist)
            if (w.getEntity(id) instanceof TrainCarEntity c) out.add(c);
        return out;
    }

    /** Couple a new wagon on. Kind-2 cars stay at the rear: only one may sit
     *  there, and other kinds are inserted ahead of it. Caps at
     *  {@link #MAX_CARS}. */
    @Nullable
    public TrainCarEntity addCar(ServerLevel w, int kind) {
        if (consist.size() >= MAX_CARS) return null;
        List<TrainCarEntity> cs = cars(w);
        if (!cs.isEmpty() && cs.get(cs.size() - 1).kind() == 2
                && kind == 2) return null; // keep one rear car of this kind
        TrainCarEntity c = Rail.TRAIN_CAR.create(w, EntitySpawnReason.SPAWN_ITEM_USE);
        if (c == null) return null;
        c.setKind(kind);
        c.setLead(getUUID());
        // Spawned at the loco's centre; layCars() below moves it onto the trail before the tick
        // ends.
        c.snapTo(getX(), getY(), getZ(), 0, 0);
        w.addFreshEntity(c);
        int at = consist.size();
        // Rear-car rule, e.g. consist [A, B, K] with K of kind 2: adding a kind-1 car gives at =
        // 2, so the result is [A, B, new, K]. A second kind-2 car is refused above.
        if (kind != 2 && !cs.isEmpty()
                && cs.get(cs.size() - 1).kind() == 2) at--;
        consist.add(at, c.getUUID());
        layCars(w); // place it in the train this tick
        return c;
    }

    /** The coupled train's total length (loco plus cars and gaps). */
    public double trainLength(ServerLevel w) {
        // For example, two cars of length 6 give 8 + 2 × (0.5 + 6) = 21.
        double l = HEAD_LEN;
        for (TrainCarEntity c : cars(w)) l += GAP + c.length();
        return l;
    }

    private void train(ServerLevel w) {
        if (!trailSeeded) {                  // first pass: seed the trail
            trailSeeded = true;              // from the world once
            // Seeds only when empty; a trail restored from save is kept as is.
            if (trail.isEmpty()) trail.seed(w, position(), new Vec3(hx, 0, hz), 160.0);
        }
        trail.record(position(), 160.0);
        if (consist.isEmpty()) return;
        layCars(w);
    }

    /** Place every car from the CURRENT trail: front/rear points either
     *  side of the car's centre, then the place() contract (position, yaw,
     *  pitch). Arc-length is measured from the loco's centre. */
    private void layCars(ServerLevel w) {
        // Seeded here too, because addCar() calls layCars() before this tick's train() pass may
        // have seeded the trail.
        if (!trailSeeded) {
            trailSeeded = true;
            if (trail.isEmpty()) trail.seed(w, position(), new Vec3(hx, 0, hz), 160.0);
        }
        // Arc-length walk, e.g. first car of length 6: its centre sits at d = 4 + 0.5 + 3 = 7.5,
        // bogie points at 6.0 and 9.0, and d moves on to 10.5 for the next car. Order in consist
        // is order along the track.
        double d = HEAD_LEN / 2;             // loco's rear, loco-centred arc
        for (int i = 0; i < consist.size(); i++) {
            Entity e = w.getEntity(consist.get(i));
            if (!(e instanceof TrainCarEntity c)) continue;
            double len = c.length();
            d += GAP + len / 2;
            double h = len / 2 - 1.5; // half the distance between the car's bogies
            Vec3 f = trail.at(position(), d - h), r = trail.at(position(), d + h);
            Vec3 mid = f.add(r).scale(0.5);
            double dx = f.x - r.x, dz = f.z - r.z;
            float face = (float) Math.toDegrees(Math.atan2(dz, dx));
            // Pitch from the chord's rise between the two bogie points.
            float tilt = (float) Math.toDegrees(
                    Math.atan2(f.y - r.y, Math.hypot(dx, dz) + 1e-6));
            c.place(mid, face, tilt);
            c.setLead(getUUID());
            d += len / 2;                    // advance to the car's rear
        }
    }

    /** The rail cell: our feet cell if rail, else the cell below if rail,
     *  else the feet cell. */
    private BlockPos railPos() {
        BlockPos p = blockPosition();
        if (level().getBlockState(p).is(BlockTags.RAILS)) return p;
        if (level().getBlockState(p.below()).is(BlockTags.RAILS)) return p.below();
        return p;
    }

    /** A station: the block under the rail is a station block. */
    private boolean onStation() { return level().getBlockState(railPos().below()).is(Rail.STATION); }

    private void drive(ServerLevel w) {
        int mode = mode();
        int pw = power();
        Vec3 v = getDeltaMovement();
        double h = Math.hypot(v.x, v.z);
        // The heading follows the actual horizontal velocity, not a cardinal snap, but only above
        // 0.05 per tick. A near-stopped cart keeps its last heading rather than taking one from
        // rounding noise.
        if (h > 0.05) {
            hx = v.x / h;
            hz = v.z / h;
        }
        // Flat battery: coast to a stop and park.
        if (pw <= 0) {
            // Coasting loses 20% of horizontal speed per tick. Parking in STATION keeps it there
            // until the battery is back above 600, the departure threshold.
            setDeltaMovement(v.multiply(0.8, 1.0, 0.8));
            if (mode != STATION) {
                entityData.set(MODE, STATION);
                dwell = 0;
                note = "NO BATTERY";
            }
            return;
        }
        if (mode == STATION) {
            setDeltaMovement(0, v.y, 0);
            // A sortie order leaves at once, without the dwell or near-player wait.
            if (wantSortie) {
                leave(w, SORTIE);
            } else if (pw > 600 && !halted && ++dwell >= dwellLimit()
                    && (dwell >= DWELL_MAX_HOLD || !someoneNearTrain(w))) {
                leave(w, AUTO);
            }
            return;
        }
        if (mode == AUTO && wantSortie && canSortie()) {
            entityData.set(MODE, SORTIE);
            mode = SORTIE;
        }
        // Off rail the engine neither drives nor drains the battery.
        if (!onRail()) return;
        double target = mode == SORTIE ? SORTIE_SPEED : cruise();
        if (h < 0.02) {
            v = new Vec3(hx * 0.12, v.y, hz * 0.12); // kick off from standstill
        } else {
            // Scale the horizontal velocity to min(target, h + 0.025). For example h = 0.2 with
            // target 0.3 gives 0.225 this tick. A cart already above target, e.g. 0.4, is pulled
            // straight back to 0.3.
            double s = Math.min(target, h + 0.025) / h; // accelerate towards the target speed
            v = new Vec3(v.x * s, v.y, v.z * s);
        }
        setDeltaMovement(v);
        // One battery unit per two driving ticks: a full 24,000 lasts 48,000 ticks on rail. Parked
        // or off-rail ticks cost nothing here.
        if (tickCount % 2 == 0) entityData.set(POWER, pw - 1);
    }

    private boolean railAhead() {
        BlockPos here0 = railPos();
        // PROGRESS TEST, corner-aware: of the rail's exits take the one that
        // best carries our heading, and check for rail beyond it.
        int[][] turn = TrainTrail.exitsOf(level().getBlockState(here0));
        if (turn != null) {
            // -9 is below any dot product of a one-block exit with the unit heading, so the first
            // exit scored always replaces it.
            int[] pick = turn[0]; double best = -9.0;
            for (int[] e : turn) {
                double sc = e[0] * hx + e[1] * hz;
                if (sc > best) { best = sc; pick = e; }
            }
            BlockPos nx = here0.offset(pick[0], 0, pick[1]);
            Level lvl = level();
            if (lvl.getBlockState(nx).is(BlockTags.RAILS)
                    || lvl.getBlockState(nx.above()).is(BlockTags.RAILS)
                    || lvl.getBlockState(nx.below()).is(BlockTags.RAILS)) return true;
            // No rail beyond the exit: the end is in this cell, and one tick
            // (up to 0.52) could carry us past it.
            return false;
        }
        // No known exits: probe a point 0.8 ahead of the loco.
        double ax = getX() + hx * 0.8, az = getZ() + hz * 0.8;
        BlockPos here = railPos();
        BlockPos p = BlockPos.containing(ax, here.getY(), az);
        // A probe that hasn't left our own cell counts as rail ahead.
        if (p.equals(here)) return true;            // probe still in our own cell
        Level lvl = level();
        return lvl.getBlockState(p).is(BlockTags.RAILS)
                || lvl.getBlockState(p.above()).is(BlockTags.RAILS)
                || lvl.getBlockState(p.below()).is(BlockTags.RAILS);
    }

    private boolean onRail() {
        return level().getBlockState(railPos()).is(BlockTags.RAILS);
    }

    private void leave(ServerLevel w, int mode) {
        entityData.set(MODE, mode);
        dwell = 0;
        // 60 ticks lets the engine clear the station block it parked on before the arrival check
        // runs again.
        ignoreStationUntil = w.getGameTime() + 60;
        if (mode == SORTIE) { wantSortie = false; sortieTicks = 0; }
        setDeltaMovement(hx * 0.12, getDeltaMovement().y, hz * 0.12);
        w.playSound(null, blockPosition(), SoundEvents.PISTON_EXTEND, SoundSource.NEUTRAL, 1f, 0.6f);
    }

    private void after(ServerLevel w) {
        int mode = mode();
        Vec3 v = getDeltaMovement();
        double h = Math.hypot(v.x, v.z);
        // Stop at a station, once clear of the one we last left.
        if (mode == AUTO && onRail() && w.getGameTime() >= ignoreStationUntil && onStation()) {
            setDeltaMovement(0, 0, 0);
            entityData.set(MODE, STATION);
            dwell = 0;
            note = "ARRIVED";
            if (mode == SORTIE) wantSortie = false;
            w.playSound(null, blockPosition(), SoundEvents.ANVIL_LAND, SoundSource.NEUTRAL, 0.6f, 0.6f);
            mode = STATION;
        }
        // END OF LINE, while driving on rail. Two signals: no rail ahead
        // while moving, or being stuck near-still for 8 ticks. A train with
        // cars halts there; a lone loco reverses.
        if (mode != STATION && onRail() && reverseCd > 0) reverseCd--;
        // Only a moving loco tests the rail ahead; near-still dead-ends are caught by the stuck
        // counter below.
        if (mode != STATION && onRail() && h > 0.05 && reverseCd == 0
                && !railAhead()) {
            if (!consist.isEmpty()) {
                halt(w, "END OF LINE"); // trains with cars never turn around
                return;
            }
            reverseCd = 12; stuck = 0;
            w.playSound(null, blockPosition(), SoundEvents.ANVIL_LAND, SoundSource.NEUTRAL, 0.5f, 0.5f);
            if (mode == SORTIE) deploy(w, "END OF RAIL"); // deploy turns it round
            else { hx = -hx; hz = -hz; setDeltaMovement(hx * 0.15, v.y, hz * 0.15); }
        } else if (mode != STATION && onRail()) {
            if (h < 0.03) {
                // Eight consecutive ticks below 0.03 per tick count as stuck; any faster tick
                // resets the count.
                if (++stuck >= 8) { // stuck for 8 ticks
                    if (!consist.isEmpty()) {
                        stuck = 0;
                        halt(w, "END OF LINE");
                        return;
                    }
                    stuck = 0;
                    if (mode == SORTIE) deploy(w, "END OF RAIL"); // deploy turns it round
                    else { hx = -hx; hz = -hz; setDeltaMovement(hx * 0.15, v.y, hz * 0.15); }
                }
            } else stuck = 0;
        }
        // SORTIE autonomy: DEPLOY when heavily engaged (≥3 foes) OR lost.
        if (mode() == SORTIE) {
            sortieTicks++;
            // Checked every 10 ticks.
            if (sortieTicks % 10 == 0 && foes(w, SIEGE_R).size() >= 3) {
                deploy(w, "SIEGE");
            } else if (sortieTicks > SORTIE_MAX_TICKS) {
                deploy(w, "NO CONTACT");
            }
        }
        if (mode != STATION || power() > 0) turret(w);   // a parked engine with no power doesn't fire
    }

    /** Living threats within {@code r} of the loco, by the sentry's foe test. */
    private List<LivingEntity> foes(ServerLevel w, double r) {
        return w.getEntitiesOfClass(LivingEntity.class,
                getBoundingBox().inflate(r), SentryTurretBlockEntity::isFoe);
    }

    /** Stop dead and park until released — the dwell countdown doesn't
     *  send a halted train off again. */
    private void halt(ServerLevel w, String why) {
        setDeltaMovement(0, 0, 0);
        halted = true;
        note = why;
        // STATION with halted set: drive() zeroes motion but never counts the dwell, so only
        // release() or a sortie order moves it.
        entityData.set(MODE, STATION); // no dwell departure; RELEASE clears halted
        dwell = 0;
        wantSortie = false; // sortie ends here
    }

    /** Deploy the sortie's load. With a consist: dismount non-player
     *  riders, have every car unload, and halt. Without: dismount non-player
     *  riders, spawn the cargo spiders beside the track, then turn around
     *  and run back in AUTO mode. */
    private void deploy(ServerLevel w, String why) {
        setDeltaMovement(0, 0, 0);
        note = why;
        // Only non-player riders step off; players stay aboard.
        if (!consist.isEmpty()) {
            // Side offset is 90° from the travel heading; riders land 2.5 blocks to that side.
            double side = Math.toRadians(faceTarget() + 90f);
            for (Entity p : new ArrayList<>(getPassengers())) {
                if (!(p instanceof Player)) {
                    p.stopRiding();
                    p.snapTo(getX() + Math.cos(side) * 2.5, getY(), getZ() + Math.sin(side) * 2.5);
                }
            }
            for (TrainCarEntity c : cars(w)) c.unload(true);
            halted = true;
            wantSortie = false;
            entityData.set(MODE, STATION);
            dwell = 0;
            return;
        }
        int placed = 0;
        double side = Math.toRadians(getYRot() + 90f);
        // Non-player riders are set down beside the loco.
        for (Entity p : new ArrayList<>(getPassengers())) {
            if (!(p instanceof Player)) {
                p.stopRiding();
                p.snapTo(getX() + Math.cos(side) * 2.5, getY(), getZ() + Math.sin(side) * 2.5);
            }
        }
        // Each cargo spider is placed at staggered side offsets (3, 5.2,
        // 7.4 blocks, alternating sides) until one is collision-free.
        for (String id : new ArrayList<>(cargo)) {
            Item it = BuiltInRegistries.ITEM.getValue(net.minecraft.resources.Identifier.parse(id));
            // Only the mortar item maps to the mortar spider; every other id spawns the basic one.
            EntityType<?> et = it == Rail.itemOf("spider_quad_mortar")
                    ? technologies.next.bots.VectorBots.SPIDER_QUAD_MORTAR
                    : technologies.next.bots.VectorBots.SPIDER_QUAD;
            Entity e = et.create(w, EntitySpawnReason.SPAWN_ITEM_USE);
            if (e instanceof technologies.next.bots.SpiderQuadEntity q) {
                boolean ok = false;
                for (int k = 0; k < 6 && !ok; k++) {
                    // Tries k = 0..5 at 3, 3, 5.2, 5.2, 7.4, 7.4 blocks, with the sign alternating
                    // sides.
                    double dist = 3.0 + (k / 2) * 2.2, sgn = (k % 2 == 0) ? 1 : -1;
                    double x = getX() + Math.cos(side) * dist * sgn + placed * 0.0;
                    double z = getZ() + Math.sin(side) * dist * sgn;
                    q.snapTo(x, getY() + 0.2, z, getYRot(), 0f);
                    if (w.noCollision(q, q.getBoundingBox())) ok = true;
                }
                // An unplaced spider's id stays in cargo; CARGO_N is resynced after the loop.
                if (!ok) continue; // no clear spot — it stays in the cargo
                q.finalizeSpawn(w, w.getCurrentDifficultyAt(q.blockPosition()),
                        EntitySpawnReason.MOB_SUMMONED, null);
                q.setPersistenceRequired();
                // The owner is set only while that player is online in this level.
                if (owner != null && w.getPlayerByUUID(owner) != null)
                    q.setOwner(w.getPlayerByUUID(owner));
                w.addFreshEntity(q);
                cargo.remove(id);
                placed++;
            }
        }
        entityData.set(CARGO_N, cargo.size());
        w.playSound(null, blockPosition(), SoundEvents.PISTON_EXTEND, SoundSource.NEUTRAL, 1.4f, 0.5f);
        w.sendParticles(net.minecraft.core.particles.ParticleTypes.CLOUD,
                getX(), getY() + 0.5, getZ(), 10, 1.2, 0.3, 1.2, 0.02);
        // Turn around and head back.
        hx = -hx; hz = -hz;
        entityData.set(MODE, AUTO); // back to normal service
        wantSortie = false;
        setDeltaMovement(hx * 0.12, 0, hz * 0.12);
        // Same guard as leave(): 40 ticks before a station can catch the returning engine.
        ignoreStationUntil = w.getGameTime() + 40;
    }

    private void turret(ServerLevel w) {
        if (gunCd > 0) gunCd--;
        // The cooldown ticks down every call, but aiming only happens every 4th tick. The 3-tick
        // cooldown set after a shot has run out by the next aim, so the gun fires at most 5 shots
        // a second.
        if (tickCount % 4 != 0) return; // aim at most 5 times a second
        int pw = power();
        // Each shot costs 15 battery units.
        if (pw < 15) return;
        // Pick the NEAREST foe with a clear line from some muzzle.
        LivingEntity best = null; Vec3 muzzle = null; double bd = TURRET_RANGE * TURRET_RANGE;
        for (LivingEntity e : foes(w, TURRET_RANGE)) {
            double d = e.position().distanceToSqr(position());
            if (d >= bd) continue;
            Vec3 aim = e.getBoundingBox().getCenter();
            Vec3 seen = null;
            for (Vec3 m : muzzles())
                if (w.clip(new net.minecraft.world.level.ClipContext(m, aim,
                        net.minecraft.world.level.ClipContext.Block.COLLIDER,
                        net.minecraft.world.level.ClipContext.Fluid.NONE,
                        this)).getType()
                        == net.minecraft.world.phys.HitResult.Type.MISS) { seen = m; break; }
            // Muzzles are tried in order; the first with a clear line is used.
            if (seen == null) continue; // no clear line from any muzzle
            bd = d; best = e; muzzle = seen;
        }
        if (best == null) {
            gunIdle++;
            // After a while without a target the base loco stows its gun.
            if (gunIdle > 40 && getClass() == LocomotiveEntity.class) entityData.set(GUN_YAW, 999f);
            return;
        }
        gunIdle = 0;
        Vec3 aim = best.getBoundingBox().getCenter();
        Vec3 dir = aim.subtract(muzzle);
        // Gun yaw uses atan2(-x, z), the entity yaw frame, not the atan2(z, x) frame that FACE
        // uses. Don't mix the two when reading gunYaw() against faceTarget().
        float yaw = (float) Math.toDegrees(Math.atan2(-dir.x, dir.z));
        entityData.set(GUN_YAW, Mth.wrapDegrees(yaw));
        if (gunCd > 0) return;
        gunCd = 3;
        Vec3 n = dir.normalize();
        if (twinGun()) {
            technologies.next.bots.rail.TrainCarEntity.fireTrainGun(
                    w, this, muzzle, n, shots() + 1, 0);
        } else {
            // Plasma sentry bolt.
            technologies.next.bots.PlasmaBoltEntity b =
                    new technologies.next.bots.PlasmaBoltEntity(w, muzzle.x + n.x,
                            muzzle.y + n.y, muzzle.z + n.z);
            b.shoot(n.x, n.y, n.z, 8.0f, 0f);
            b.setBaseDamage(3.0);
            w.addFreshEntity(b);
            technologies.next.bots.Ballistics.muzzleShot(w, muzzle, n, 2, true,
                    getId(), 0);
            w.playSound(null, muzzle.x, muzzle.y, muzzle.z,
                    technologies.next.bots.VectorBots.SENTRY_FIRE,
                    SoundSource.NEUTRAL, 0.8f, 0.7f + w.getRandom().nextFloat() * 0.15f);
        }
        // The pw ≥ 15 check above keeps this from going negative.
        entityData.set(POWER, power() - 15);
        entityData.set(SHOTS, shots() + 1);
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        technologies.next.bots.NbtOut n = new technologies.next.bots.NbtOut(output);
        super.addAdditionalSaveData(n.raw());
        n.putInt("Mode", mode());
        n.putInt("Power", power());
        if (owner != null) n.putUUID("Owner", owner);
        net.minecraft.nbt.ListTag l = new net.minecraft.nbt.ListTag();
        for (String c : cargo) l.add(net.minecraft.nbt.StringTag.valueOf(c));
        n.put("Cargo", l);
        n.putDouble("Hx", hx);
        n.putDouble("Hz", hz);
        // Persist the CONSIST and the TRAIL so the loco and its cars
        // re-couple on world reload.
        net.minecraft.nbt.ListTag cl = new net.minecraft.nbt.ListTag();
        for (UUID id : consist) cl.add(net.minecraft.nbt.StringTag.valueOf(id.toString()));
        n.put("Consist", cl);
        net.minecraft.nbt.CompoundTag tag = new net.minecraft.nbt.CompoundTag();
        trail.write(tag);
        // trail.write() stores under the "Trail" key of a scratch tag; only that entry is copied
        // out. readAdditionalSaveData() rebuilds the same shape.
        n.put("Trail", tag.get("Trail"));
        n.putBoolean("Halted", halted);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        technologies.next.bots.NbtIn n = new technologies.next.bots.NbtIn(input);
        super.readAdditionalSaveData(n.raw());
        entityData.set(MODE, n.getIntOr("Mode", AUTO));
        // Without a saved charge the loco starts half charged.
        entityData.set(POWER, n.contains("Power") ? n.getIntOr("Power", 0) : POWER_MAX / 2);
        owner = n.hasUUID("Owner") ? n.getUUID("Owner") : null;
        cargo.clear();
        net.minecraft.nbt.ListTag l = n.getListOrEmpty("Cargo");
        for (int i = 0; i < l.size(); i++) cargo.add(l.getStringOr(i, ""));
        entityData.set(CARGO_N, cargo.size());
        // Restore the heading + consist.
        if (n.contains("Hx")) {
            hx = n.getDoubleOr("Hx", 0);
            hz = n.getDoubleOr("Hz", 0);
        }
        consist.clear();
        net.minecraft.nbt.ListTag cl = n.getListOrEmpty("Consist");
        for (int i = 0; i < cl.size(); i++)
            try { consist.add(UUID.fromString(cl.getStringOr(i, ""))); }
            catch (IllegalArgumentException bad) { /* invalid uuid — skip */ }
        // Restore the trail; an empty one is re-seeded from the world.
        net.minecraft.nbt.CompoundTag tag = new net.minecraft.nbt.CompoundTag();
        tag.put("Trail", n.getListOrEmpty("Trail"));
        trail.read(tag);
        // An empty restored trail leaves trailSeeded false, so the next train() pass seeds it from
        // the world.
        trailSeeded = !trail.isEmpty();
        halted = n.getBooleanOr("Halted", false);
    }
}
