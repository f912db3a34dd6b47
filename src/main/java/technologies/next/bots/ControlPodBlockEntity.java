package technologies.next.bots;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/// Live state of one control pod: the occupying seat, the roster of units in
/// range, and the armed link.
///
/// - `rebuild` re-scans in-range units (every 20 ticks while occupied) and
///   bumps `rosterSerial` whenever the set of units changes;
/// - `markLinked`/`markUnlinked` track the armed link.
///
/// Everything syncs to the client via the vanilla block-update packet.
public class ControlPodBlockEntity extends BlockEntity {
/// One in-range unit as the roster sees it: the kind, the display name and the
/// entity id. `distance` is whole blocks from the pod, `health` is NaN when
/// unknown. `busy` marks a unit that can't be taken over right now.
public record RosterEntry(
RemoteKind kind, String name, int entityId, @Nullable BlockPos pos,
int distance, float health, boolean busy, boolean crewed
) {
/**
 * Older seven-value form; `crewed` defaults to false.
 */
public RosterEntry(RemoteKind kind, String name, int entityId, @Nullable BlockPos pos, int distance, float health, boolean busy) {
this(kind, name, entityId, pos, distance, health, busy, false);
}

	/// Same unit across rebuilds - kind + id (+ pos for the id-less kinds).
	/// Used to bump `rosterSerial` only on set turnover, so a health or
	/// distance change re-syncs the data without a bump.
public boolean sameUnit(RosterEntry other) {
// Name, distance, health, busy and crewed are ignored here, so changing only those never counts as
// turnover. Two null positions match.
return kind == other.kind && entityId == other.entityId
&& Objects.equals(pos, other.pos);
}

public CompoundTag toNbt() {
CompoundTag tag = new CompoundTag();
// Stored as the enum ordinal, so reordering `RemoteKind` changes what synced entries decode to.
tag.putInt("K", kind.ordinal());
tag.putString("N", name);
tag.putInt("E", entityId);
// A missing "P" key means a null position, and a missing "H" key means NaN health; `fromNbt`
// reverses both through `contains`.
if (pos != null) tag.putLong("P", pos.asLong());
tag.putInt("D", distance);
if (!Float.isNaN(health)) tag.putFloat("H", health);
tag.putBoolean("B", busy);
tag.putBoolean("C", crewed);
return tag;
}

@Nullable
public static RosterEntry fromNbt(CompoundTag tag) {
RemoteKind kind = RemoteKind.byOrdinal(tag.getIntOr("K", 0));
// Unknown ordinal: the entry is dropped, and `loadAdditional` skips nulls.
if (kind == null) return null;
return new RosterEntry(
kind,
tag.getStringOr("N", ""),
tag.getIntOr("E", 0),
tag.contains("P") ? BlockPos.of(tag.getLongOr("P", 0L)) : null,
tag.getIntOr("D", 0),
tag.contains("H") ? tag.getFloatOr("H", 0) : Float.NaN,
tag.getBooleanOr("B", false),
tag.getBooleanOr("C", false));
}
}

/**
 * Must be assigned before any pod is constructed, since the constructor passes it to `super`.
 */
public static BlockEntityType<ControlPodBlockEntity> TYPE;

	/// The live seat-entity id while occupied; -1 when empty.
private int seatId = -1;
private boolean occupied;

	/// Linked unit's remote kind ordinal and link start time; -1 unlinked.
private int linkKind = -1;
private long linkStart = -1;

	/// Units in range from the last scan; synced to the client but not saved.
	/// The serial changes whenever the set of units changes.
private int rosterSerial;
private List<RosterEntry> roster = new ArrayList<>();

public ControlPodBlockEntity(BlockPos pos, BlockState st) {
super(TYPE, pos, st);
}

public Direction facing() {
return getBlockState().hasProperty(ControlPodBlock.FACING)
? getBlockState().getValue(ControlPodBlock.FACING) : Direction.NORTH;
}

public boolean occupied() {
return occupied;
}

public @Nullable RemoteKind linkedKind() {
return RemoteKind.byOrdinal(linkKind);
}

public long linkStartTime() {
return linkStart;
}

public int rosterSize() {
return roster.size();
}

public List<RosterEntry> roster() {
return Collections.unmodifiableList(roster);
}

public int rosterSerial() {
return rosterSerial;
}

public int seatId() {
return seatId;
}

/// Occupy: spawn the hidden seat, mount, run the first scan. False (and no seat)
	/// when already occupied, when the seat can't be added, or when
	/// `Entity.startRiding` fails - the seat is discarded again in the latter case.
public boolean sit(Player player, BlockState state) {
if (!(level instanceof ServerLevel world) || !(player instanceof ServerPlayer serverPlayer)) return false;
// An occupied flag with a dead seat still lets a new sit go through.
if (occupied && seat() != null) return false;
Direction facing = facing();
ControlPodSeatEntity seat = new ControlPodSeatEntity(VectorBots.CONTROL_POD_SEAT, world);
Vec3 seatPos = ControlPodBlock.seatPos(worldPosition, facing);
seat.snapTo(seatPos.x, seatPos.y, seatPos.z, facing.toYRot(), 0);
seat.setPod(worldPosition);
if (!world.addFreshEntity(seat)) {
	VectorBots.LOGGER.warn("[POD] seat could not be added at {}", seatPos);
	return false;
}
if (!serverPlayer.startRiding(seat, true, true)) {
	VectorBots.LOGGER.warn("[POD] player could not ride the seat at {} (passenger={}, seatAlive={})",
		seatPos, serverPlayer.isPassenger(), seat.isAlive());
	seat.discard();
	return false;
}
// State changes only after the mount succeeded, so any false return leaves the pod as it was.
seatId = seat.getId();
occupied = true;
linkKind = -1; // a fresh occupancy never arrives linked
linkStart = -1;
rebuild(serverPlayer);
sync();
return true;
}

public @Nullable ControlPodSeatEntity seat() {
// The id is a runtime entity id, resolved on every call. A missing, dead or different entity
// yields null.
return level != null && seatId >= 0
&& level.getEntity(seatId) instanceof ControlPodSeatEntity s && s.isAlive() ? s : null;
}

void markLinked(RemoteKind kind, long gameTime) {
linkKind = kind.ordinal();
linkStart = gameTime;
sync();
}

void markUnlinked() {
linkKind = -1;
linkStart = -1;
sync();
}

/// Stand up: close the seat if it is still there and wipe all state; syncs
	/// only when something actually changed.
public void shutdown(int reason) {
ControlPodSeatEntity seat = seat();
if (seat != null) seat.close(reason);
seatId = -1;
// Must be computed before the fields below are cleared.
boolean wasOccupied = occupied || linkKind >= 0 || !roster.isEmpty();
occupied = false;
linkKind = -1;
linkStart = -1;
// A fresh list rather than `clear()`, so views already handed out by `roster()` keep the old rows.
roster = new ArrayList<>();
if (wasOccupied) sync();
}

/// Resolve a roster row against the current roster, or null on a stale click
	/// (serial moved on - the roster changed under the user's cursor).
@Nullable
public RosterEntry entry(int serial, int row) {
return serial != rosterSerial || row < 0 || row >= roster.size() ? null : roster.get(row);
}

public static void serverTick(Level world, BlockPos pos, BlockState state, ControlPodBlockEntity pod) {
	// Only the server ticks pod state, and only while occupied.
	if (!(world instanceof ServerLevel server) || !pod.occupied) return;
// The seat is gone: stand up.
ControlPodSeatEntity seat = pod.seat();
if (seat == null) {
	pod.shutdown(RemoteLinks.END_NONE);
	return;
}
// Refresh the roster once a second.
if (server.getGameTime() % RemoteLinks.ROSTER_PERIOD == 0 && seat.getFirstPassenger() instanceof ServerPlayer player) {
if (pod.rebuild(player)) pod.sync();
}
}

/// Scan pod-centric in-range units and swap in the new roster. True when
	/// anything changed; the serial bumps only when the set of units changed,
	/// other changes re-sync the copy without bumping.
boolean rebuild(ServerPlayer by) {
if (!(level instanceof ServerLevel server)) return false;
List<RosterEntry> now = new ArrayList<>();
for (RemoteUnit unit : RemoteLinks.scan(server, worldPosition, by)) {
	now.add(RemoteLinks.entryOf(worldPosition, unit));
}
// Only bump serial on actual changes in the units as opposed to changes in params
boolean diff = now.size() != roster.size();
// The comparison is by position, so the same units in a new order also count as turnover.
for (int i = 0; !diff && i < now.size(); i++) {
	diff = !now.get(i).sameUnit(roster.get(i));
}
// Record equality compares float components like `Float.compare`, so a NaN health equals NaN and
// does not register a change on every scan.
boolean change = diff || !now.equals(roster);
// `+` binds tighter than `&`, so this is (serial + 1) masked. 8388607 (0x7FFFFF) wraps to 0.
if (diff) rosterSerial = rosterSerial + 1 & 0x7FFFFF;
roster = now; // always swap: hp/distance refresh without a serial bump
return change;
}

private void sync() {
if (level != null && !level.isClientSide()) {
// The old and new states are the same. This only pushes the update packet built from
// `getUpdateTag`.
level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
}
}

private void writeSync(CompoundTag output) {
output.putBoolean("Occ", occupied);
output.putInt("LinkKind", linkKind);
output.putLong("LinkStart", linkStart);
output.putInt("RSerial", rosterSerial);
output.putInt("Seat", seatId);
ListTag list = new ListTag();
for (RosterEntry e : roster) {
	list.add(e.toNbt());
}
output.put("Roster", list);
}

@Override
protected void loadAdditional(ValueInput input) {
NbtIn in = new NbtIn(input);
input.lookup();
super.loadAdditional(in.raw());
// Only the sync tag carries the pod state.
if (!in.contains("Occ")) return;
occupied = in.getBooleanOr("Occ", false);
linkKind = in.getIntOr("LinkKind", 0);
linkStart = in.getLongOr("LinkStart", 0L);
rosterSerial = in.getIntOr("RSerial", 0);
seatId = in.getIntOr("Seat", 0);
List<RosterEntry> read = new ArrayList<>();
ListTag list = in.getListOrEmpty("Roster");
for (int i = 0; i < list.size(); i++) {
	RosterEntry e = RosterEntry.fromNbt(list.getCompoundOrEmpty(i));
	if (e != null) read.add(e);
}
roster = read;
}

@Override
public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
// The normal saved data, plus the pod fields only the client sees.
CompoundTag tag = saveWithoutMetadata(registries);
writeSync(tag);
return tag;
}

@Override
public Packet<ClientGamePacketListener> getUpdatePacket() {
// `create(this)` builds its tag from `getUpdateTag`, so the packet carries the pod fields too.
return ClientboundBlockEntityDataPacket.create(this);
}
}
