package technologies.next.bots;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySelector;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

/**
 * State and motion of the servo arm (and its U variant): a column with a two-axis head that runs
 * one of four motion programs, carries a tool, and works as a {@link CamSource} while the tool is
 * the camera.
 *
 * As with the security camera, the head's goal is computed on both sides from world time and a
 * position-derived phase; only settings and the tracked entity id are synced. The client eases the
 * pose toward the goal; the server tracks players and plays the servo sounds.
 */
public class ServoArmBlockEntity extends BlockEntity implements CamSource {

    /** Motion programs (config screen mode_0..mode_3). */
    private static final int M_PARK = 0, M_SWEEP = 1, M_CYCLE = 2, M_TRACK = 3, MODES = 4;
    /** Tools (message tool_0..tool_2); 0 = none. */
    private static final int T_NONE = 0, T_GRIPPER = 1, T_CAMERA = 2, TOOLS = 3;
    /** Camera modes, as the security camera's (message cam_0..cam_2). */
    private static final int C_SWEEP = 0, C_FIX = 1, C_TRACK = 2, CAM_MODES = 3;

    /** Head pivot height and lens reach, in model pixels. */
    private static final float PIVOT_Y = 28f, LENS_OUT = 5f;
    private static final float REST_PITCH = 15f;
    private static final float PITCH_MIN = -60f, PITCH_MAX = 80f;
    private static final int CYCLE_PERIOD = 120; // one swing out and back
    private static final float TURN = 6f;          // deg/tick ease; doubled when fast
    private static final double TRACK_RANGE = 16d;
    private static final int TRACK_EVERY = 20;

    private int mode = M_SWEEP;
    private boolean fast;
    private boolean sound = true;
    private int tool = T_NONE;
    private int camMode = C_SWEEP;
    private boolean rec = true;     // recording while the camera is fitted; on by default
    private float fixYaw, fixPitch = REST_PITCH;
    private int trackId;            // 0 = none in range

    // Server only: the program leg last heard, so each new leg plays one servo sound.
    private long lastLeg = Long.MIN_VALUE;

    // Client-side live pose (world yaw, pitch).
    private float yaw, pitch, prevYaw, prevPitch;
    private boolean init;

    public ServoArmBlockEntity(BlockPos pos, BlockState state) {
        super(VectorBots.SERVO_ARM_BE, pos, state);
    }

    /** 0 for the servo arm, {@link ServoArmBlock#V_U} for the U block. */
    public int variant() {
        return getBlockState().getBlock() instanceof ServoArmBlock b ? b.variant : ServoArmBlock.V_SERVO_ARM;
    }

    public int mode() { return mode; }
    public boolean isFast() { return fast; }
    public boolean soundOn() { return sound; }

    private float baseYaw() {
        return getBlockState().hasProperty(ServoArmBlock.FACING)
                ? getBlockState().getValue(ServoArmBlock.FACING).toYRot() : 0f;
    }

    private long phase() {
        // Same per-position phase as the security camera, so a row of arms doesn't move in lockstep.
        return Math.floorMod(worldPosition.hashCode() * 31 + 7, SecurityCameraBlockEntity.SWEEP_PERIOD);
    }

    /** Program time: world time plus phase, running twice as fast in fast mode. */
    private long time(Level w) {
        return (w.getGameTime() + phase()) * (fast ? 2 : 1);
    }

    private boolean tracking() {
        return isCamera() ? camMode == C_TRACK : mode == M_TRACK;
    }

    private Vec3 pivot() {
        return new Vec3(worldPosition.getX() + 0.5, worldPosition.getY() + PIVOT_Y / 16.0, worldPosition.getZ() + 0.5);
    }

    /** World {yaw, pitch} from the head pivot to a target (pitch positive looking down). */
    private float[] aimAt(Entity e) {
        Vec3 o = pivot();
        Vec3 eye = e.getPosition(1f).add(0, e.getEyeHeight() * 0.9, 0);
        double dx = eye.x - o.x, dy = eye.y - o.y, dz = eye.z - o.z;
        float wy = (float) Math.toDegrees(Math.atan2(-dx, dz));
        float wp = (float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)));
        return new float[] {wy, Mth.clamp(wp, PITCH_MIN, PITCH_MAX)};
    }

    /** Target {yaw, pitch} of the head for the current program (same on both sides). */
    private float[] goal(Level w) {
        float base = baseYaw();
        long t = time(w);
        int prog = isCamera() ? (camMode == C_SWEEP ? M_SWEEP : camMode == C_FIX ? -1 : M_TRACK) : mode;
        switch (prog) {
            case -1:
                return new float[] {fixYaw, fixPitch};
            case M_SWEEP:
                return new float[] {base + SecurityCameraBlockEntity.sweepPan(t), REST_PITCH};
            case M_CYCLE: {
                // Each half period swings 180° (smoothstep over two thirds of it), then dips the head.
                int half = CYCLE_PERIOD / 2, k = (int) Math.floorMod(t, (long) half);
                boolean back = Math.floorMod(t, (long) CYCLE_PERIOD) >= half;
                int swing = half * 2 / 3;
                float s = k < swing ? k / (float) swing : 1f;
                s = s * s * (3f - 2f * s);
                float dip = k < swing ? 0f : 35f * Mth.sin((float) Math.PI * (k - swing) / (half - swing));
                return new float[] {base + 180f * (back ? 1f - s : s), REST_PITCH + dip};
            }
            case M_TRACK: {
                Entity e = trackId == 0 ? null : w.getEntity(trackId);
                if (e != null && e.isAlive()) return aimAt(e);
                // Nothing tracked (or not loaded here): hold the current pose, or rest before the first tick.
                return init ? new float[] {yaw, pitch} : new float[] {base, REST_PITCH};
            }
            default:
                return new float[] {base, REST_PITCH};
        }
    }

    /** Which leg of the moving program the arm is on; a change plays a servo sound. */
    private long leg(Level w) {
        if (tracking()) return trackId == 0 ? Long.MIN_VALUE : trackId; // a new target is a new leg
        int prog = isCamera() ? (camMode == C_SWEEP ? M_SWEEP : -1) : mode;
        if (prog == M_SWEEP) return Math.floorDiv(time(w), SecurityCameraBlockEntity.SWEEP_PERIOD / 2);
        if (prog == M_CYCLE) return Math.floorDiv(time(w), CYCLE_PERIOD / 2);
        return Long.MIN_VALUE; // parked or fixed: no motion
    }

    // ---- ticks ----

    public static void serverTick(Level w, BlockPos p, BlockState s, ServoArmBlockEntity be) {
        if (!be.tracking()) {
            if (be.trackId != 0) { be.trackId = 0; be.sync(); }
        } else if ((w.getGameTime() + be.phase()) % TRACK_EVERY == 0) {
            Vec3 o = be.pivot();
            Player pl = w.getNearestPlayer(o.x, o.y, o.z, TRACK_RANGE, EntitySelector.NO_SPECTATORS);
            int id = pl == null ? 0 : pl.getId();
            if (id != be.trackId) { be.trackId = id; be.sync(); }
        }
        long leg = be.leg(w);
        if (leg != be.lastLeg) {
            // A program starting from rest (after a load or a park) only records its leg; a
            // newly acquired target does sound.
            boolean moved = leg != Long.MIN_VALUE && (be.lastLeg != Long.MIN_VALUE || be.tracking());
            be.lastLeg = leg;
            if (moved && be.sound) {
                float pitch = (be.variant() == ServoArmBlock.V_U ? 1.22f : 1.1f) + (be.fast ? 0.3f : 0f);
                w.playSound(null, p, SoundEvents.PISTON_CONTRACT, SoundSource.BLOCKS, 0.2f, pitch);
            }
        }
    }

    public static void clientTick(Level w, BlockPos p, BlockState s, ServoArmBlockEntity be) {
        be.prevYaw = be.yaw;
        be.prevPitch = be.pitch;
        float[] g = be.goal(w);
        // The first tick snaps to the goal, so a freshly loaded arm doesn't swing in from zero.
        if (!be.init) {
            be.yaw = be.prevYaw = g[0];
            be.pitch = be.prevPitch = g[1];
            be.init = true;
            return;
        }
        float turn = be.fast ? TURN * 2 : TURN;
        be.yaw += Mth.clamp(Mth.wrapDegrees(g[0] - be.yaw), -turn, turn);
        be.pitch += Mth.clamp(g[1] - be.pitch, -turn, turn);
    }

    // ---- controls ----

    /** Next motion program (0..3). */
    public int cycleMode() {
        mode = (mode + 1) % MODES;
        sync();
        return mode;
    }

    /** Next tool (0 = none); the camera makes the arm a camera source. */
    public int cycleTool() {
        tool = (tool + 1) % TOOLS;
        sync();
        return tool;
    }

    /** Camera modes SWEEP -> FIX -> TRACK; entering FIX keeps the current view. */
    public int cycleCamMode() {
        float[] now = level != null ? goal(level) : new float[] {baseYaw(), REST_PITCH};
        camMode = (camMode + 1) % CAM_MODES;
        if (camMode == C_FIX) { fixYaw = Mth.wrapDegrees(now[0]); fixPitch = now[1]; }
        sync();
        return camMode;
    }

    public boolean toggleRec() {
        rec = !rec;
        sync();
        return rec;
    }

    /** From the config screen (ServoArmNet). */
    public void applyConfig(int mode, boolean fast, boolean sound) {
        this.mode = Mth.clamp(mode, 0, MODES - 1);
        this.fast = fast;
        this.sound = sound;
        sync();
    }

    /** Mode, speed and sound, as the config screen names them. */
    public Component statusText() {
        return Component.translatable("vectorbots.servo_arm.config.mode_" + mode).append("  ")
                .append(Component.translatable(fast ? "vectorbots.servo_arm.config.speed_fast" : "vectorbots.servo_arm.config.speed_normal"))
                .append("  ")
                .append(Component.translatable(sound ? "vectorbots.servo_arm.config.sound_on" : "vectorbots.servo_arm.config.sound_off"));
    }

    // ---- CamSource ----

    @Override public boolean isCamera() { return tool == T_CAMERA && !isRemoved(); }
    @Override public boolean recording() { return rec && isCamera(); }

    @Override public float camWorldYaw(float td) { return Mth.wrapDegrees(init ? Mth.rotLerp(td, prevYaw, yaw) : baseYaw()); }
    @Override public float camWorldPitch(float td) { return init ? Mth.lerp(td, prevPitch, pitch) : REST_PITCH; }

    /** The lens sits LENS_OUT pixels from the head pivot along the view. */
    @Override
    public Vec3 camLensPos(float td) {
        return pivot().add(Vec3.directionFromRotation(camWorldPitch(td), camWorldYaw(td)).scale(LENS_OUT / 16.0));
    }

    // ---- sync and save ----

    private void sync() {
        setChanged();
        if (level != null && !level.isClientSide()) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        NbtOut nbt = new NbtOut(output);
        super.saveAdditional(nbt.raw());
        nbt.putInt("Mode", mode);
        nbt.putBoolean("Fast", fast);
        nbt.putBoolean("Sound", sound);
        nbt.putInt("Tool", tool);
        nbt.putInt("CamMode", camMode);
        nbt.putBoolean("Rec", rec);
        nbt.putFloat("FixYaw", fixYaw);
        nbt.putFloat("FixPitch", fixPitch);
        nbt.putInt("Track", trackId);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        NbtIn nbt = new NbtIn(input);
        super.loadAdditional(nbt.raw());
        // Out-of-range values are clamped; missing keys give the field defaults.
        mode = Mth.clamp(nbt.getIntOr("Mode", M_SWEEP), 0, MODES - 1);
        fast = nbt.getBooleanOr("Fast", false);
        sound = nbt.getBooleanOr("Sound", true);
        tool = Mth.clamp(nbt.getIntOr("Tool", T_NONE), 0, TOOLS - 1);
        camMode = Mth.clamp(nbt.getIntOr("CamMode", C_SWEEP), 0, CAM_MODES - 1);
        rec = nbt.getBooleanOr("Rec", true);
        fixYaw = nbt.getFloatOr("FixYaw", 0f);
        fixPitch = nbt.getFloatOr("FixPitch", REST_PITCH);
        trackId = nbt.getIntOr("Track", 0);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider lookup) { return saveWithoutMetadata(lookup); }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
