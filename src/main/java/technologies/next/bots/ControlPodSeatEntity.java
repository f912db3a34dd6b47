/*
 * Keeps a seat entity that one player rides inside a control pod, and holds that player's remote
 * link to a RemoteUnit. link() attaches a fresh RemoteDrive to the unit and writes the link state
 * into synced entity data. unlink() detaches the drive, resets that data and records an end
 * reason, and clients only read these values through the getters. Each server tick first checks
 * that the rider is alive and that the pod block entity still points at this seat. It then
 * resolves the unit and cuts the link on loss, destruction, takeover, world change or range, and
 * after the boot delay marks the link live and applies fire-mode toggle requests. The seat is
 * never saved, so it exists only while loaded.
 */
package technologies.next.bots;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.DismountHelper;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * 操縦ポッドの"席"。重力なし・不壊・弾かれない・押されない。
 *
 * <p>サーバーが毎 tick、ポッドと無人機を検定し、ズレたらリンクを断つ。
 * クライアントは同期された状態を表示に使うだけ。</p>
 *
 * @see RemoteLinks リンクの抽象面
 */
public class ControlPodSeatEntity extends Entity {

    /**
     * Incremented on every successful link and every unlink, so each state change carries a new
     * number even when the other values repeat.
     */
    private static final EntityDataAccessor<Integer> LINK_SEQ = SynchedEntityData.defineId(
        ControlPodSeatEntity.class, EntityDataSerializers.INT);

    /**
     * Holds the RemoteKind ordinal, or -1 when unlinked; linked() treats any value of 0 or more as
     * linked.
     */
    private static final EntityDataAccessor<Integer> LINK_KIND = SynchedEntityData.defineId(
        ControlPodSeatEntity.class, EntityDataSerializers.INT);

    /**
     * Holds the unit's entity id when the unit is an Entity, otherwise -1; it is read together
     * with UNIT_POS when resolving the unit.
     */
    private static final EntityDataAccessor<Integer> UNIT_ID = SynchedEntityData.defineId(
        ControlPodSeatEntity.class, EntityDataSerializers.INT);

    /**
     * Holds the block position for block-entity units and stays empty for entity units, so exactly
     * one of UNIT_ID and UNIT_POS identifies a linked unit.
     */
    private static final EntityDataAccessor<Optional<BlockPos>> UNIT_POS = SynchedEntityData.defineId(
        ControlPodSeatEntity.class, EntityDataSerializers.OPTIONAL_BLOCK_POS);

    private static final EntityDataAccessor<Boolean> LIVE = SynchedEntityData.defineId(
        ControlPodSeatEntity.class, EntityDataSerializers.BOOLEAN);

    /**
     * Holds the reason code from the last unlink; link() resets it to END_NONE.
     */
    private static final EntityDataAccessor<Integer> LINK_END = SynchedEntityData.defineId(
        ControlPodSeatEntity.class, EntityDataSerializers.INT);

    /**
     * Holds the range computed at link time; it starts at 32 until the first link, and tick()
     * recomputes the range on its own for its check.
     */
    private static final EntityDataAccessor<Integer> LINK_RANGE = SynchedEntityData.defineId(
        ControlPodSeatEntity.class, EntityDataSerializers.INT);

    private static final EntityDataAccessor<Integer> FIRE_MODE = SynchedEntityData.defineId(
        ControlPodSeatEntity.class, EntityDataSerializers.INT);

    /**
     * Holds the owning pod's block position, written only through setPod; it stays empty until
     * then.
     */
    private static final EntityDataAccessor<Optional<BlockPos>> POD = SynchedEntityData.defineId(
        ControlPodSeatEntity.class, EntityDataSerializers.OPTIONAL_BLOCK_POS);

    /** サーバー側のみ。リンク中のドライブ。未リンクなら {@code null}。 */
    @Nullable
    private RemoteDrive drive;

    /** このリンクが始まった tick（live になるまでの計測用）。 */
    private long linkTick;

    /** 無人機を見失ってから経った tick 数（20 を超えたら断つ）。 */
    private int missing;

    /** 最後に無人機を見た時のブロック座標（断絶理由の判定に使う）。 */
    private BlockPos lastUnitPos;

    /**
     * Gravity is off and the seat cannot be hurt, which hurtServer also enforces by always
     * returning false.
     */
    public ControlPodSeatEntity(EntityType<? extends ControlPodSeatEntity> type, Level world) {
        super(type, world);
        this.setNoGravity(true);
        this.setPermanentlyInvulnerable(true);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // These defaults are the same unlinked values that unlink() writes back, except LINK_END
        // and LINK_RANGE.
        builder.define(LINK_SEQ, 0);
        builder.define(LINK_KIND, -1);
        builder.define(UNIT_ID, -1);
        builder.define(UNIT_POS, Optional.empty());
        builder.define(LIVE, false);
        builder.define(LINK_END, RemoteLinks.END_NONE);
        builder.define(LINK_RANGE, 32);
        builder.define(POD, Optional.empty());
        builder.define(FIRE_MODE, -1);
    }

    public int linkSeq() {
        return this.entityData.get(LINK_SEQ);
    }

    /** {@link RemoteKind} の ordinal。未リンクなら -1。 */
    public int linkKindOrdinal() {
        return this.entityData.get(LINK_KIND);
    }

    @Nullable
    public RemoteKind linkKind() {
        return RemoteKind.byOrdinal(this.linkKindOrdinal());
    }

    public boolean linked() {
        return this.linkKindOrdinal() >= 0;
    }

    public int unitId() {
        return this.entityData.get(UNIT_ID);
    }

    @Nullable
    public BlockPos unitPos() {
        return this.entityData.get(UNIT_POS).orElse(null);
    }

    public boolean live() {
        return this.entityData.get(LIVE);
    }

    public int linkEnd() {
        return this.entityData.get(LINK_END);
    }

    public int maxRange() {
        return this.entityData.get(LINK_RANGE);
    }

    /** 発砲モードの同期値。非リンク/非対応は -1、手動 0・自動 1。 */
    public int fireMode() {
        return this.entityData.get(FIRE_MODE);
    }

    @Nullable
    public BlockPos pod() {
        return this.entityData.get(POD).orElse(null);
    }

    void setPod(BlockPos pos) {
        this.entityData.set(POD, Optional.of(pos));
    }

    /** リンクしていれば操縦対象、無ければ {@code null}。 */
    @Nullable
    public RemoteUnit unit() {
        // Works on both sides because it reads only the synced id and position.
        return this.linked() ? RemoteLinks.resolve(this.level(), this.unitId(), this.unitPos()) : null;
    }

    @Nullable
    public ControlPodBlockEntity podEntity() {
        BlockPos podPos = this.pod();
        // Returns null when no pod position is set or when the block at that position is no longer
        // a ControlPodBlockEntity.
        return podPos != null && this.level().getBlockEntity(podPos) instanceof ControlPodBlockEntity pod ? pod : null;
    }

    /** サーバー側。リンク中のドライブを返す。なければ {@code null}。 */
    @Nullable
    public RemoteDrive drive() {
        return this.drive;
    }

    /**
     * 操縦対象にリンクする（サーバー側、プレイヤーが乗っている席にのみ）。 新しい {@link RemoteDrive} を
     * {@link RemoteUnit#remoteAttach} で機体に接続し、リンク状態を同期する。
     * 既にリンク中なら何もしない。
     *
     * @return リンクできたら true
     */
    public boolean link(RemoteUnit unit) {
        // Requires the server side, a ServerPlayer as the first passenger, and no existing drive;
        // otherwise nothing changes.
        if (!(this.level() instanceof ServerLevel serverLevel)
            || !(this.getFirstPassenger() instanceof ServerPlayer rider)
            || this.drive != null) return false;
        RemoteDrive fresh = new RemoteDrive(rider, this.getId(), serverLevel.getGameTime());
        unit.remoteAttach(fresh);
        // The unit may keep another drive instead of the new one; in that case the seat state is
        // left untouched and no link is made.
        if (unit.remoteDrive() != fresh) return false; // 他の主体が既に所有
        this.drive = fresh;
        this.linkTick = serverLevel.getGameTime();
        this.missing = 0;
        boolean isEntity = unit instanceof Entity;
        this.entityData.set(LINK_KIND, unit.remoteKind().ordinal());
        // A unit that is not an Entity is cast to BlockEntity here, so such units must be block
        // entities.
        this.entityData.set(UNIT_ID, isEntity ? ((Entity) unit).getId() : -1);
        this.entityData.set(UNIT_POS, isEntity ? Optional.empty() : Optional.of(((BlockEntity) unit).getBlockPos()));
        this.entityData.set(LIVE, false);
        // 発砲モードを持つ機体だけ現在値、無ければ -1。
        this.entityData.set(FIRE_MODE, unit.remoteHasFireModes() ? (unit.remoteAutoFire() ? 1 : 0) : -1);
        this.entityData.set(LINK_RANGE, RemoteLinks.maxRange(serverLevel, unit));
        this.entityData.set(LINK_END, RemoteLinks.END_NONE);
        this.entityData.set(LINK_SEQ, this.linkSeq() + 1);
        // Seeding the last position here lets tick() pick a loss reason even if the unit is never
        // resolved after linking.
        this.lastUnitPos = BlockPos.containing(RemoteLinks.posOf(unit));
        ControlPodBlockEntity pod = this.podEntity();
        if (pod != null) pod.markLinked(unit.remoteKind(), serverLevel.getGameTime());
        return true;
    }

    /**
     * リンクを解く。機体がまだこの席のドライブを持っていれば切り離し、 同期状態を未リンクに戻して
     * {@link #LINK_END} に切断理由を置く。
     *
     * @param reason 切断理由コード
     */
    public void unlink(int reason) {
        // Returns early when no drive is held, so calls from close, remove and tick in any order
        // apply one reason only.
        if (this.drive == null) return;
        RemoteUnit unit = RemoteLinks.resolve(this.level(), this.unitId(), this.unitPos());
        // The unit is detached only while it still holds this seat's drive; a unit taken over by
        // another drive is left alone.
        if (unit != null && unit.remoteDrive() == this.drive) unit.remoteDetach();
        this.drive = null;
        this.entityData.set(LINK_KIND, -1);
        this.entityData.set(UNIT_ID, -1);
        this.entityData.set(UNIT_POS, Optional.empty());
        this.entityData.set(LIVE, false);
        this.entityData.set(FIRE_MODE, -1);
        this.entityData.set(LINK_END, reason);
        this.entityData.set(LINK_SEQ, this.linkSeq() + 1);
        ControlPodBlockEntity pod = this.podEntity();
        if (pod != null) pod.markUnlinked();
    }

    /** 席を閉じる。リンクを解き、全員を降ろして消す。 */
    public void close(int reason) {
        // Unlinking and dismounting run only on the server, while discard runs on both sides.
        if (!this.level().isClientSide()) {
            this.unlink(reason);
            for (Entity passenger : this.getPassengers()) passenger.stopRiding();
        }
        this.discard();
    }

    @Override
    public void remove(RemovalReason reason) {
        // 破棄される前にリンクを断ち、乗員を降ろす。
        if (!this.level().isClientSide() && reason.shouldDestroy() && this.isVehicle()) {
            this.unlink(RemoteLinks.END_NONE);
            for (Entity passenger : this.getPassengers()) passenger.stopRiding();
        }
        super.remove(reason);
    }

    @Override
    public void tick() {
        super.tick();
        if (!(this.level() instanceof ServerLevel serverLevel)) return; // 管理はサーバー

        BlockPos podPos = this.pod();
        ServerPlayer rider = this.getFirstPassenger() instanceof ServerPlayer p ? p : null;

        // 乗員とポッドが要る。生成直後の数 tick は対象外。
        if (this.tickCount > 3) {
            // Docking also requires the pod's seatId to match this entity's id, so a pod that now
            // points at another seat makes this one close.
            boolean docked = podPos != null
                && serverLevel.getBlockEntity(podPos) instanceof ControlPodBlockEntity pod
                && pod.seatId() == this.getId();
            if (rider == null || !rider.isAlive() || !docked) {
                this.close(RemoteLinks.END_NONE);
                return;
            }
        }

        if (this.drive == null || podPos == null) return; // 未リンク or ポッド無し

        RemoteUnit unit = RemoteLinks.resolve(serverLevel, this.unitId(), this.unitPos());
        // While the unit cannot be resolved, the missing counter grows each tick; once it passes
        // LOST_GRACE, a loaded chunk at the last known position means the unit is gone
        // (END_DESTROYED), and an unloaded one means END_LOST.
        if (unit == null) {
            // 見えない間は猶予し、猶予を過ぎたら最後の位置が読み込まれているかで理由を分ける。
            if (++this.missing > RemoteLinks.LOST_GRACE) {
                this.unlink(this.lastUnitPos != null && serverLevel.hasChunkAt(this.lastUnitPos)
                    ? RemoteLinks.END_DESTROYED : RemoteLinks.END_LOST);
            }
            return;
        }
        this.missing = 0;

        if (RemoteLinks.gone(unit)) {
            this.unlink(RemoteLinks.END_DESTROYED);
            return;
        }
        // 機体のドライブが他に付け替えられていた。
        if (unit.remoteDrive() != this.drive) {
            this.unlink(RemoteLinks.END_LOST);
            return;
        }

        // 同じ世界で、かつ範囲内でなければ断つ。
        if (!RemoteLinks.sameWorld(serverLevel, unit)) {
            this.unlink(RemoteLinks.END_RANGE);
            return;
        }
        // The range is recomputed every tick, so it can differ from the LINK_RANGE value synced at
        // link time.
        if (RemoteLinks.distance(podPos, unit) > RemoteLinks.maxRange(serverLevel, unit)) {
            this.unlink(RemoteLinks.END_RANGE);
            return;
        }

        this.lastUnitPos = BlockPos.containing(RemoteLinks.posOf(unit));
        // The stamp and the last position are refreshed only on ticks that pass every check above.
        this.drive.stamp = serverLevel.getGameTime();

        // リンクから 50 tick 経過で一度だけ live にする。
        if (!this.drive.live && serverLevel.getGameTime() - this.linkTick >= RemoteLinks.BOOT_TICKS) {
            this.drive.live = true;
            this.entityData.set(LIVE, true);
        }

        // 発砲モードの切り替え要求があれば手動/自動を反転する。
        if (this.drive.live && unit.remoteHasFireModes() && this.drive.take(RemoteDrive.MODE)) {
            boolean on = !unit.remoteAutoFire();
            unit.remoteSetAutoFire(on);
            this.entityData.set(FIRE_MODE, on ? 1 : 0);
        }
    }

    @Override
    protected boolean canAddPassenger(Entity passenger) {
        // 一人乗り、プレイヤーのみ。
        return !this.isVehicle() && passenger instanceof Player;
    }

    /** 乗員を席の腰の高さに置く。 */
    @Override
    protected void positionRider(Entity passenger, Entity.MoveFunction moveFunction) {
        // The rider is placed SEAT_HIP blocks below the seat's origin.
        moveFunction.accept(passenger, this.getX(), this.getY() - ControlPodShapeData.SEAT_HIP, this.getZ());
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return false; // 不壊
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    /**
     * 操縦ポッドの周囲から降機先を探す。見つからなければポッドの上、 ポッドが無ければ席の真上に降ろす。
     */
    @Override
    public Vec3 getDismountLocationForPassenger(LivingEntity passenger) {
        BlockPos podPos = this.pod();
        // With no pod, the rider is put one block above the seat.
        if (podPos == null) {
            passenger.fallDistance = 0.0;
            return this.position().add(0.0, 1.0, 0.0);
        }
        // Spots come in pod-local offsets and are turned into world X/Z using the seat's yaw; the
        // first spot where the body fits is used.
        Direction facing = Direction.fromYRot(this.getYRot());
        boolean rightHand = passenger.getMainArm() == HumanoidArm.RIGHT;
        for (double[] spot : ControlPodShapes.dismountSpots(rightHand)) {
            double[] xz = ControlPodBlock.worldXZ(podPos, facing, spot[0], spot[1]);
            Vec3 at = standingSpot(xz[0], xz[1], passenger, podPos.getY());
            if (at != null) {
                passenger.fallDistance = 0.0;
                return at;
            }
        }
        // If no spot fits, the rider goes on top of the pod's footprint centre; with the current
        // data that is ((0+1+1)/2, (0+2+1)/2) = (1.0, 1.5) in local terms, at pod Y + 1 + 1.0.
        passenger.fallDistance = 0.0;
        double[] mid = ControlPodBlock.worldXZ(podPos, facing,
            (ControlPodShapes.MIN_DX + ControlPodShapes.MAX_DX + 1) / 2.0,
            (ControlPodShapes.MIN_DZ + ControlPodShapes.MAX_DZ + 1) / 2.0);
        return new Vec3(mid[0], podPos.getY() + ControlPodShapes.MAX_DY + 1.0, mid[1]);
    }

    /** (x,z) に降機姿勢の身体が収まる床面があれば返す。 */
    private Vec3 standingSpot(double x, double z, LivingEntity passenger, int baseY) {
        Level world = this.level();
        BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos();
        for (Pose pose : passenger.getDismountPoses()) {
            AABB bounds = passenger.getLocalBoundsForPose(pose);
            for (int y = baseY - 1; y <= baseY + 2; y++) {
                mutable.set(x, y, z);
                double floor = world.getBlockFloorHeight(mutable);
                if (DismountHelper.isBlockFloorValid(floor)) {
                    Vec3 at = new Vec3(x, mutable.getY() + floor, z);
                    if (DismountHelper.canDismountTo(world, passenger, bounds.move(at))) return at;
                }
            }
        }
        return null;
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        new NbtIn(input);
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        new NbtOut(output);
    }

    @Override
    public boolean shouldBeSaved() {
        // Returning false keeps the seat out of saved data, so it never comes back on load.
        return false;
    }

    public Direction facingDir() {
        // This is the same yaw-to-facing conversion used when choosing where to dismount.
        return Direction.fromYRot(this.getYRot());
    }
}
