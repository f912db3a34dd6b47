/*
 * Runs a timed client-side script in a singleplayer world. It counts ticks in the static `t`,
 * starts from -200, and fires each step when `t` reaches a fixed offset. Most world changes go
 * through `server()`, which queues work on the integrated server thread and finds the player there
 * by UUID. `cmd()` sends commands through that path, and `apu()` finds the summoned entity there
 * as well. The idle, walk and pilot phases follow each other by offsets, so moving one phase means
 * shifting the later ones too.
 */
package technologies.next.bots.client;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Locale;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import technologies.next.bots.CradleEntity;
import technologies.next.bots.CradleHEntity;

/**
 * Scripted client self-test for the apu: photographs it idle from a set of cameras, moves it along
 * a walk path while shooting frames, then seats the player and drives it through the input() method
 * to capture the pilot views. Screenshots go to the game directory, progress to apu-selftest.log.
 */
final class CradleHSelfTest {
    private CradleHSelfTest() {}

    /**
     * Stays null if the log file cannot be opened, so `say()` does nothing and the script still
     * runs.
     */
    private static PrintWriter log;

    /** Registers the self-test to run on every client tick. */
    static void begin() {
        // `tick` guards itself, so registering before a world is loaded is harmless.
        ClientTickEvents.END_CLIENT_TICK.register(CradleHSelfTest::tick);
    }

    private static void say(String s) { if (log != null) { log.println(s); log.flush(); } }
    /**
     * Screenshots land in the game directory with an "apu_" prefix, and the log line records the
     * current `t` so frames can be matched to script steps.
     */
    private static void shot(Minecraft mc, String n) { Screenshot.grab(mc.gameDirectory, "apu_" + n + ".png", mc.getMainRenderTarget(), m -> { }); say("SHOT " + n + " t=" + t); }
    /**
     * The UUID is read on the client thread. The lambda runs later on the server thread, where the
     * player is looked up again; a missing player skips the work, and any exception is logged as
     * ERR rather than thrown.
     */
    private static void server(Minecraft mc, Consumer<ServerPlayer> f) {
        IntegratedServer srv = mc.getSingleplayerServer();
        java.util.UUID id = mc.player.getUUID();
        srv.execute(() -> { ServerPlayer sp = srv.getPlayerList().getPlayer(id); if (sp != null) try { f.accept(sp); } catch (Throwable e) { say("ERR " + e); } });
    }
    private static void cmd(Minecraft mc, String c) {
        // Permission level 4 with suppressed output lets every script command run whatever the
        // player's status, without chat feedback.
        server(mc, sp -> sp.getServer().getCommands().performPrefixedCommand(sp.createCommandSourceStack().withPermission(4).withSuppressedOutput(), c));
    }
    private static CradleHEntity apu(ServerPlayer sp) {
        // Returns the first match in iteration order, or null. The kill command at t=0 leaves only
        // the newly summoned one.
        for (Entity e : ((ServerLevel) sp.level()).getAllEntities()) if (e instanceof CradleHEntity c) return c;
        return null;
    }
    /**
     * Starting at -200 gives a 200-tick wait after the world appears before setup begins.
     */
    private static int t = -200;
    private static boolean started;
    private static double gy, ax = 0.5, az = 20.5;
    private static boolean walking, ridden, fire;
    private static int jump;

    private static void cam(Minecraft mc, double px, double py, double pz, double lx, double ly, double lz) {
        double dx = lx - px, dy = ly - py, dz = lz - pz;
        // Turns the look vector into yaw and pitch. From {0, 3.4, 10.5} looking at height 3.0:
        // dx=0, dz=-10.5 gives yaw 180, and dy=-0.4 gives pitch about +2.2, which tilts slightly
        // down.
        float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        float pitch = (float) -Math.toDegrees(Math.atan2(dy, Math.hypot(dx, dz)));
        cmd(mc, String.format(java.util.Locale.ROOT, "tp @s %.3f %.3f %.3f %.2f %.2f", px, py, pz, yaw, pitch));
    }
    private static void aroundApu(Minecraft mc, double dx, double dy, double dz, double ly) { cam(mc, ax + dx, gy + dy, az + dz, ax, gy + ly, az); }
    private static void pilotInput(Minecraft mc) {
        // The flags are copied now because the queued task runs later, after later ticks may have
        // changed them.
        final boolean f = fire; final int j = jump;
        server(mc, sp -> { CradleHEntity c = apu(sp); if (c == null) return;
            // `getDeclaredMethod` only finds methods declared on the named class, so
            // `CradleEntity.class` is used rather than the runtime class. `setAccessible` allows
            // calling it without public access.
            try { java.lang.reflect.Method m = CradleEntity.class.getDeclaredMethod("input", Player.class, boolean.class, boolean.class, boolean.class, int.class, boolean.class);
                m.setAccessible(true); m.invoke(c, sp, f, true, false, j, false); } catch (Throwable e) { say("INPUT ERR " + e); } });
    }
    private static void look(Minecraft mc, float pitch) {
        // Setting the previous-tick pitch too keeps frame interpolation from blending from the old
        // angle.
        mc.player.setXRot(pitch); mc.player.xRotO = pitch;
        say(String.format(java.util.Locale.ROOT, "LOOK pitch=%.0f riding=%s", pitch, mc.player.getVehicle() != null));
    }

    private static void tick(Minecraft mc) {
        LocalPlayer p = mc.player;
        if (p == null || mc.level == null || mc.getSingleplayerServer() == null) return;
        if (!started) { started = true;
            // `started` is already true, so a failed open is not retried and the script carries on
            // without a log.
            try { log = new PrintWriter(new FileWriter(new File(mc.gameDirectory, "apu-selftest.log"))); } catch (Exception e) { return; }
            say("BEGIN apu selftest"); }
        t++;
        if (t < 0) return;
        if (t == 0) {
            // Rounded down to a whole block, this becomes the base height for the summon and all
            // camera positions.
            gy = Math.floor(p.getY());
            mc.options.hideGui = true;
            mc.options.setCameraType(CameraType.FIRST_PERSON);
            // Spectator mode lets the `tp`-driven camera pass through blocks.
            cmd(mc, "gamemode spectator");
            cmd(mc, "time set noon");
            cmd(mc, "weather clear");
            cmd(mc, "gamerule doDaylightCycle false");
            cmd(mc, "kill @e[type=!player]");
            say("gy=" + gy);
        }
        // Spawns at `ax`,`gy`,`az`, which is {0.5, gy, 20.5} at this point.
        if (t == 20) cmd(mc, String.format(java.util.Locale.ROOT, "summon vectorbots:cradle_h %.1f %.1f %.1f", ax, gy, az));
        if (t == 40) server(mc, sp -> { CradleHEntity c = apu(sp); say("APU server: " + (c == null ? "none" : String.format(java.util.Locale.ROOT, "%.1f,%.1f,%.1f gun=%s rounds=%d", c.getX(), c.getY(), c.getZ(), c.hasGun(), c.rounds()))); });

        // idle views: move the camera around the apu ({dx, dy, dz, look height}) and take one shot per camera
        double[][] cams = { {0, 3.4, 10.5, 3.0}, {7.5, 4.0, 7.5, 3.0}, {10.5, 3.2, 0, 3.0}, {0, 3.4, -10.5, 3.0},
                {-7.5, 4.0, -7.5, 3.0}, {-7.5, 4.0, 7.5, 3.0},
                {0, 13.0, 3.0, 3.0}, {3.2, 5.0, 5.0, 4.3}, {5.5, 1.8, 2.0, 1.6}, {3.5, 1.0, 5.0, 0.6}, {4.5, 5.0, 4.5, 4.6}, {3.0, 4.2, -5.5, 4.0}, {-5.5, 1.8, 2.0, 1.6}};
        String[] names = { "idle_front", "idle_q_fl", "idle_left", "idle_rear", "idle_q_rr", "idle_q_fr", "idle_top", "idle_cage", "idle_leg", "idle_foot", "idle_gun", "idle_back", "idle_leg_r" };
        int base = 60;
        for (int i = 0; i < cams.length; i++) {
            // Each camera gets a 24-tick slot, with the shot 14 ticks after the move. Camera 0
            // moves at 60 and shoots at 74; the last, index 12, moves at 348 and shoots at 362.
            if (t == base + i * 24) aroundApu(mc, cams[i][0], cams[i][1], cams[i][2], cams[i][3]);
            if (t == base + i * 24 + 14) shot(mc, names[i]);
        }
        // walk: push the apu along +z each tick while the camera follows
        int w0 = base + cams.length * 24 + 10;
        // With 13 cameras, `w0` = 60 + 312 + 10 = 382.
        if (t == w0) walking = true;
        if (walking && t >= w0 && t < w0 + 200) {
            // Clearing motion each tick keeps the entity's own physics from adding to the scripted
            // steps. Across 200 ticks the total shift is 9.2 blocks.
            server(mc, sp -> { CradleHEntity c = apu(sp); if (c != null) { c.setPos(c.getX(), c.getY(), c.getZ() + 0.046); c.setDeltaMovement(0, 0, 0); } });
            // The client-side copy of the position follows the same step so the camera keeps
            // aiming at the entity.
            ax = 0.5; az += 0.046;
            if (t < w0 + 100) aroundApu(mc, 14.0, 3.6, 0.0, 2.6); else aroundApu(mc, 9.0, 3.8, 11.0, 2.8);
        }
        for (int i = 0; i < 10; i++) {
            // Side shots fall at 412 to 448 and quarter shots at 492 to 528, each inside the
            // matching camera half of the walk.
            if (t == w0 + 30 + i * 4) shot(mc, String.format(Locale.ROOT, "walk_left_%02d", i));
            if (t == w0 + 110 + i * 4) shot(mc, String.format(Locale.ROOT, "walk_q_%02d", i));
        }
        // pilot views: seat the player, then fire, aim and jump through the input() method
        int r0 = w0 + 210;
        // `r0` is 592; the walk window already closed at 582, so this only clears the flag.
        if (t == r0 - 1) walking = false;
        // Creative mode replaces spectator so the player can ride. The player stands 1.5 blocks
        // behind the entity, one block up.
        if (t == r0) { cmd(mc, "gamemode creative"); cmd(mc, String.format(java.util.Locale.ROOT, "tp @s %.2f %.2f %.2f 0 0", ax, gy + 1, az - 1.5)); }
        // Passes `true` as the force flag to `startRiding`.
        if (t == r0 + 10) server(mc, sp -> { CradleHEntity c = apu(sp); if (c != null) { sp.startRiding(c, true); say("RIDE " + sp.getVehicle()); } });
        if (t == r0 + 30) { ridden = true; say("CLIENT riding=" + (mc.player.getVehicle() != null)); shot(mc, "pilot_fp_idle"); mc.options.setCameraType(CameraType.THIRD_PERSON_FRONT); }
        if (t == r0 + 38) { shot(mc, "pilot_front_seated"); mc.options.setCameraType(CameraType.FIRST_PERSON); }
        // Inputs are sent every tick from here to the end, carrying the current `fire` and `jump`
        // values.
        if (ridden && t > r0 + 30) pilotInput(mc);
        if (t == r0 + 50) fire = true;
        if (t == r0 + 54) shot(mc, "pilot_fp_fire_a");
        if (t == r0 + 57) shot(mc, "pilot_fp_fire_b");
        if (t == r0 + 60) look(mc, -40f);
        if (t == r0 + 66) shot(mc, "pilot_fp_aim_up");
        if (t == r0 + 90) { fire = false; mc.options.setCameraType(CameraType.THIRD_PERSON_BACK); look(mc, 0f); }
        if (t == r0 + 100) fire = true;
        if (t == r0 + 104) shot(mc, "pilot_tp_fire_a");
        if (t == r0 + 106) shot(mc, "pilot_tp_fire_b");
        if (t == r0 + 108) { shot(mc, "pilot_tp_fire_c"); look(mc, -40f); }
        if (t == r0 + 116) { shot(mc, "pilot_tp_fire_up"); look(mc, 25f); }
        if (t == r0 + 124) shot(mc, "pilot_tp_fire_down");
        // `jump` stays 3 from tick 722 until it resets at 742.
        if (t == r0 + 130) { fire = false; look(mc, 0f); jump = 3; mc.options.setCameraType(CameraType.THIRD_PERSON_BACK); }
        if (t == r0 + 136) shot(mc, "pilot_tp_jump_a");
        if (t == r0 + 142) shot(mc, "pilot_tp_jump_b");
        if (t == r0 + 150) { jump = 0; }
        // At `t`=782 the log is closed and the client shuts down, which ends the run.
        if (t == r0 + 190) { shot(mc, "pilot_tp_landed"); say("END"); if (log != null) log.close(); mc.stop(); }
    }
}
