package technologies.next.bots;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentGetter;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySelector;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

/**
 * State, server tracking and client-side smoothing for the security camera,
 * a two-axis gimbal (pan about +Y, tilt about X) on a fixed mount.
 *
 * The server only decides which entity is tracked (or none); the client eases
 * pan/tilt toward a goal computed from world time and a position-derived
 * phase, so idle sweeps stay in sync without per-tick packets.
 *
 * The same descriptor arrays (one entry per orientation) give the pivots and
 * the viewer's lens position.
 */
public class SecurityCameraBlockEntity extends BlockEntity implements CamSource {

    public static BlockEntityType<SecurityCameraBlockEntity> TYPE;

    /** Pivot points in model pixels. Index 0 = wall mount, index 1 = hanging. */
    static final float[][] PAN_PIVOT  = {{ 0, 9, -2}, { 0, 12, 0}};
    static final float[][] TILT_PIVOT = {{ 0, 6, -1.5f}, { 0, 9.5f, 0}};
    static final float[][] LENS       = {{ 0, 6,  6.15f}, { 0, 9.5f, 6.15f}};

    public static final float SWEEP_PAN = 45f;
    public static final int SWEEP_PERIOD = 80; // ticks per full out-and-back
    private static final int SWEEP_MOVE = 30;     // ease portion per leg
    public static final float REST_TILT_WALL = 12f;
    public static final float REST_TILT_CEIL = 30f;
    private static final float PAN_LIMIT_WALL = 80f;
    private static final float TILT_MIN_WALL = -20f, TILT_MAX_WALL = 60f;
    private static final float TILT_MIN_CEIL = 0f, TILT_MAX_CEIL = 85f;
    private static final float TURN_PAN = 8f, TURN_TILT = 5f;     // deg/tick ease
    public static final double TRACK_RANGE = 24d;
    private static final int TRACK_EVERY = 20;

    public static final int LINK_FLASH_TICKS = 16;

    private int mode = 0;    // 0 SWEEP, 1 FIX, 2 TRACK
    private boolean rec = true; // recording; on by default
    private float fixPan, fixTilt = Float.NaN; // NaN tilt = rest
    private int trackId;     // 0 = none in range
    private long linkAt;     // start of the link flash, 0 = none
    private Component customName; // custom name, used as the camera label

    // Server-side aim memory: last aim computed while tracking, so mode
    // flips can keep the current view.
    private float lastAimPan;
    private float lastAimTilt = Float.NaN;

    // Client-side live pose (smoothed goals).
    private float pan, tilt, prevPan, prevTilt;
    private boolean init;

    public SecurityCameraBlockEntity(BlockPos pos, BlockState state) {
        super(TYPE, pos, state);
    }

    // ---- geometry derived from state (orientation-dependent) ----

    /** Whether the camera hangs from a ceiling rather than a wall. */
    public boolean hanging() {
        return getBlockState().hasProperty(SecurityCameraBlock.HANGING)
                && getBlockState().getValue(SecurityCameraBlock.HANGING);
    }

    /** World Yaw of the mount face (pan rotates from here). */
    public float baseYaw() {
        return getBlockState().hasProperty(SecurityCameraBlock.FACING)
                ? getBlockState().getValue(SecurityCameraBlock.FACING).toYRot() : 0f;
    }

    /** Neutral tilt for this orientation. */
    public float restTilt() {
        return hanging() ? REST_TILT_CEIL : REST_TILT_WALL;
    }

    private float clampPan(float p) {
        // Hanging cams pan freely; only the wall-mounted head is limited.
        return hanging() ? Mth.wrapDegrees(p) : Mth.clamp(Mth.wrapDegrees(p), -PAN_LIMIT_WALL, PAN_LIMIT_WALL);
    }

    private float clampTilt(float t) {
        // Orientation-specific tilt range.
        return hanging() ? Mth.clamp(t, TILT_MIN_CEIL, TILT_MAX_CEIL)
                         : Mth.clamp(t, TILT_MIN_WALL, TILT_MAX_WALL);
    }

    private long phase() {
        // floorMod keeps the phase in [0, SWEEP_PERIOD) even when the hash product is negative or
        // overflows. Server and client derive the same value from the position alone, so their
        // sweeps and lamp pulses agree without syncing it.
        return Math.floorMod(worldPosition.hashCode() * 31 + 7, SWEEP_PERIOD);
    }

    /** Smooth out-and-back between ±SWEEP_PAN over SWEEP_PERIOD. */
    public static float sweepPan(long t) {
        // Each half period is one leg. The head eases for SWEEP_MOVE ticks, then holds at the end
        // for the rest of the leg (30 moving, 10 holding with the current constants).
        int ph = (int) Math.floorMod(t, (long) SWEEP_PERIOD);
        int half = SWEEP_PERIOD / 2;
        boolean back = ph >= half;
        int k = back ? ph - half : ph;
        float s = k < SWEEP_MOVE ? k / (float) SWEEP_MOVE : 1f;
        // Example: ph = 15 gives k = 15 and s = 0.5. Smoothstep keeps 0.5, so pan = -45 + 90 * 0.5
        // = 0. At ph = 35, s is capped at 1 and pan is +45.
        s = s * s * (3f - 2f * s); // smoothstep
        float from = back ? SWEEP_PAN : -SWEEP_PAN, to = -from;
        return from + (to - from) * s;
    }

    // ---- shared geometry ----

    /** Pan pivot as a world point, for server tracking. */
    private Vec3 pivotWorld() {
        float[] pp = hanging() ? PAN_PIVOT[1] : PAN_PIVOT[0];
        // Rotates the model-space pivot offset by the mount heading, then converts pixels to
        // blocks. For example, the wall pivot height 9 becomes 9 / 16 = 0.5625.
        double b = Math.toRadians(-baseYaw());
        double x = pp[0] * Math.cos(b) + pp[2] * Math.sin(b);
        double z = -pp[0] * Math.sin(b) + pp[2] * Math.cos(b);
        return new Vec3(worldPosition.getX() + 0.5 + x / 16.0,
                worldPosition.getY() + pp[1] / 16.0, worldPosition.getZ() + 0.5 + z / 16.0);
    }

    /** Pan/tilt for aiming at a target (same math on both sides). */
    private float[] aimAt(Entity e, float td) {
        Vec3 o = pivotWorld();
        // getPosition(td) interpolates between the last two ticks. The server passes 1 to use the
        // current position.
        Vec3 eye = e.getPosition(td).add(0, e.getEyeHeight() * 0.9, 0); // slightly below the eyes
        double dx = eye.x - o.x, dy = eye.y - o.y, dz = eye.z - o.z;
        double flat = Math.sqrt(dx * dx + dz * dz);
        // Yaw follows the game's convention (0 = +Z, growing clockwise seen from above). Pitch is
        // negated so a target below the pivot gives a positive tilt (looking down).
        float wy = (float) Math.toDegrees(Math.atan2(-dx, dz));
        float wp = (float) -Math.toDegrees(Math.atan2(dy, flat));
        // Pan is made relative to the mount before clamping, so the wall limit of ±80 applies
        // around the mount face.
        return new float[] {clampPan(wy - baseYaw()), clampTilt(wp)};
    }

    // ---- ticks ----

    public static void serverTick(Level w, BlockPos p, BlockState s, SecurityCameraBlockEntity be) {
        if (be.mode != 2) { // only TRACK does autonomous work server-side
            // trackId is cleared once on leaving TRACK. sync runs only on that change, not on
            // every tick.
            if (be.trackId != 0) { be.trackId = 0; be.sync(); }
            return;
        }
        // Searches only every TRACK_EVERY ticks. Adding the phase spreads cameras across different
        // ticks. The sum is never negative, so plain % is enough.
        if ((w.getGameTime() + be.phase()) % TRACK_EVERY != 0) return;

        Vec3 o = be.pivotWorld();
        // Only non-spectator players within TRACK_RANGE of the pan pivot qualify. Other entity
        // types are never picked.
        Player pl = w.getNearestPlayer(o.x, o.y, o.z, TRACK_RANGE, EntitySelector.NO_SPECTATORS);
        int id = pl == null ? 0 : pl.getId();
        if (pl != null) {
            float[] a = be.aimAt(pl, 1f);
            be.lastAimPan = a[0];
            be.lastAimTilt = a[1];
        }
        // Only the tracked id reaches clients. Each side computes the aim itself, so the angle
        // changing adds no packets.
        if (id != be.trackId) { be.trackId = id; be.sync(); }
    }

    public static void clientTick(Level w, BlockPos p, BlockState s, SecurityCameraBlockEntity be) {
        be.prevPan = be.pan;
        be.prevTilt = be.tilt;
        float[] g = be.goal(w);
        // On the first tick the pose snaps to the goal, so a freshly loaded camera does not swing
        // in from zero.
        if (!be.init) {
            be.pan = be.prevPan = g[0];
            be.tilt = be.prevTilt = g[1];
            be.init = true;
            return;
        }
        // wrapDegrees makes pan turn the short way across ±180. Tilt stays within a clamped range,
        // so it needs no wrapping.
        be.pan += Mth.clamp(Mth.wrapDegrees(g[0] - be.pan), -TURN_PAN, TURN_PAN);
        be.tilt += Mth.clamp(g[1] - be.tilt, -TURN_TILT, TURN_TILT);
    }

    /** Target {pan, tilt} for the current mode. */
    private float[] goal(Level w) {
        long t = w.getGameTime() + phase();
        return switch (mode) {
            case 1 -> new float[] {fixPan, Float.isNaN(fixTilt) ? restTilt() : fixTilt};
            case 2 -> {
                Entity e = trackId == 0 ? null : w.getEntity(trackId);
                if (e == null || !e.isAlive()) {
                    // The tracked entity may not be loaded on this client. The camera then holds
                    // its current pose, or rests neutral before the first tick.
                    yield init ? new float[] {pan, tilt} : new float[] {0, restTilt()}; // hold at view
                }
                yield aimAt(e, 1f); // client computes the same aim the server chose
            }
            default -> new float[] {sweepPan(t), restTilt()}; // SWEEP
        };
    }

    /** Where the rig is pointing right now (server side), for mode transitions. */
    private float[] serverAim() {
        if (level == null) return new float[] {0, restTilt()};
        // lastAimTilt stays NaN until a player has been aimed at. Until then TRACK falls through
        // to the sweep angle.
        if (mode == 2 && !Float.isNaN(lastAimTilt)) return new float[] {lastAimPan, lastAimTilt};
        if (mode == 1) return new float[] {fixPan, Float.isNaN(fixTilt) ? restTilt() : fixTilt};
        return new float[] {sweepPan(level.getGameTime() + phase()), restTilt()};
    }

    // ---- controller API (cycles SWEEP -> FIX -> TRACK) ----

    public int cycleMode() {
        // Read before the mode advances. Since modes cycle 0 to 1 to 2 to 0, FIX is only entered
        // from SWEEP, so it freezes the sweep angle at the click.
        float[] now = serverAim(); // entering FIX inherits the current view
        mode = (mode + 1) % 3;
        if (mode == 1) { fixPan = clampPan(now[0]); fixTilt = clampTilt(now[1]); }
        if (mode != 2) trackId = 0;
        sync();
        return mode;
    }

    /** Toggles recording (shown by the lamp). */
    public boolean toggleRec() {
        rec = !rec;
        sync();
        return rec;
    }

    public void flashLink() {
        if (level != null) { linkAt = level.getGameTime(); sync(); }
    }

    // ---- CamSource ----

    public int camMode() { return mode; }
    @Override public boolean isCamera() { return !isRemoved(); }
    @Override public boolean recording() { return rec && !isRemoved(); }

    // ---- CamSource / renderer accessors (client-side live pose) ----

    public float renderPan(float td) { return init ? Mth.lerp(td, prevPan, pan) : 0f; }
    public float renderTilt(float td) { return init ? Mth.lerp(td, prevTilt, tilt) : restTilt(); }

    /** Lens world Yaw/Pitch = base heading rotated by the live gimbal. */
    @Override public float camWorldYaw(float td) { return Mth.wrapDegrees(baseYaw() + renderPan(td)); }
    @Override public float camWorldPitch(float td) { return renderTilt(td); }

    /** Lens position through the same descriptor arrays. */
    @Override
    public Vec3 camLensPos(float td) {
        int v = hanging() ? 1 : 0;
        float[] pp = PAN_PIVOT[v], tp = TILT_PIVOT[v], ln = LENS[v];
        double t = Math.toRadians(renderTilt(td));
        // Rotates the lens about the tilt pivot in the Y/Z plane, then about the pan pivot around
        // Y, then about the block centre by the mount heading. The pivots have x = 0, so x is
        // untouched by the tilt.
        double y = ln[1] - tp[1], z = ln[2] - tp[2];
        double py = tp[1] + y * Math.cos(t) - z * Math.sin(t);
        double pz = tp[2] + y * Math.sin(t) + z * Math.cos(t); // tilt pivot (x = 0)
        double px = ln[0];
        double a = Math.toRadians(-renderPan(td));
        double rx = px - pp[0], rz = pz - pp[2];
        double x2 = pp[0] + rx * Math.cos(a) + rz * Math.sin(a);
        double z2 = pp[2] - rx * Math.sin(a) + rz * Math.cos(a); // pan spin (y = py)
        double b = Math.toRadians(-baseYaw());
        double x3 = x2 * Math.cos(b) + z2 * Math.sin(b);
        double z3 = -x2 * Math.sin(b) + z2 * Math.cos(b);
        return new Vec3(worldPosition.getX() + 0.5 + x3 / 16.0, worldPosition.getY() + py / 16.0,
                worldPosition.getZ() + 0.5 + z3 / 16.0);
    }

    /** Custom name as label, or null. */
    @Override public String camLabel() { return customName == null ? null : customName.getString(); }

    /**
     * Lamp colour for the renderer:
     *   LINK  green strobe (4 ticks on, 4 off) for LINK_FLASH_TICKS after a link;
     *   REC   red pulse, on 16 of every 20 ticks, phase-offset per position;
     *   IDLE  solid amber.
     * -1 means the lamp is dark.
     */
    public int lampRgb(long worldTime) {
        long dt = worldTime - linkAt;
        // linkAt of 0 means no flash. dt < 0 covers world time that is earlier than linkAt.
        if (linkAt != 0 && dt >= 0 && dt < LINK_FLASH_TICKS) {
            // dt / 4 alternates every 4 ticks, so the 16-tick flash gives two on/off cycles.
            return (dt / 4) % 2 == 0 ? 0x33A9F2 : -1; // ack strobe
        }
        if (rec) {
            // floorMod(..., 20) < 16 keeps the lamp lit for 16 ticks and dark for 4. The position
            // phase staggers neighbouring cameras.
            return (Math.floorMod(worldTime + phase(), 20L) < 16L)
                    ? 0xFF3A2E : -1;
        }
        return 0xFFAE3C; // not recording
    }

    /** Keeps the custom name component on the block entity. */
    @Override
    protected void applyImplicitComponents(DataComponentGetter components) {
        super.applyImplicitComponents(components);
        customName = components.get(DataComponents.CUSTOM_NAME);
    }

    @Override
    protected void collectImplicitComponents(DataComponentMap.Builder builder) {
        super.collectImplicitComponents(builder);
        builder.set(DataComponents.CUSTOM_NAME, customName);
    }

    public void removeComponentsFromTag(ValueOutput nbt) {
        nbt.discard("CustomName");
    }

    private void sync() {
        setChanged();
        if (level != null && !level.isClientSide()) {
            // Block updates are only sent from the server side.
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    public void placed() { sync(); }

    @Override
    protected void saveAdditional(ValueOutput output) {
        NbtOut nbt = new NbtOut(output);
        HolderLookup.Provider lookup = getLevel() != null ? getLevel().registryAccess() : null;
        super.saveAdditional(nbt.raw());
        nbt.putInt("CamMode", mode);
        nbt.putBoolean("Rec", rec);
        nbt.putFloat("FixPan", fixPan);
        // A rest tilt (NaN) is not written. A missing key loads back as NaN.
        if (!Float.isNaN(fixTilt)) nbt.putFloat("FixTilt", fixTilt);
        nbt.putInt("Track", trackId);
        nbt.putLong("LinkAt", linkAt);
        if (customName != null) nbt.putComponent("CustomName", customName);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        NbtIn nbt = new NbtIn(input);
        HolderLookup.Provider lookup = input.lookup();
        super.loadAdditional(nbt.raw());
        // Clamped so a stored value outside 0..2 cannot become an unknown mode.
        mode = Mth.clamp(nbt.getIntOr("CamMode", 0), 0, 2);
        // A missing key reads as on, matching the field default.
        rec = !nbt.contains("Rec") || nbt.getBooleanOr("Rec", false); // missing = on
        fixPan = nbt.getFloatOr("FixPan", 0f);
        fixTilt = nbt.contains("FixTilt") ? nbt.getFloatOr("FixTilt", 0f) : Float.NaN;
        trackId = nbt.getIntOr("Track", 0);
        linkAt = nbt.getLongOr("LinkAt", 0L);
        customName = nbt.contains("CustomName") ? nbt.getComponent("CustomName") : null;
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider lookup) { return saveWithoutMetadata(lookup); }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
