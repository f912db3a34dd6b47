/*
 * Runs the client side of a top-down artillery aiming view for a mortar unit driven from a control
 * seat. Each client tick, tick advances a 0-to-1 blend clock, toggles the view on a key edge and
 * then calls compute. compute grounds the aim offset, solves the firing arc, picks a State,
 * samples a terrain ring around the impact point, spawns fading ghosts when the shot count changes
 * and eases the camera. All state is static and shared: renderers and the HUD read it through the
 * accessors, mouse moves the aim offset, and reset wipes the view when the unit or seat goes away.
 */
package technologies.next.bots.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import technologies.next.bots.Ballistics;
import technologies.next.bots.ControlPodSeatEntity;
import technologies.next.bots.RemoteUnit;
import technologies.next.bots.SpiderQuadMortarEntity;
import technologies.next.bots.SpiderQuadMortarRig;

public final class ArtyView {

    private ArtyView() {
    }

    /**
     * Firing readiness shown on the HUD; label is the drawn text, which differs from the constant
     * name only for the multi-word states.
     */
    public enum State {
        READY("READY"),
        SLEWING("SLEWING"),
        RELOAD("RELOAD"),
        BLOCKED("BLOCKED"),
        TOO_CLOSE("TOO CLOSE"),
        OUT_OF_RANGE("OUT OF RANGE"),
        NO_DATA("NO DATA");

        final String label;

        State(String label) {
            this.label = label;
        }
    }

    /**
     * Number of terrain samples around the target ring; RING_Y holds one extra entry so the last
     * point closes the loop.
     */
    static final int RING_N = 48;

    /**
     * Blend clock change per tick, so a full fade in or out takes six ticks.
     */
    private static final float STEP = 1f / 6f;
    /**
     * Camera pitch in degrees for the top-down view.
     */
    private static final double PITCH = 82.0;
    /**
     * Vertical half-extent (blocks) the frustum must cover at the focus
     * plane.
     */
    private static final double HALF_H = 34.0 * Math.tan(Math.toRadians(35.0));
    /**
     * Fraction of the launcher-to-aim offset where the view is focused.
     */
    private static final double CENTER_K = 0.6;
    /**
     * Camera floor: minimum clearance above the ground under the camera.
     */
    private static final double MIN_ABOVE = 12.0;
    /**
     * Mouse sensitivity: world XZ shift per raw mouse unit.
     */
    private static final double MOUSE_K = 0.04;
    /**
     * Distance ahead along the player's yaw used as the first aim offset when the looked-at block
     * is missing or out of range.
     */
    private static final double ENTRY_FORWARD = 18.0;
    /**
     * Ticks between shots; RELOAD is shown while the shot age is below this.
     */
    private static final double SHOT_RELOAD = 90.0;

    /**
     * Plain RGB colours; hud ORs in full alpha before drawing.
     */
    private static final int WHITE = 0xE8ECEF;
    private static final int AMBER = 0xFFAE3C;
    private static final int GREY = 0x9AA6AE;

    /**
     * on is the requested view state; t and prevT are the blend clock this tick and last, 0 hidden
     * and 1 shown, so t stays above zero during a fade-out while on is false.
     */
    private static boolean on;
    private static float t;
    private static float prevT;

    /**
     * Aim offset from the launcher in world X and Z, kept within MAX_RANGE by clampReach; reset
     * does not clear it, so it lasts until enter reseeds it.
     */
    private static double ax, az;

    /**
     * Frozen at the player's yaw on entry, so mouse steering and the camera stay in one fixed
     * frame.
     */
    private static float viewYaw;

    /**
     * Previous and eased current camera positions; null until the first compute after entry, which
     * snaps both to the target.
     */
    @Nullable
    private static Vec3 camPrev, camCur;

    private static State state = State.NO_DATA;
    @Nullable
    private static Vec3 aim;
    @Nullable
    private static Vec3 ringCenter;
    /**
     * Ring heights refilled in place each tick, so ghosts must keep their own copy.
     */
    private static final double[] RING_Y = new double[RING_N + 1];
    private static double dist;
    private static float elev;
    private static float flight;

    private static Vec3 basePos = Vec3.ZERO;
    private static int reloadLeft;
    /**
     * -1 means no baseline yet, so the first compute after reset records the count without
     * spawning a ghost.
     */
    private static int shotsSeen = -1;
    private static final List<Ghost> GHOSTS = new ArrayList<>();

    /**
     * Fading copy of the ring left where a shot was aimed; left starts at total, drops once per
     * compute and the ghost is removed at zero.
     */
    static final class Ghost {
        final Vec3 center;
        final double[] ys;
        int left;
        final int total;

        Ghost(Vec3 center, double[] ys, int total) {
            this.center = center;
            this.ys = ys;
            this.left = total;
            this.total = total;
        }

        /**
         * Remaining life as a 0 to 1 fraction, e.g. 15 of 60 ticks gives 0.25; max keeps a zero
         * total from dividing by zero.
         */
        float fade() {
            return Mth.clamp(left / (float) Math.max(1, total), 0f, 1f);
        }
    }

    public static boolean on() {
        return on;
    }

    /**
     * Stays true through the fade-out until the clock falls to 0.01 or below.
     */
    public static boolean shown() {
        return t > .01f || on;
    }

    /**
     * Interpolates the clock by partial tick, then applies smoothstep v*v*(3-2v) so the blend
     * eases at both ends; v 0.25 gives about 0.156, v 0.5 gives 0.5.
     */
    public static float blend(float td) {
        float v = Mth.lerp(td, prevT, t);
        return v * v * (3f - 2f * v);
    }

    public static float viewYaw() {
        return viewYaw;
    }

    public static float viewPitch() {
        return (float) PITCH;
    }

    /**
     * Camera position at a partial tick, or null before compute has run; with no previous sample
     * the current one is returned as is.
     */
    @Nullable
    public static Vec3 camPos(float td) {
        if (camCur == null) return null;
        return camPrev == null ? camCur : camPrev.lerp(camCur, td);
    }

    /**
     * Aim offset divided by MAX_RANGE for sending; after clampReach the vector's length is at most
     * 1.
     */
    static float sendSide() {
        return (float) (ax / SpiderQuadMortarRig.MAX_RANGE);
    }

    static float sendForward() {
        return (float) (az / SpiderQuadMortarRig.MAX_RANGE);
    }

    static State state() {
        return state;
    }

    @Nullable
    static Vec3 ringCenter() {
        return ringCenter;
    }

    static double[] ringY() {
        return RING_Y;
    }

    static Vec3 basePos() {
        return basePos;
    }

    static List<Ghost> ghosts() {
        return GHOSTS;
    }

    /**
     * Theme ink has its alpha byte masked off so every case returns plain RGB like the fixed
     * colours.
     */
    static int colorOf(State s) {
        return switch (s) {
            case READY -> WHITE;
            case SLEWING, RELOAD -> HoloTheme.themeInk1() & 0x00FFFFFF;
            case BLOCKED -> AMBER;
            default -> GREY;
        };
    }

    /**
     * Mouse steers the aim point about the launcher, camera-relative.
     */
    public static void mouse(double dx, double dy) {
        // Forward is (-sin, cos) and right is (-cos, -sin) of the yaw, so at yaw 0 forward is +Z
        // and right is -X. Horizontal motion moves the aim along right and vertical motion along
        // back, so moving the mouse up pushes the aim away; dx 25 shifts it one block right.
        double yr = Math.toRadians(viewYaw);
        double fx = -Math.sin(yr), fz = Math.cos(yr);
        double rx = -Math.cos(yr), rz = -Math.sin(yr);
        ax += (rx * dx - fx * dy) * MOUSE_K;
        az += (rz * dx - fz * dy) * MOUSE_K;
        clampReach();
    }

    /**
     * Caps the aim offset at the maximum reach of 36 blocks.
     */
    private static void clampReach() {
        // Scales both components by one factor, keeping the direction; an offset at twice the
        // maximum length is halved.
        double len = Math.hypot(ax, az);
        if (len > SpiderQuadMortarRig.MAX_RANGE) {
            ax *= SpiderQuadMortarRig.MAX_RANGE / len;
            az *= SpiderQuadMortarRig.MAX_RANGE / len;
        }
    }

    /**
     * Leaves the aim offset, view yaw and base position untouched.
     */
    static void reset() {
        on = false;
        t = 0f;
        prevT = 0f;
        camPrev = camCur = null;
        shotsSeen = -1;
        GHOSTS.clear();
        state = State.NO_DATA;
        aim = ringCenter = null;
    }

    /**
     * Called once per client tick with the controlled unit and seat. Drives
     * the blend clock, entry/exit, the per-tick solve, the ring terrain
     * profile and the camera.
     */
    static void tick(Minecraft mc, @Nullable RemoteUnit unit, @Nullable ControlPodSeatEntity seat) {
        // Saved before any branch so blend interpolates from this tick's starting value.
        prevT = t;
        SpiderQuadMortarEntity arty = unit instanceof SpiderQuadMortarEntity s ? s : null;
        ClientLevel level = mc.level;
        // Without a mortar unit, seat, level or player the view fades out and is fully reset once
        // the clock reaches zero.
        if (arty == null || seat == null || level == null || mc.player == null) {
            on = false;
            t = Math.max(0f, t - STEP);
            if (t <= 0f) reset();
            return;
        }

        // The toggle only acts with no screen open and a live seat; switching off just clears on
        // and lets the clock fade.
        if (RemoteKeys.edge() && mc.gui.screen() == null && seat.live()) {
            if (on) on = false;
            else enter(mc, level, arty);
        }
        // A seat that stops being live forces the view off without a key press.
        if (!seat.live()) on = false;
        t = on ? Math.min(1f, t + STEP) : Math.max(0f, t - STEP);
        // Fully hidden: camera and ghosts are dropped and shotsSeen kept current, so shots fired
        // while hidden leave no ghost on re-entry; compute is skipped.
        if (t <= 0f && !on) {
            camPrev = camCur = null;
            GHOSTS.clear();
            shotsSeen = arty.lastShots;
            return;
        }

        compute(mc, level, arty);
    }

    /**
     * Turns the view on, freezes viewYaw, seeds the aim offset and clears camera and ghost state
     * so the next compute starts fresh.
     */
    private static void enter(Minecraft mc, ClientLevel level, SpiderQuadMortarEntity arty) {
        on = true;
        viewYaw = mc.player.getYRot();
        Vec3 b = arty.position();
        double yr = Math.toRadians(viewYaw);
        double ox = -Math.sin(yr) * ENTRY_FORWARD, oz = Math.cos(yr) * ENTRY_FORWARD;
        /*
         * Seed the aim point from the block the player looks at, if it lies
         * within reach; otherwise a fixed point ahead is used.
         */
        Vec3 eye = arty.remoteEye(1f);
        Vec3 look = Vec3.directionFromRotation(mc.player.getXRot(), mc.player.getYRot());
        BlockHitResult hit = level.clip(new net.minecraft.world.level.ClipContext(
                eye, eye.add(look.scale(80.0)),
                net.minecraft.world.level.ClipContext.Block.COLLIDER,
                net.minecraft.world.level.ClipContext.Fluid.NONE, arty));
        // Only the horizontal distance is checked, inclusive of both range ends; the hit's height
        // is ignored.
        if (hit.getType() == net.minecraft.world.phys.HitResult.Type.BLOCK) {
            double hx = hit.getLocation().x - b.x, hz = hit.getLocation().z - b.z;
            double d = Math.hypot(hx, hz);
            if (d >= SpiderQuadMortarRig.MIN_RANGE && d <= SpiderQuadMortarRig.MAX_RANGE) {
                ox = hx;
                oz = hz;
            }
        }
        ax = ox;
        az = oz;
        // Also clamps the fallback forward offset if it exceeds the range.
        clampReach();
        camPrev = camCur = null;
        GHOSTS.clear();
        // Baseline so a shot fired before entry spawns no ghost.
        shotsSeen = arty.lastShots;
    }

    private static void compute(Minecraft mc, ClientLevel level, SpiderQuadMortarEntity arty) {
        Vec3 b = arty.position();
        basePos = b;
        // The aim is the ground point under launcher plus offset; null leaves the state at NO_DATA
        // and the ring unset.
        aim = SpiderQuadMortarRig.groundAt(level, b.x + ax, b.z + az, arty);
        dist = Math.hypot(ax, az);
        flight = 0f;
        elev = 0f;
        ringCenter = aim;

        int newShots = arty.lastShots;
        State s = State.NO_DATA;
        if (aim != null) {
            // Yaw is aimed from the yaw pivot; the first solve uses a muzzle at the gun's current
            // elevation, then the muzzle is rebuilt at the solved elevation before the arc is
            // checked for obstruction.
            Vec3 hip = SpiderQuadMortarRig.yawPivot(b, arty.yBodyRot, 0f);
            float wantYaw = Ballistics.yawTo(hip, aim);
            Vec3 guess = SpiderQuadMortarRig.muzzlePoint(b, arty.yBodyRot, 0f, wantYaw, arty.clientGunElev);
            float[] sol = SpiderQuadMortarRig.solve(guess, aim);
            if (sol == null) {
                // The solver gives no answer both near and far; the 9-block split picks which
                // state to show.
                s = dist < 9.0 ? State.TOO_CLOSE : State.OUT_OF_RANGE;
            } else {
                // sol holds elevation and flight time in ticks; the HUD divides flight by 20 to
                // show seconds.
                float wantElev = sol[0];
                elev = sol[0];
                flight = sol[1];
                Vec3 mz = SpiderQuadMortarRig.muzzlePoint(b, arty.yBodyRot, 0f, wantYaw, sol[0]);
                Vec3 arcHit = SpiderQuadMortarRig.arcHit(level,
                        mz, Ballistics.axis(wantYaw, -sol[0]), sol[1], arty);
                // Aligned within 2 degrees of yaw and 1.2 of elevation; wrapDegrees handles the
                // seam, so 179.5 against -179.5 counts as a 1 degree gap.
                boolean aligned = Math.abs(Mth.wrapDegrees(wantYaw - arty.clientAimYaw)) < 2f
                        && Math.abs(wantElev - arty.clientGunElev) < 1.2f;
                // Branch order sets priority: blocked beats reload, reload beats slewing. When
                // blocked the ring moves to the obstruction point.
                if (arcHit != null) {
                    s = State.BLOCKED;
                    ringCenter = arcHit;
                } else if (arty.shotAge < SHOT_RELOAD) {
                    s = State.RELOAD;
                } else if (!aligned) {
                    s = State.SLEWING;
                } else {
                    s = State.READY;
                }
            }
        }
        state = s;
        // Ticks left in the reload, e.g. shot age 30 leaves 60, shown as RELOAD 3.0.
        reloadLeft = (int) Math.max(0, SHOT_RELOAD - arty.shotAge);

        if (ringCenter != null) fillRing(level, arty, ringCenter, RING_Y);

        // A change in the shot count leaves a ghost at the current ring with a cloned height
        // array; its life is the flight time truncated to ticks, or 60 when no solution exists.
        if (shotsSeen >= 0 && newShots != shotsSeen && aim != null && ringCenter != null)
            GHOSTS.add(new Ghost(ringCenter, RING_Y.clone(),
                    flight > 0f ? (int) flight : 60));
        shotsSeen = newShots;
        // Every ghost, including one just added, loses a tick here, so a ghost with total 1 is
        // removed before it is ever drawn.
        GHOSTS.removeIf(g -> --g.left <= 0);

        // view frame: focus at CENTER_K of the way from launcher to aim
        double cx = b.x + ax * CENTER_K, cz = b.z + az * CENTER_K;
        double gy = aim != null ? aim.y : b.y;
        // Height chosen so HALF_H fills half the vertical field of view at the focus; at fov 70
        // that is 34 blocks. fov is floored at 30.
        double fov = Math.max(30, mc.options.fov().get());
        double h = HALF_H / Math.tan(Math.toRadians(fov * .5));
        double yr = Math.toRadians(viewYaw);
        // Pulled back against the view direction by h / tan(PITCH) so the 82 degree pitch looks at
        // the focus; at h 34 that is about 4.8 blocks.
        double back = h / Math.tan(Math.toRadians(PITCH));
        double camX = cx + Math.sin(yr) * back;
        double camZ = cz - Math.cos(yr) * back;
        double camY = gy + h;
        Vec3 under = SpiderQuadMortarRig.groundAt(level, camX, camZ, arty);
        // Keeps at least MIN_ABOVE over the ground directly under the camera, e.g. above a hill.
        if (under != null) camY = Math.max(camY, under.y + MIN_ABOVE);
        Vec3 want = new Vec3(camX, camY, camZ);
        // Camera covers 40% of the remaining gap each tick, so 10 blocks shrinks to 6 then 3.6;
        // the first tick after a reset snaps.
        camPrev = camCur == null ? want : camCur;
        camCur = camCur == null ? want : camCur.lerp(want, 0.4);
    }

    /**
     * Samples the terrain height at the ring points around the center; the
     * last entry repeats the first to close the loop. Columns without a hit
     * keep the center's y.
     */
    private static void fillRing(ClientLevel level, SpiderQuadMortarEntity arty,
                                 Vec3 c, double[] ys) {
        // Radius 3.5 blocks, one sample every 7.5 degrees; each column is cast from 6 above to 12
        // below the center height.
        double r = 3.5;
        for (int i = 0; i < RING_N; i++) {
            double a = Math.PI * 2.0 * i / RING_N;
            double rx = c.x + Math.cos(a) * r, rz = c.z + Math.sin(a) * r;
            var hit = level.clip(new net.minecraft.world.level.ClipContext(
                    new Vec3(rx, c.y + 6, rz), new Vec3(rx, c.y - 12, rz),
                    net.minecraft.world.level.ClipContext.Block.COLLIDER,
                    net.minecraft.world.level.ClipContext.Fluid.NONE, arty));
            ys[i] = hit.getType() == net.minecraft.world.phys.HitResult.Type.MISS
                    ? c.y : hit.getLocation().y;
        }
        ys[RING_N] = ys[0];
    }

    /**
     * Text HUD of the arty view: state, distance and firing solution, time
     * left on the newest shell, and the controls line.
     */
    static void hud(GuiGraphics ctx, int w, int h) {
        Font font = Minecraft.getInstance().font;
        int cx = w / 2, y = 46;
        int ink1 = 0xff000000 | HoloTheme.themeInk1(), ink2 = 0xff000000 | HoloTheme.themeInk2();
        centered(ctx, font, "ARTY VIEW", cx, y, ink2);
        String label = state.label;
        // reloadLeft is whole ticks, shown in seconds at 20 ticks per second.
        if (state == State.RELOAD) label = "RELOAD " + tenths(reloadLeft / 20f);
        int col = 0xff000000 | colorOf(state);
        // 104x14 backdrop with the state readout inside
        ctx.fill(cx - 52, y + 10, cx + 52, y + 24, 0x8005080B);
        centered(ctx, font, label, cx, y + 13, col);
        // Only states that reached a firing solution show elevation and flight; others show
        // distance with the range hint.
        if (state == State.READY || state == State.SLEWING || state == State.RELOAD
                || state == State.BLOCKED) {
            centered(ctx, font, "DIST " + Math.round(dist) + "  ELEV " + Math.round(elev)
                    + "  FLIGHT " + tenths(flight / 20f) + " S", cx, y + 28, ink1);
        } else {
            centered(ctx, font, "DIST " + Math.round(dist) + "  RANGE 9-36", cx, y + 28, ink2);
        }
        Ghost g = null;
        // Picks the ghost with the fewest ticks left, the shell landing soonest.
        for (Ghost e : GHOSTS) if (g == null || e.left < g.left) g = e;
        if (g != null) {
            centered(ctx, font, "SHELL " + tenths(g.left / 20f) + " S", cx, y + 40, ink1);
        }
        centered(ctx, font, "MOUSE  AIM      ATTACK  FIRE", cx, h - 66, ink2 & 0xB0FFFFFF);
    }

    private static void centered(GuiGraphics ctx, Font font, String text, int cx, int y, int argb) {
        // Integer halving of the text width centres it on cx.
        ctx.drawString(font, text, cx - font.width(text) / 2, y, argb);
    }

    private static String tenths(float v) {
        // Locale.ROOT keeps the decimal point a dot whatever the user's locale.
        return String.format(java.util.Locale.ROOT, "%.1f", v);
    }
}
