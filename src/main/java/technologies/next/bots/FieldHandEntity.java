/*
 * Runs a server-side stage machine from tick: the unit sweeps a square field centred on its dock
 * in serpentine order and drives to each cell that has work. It then steps through the scan,
 * reach, cut or stow, plant and fold stages, each timed by DUR, before moving on. It goes back to
 * the dock at the end of a lap, or when energy is low, the bin is nearly full or the dock is
 * inactive. There it unloads into an adjacent container, keeping a reserve of seeds and kit stock,
 * and charges until full. Stage, stage start time, bin fill, energy and current action are synced
 * entity data; the cursor, target cell, stuck counter and axis order are server-only fields shared
 * by seek, drive and setStage. A fitted kit replaces the crop logic with placing mines or saplings
 * on a grid around the dock.
 */
package technologies.next.bots;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.util.Mth;
import net.minecraft.util.Prediction;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.LevelEvent;
import net.minecraft.world.level.block.entity.HopperBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import technologies.next.bots.kit.Kits;

/** Field hand bot: sweeps the field around its dock, harvests, tills, plants and unloads. */
public class FieldHandEntity extends PathfinderMob {
    /**
     * Stage ids, used as the synced STAGE value and as indexes into DUR; the status message also
     * builds its translation key from this number.
     */
    public static final int SEEK = 0, DRIVE = 1, SCAN = 2, REACH = 3, CUT = 4, STOW = 5,
            PLANT = 6, FOLD = 7, RETURN = 8, UNLOAD = 9, CHARGE = 10;
    /** Stage durations in ticks. */
    public static final int[] DUR = {1, 0, 6, 10, 10, 10, 8, 8, 0, 20, 0};

    /**
     * ACTION values; ACT_PLANT also marks kit placement, and ACT_TILL moves straight on to PLANT
     * within the same visit.
     */
    private static final int ACT_NONE = 0, ACT_HARVEST = 1, ACT_PLANT = 2, ACT_TILL = 3;
    /** Travel speed per tick: ~2.4 blocks/s. */
    private static final double SPEED = 0.12;
    /** Energy drained per working tick. */
    private static final float DRAIN = 1f / 6000f;
    /**
     * Empty to full takes 400 ticks; refilling from the 0.20 return threshold takes 320.
     */
    private static final float CHARGE_RATE = 1f / 400f;
    /**
     * Per-item reserve of crop seeds kept aboard on unload; kit stock keeps up to 64 per item
     * instead.
     */
    private static final int KEEP_SEEDS = 16;
    /**
     * Ticks parked on the dock after an empty lap or an unload; charge counts it down while still
     * adding energy.
     */
    private static final int IDLE_WAIT = 600;

    /**
     * Defaults to CHARGE so a new unit sits until it is linked and charged.
     */
    private static final EntityDataAccessor<Integer> STAGE =
            SynchedEntityData.defineId(FieldHandEntity.class, EntityDataSerializers.INT);
    /**
     * Game time the current stage began, truncated to int; inStage subtracts it from the current
     * time.
     */
    private static final EntityDataAccessor<Integer> STAGE_T =
            SynchedEntityData.defineId(FieldHandEntity.class, EntityDataSerializers.INT);
    /**
     * Fraction of occupied slots (0..1), not an item count; a slot holding one item counts as
     * full.
     */
    private static final EntityDataAccessor<Float> BIN =
            SynchedEntityData.defineId(FieldHandEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> ENERGY =
            SynchedEntityData.defineId(FieldHandEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Integer> ACTION =
            SynchedEntityData.defineId(FieldHandEntity.class, EntityDataSerializers.INT);

    /**
     * A single 27-slot store for harvest, seeds and kit stock alike, so stock competes with
     * harvest for space.
     */
    private final SimpleContainer inv = new SimpleContainer(27);
    /**
     * Null until link or load; with no dock, tick forces CHARGE and charge does nothing.
     */
    private BlockPos dock;
    /**
     * Only gates shift-click pack-up and kit interaction; a null owner lets any player do both.
     */
    private UUID owner;
    /** Route cursor into the current sweep lap; resets so every lap is a full re-survey. */
    private int cursor;
    /**
     * Target cell chosen by seek and read by drive, scan, cut, plant and kitPlant.
     */
    private BlockPos cell;
    /**
     * Crop just harvested at cell, so the replant prefers the same seed; cleared after planting or
     * tilling.
     */
    private Block lastCrop;
    /**
     * Set by any harvest, till or placement during a lap; still false at lap end means the lap was
     * empty, so the unit parks.
     */
    private boolean lapWork;
    private int idle;
    /** Consecutive blocked drive ticks — detects a wedge against terrain. */
    private int stuck;
    /** Current axis order of the L-shaped leg — see pickRoute. */
    private boolean zFirst;
    /** Equipped kit, or null. */
    private Kits.Kind kit;
    /** Cached mine count; -1 when it must be recounted. */
    private int mineCount = -1;
    /** Most mines laid around one dock. */
    public static final int MINE_CAP = 24;

    /**
     * Gravity is off because drive sets Y itself, interpolating toward the ground top of the
     * target.
     */
    public FieldHandEntity(EntityType<? extends PathfinderMob> type, Level world) {
        super(type, world);
        this.setNoGravity(true);
    }

    /**
     * Movement speed 0 keeps vanilla navigation from moving the body; all motion comes from setPos
     * in drive.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 30.0)
                .add(Attributes.ARMOR, 4.0)
                .add(Attributes.MOVEMENT_SPEED, 0.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
        super.defineSynchedData(b);
        b.define(STAGE, CHARGE);
        b.define(STAGE_T, 0);
        b.define(BIN, 0f);
        b.define(ENERGY, 1f);
        b.define(ACTION, ACT_NONE);
    }

    public int getStage() { return this.entityData.get(STAGE); }
    public int getStageStart() { return this.entityData.get(STAGE_T); }
    public float getBin() { return this.entityData.get(BIN); }
    public float getEnergy() { return this.entityData.get(ENERGY); }
    public boolean isHarvesting() { return this.entityData.get(ACTION) == ACT_HARVEST; }

    /** Bind to a dock. */
    public void link(BlockPos dockPos, Player p) {
        this.dock = dockPos.immutable();
        if (p != null) this.owner = p.getUUID();
        this.cursor = 0;
        setStage(CHARGE);
    }

    private void setStage(int s) {
        // The homing axis is picked only on first entry into RETURN. If X-first is clear, zFirst
        // is false. If only Z-first is clear, zFirst is true. If neither is clear, stuck is preset
        // to 24, so the first blocked drive tick pushes it to 25 and snaps the unit onto the dock.
        if (s == RETURN && dock != null && this.entityData.get(STAGE) != RETURN) {
            // Pick the homing axis once: open straight leg first, else the
            // perpendicular one, else plain homing with wedge-rescue armed.
            boolean clear = routeClear(dock, false);
            zFirst = !clear && routeClear(dock, true);
            stuck = !clear && !zFirst ? STUCK_LIMIT : 0;
        }
        this.entityData.set(STAGE, s);
        this.entityData.set(STAGE_T, (int) level().getGameTime());
    }

    /**
     * Ticks spent in the current stage, from the synced start time.
     */
    private int inStage() { return (int) level().getGameTime() - this.entityData.get(STAGE_T); }

    @Override
    public void tick() {
        super.tick();
        // Fall distance and velocity are cleared every tick; position changes only through setPos.
        fallDistance = 0;
        setDeltaMovement(Vec3.ZERO);
        // Everything below runs on the server only; clients just read the synced data.
        if (level().isClientSide()) return;
        int s = getStage();
        float e = getEnergy();
        // Energy drains in every stage except CHARGE and UNLOAD and is clamped at 0.
        if (s != CHARGE && s != UNLOAD) {
            this.entityData.set(ENERGY, Math.max(0f, e - DRAIN));
        }
        FieldHandDockBlockEntity be = dockBe();
        // If the dock is missing or its chunk is unloaded, the unit falls back to CHARGE.
        // charge(null) returns at once, so it waits in place until the dock is available.
        if (be == null && s != CHARGE) { setStage(CHARGE); return; }
        switch (s) {
            case SEEK -> seek(be);
            // drive returns true on arrival; it may also switch the stage to SEEK itself after
            // giving up on a wedged leg.
            case DRIVE -> { if (drive(cell)) setStage(SCAN); }
            case SCAN -> { if (inStage() >= DUR[SCAN]) scan(); }
            // PLANT handles planting and kit placement; CUT handles harvest and till.
            case REACH -> { if (inStage() >= DUR[REACH])
                    setStage(this.entityData.get(ACTION) == ACT_PLANT ? PLANT : CUT); }
            case CUT -> { if (inStage() >= DUR[CUT]) cut(); }
            // After a harvest the cell is always offered a replant.
            case STOW -> { if (inStage() >= DUR[STOW]) {
                    this.entityData.set(ACTION, ACT_PLANT); setStage(PLANT); } }
            case PLANT -> { if (inStage() >= DUR[PLANT]) { plant(); setStage(FOLD); } }
            // FOLD moves the cursor to the next cell and is where the return conditions are
            // checked between cells.
            case FOLD -> { if (inStage() >= DUR[FOLD]) {
                    this.entityData.set(ACTION, ACT_NONE);
                    cursor++;
                    setStage(needsReturn(be) ? RETURN : SEEK); } }
            case RETURN -> { if (drive(dock)) setStage(UNLOAD); }
            case UNLOAD -> { if (inStage() >= DUR[UNLOAD]) { unload(); setStage(CHARGE); } }
            case CHARGE -> charge(be);
            default -> setStage(CHARGE);
        }
    }

    /**
     * hasChunkAt keeps the lookup from loading the dock chunk; a dock position whose block entity
     * is not a dock gives null.
     */
    private FieldHandDockBlockEntity dockBe() {
        if (dock == null || !level().hasChunkAt(dock)) return null;
        return level().getBlockEntity(dock) instanceof FieldHandDockBlockEntity be ? be : null;
    }

    /**
     * Bin 0.90 means 25 of 27 slots (0.926); 24 slots (0.889) is still below it.
     */
    private boolean needsReturn(FieldHandDockBlockEntity be) {
        return !be.isActive() || getEnergy() <= 0.20f || getBin() >= 0.90f;
    }

    /**
     * Each call examines at most one cell, so a lap over side×side cells takes at least that many
     * SEEK ticks.
     */
    private void seek(FieldHandDockBlockEntity be) {
        if (needsReturn(be)) { setStage(RETURN); return; }
        int r = be.getRadius();
        int side = 2 * r + 1;
        // Lap end. With radius 4, side is 9 and the lap covers 81 cursor values.
        if (cursor >= side * side) {
            cursor = 0;
            mineCount = -1; // re-verify the field once per full survey
            if (!lapWork) idle = IDLE_WAIT; // empty lap: park for a while
            lapWork = false;
            setStage(RETURN);
            return;
        }
        // Boustrophedon sweep — even rows east, odd rows west.
        int row = cursor / side;
        int col = cursor % side;
        int dz = row - r;
        int dx = ((row & 1) == 0 ? col : side - 1 - col) - r;
        // The centre (row r, col r) is the dock itself and is skipped.
        if (dx == 0 && dz == 0) { cursor++; return; }
        BlockPos c = dock.offset(dx, 0, dz);
        // A cell is targeted only if its column is standable, it has work and an L-shaped leg to
        // it is clear; otherwise it is skipped for this lap.
        if (passable(c) && hasWork(c) && pickRoute(c)) {
            cell = c;
            stuck = 0;
            setStage(DRIVE);
        } else {
            cursor++;
        }
    }

    /** Anything for this kit to do on this cell — the empty-lap and idle gate. */
    private boolean hasWork(BlockPos crop) {
        if (kit == Kits.Kind.MINE_LAYER) return mineSpot(crop);
        if (kit == Kits.Kind.FORESTER) return treeSpot(crop) >= 0;
        Level w = level();
        BlockState cs = w.getBlockState(crop);
        if (cs.getBlock() instanceof CropBlock cb) return cb.isMaxAge(cs);
        if (!cs.isAir()) return false;
        BlockState gs = w.getBlockState(crop.below());
        if (gs.is(Blocks.FARMLAND)) return findSeed(null, crop) >= 0;
        return (gs.is(Blocks.DIRT) || gs.is(Blocks.GRASS_BLOCK)) && waterNear(crop.below());
    }

    /** Blocked drive ticks before the wedge rescue kicks in. */
    private static final int STUCK_LIMIT = 24;

    /** Pick the axis order for the leg to c: X-first if open, else Z-first;
     *  false if neither leg is clear. */
    private boolean pickRoute(BlockPos c) {
        // X-first is preferred when both orders are clear.
        if (routeClear(c, false)) { zFirst = false; return true; }
        if (routeClear(c, true)) { zFirst = true; return true; }
        return false;
    }

    /** True if driveBox can follow the L-shaped leg to c in this axis order —
     *  two segments, sampled every 0.25 blocks. */
    private boolean routeClear(BlockPos c, boolean zFirstOrder) {
        Double gy = groundTop(c);
        double ty = gy != null ? gy : getY();
        double tx = c.getX() + 0.5, tz = c.getZ() + 0.5;
        double x0 = getX(), y0 = getY(), z0 = getZ();
        double mx = zFirstOrder ? x0 : tx;
        double mz = zFirstOrder ? tz : z0;
        double l1 = Math.abs(mx - x0) + Math.abs(mz - z0);
        double l2 = Math.abs(tx - mx) + Math.abs(tz - mz);
        double total = l1 + l2;
        // Already at the target: there is nothing to test.
        if (total < 0.02) return true;
        int n = (int) Math.ceil(total / 0.25);
        AABB base = driveBox();
        for (int i = 1; i <= n; i++) {
            double s = total * i / n, x, z;
            if (s <= l1) {
                double f = l1 > 0 ? s / l1 : 1;
                x = x0 + (mx - x0) * f;
                z = z0 + (mz - z0) * f;
            } else {
                double f = l2 > 0 ? (s - l1) / l2 : 1;
                x = mx + (tx - mx) * f;
                z = mz + (tz - mz) * f;
            }
            double y = y0 + (ty - y0) * (s / total);
            // The drive box is moved by the sample's offset from the current position, so the test
            // uses the same box as drive.
            if (!level().noCollision(this, base.move(x - x0, y - y0, z - z0))) return false;
        }
        return true;
    }

    /** Nudge ~0.3 blocks opposite the heading (clearance-tested) so a wedged
     *  leg can re-approach the node from a clean angle. */
    private void backOff() {
        float r = getYRot() * Mth.DEG_TO_RAD;
        double bx = Mth.sin(r) * 0.3, bz = -Mth.cos(r) * 0.3;
        if (level().noCollision(this, driveBox().move(bx, 0, bz))) {
            setPos(getX() + bx, getY(), getZ() + bz);
        }
    }

    /** Free column over a platform: feet + head cells open, a surface present
     *  (or water below). */
    private boolean passable(BlockPos c) {
        Level w = level();
        if (!w.hasChunkAt(c)) return false;
        CollisionContext ctx = CollisionContext.of(this);
        BlockPos up = c.above();
        return w.getBlockState(c).getCollisionShape(w, c, ctx).isEmpty()
                && w.getBlockState(up).getCollisionShape(w, up, ctx).isEmpty()
                && (groundTop(c) != null || w.getFluidState(c.below()).is(FluidTags.WATER));
    }

    /** Surface Y of the platform under a cell (slabs, stairs, snow), or null. */
    private Double groundTop(BlockPos c) {
        BlockPos g = c.below();
        VoxelShape sh = level().getBlockState(g).getCollisionShape(level(), g, CollisionContext.of(this));
        return sh.isEmpty() ? null : g.getY() + sh.max(Direction.Axis.Y);
    }

    /** Drive toward c smoothly; true on arrival. */
    private boolean drive(BlockPos c) {
        if (c == null) return true;
        Double gy = groundTop(c);
        double ty = gy != null ? gy : getY();
        double tx = c.getX() + 0.5, tz = c.getZ() + 0.5;
        // Manhattan distance, matching the two axis-aligned legs.
        double left = Math.abs(tx - getX()) + Math.abs(tz - getZ());
        if (left < 0.02) {
            // On arrival the unit snaps exactly onto the centre, and zFirst resets so the next leg
            // starts X-first unless pickRoute says otherwise.
            setPos(tx, ty, tz);
            zFirst = false;
            return true;
        }
        // Axis-aligned leg, order chosen at the decision point (pickRoute).
        double wx = tx, wz = tz;
        // Only while both axes still differ is the waypoint the L corner; once one axis is within
        // 0.02 the unit heads straight for the target.
        if (Math.abs(tx - getX()) > 0.02 && Math.abs(tz - getZ()) > 0.02) {
            if (zFirst) wx = getX(); else wz = getZ();
        }
        double dx = wx - getX(), dz = wz - getZ();
        double d = Math.sqrt(dx * dx + dz * dz);
        // Converts a world heading to Minecraft yaw: +Z gives atan2(1,0)=90, minus 90 = 0; +X
        // gives -90.
        float want = (float) (Mth.atan2(dz, dx) * Mth.RAD_TO_DEG) - 90f;
        float diff = Mth.wrapDegrees(want - getYRot());
        // Turn at most 15°/tick.
        float turn = Mth.clamp(diff, -15f, 15f);
        float yaw = getYRot() + turn;
        setYRot(yaw);
        setYBodyRot(yaw);
        setYHeadRot(yaw);
        // Turn in place while more than 20° off the heading.
        if (Math.abs(diff) > 20f) return false;
        double step = Math.min(SPEED, d);
        double nx = getX() + dx / d * step, nz = getZ() + dz / d * step;
        // Y closes step/left of the remaining height gap, so it reaches ground height on arrival;
        // with left 1.2 and step 0.12, 10% of the gap per tick.
        double ny = Mth.lerp(Math.min(1.0, step / left), getY(), ty);
        if (level().noCollision(this, driveBox().move(nx - getX(), ny - getY(), nz - getZ()))) {
            setPos(nx, ny, nz);
            stuck = 0;
        } else if (++stuck == STUCK_LIMIT / 2) {
            // Blocked for a while: try the other axis order.
            zFirst = !zFirst;
        } else if (stuck > STUCK_LIMIT) {
            zFirst = false;
            if (getStage() == RETURN) {
                // Blocked on the way home: snap onto the dock.
                setPos(dock.getX() + 0.5, groundTop(dock) != null ? groundTop(dock) : getY(), dock.getZ() + 0.5);
                return true;
            }
            // Away from home the unit backs off, drops this cell for the lap and returns to
            // seeking.
            backOff();
            cursor++;
            setStage(SEEK);
            return false;
        }
        return false;
    }

    @Override
    public boolean isInWall() {
        if (noPhysics) return false;
        AABB eye = AABB.ofSize(this.getEyePosition(), 0.7D, 1.0E-6D, 0.7D);
        Level w = level();
        return BlockPos.betweenClosedStream(eye).anyMatch(p -> {
            BlockState st = w.getBlockState(p);
            return !st.isAir() && st.isSuffocating(w, p)
                    && Shapes.joinIsNotEmpty(st.getCollisionShape(w, p).move(p.getX(), p.getY(), p.getZ()),
                    Shapes.create(eye), BooleanOp.AND);
        });
    }

    /** Drive body: the hull narrowed by 0.225 on each side and lifted 0.3 off
     *  the ground, so low bumps under the footprint don't block it. */
    public AABB driveBox() {
        // Used by routeClear, backOff and drive alike, so a route judged clear is tested with the
        // same body that drives it.
        AABB b = getBoundingBox().deflate(0.225, 0, 0.225);
        return new AABB(b.minX, b.minY + 0.3, b.minZ, b.maxX, b.maxY, b.maxZ);
    }

    /**
     * Rechecks the cell on arrival, since it may have changed while driving. The order is harvest,
     * then plant, then till; with a kit, any work becomes ACT_PLANT and is handled by kitPlant.
     */
    private void scan() {
        Level w = level();
        BlockPos crop = cell, ground = cell.below();
        BlockState cs = w.getBlockState(crop);
        BlockState gs = w.getBlockState(ground);
        int act = ACT_NONE;
        if (kit != null) {
            act = hasWork(crop) ? ACT_PLANT : ACT_NONE;
        } else if (cs.getBlock() instanceof CropBlock cb && cb.isMaxAge(cs)) act = ACT_HARVEST;
        else if (cs.isAir() && gs.is(Blocks.FARMLAND) && findSeed(null, crop) >= 0) act = ACT_PLANT;
        else if (cs.isAir() && (gs.is(Blocks.DIRT) || gs.is(Blocks.GRASS_BLOCK)) && waterNear(ground)) act = ACT_TILL;
        // Nothing to do: skip to the next cell without a FOLD pause.
        if (act == ACT_NONE) { cursor++; setStage(SEEK); return; }
        this.entityData.set(ACTION, act);
        setStage(REACH);
    }

    private boolean waterNear(BlockPos ground) {
        // Covers a 9×9 area at the ground layer and the layer above, the same range over which
        // vanilla farmland is hydrated by water.
        for (BlockPos p : BlockPos.betweenClosed(ground.offset(-4, 0, -4), ground.offset(4, 1, 4))) {
            if (level().getFluidState(p).is(FluidTags.WATER)) return true;
        }
        return false;
    }

    private void cut() {
        // The cast holds because tick returns on the client before any stage runs.
        ServerLevel w = (ServerLevel) level();
        BlockPos crop = cell;
        int act = this.entityData.get(ACTION);
        if (act == ACT_HARVEST) {
            BlockState cs = w.getBlockState(crop);
            // If the crop was removed or is no longer mature, the visit ends in FOLD with no
            // replant.
            if (!(cs.getBlock() instanceof CropBlock cb) || !cb.isMaxAge(cs)) { this.entityData.set(ACTION, ACT_NONE); setStage(FOLD); return; }
            lastCrop = cs.getBlock();
            // Drops that do not fit in the bin are spawned at the unit's position.
            for (ItemStack st : Block.getDrops(cs, w, crop, null)) {
                ItemStack left = inv.addItem(st);
                if (!left.isEmpty()) spawnAtLocation((ServerLevel) level(), left);
            }
            w.levelEvent(LevelEvent.PARTICLES_DESTROY_BLOCK, crop, Block.getId(cs));
            // The crop is cleared to air so the STOW then PLANT steps can replant it.
            w.setBlock(crop, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            lapWork = true;
            updateBin();
            setStage(STOW);
        } else if (act == ACT_TILL) {
            BlockPos g = crop.below();
            BlockState gs = w.getBlockState(g);
            // Till conditions are rechecked; the unit moves on to PLANT even if tilling did not
            // happen, with lastCrop cleared so any seed is accepted.
            if (w.getBlockState(crop).isAir() && (gs.is(Blocks.DIRT) || gs.is(Blocks.GRASS_BLOCK))) {
                w.setBlock(g, Blocks.FARMLAND.defaultBlockState(), Block.UPDATE_ALL);
                w.playSound(null, g, SoundEvents.HOE_TILL.value(), SoundSource.BLOCKS, 0.8f, 1f);
                lapWork = true;
            }
            lastCrop = null;
            this.entityData.set(ACTION, ACT_PLANT);
            setStage(PLANT);
        } else {
            setStage(FOLD);
        }
    }

    private void plant() {
        Level w = level();
        BlockPos crop = cell;
        if (kit != null) { kitPlant(); return; }
        // Planting needs air over farmland; otherwise it quietly does nothing and FOLD follows.
        if (crop == null || !w.getBlockState(crop).isAir() || !w.getBlockState(crop.below()).is(Blocks.FARMLAND)) return;
        int slot = findSeed(lastCrop, crop);
        if (slot < 0) return; // nothing plantable
        ItemStack st = inv.getItem(slot);
        // findSeed only returns slots holding a BlockItem whose block is a CropBlock, so the cast
        // holds.
        Block b = ((BlockItem) st.getItem()).getBlock();
        w.setBlock(crop, b.defaultBlockState(), Block.UPDATE_ALL);
        w.playSound(null, crop, SoundEvents.CROP_PLANTED, SoundSource.BLOCKS, 0.8f, 1f);
        // Shrinks the stack in place in the bin.
        st.shrink(1);
        inv.setChanged();
        lapWork = true;
        lastCrop = null;
        updateBin();
    }

    /** Stock slot of a crop seed that survives at `at`, preferring `prefer`; else -1. */
    private int findSeed(Block prefer, BlockPos at) {
        int any = -1;
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack st = inv.getItem(i);
            if (st.isEmpty() || !(st.getItem() instanceof BlockItem bi)) continue;
            if (!(bi.getBlock() instanceof CropBlock)
                    || !bi.getBlock().defaultBlockState().canSurvive(level(), at)) continue;
            if (prefer != null && bi.getBlock() == prefer) return i;
            if (any < 0) any = i;
        }
        return any;
    }

    /**
     * Any crop block item counts, with no survival check; unload uses this to decide what to
     * reserve.
     */
    private static boolean isSeed(Item it) {
        return it instanceof BlockItem bi && bi.getBlock() instanceof CropBlock;
    }

    /**
     * Uses the first container found in Direction.values() order (down, up, north, south, west,
     * east).
     */
    private void unload() {
        Container chest = null;
        for (Direction d : Direction.values()) {
            chest = HopperBlockEntity.getContainerAt(level(), dock.relative(d));
            if (chest != null) break;
        }
        if (chest == null) { updateBin(); return; } // no container beside the dock: keep everything
        // Running reserve per item across slots. Example: slots of 10 and 12 wheat seeds: the
        // first keeps all 10, the second keeps 6 and gives 6.
        Map<Item, Integer> kept = new HashMap<>();
        boolean moved = false;
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack st = inv.getItem(i);
            if (st.isEmpty()) continue;
            int give = st.getCount();
            // Seeds and kit stock stay aboard up to the reserve.
            if (isSeed(st.getItem()) || kitStock(st)) {
                int k = kept.getOrDefault(st.getItem(), 0);
                int keep = Math.min(st.getCount(), (kitStock(st) ? 64 : KEEP_SEEDS) - k);
                kept.put(st.getItem(), k + keep);
                give = st.getCount() - keep;
            }
            if (give <= 0) continue;
            // Splits the surplus off the bin stack, and anything the container rejects is grown
            // back onto it.
            ItemStack out = st.split(give);
            int given = out.getCount();
            ItemStack left = insert(chest, out);
            if (!left.isEmpty()) st.grow(left.getCount());
            // The sound plays only if at least one item was accepted.
            moved |= left.getCount() < given;
        }
        chest.setChanged();
        inv.setChanged();
        if (moved) level().playSound(null, dock, SoundEvents.BARREL_CLOSE, SoundSource.BLOCKS, 0.6f, 1.3f);
        updateBin();
    }

    /** Stack s into the container — merge into matching stacks first, then fill
     *  empty slots; returns what is left. */
    private static ItemStack insert(Container to, ItemStack s) {
        for (int i = 0; i < to.getContainerSize() && !s.isEmpty(); i++) {
            ItemStack t = to.getItem(i);
            if (t.isEmpty() || !ItemStack.isSameItemSameComponents(t, s) || !to.canPlaceItem(i, s)) continue;
            // Example: a target of 60 with max 64 accepts min(count, 4).
            int n = Math.min(s.getCount(), Math.min(t.getMaxStackSize(), to.getMaxStackSize()) - t.getCount());
            if (n > 0) { t.grow(n); s.shrink(n); }
        }
        for (int i = 0; i < to.getContainerSize() && !s.isEmpty(); i++) {
            if (to.getItem(i).isEmpty() && to.canPlaceItem(i, s)) {
                to.setItem(i, s.copy());
                s.setCount(0);
            }
        }
        return s;
    }

    /**
     * Charges only when standing on the dock's X/Z column; otherwise it switches to RETURN.
     */
    private void charge(FieldHandDockBlockEntity be) {
        if (be == null || dock == null) return;
        if (this.blockPosition().getX() != dock.getX() || this.blockPosition().getZ() != dock.getZ()) {
            setStage(RETURN); // not on the dock yet
            return;
        }
        this.entityData.set(ENERGY, Math.min(1f, getEnergy() + CHARGE_RATE));
        // Energy keeps rising while idle counts down; the unit leaves only after idle reaches 0.
        if (idle > 0) { idle--; return; }
        // A full bin triggers an unload and a fresh idle wait; UNLOAD then returns to CHARGE.
        if (getBin() >= 0.90f) { idle = IDLE_WAIT; setStage(UNLOAD); return; }
        // Departure needs an active dock and a full charge.
        if (be.isActive() && getEnergy() >= 1f) setStage(SEEK);
    }

    /**
     * Example: 25 occupied slots gives 25/27 = 0.926, above the 0.90 return threshold.
     */
    private void updateBin() {
        int used = 0;
        for (int i = 0; i < inv.getContainerSize(); i++) if (!inv.getItem(i).isEmpty()) used++;
        this.entityData.set(BIN, (float) used / inv.getContainerSize());
    }

    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        InteractionResult kitResult = kitInteract(player, hand);
        if (kitResult != null) return kitResult;
        if (hand != InteractionHand.MAIN_HAND || !player.getItemInHand(hand).isEmpty()) return InteractionResult.PASS;
        if (level().isClientSide()) return InteractionResult.SUCCESS;
        if (player.isShiftKeyDown()) {
            // Only the owner, an unowned unit or a creative player can remove the kit or pack the
            // unit up.
            if (owner != null && !owner.equals(player.getUUID()) && !player.getAbilities().instabuild) return InteractionResult.PASS;
            // Shift-click removes a fitted kit; otherwise it packs the unit up
            // and the bin contents drop on the ground.
            if (kit != null) {
                player.getInventory().placeItemBackInInventory(new ItemStack(Kits.item(kit)), Prediction.SERVER_ONLY);
                kit = null;
                mineCount = -1;
                player.sendOverlayMessage(Component.translatable("vectorbots.kit.removed", getName()));
                level().playSound(null, blockPosition(), SoundEvents.PISTON_CONTRACT, SoundSource.NEUTRAL, 0.7f, 0.9f);
                return InteractionResult.CONSUME;
            }
            // Packing up empties the bin onto the ground, hands back the unit item and removes the
            // entity; the kit is already null here.
            dropEquipment((ServerLevel) level());
            player.getInventory().placeItemBackInInventory(new ItemStack(VectorBots.FIELD_HAND_ITEM), Prediction.SERVER_ONLY);
            level().playSound(null, blockPosition(), SoundEvents.PISTON_CONTRACT, SoundSource.NEUTRAL, 0.7f, 1.2f);
            discard();
            return InteractionResult.CONSUME;
        }
        FieldHandDockBlockEntity be = dockBe();
        // Shows the stage by number-based key, energy and bin as percentages, the dock radius (0
        // without a dock) and the fitted kit.
        player.sendOverlayMessage(Component.translatable("vectorbots.field_hand.status",
                Component.translatable("vectorbots.field_hand.stage." + getStage()),
                Math.round(getEnergy() * 100), Math.round(getBin() * 100),
                be != null ? be.getRadius() : 0)
                .append(Component.literal(" · "))
                .append(Component.translatable(kit == null ? "vectorbots.field_hand.kit.none"
                        : "item.vectorbots." + kit.key() + "_kit")));
        return InteractionResult.CONSUME;
    }

    @Override
    protected void dropEquipment(ServerLevel dropLevel) {
        // Empties every bin slot onto the ground.
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack st = inv.removeItemNoUpdate(i);
            if (!st.isEmpty()) spawnAtLocation((ServerLevel) level(), st);
        }
        updateBin();
    }

    @Override
    public void die(DamageSource src) {
        super.die(src);
        // On the server, drops the fitted kit and the unit's item.
        if (!level().isClientSide()) {
            Kits.dropKit(this, kit);
            spawnAtLocation((ServerLevel) level(), new ItemStack(VectorBots.FIELD_HAND_ITEM));
        }
    }

    @Override
    public boolean causeFallDamage(double dist, float mult, DamageSource src) { return false; }

    @Override
    public boolean removeWhenFarAway(double distSq) { return false; }

    /**
     * Not pushable, so position changes only through drive and the snaps in setPos.
     */
    @Override
    public boolean isPushable() { return false; }

    public Kits.Kind kit() { return kit; }

    /**
     * Matches either kit's stock whatever kit is fitted; unload keeps up to 64 per item.
     */
    private static boolean kitStock(ItemStack st) {
        return st.is(Kits.PROXIMITY_MINE_ITEM) || st.is(ItemTags.SAPLINGS);
    }

    /** First bin slot whose stack matches ok, else -1. */
    private int stockSlot(Predicate<ItemStack> ok) {
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack st = inv.getItem(i);
            if (!st.isEmpty() && ok.test(st)) return i;
        }
        return -1;
    }

    /** Mine census within the field footprint, cached. */
    public int minesAround() {
        if (mineCount >= 0) return mineCount;
        FieldHandDockBlockEntity be = dockBe();
        int r = be != null ? be.getRadius() : 0, n = 0;
        if (dock != null) {
            for (BlockPos p : BlockPos.betweenClosed(dock.offset(-r, -2, -r), dock.offset(r, 2, r))) {
                if (level().getBlockState(p).is(Kits.PROXIMITY_MINE)) n++;
            }
        }
        return mineCount = n;
    }

    /** Mine spots: every other cell on both axes from the dock, empty, not over
     *  farmland, with a mine in stock and the field below the cap. */
    private boolean mineSpot(BlockPos c) {
        Level w = level();
        if (dock == null || Math.floorMod(c.getX() - dock.getX(), 2) != 0
                || Math.floorMod(c.getZ() - dock.getZ(), 2) != 0) return false;
        if (!w.getBlockState(c).isAir() || w.getBlockState(c.below()).is(Blocks.FARMLAND)) return false;
        if (!Kits.PROXIMITY_MINE.defaultBlockState().canSurvive(w, c)) return false;
        return stockSlot(st -> st.is(Kits.PROXIMITY_MINE_ITEM)) >= 0 && minesAround() < MINE_CAP;
    }

    /** Sapling spots on a 3-grid from the dock: the cell replaceable and dry,
     *  no solid horizontal neighbour. Returns the slot of a sapling that can
     *  survive there, else -1. */
    private int treeSpot(BlockPos c) {
        Level w = level();
        if (dock == null || Math.floorMod(c.getX() - dock.getX(), 3) != 0
                || Math.floorMod(c.getZ() - dock.getZ(), 3) != 0) return -1;
        BlockState here = w.getBlockState(c);
        if (!here.canBeReplaced() || !here.getFluidState().isEmpty()) return -1;
        for (Direction d : Direction.Plane.HORIZONTAL) {
            BlockState n = w.getBlockState(c.relative(d));
            if (!n.canBeReplaced() && !n.isAir()) return -1;
        }
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack st = inv.getItem(i);
            if (st.is(ItemTags.SAPLINGS) && st.getItem() instanceof BlockItem bi
                    && bi.getBlock().defaultBlockState().canSurvive(w, c)) return i;
        }
        return -1;
    }

    /** One planting action on the arriving cell, kit flavour. */
    private void kitPlant() {
        Level w = level();
        BlockPos c = cell;
        if (c == null || !hasWork(c)) return;
        if (kit == Kits.Kind.MINE_LAYER) {
            int slot = stockSlot(st -> st.is(Kits.PROXIMITY_MINE_ITEM));
            // The mine block is placed and one mine item is taken from the bin.
            w.setBlock(c, Kits.PROXIMITY_MINE.defaultBlockState(), Block.UPDATE_ALL);
            w.playSound(null, c, SoundEvents.TRIPWIRE_ATTACH, SoundSource.BLOCKS, 0.8f, 0.9f);
            inv.getItem(slot).shrink(1);
            mineCount = minesAround() + 1;
        } else {
            int slot = treeSpot(c);
            ItemStack st = inv.getItem(slot);
            w.setBlock(c, ((BlockItem) st.getItem()).getBlock().defaultBlockState(), Block.UPDATE_ALL);
            w.playSound(null, c, SoundEvents.GRASS_PLACE, SoundSource.BLOCKS, 0.8f, 1f);
            st.shrink(1);
        }
        inv.setChanged();
        lapWork = true;
        updateBin();
    }

    /** Fit a kit or load kit stock. Null return means the held item is neither
     *  and the handler stands down. Offering the kind already fitted is consumed
     *  and ignored. */
    private InteractionResult kitInteract(Player player, InteractionHand hand) {
        if (hand != InteractionHand.MAIN_HAND) return null;
        ItemStack held = player.getItemInHand(hand);
        boolean isKit = held.getItem() instanceof Kits.KitItem;
        boolean stock = kit != null && (kit == Kits.Kind.MINE_LAYER
                ? held.is(Kits.PROXIMITY_MINE_ITEM) : held.is(ItemTags.SAPLINGS));
        if (!isKit && !stock) return null;
        if (owner != null && !owner.equals(player.getUUID()) && !player.getAbilities().instabuild)
            return InteractionResult.PASS;
        if (level().isClientSide()) return InteractionResult.SUCCESS;
        if (stock) {
            // Tops up the bin with a copy of the held stack and leaves the player holding whatever
            // did not fit.
            ItemStack left = inv.addItem(held.copy());
            held.setCount(left.getCount());
            updateBin();
            level().playSound(null, blockPosition(), SoundEvents.BARREL_CLOSE, SoundSource.NEUTRAL, 0.6f, 1.4f);
            return InteractionResult.CONSUME;
        }
        Kits.Kind k = ((Kits.KitItem) held.getItem()).kind;
        // Only the mine layer and forester kinds can be fitted.
        if (k != Kits.Kind.MINE_LAYER && k != Kits.Kind.FORESTER) {
            player.sendOverlayMessage(Component.translatable("vectorbots.kit.no_fit"));
            return InteractionResult.CONSUME;
        }
        if (k == kit) return InteractionResult.CONSUME;
        if (kit != null) // swap gives the old kit back
            player.getInventory().placeItemBackInInventory(new ItemStack(Kits.item(kit)), Prediction.SERVER_ONLY);
        // A new kit restarts the lap and cancels any idle wait, and the mine count is recounted on
        // next use.
        kit = k;
        mineCount = -1;
        cursor = 0;
        idle = 0;
        // Creative players keep the kit item.
        if (!player.getAbilities().instabuild) held.shrink(1);
        level().playSound(null, blockPosition(), SoundEvents.PISTON_EXTEND, SoundSource.NEUTRAL, 0.8f, 0.9f);
        player.sendOverlayMessage(Component.translatable("vectorbots.kit.fitted", getName()));
        return InteractionResult.CONSUME;
    }

    /**
     * Adds stock to the bin and refreshes the bin fill.
     */
    public void addStock(ItemStack st) { inv.addItem(st); updateBin(); }

    @Override
    public void addAdditionalSaveData(ValueOutput output) {
        // Saves dock, owner, cursor, kit key, energy and inventory; stage and target cell are not
        // saved.
        NbtOut nbt = new NbtOut(output);
        super.addAdditionalSaveData(nbt.raw());
        if (dock != null) nbt.putIntArray("FhDock", new int[]{dock.getX(), dock.getY(), dock.getZ()});
        if (owner != null) nbt.putUUID("FhOwner", owner);
        nbt.putInt("FhCursor", cursor);
        if (kit != null) nbt.putString("FhKit", kit.key());
        nbt.putFloat("FhEnergy", getEnergy());
        inv.storeAsItemList(nbt.raw().list("FhInv", ItemStack.CODEC));
    }

    @Override
    public void readAdditionalSaveData(ValueInput input) {
        NbtIn nbt = new NbtIn(input);
        super.readAdditionalSaveData(nbt.raw());
        // The dock is restored only from a three-int array; anything else leaves it null.
        int[] d = nbt.getIntArray("FhDock").orElse(new int[0]);
        dock = d.length == 3 ? new BlockPos(d[0], d[1], d[2]) : null;
        owner = nbt.hasUUID("FhOwner") ? nbt.getUUID("FhOwner") : null;
        cursor = nbt.getIntOr("FhCursor", 0);
        kit = null;
        // A kit is restored only if its key matches a saved key and it is one of the two fittable
        // kinds.
        for (Kits.Kind k : Kits.Kind.values()) {
            if (k.key().equals(nbt.getStringOr("FhKit", "")) && (k == Kits.Kind.MINE_LAYER || k == Kits.Kind.FORESTER)) kit = k;
        }
        // With no saved energy the unit loads fully charged.
        entityData.set(ENERGY, nbt.contains("FhEnergy") ? nbt.getFloatOr("FhEnergy", 0f) : 1f);
        inv.fromItemList(nbt.raw().listOrEmpty("FhInv", ItemStack.CODEC));
        updateBin();
        // Resume by heading home: the interrupted action is not restored.
        entityData.set(STAGE, RETURN);
    }
}
