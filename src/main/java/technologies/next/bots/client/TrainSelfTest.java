/*
 * Runs a scripted, tick-driven scenario in a single-player world: it builds a rail line, spawns a
 * locomotive with ten cars, moves the player's view through fixed poses and writes screenshots,
 * then stops the client. A counter t advances once per client tick and selects every action.
 * Camera and screenshot steps act on the client directly, while world changes are posted to the
 * integrated server thread through server and cmd, so they run later and in posting order.
 * Positions read on the server every other tick are published into lead and car, and the client
 * reads them to aim the camera. Setting the system property vectorbots.traintour replaces the
 * fixed sequence with the TOUR table.
 */
package technologies.next.bots.client;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.List;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import technologies.next.bots.rail.LocomotiveEntity;
import technologies.next.bots.rail.TrainCarEntity;

/**
 * Client-side visual self test for the train. Lays a short track,
 * summons a locomotive with a row of cars, moves the camera around
 * them taking screenshots, then releases the train and logs the
 * consist while it runs. Progress goes to train-selftest.log.
 */
final class TrainSelfTest {
    private TrainSelfTest() {}

    /**
     * Stays null until the first active tick opens the file; if opening fails it stays null and
     * say drops every message.
     */
    private static PrintWriter log;

    /**
     * Starts negative, so the first 240 ticks in which a player, level and integrated server all
     * exist only count down to the setup at t == 0.
     */
    private static int t = -240;
    /**
     * Guards the one-time log opening; it is set before the attempt, so a failed open is not
     * retried.
     */
    private static boolean started;
    /**
     * Block-floored player position taken at t == 0; fill, set and most camera poses are offsets
     * from it.
     */
    private static double ox, oy, oz;
    /**
     * Set at t == 40 from the locomotive found on the server; loco() resolves it back to an
     * entity.
     */
    private static java.util.UUID leadId;
    // Locomotive and car positions, captured server-side every other tick.
    private static volatile double[][] car = new double[0][]; // x,y,z,kind,face
    private static volatile double[] lead = new double[3];

    static void begin() {
        // Each call adds another listener, so calling this twice would advance t twice per tick.
        ClientTickEvents.END_CLIENT_TICK.register(TrainSelfTest::tick);
    }

    /**
     * Flushing after each line keeps the log complete even when the run ends with mc.stop().
     */
    private static void say(String s) {
        if (log != null) {
            log.println(s);
            log.flush();
        }
    }

    /**
     * The message callback is ignored, so nothing is shown in chat. The log line records the tick
     * at which the frame was grabbed.
     */
    private static void shot(Minecraft mc, String n) {
        Screenshot.grab(mc.gameDirectory, "train_" + n + ".png",
            mc.getMainRenderTarget(), m -> {});
        say("SHOT " + n + " t=" + t);
    }

    /// Runs f on the server thread with the player's server-side entity.
    private static void server(Minecraft mc, java.util.function.Consumer<ServerPlayer> f) {
        IntegratedServer srv = mc.getSingleplayerServer();
        // The UUID is read on the client thread before posting, and the task looks the player up
        // again on the server thread.
        java.util.UUID id = mc.player.getUUID();
        srv.execute(() -> {
            // If the server has no player with that UUID, f is skipped without a log line.
            ServerPlayer sp = srv.getPlayerList().getPlayer(id);
            if (sp != null) {
                // Catching Throwable keeps an error in f inside this task and records it as an ERR
                // line.
                try { f.accept(sp); } catch (Throwable e) { say("ERR " + e); e.printStackTrace(); }
            }
        });
    }

    private static void cmd(Minecraft mc, String c) {
        // Commands run as the player with permission level 4 and suppressed feedback, so @s means
        // the player and chat stays empty.
        server(mc, sp -> sp.getServer().getCommands().performPrefixedCommand(
            sp.createCommandSourceStack().withPermission(4).withSuppressedOutput(), c));
    }

    private static void fill(Minecraft mc, int x0, int y0, int z0, int x1, int y1, int z1, String block) {
        // Example: with origin (100, 64, -20), fill(mc, 0, -1, -6, 71, -1, -6, "iron_block") sends
        // "fill 100 63 -26 171 63 -26 iron_block". The casts are exact because the origin is
        // already floored.
        cmd(mc, String.format(java.util.Locale.ROOT, "fill %d %d %d %d %d %d %s",
            (int) ox + x0, (int) oy + y0, (int) oz + z0, (int) ox + x1, (int) oy + y1, (int) oz + z1, block));
    }

    private static void set(Minecraft mc, int x, int y, int z, String block) {
        cmd(mc, String.format(java.util.Locale.ROOT, "setblock %d %d %d %s",
            (int) ox + x, (int) oy + y, (int) oz + z, block));
    }

    private static void cam(Minecraft mc, double cx, double cy, double cz, double tx, double ty, double tz) {
        double dx = tx - cx, dy = ty - cy, dz = tz - cz;
        // Yaw 0 looks toward +z. Example: a target due east (dx = 1, dz = 0) gives atan2(-1, 0) =
        // -90.
        float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        // Positive pitch looks down, hence the negation. Example: a target 3 below and 3 away
        // horizontally gives -atan2(-3, 3) = 45.
        float pitch = (float) -Math.toDegrees(Math.atan2(dy, Math.hypot(dx, dz)));
        // First person makes the screenshot show exactly the view from the teleported position and
        // rotation.
        mc.options.setCameraType(CameraType.FIRST_PERSON);
        cmd(mc, String.format(java.util.Locale.ROOT, "tp @s %.2f %.2f %.2f %.1f %.1f", cx, cy, cz, yaw, pitch));
    }

    // Waypoint tour, one entry per 52 ticks from t=80:
    // (name, car index (-1 = locomotive, -3 = track origin), camera
    // offset x/y/z, aim offset x/y/z, optional mode)
    // mode: "" = shot at ph 9; "open" = UNLOAD at ph 0, shots at 20
    // and 44; "open2" = shot at ph 9; "run" = RELEASE at ph 0, shots
    // at 8 and 30
    private static final Object[][] TOUR = {
        // locomotive
        {"h01_front_low", -1, 8.0, 1.3, 3.0, 3.6, 1.3, 0.0},
        {"h02_plough_close", -1, 6.0, 1.6, 2.4, 3.6, 1.2, 0.0},
        {"h03_front_top", -1, 6.0, 6.0, 2.0, 2.0, 1.8, 0.0},
        {"h04_side_near", -1, 0.3, 2.6, 9.0, 0.0, 1.9, 0.0},
        {"h05_side_far", -1, 0.3, 2.6, -9.0, 0.0, 1.9, 0.0},
        {"h06_cab_close", -1, -1.0, 2.6, 4.5, -1.3, 2.1, 0.0},
        {"h07_roof", -1, -1.0, 7.0, 3.0, -0.5, 2.8, 0.0},
        {"h08_rear_high", -1, -9.0, 5.0, 5.0, -2.5, 2.0, 0.0},
        {"h09_bogie_low", -1, 2.5, 0.6, 4.0, 2.5, 0.5, 0.0},
        {"h10_gun_close", -1, 1.5, 4.4, 3.0, -0.25, 3.8, 0.0},
        {"h11_front_face", -1, 9.5, 2.0, 0.0, 3.6, 1.6, 0.0},
        {"h12_plough_side", -1, 4.4, 1.2, 6.0, 3.2, 1.2, 0.0},
        {"h13_plough_under", -1, 8.0, 0.35, 2.0, 3.6, 0.6, 0.0},
        {"h14_head_bogie", -1, 0.9375, 0.5, 4.0, 0.9375, 0.35, 0.0},
        // first car (kind 0)
        {"c01_side_near", 0, 0.0, 2.5, 8.5, 0.0, 1.9, 0.0},
        {"c02_side_far", 0, 0.0, 2.5, -8.5, 0.0, 1.9, 0.0},
        {"c03_top", 0, 0.0, 8.0, 2.5, 0.0, 2.5, 0.0},
        {"c04_end_obl", 0, 6.0, 4.0, 5.0, 3.5, 2.0, 0.0},
        {"c05_door_close", 0, 0.0, 2.0, 3.6, 0.0, 2.0, 0.0},
        {"c06_under", 0, 0.0, 0.5, 6.0, 0.0, 0.9, 0.0},
        {"c06b_end_rear", 0, -6.0, 3.5, 4.5, -3.5, 2.0, 0.0},
        {"c06c_bogie", 0, 2.0, 0.5, 4.0, 2.0, 0.35, 0.0},
        {"c06d_coupler", 0, -3.75, 1.3, 3.2, -3.75, 0.85, 0.0},
        {"c06e_coupler_top", 0, -3.75, 4.0, 1.0, -3.75, 0.85, 0.0},
        // first car unloaded
        {"c07_open_a", 0, 0.0, 2.5, 8.0, 0.0, 1.8, 0.0, "open"},
        {"c08_open_b", 0, 0.0, 1.5, 4.5, 0.0, 1.6, 0.0, "open2"},
        {"c09_open_top", 0, 0.0, 7.0, 4.0, 0.0, 1.5, 0.0, "open2"},
        {"c10_open_far", 0, 0.0, 2.5, -8.0, 0.0, 1.8, 0.0, "open2"},
        // car 3 (kind 1)
        {"g01_side_near", 3, 0.0, 3.0, 8.5, 0.0, 2.3, 0.0},
        {"g02_side_far", 3, 0.0, 3.0, -8.5, 0.0, 2.3, 0.0},
        {"g03_top", 3, 0.0, 9.0, 3.0, 0.0, 3.0, 0.0},
        {"g04_well_close", 3, 2.5, 2.5, 5.0, 0.0, 2.0, 0.0},
        {"g05_nest_close", 3, 2.0, 5.5, 3.5, 2.0, 3.8, 0.0},
        {"g06_end_obl", 3, 6.0, 4.5, 4.5, 3.0, 2.0, 0.0},
        {"g07_front_low", 3, 1.0, 0.8, 5.5, 0.0, 2.0, 0.0},
        {"g08_nest_side", 3, 0.0, 4.2, 4.0, 0.0, 3.9, 0.0},
        // car 9 (kind 2)
        {"t01_side_near", 9, 0.0, 2.8, 8.5, 0.0, 2.0, 0.0},
        {"t02_side_far", 9, 0.0, 2.8, -8.5, 0.0, 2.0, 0.0},
        {"t03_rear", 9, -9.0, 3.0, 4.0, -3.0, 2.0, 0.0},
        {"t04_top", 9, 0.0, 9.0, 3.0, 0.0, 2.5, 0.0},
        {"t05_rear_close", 9, -6.2, 2.2, 2.5, -3.0, 2.0, 0.0},
        {"t06_front_obl", 9, 6.5, 3.2, 4.5, 3.0, 2.2, 0.0},
        {"t07_gun_side", 9, 1.5, 4.0, 4.5, 1.5, 3.8, 0.0},
        // more locomotive views
        {"h15_plough_3q", -1, 6.5, 2.4, 6.0, 3.8, 1.2, 0.0},
        {"h16_plough_top", -1, 4.0, 6.5, 2.0, 3.6, 1.5, 0.0},
        {"h17_cab_inside", -1, -2.2, 2.7, 0.0, 3.0, 2.5, 0.0},
        {"h18_plough_low_side", -1, 4.5, 0.5, 5.0, 3.6, 0.9, 0.0},
        // more first-car views
        {"c11_hinge_close", 0, 2.5, 3.6, 3.4, 0.0, 2.7, 1.6},
        {"c12_ramp_join", 0, 2.5, 0.9, 5.5, 0.0, 1.1, 2.0, "open2"},
        {"c13_door_open_end", 0, 8.0, 2.0, 0.0, 0.0, 2.0, 0.0, "open2"},
        {"c14_far_door_close", 0, 0.0, 2.0, -4.0, 0.0, 1.9, -1.4},
        {"g09_roof_deck", 3, 2.5, 5.0, 3.0, 0.0, 3.3, 0.0},
        {"g10_well_far", 3, -2.0, 2.2, -5.0, 0.0, 1.9, 0.0},
        {"t08_lamp_close", 9, -5.5, 2.0, 2.5, -3.1, 1.6, 1.3},
        {"t09_roof", 9, 3.0, 5.0, 3.5, -0.5, 3.0, 0.0},
        // whole train
        {"w01_whole", -3, 28.0, 14.0, 56.0, 28.0, 1.5, 0.0},
        {"w02_whole_obl", -1, 10.0, 9.0, 18.0, -26.0, 1.5, 0.0},
        // released and running
        {"r01_run_side", -1, 0.0, 2.6, 12.0, 0.0, 1.9, 0.0, "run"},
};
    /**
     * Centre line of the east-west rails: block row z offset -6 spans oz-6 to oz-5, so its centre
     * is oz-5.5.
     */
    private static double zl0() { return oz - 5.5; }

    private static LocomotiveEntity loco(ServerLevel w) {
        // Returns null if no locomotive has been found yet, or the UUID no longer resolves to a
        // LocomotiveEntity in this level; every caller then returns without acting.
        return leadId != null && w.getEntity(leadId) instanceof LocomotiveEntity l ? l : null;
    }

    /**
     * An index below zero selects the locomotive. Unlike the tour, the y offset and aim height are
     * relative to the entity's own y, not oy.
     */
    private static void camCar(Minecraft mc, int i, double ox2, double oy2, double oz2, double up) {
        double[] c = i < 0 ? lead : car[i];
        cam(mc, c[0] + ox2, c[1] + oy2, c[2] + oz2, c[0], c[1] + up, c[2]);
    }

    private static void tick(Minecraft mc) {
        LocalPlayer p = mc.player;
        // Until a player, a level and an integrated server exist, the tick does nothing and t does
        // not advance.
        if (p == null || mc.level == null || mc.getSingleplayerServer() == null) return;
        if (!started) {
            started = true;
            try {
                log = new PrintWriter(new FileWriter(new File(mc.gameDirectory, "train-selftest.log")));
            } catch (Exception e) {
                // This tick ends here, but started is already true, so later ticks run the script
                // with logging silently off.
                return;
            }
            say("BEGIN train selftest");
        }
        t++;
        // Countdown phase: nothing below runs while t is negative.
        if (t < 0) return;

        if (t == 0) {
            ox = Math.floor(p.getX());
            oy = Math.floor(p.getY());
            oz = Math.floor(p.getZ());
            say("ORIGIN " + ox + " " + oy + " " + oz);
            // Hides the HUD so screenshots show only the world.
            mc.options.hideGui = true;
            cmd(mc, "gamemode creative");
            cmd(mc, "time set noon");
            cmd(mc, "weather clear");
            cmd(mc, "gamerule doDaylightCycle false");
            cmd(mc, "gamerule doMobSpawning false");
            cmd(mc, "gamerule mobGriefing false");
            // clear the area
            fill(mc, -10, 0, -50, 100, 12, 20, "air");
            // east-west line, a corner, then a north-south line ending at a plank stack
            fill(mc, 0, -1, -6, 71, -1, -6, "iron_block");
            // Rails for x offsets 0 to 70 on row z -6. The corner block at x 71 joins them to the
            // north-south leg.
            fill(mc, 0, 0, -6, 70, 0, -6, "rail[shape=east_west]");
            set(mc, 71, 0, -6, "rail[shape=north_west]");
            // Iron and rails for the north-south leg at x 71, from z -7 to -35, ending at a
            // two-plank stack at z -36.
            fill(mc, 71, -1, -36, 71, -1, -7, "iron_block");
            fill(mc, 71, 0, -35, 71, 0, -7, "rail[shape=north_south]");
            set(mc, 71, 0, -36, "oak_planks");
            set(mc, 71, 1, -36, "oak_planks");
            // Stone floor in three slabs. None of the three ranges covers the iron rows at z
            // offset -6 or x offset 71.
            fill(mc, -10, -1, -50, 100, -1, -37, "stone");
            fill(mc, -10, -1, -5, 70, -1, 20, "stone");
            fill(mc, -10, -1, -50, 70, -1, -7, "stone");
            // Repeats the earlier iron fills with the same ranges.
            fill(mc, 0, -1, -6, 71, -1, -6, "iron_block");
            fill(mc, 71, -1, -36, 71, -1, -7, "iron_block");
        }
        // Spectator mode from t == 10 lets the camera be teleported against or inside geometry.
        if (t == 10) cmd(mc, "gamemode spectator");

        if (t == 20) {
            // Placed at x offset 64.5 on the rail centre line, with a Halted flag set; the run
            // sections later call release().
            cmd(mc, String.format(java.util.Locale.ROOT,
                "summon vectorbots:locomotive %.2f %.4f %.2f {Mode:1,Halted:1b,Power:20000,Hx:1.0d,Hz:0.0d}",
                ox + 64.5, oy + 0.0625, oz - 5.5));
        }
        if (t == 40) {
            server(mc, sp -> {
                ServerLevel w = sp.serverLevel();
                // Searches 300 blocks around the player. With several locomotives in range, each
                // gets ten cars and leadId keeps the last one found.
                for (LocomotiveEntity l : w.getEntitiesOfClass(LocomotiveEntity.class,
                        sp.getBoundingBox().inflate(300), e -> true)) {
                    leadId = l.getUUID();
                    l.setHeading(1, 0);
                    // Ten cars: indices 3 and 7 are kind 1, index 9 is kind 2, the rest kind 0.
                    // The tour's car indices 0, 3 and 9 pick one car of each kind.
                    int[] kinds = { 0, 0, 0, 1, 0, 0, 0, 1, 0, 2 };
                    for (int kind : kinds) {
                        var added = l.addCar(w, kind);
                        say("ADD kind=" + kind + " -> " + (added == null ? "null" : "ok"));
                    }
                    // load the first kind-0 car
                    boolean first = true;
                    // The first flag limits loading to the first kind-0 car in l.cars order, which
                    // receives both cargo ids.
                    for (var cc : l.cars(w)) if (cc.kind() == 0 && first) {
                        cc.loadCargo("vectorbots:spider_quad");
                        cc.loadCargo("vectorbots:spider_quad_mortar");
                        first = false;
                    }
                }
            });
        }

        // Captures from t == 46 on every even tick, on the server thread.
        if (t >= 45 && (t % 2 == 0)) server(mc, sp -> {
            ServerLevel w = sp.serverLevel();
            LocomotiveEntity l = loco(w);
            if (l == null) return;
            lead = new double[] { l.getX(), l.getY(), l.getZ() };
            List<TrainCarEntity> cs = l.cars(w);
            // Index i matches the order of l.cars. Each row holds x, y, z, kind and faceTarget as
            // doubles.
            double[][] a = new double[cs.size()][];
            for (int i = 0; i < a.length; i++) a[i] = new double[] {
                cs.get(i).getX(), cs.get(i).getY(), cs.get(i).getZ(),
                cs.get(i).kind(), cs.get(i).faceTarget() };
            car = a;
        });
        // Logs the consist once; positions are offsets from the origin.
        if (t == 70) {
            StringBuilder sb = new StringBuilder("CARS ");
            for (double[] c : car) sb.append(String.format(java.util.Locale.ROOT,
                "[k%d x=%.2f z=%.2f face=%.0f] ", (int) c[3], c[0] - ox, c[2] - oz, c[4]));
            say(sb + " LEAD x=" + (lead[0] - ox));
        }

        // ---- waypoint tour ----
        if (System.getProperty("vectorbots.traintour") != null) {
            int per = 52;
            // Example: t = 185 gives k = 105 / 52 = 2 and ph = 1. Before t = 80 the division
            // truncates toward zero (t = 50 gives k = 0, ph = -30), which is why the next test
            // also requires t >= 80.
            int k = (t - 80) / per, ph = (t - 80) % per;
            if (t >= 80 && k < TOUR.length) {
            Object[] r = TOUR[k];
            int ci = (int) r[1];
            // Index -3 aims relative to the origin x and the rail centre z. The y of c is unused
            // because both heights below are offsets from oy.
            double[] c = ci == -3 ? new double[] { ox, 0, zl0() } : (ci < 0 ? lead : car[ci]);
            // Only rows with nine entries carry a mode; the others act as "".
            String mode = r.length > 8 ? (String) r[8] : "";
            // Side effects and the camera move happen at phase 0. Shots come several ticks later,
            // after the teleport sent through the server has reached the client.
            if (ph == 0) {
                if (mode.equals("open")) server(mc, sp -> {
                    ServerLevel w = sp.serverLevel();
                    LocomotiveEntity l = loco(w);
                    if (l == null) return;
                    // Unloads only the first kind-0 car and logs what unload returns.
                    for (var cc : l.cars(w)) if (cc.kind() == 0) {
                        say("UNLOAD " + cc.unload(true));
                        break;
                    }
                });
                if (mode.equals("run")) server(mc, sp -> {
                    LocomotiveEntity l = loco(sp.serverLevel());
                    if (l == null) return;
                    l.release();
                    say("RELEASE");
                });
                cam(mc, c[0] + (double) r[2], oy + (double) r[3], c[2] + (double) r[4],
                    c[0] + (double) r[5], oy + (double) r[6], c[2] + (double) r[7]);
            }
            if (mode.equals("open") || mode.equals("open2")) {
                if (ph == 20 && mode.equals("open")) shot(mc, (String) r[0] + "_early");
                // Example: an "open" row shoots at ph 20 with suffix _early and again at ph 44; an
                // "open2" row shoots once at ph 9.
                if (ph == (mode.equals("open") ? 44 : 9)) shot(mc, (String) r[0]);
            } else if (mode.equals("run")) {
                if (ph == 8 || ph == 30) shot(mc, (String) r[0] + "_" + ph);
            } else if (ph == 9) shot(mc, (String) r[0]);
            }
            // TOUR has 58 rows, so the tour ends at t = 80 + 58 * 52 + 5 = 3101, five ticks after
            // the last row's span.
            if (t >= 80 + TOUR.length * per + 5) { say("END"); mc.stop(); }
            // Returning here keeps the fixed sequence below from running while the tour is active.
            return;
        }
        // Same value as zl0().
        double zl = oz - 5.5;

        // whole-train frame
        if (t == 80) cam(mc, ox + 36.0, oy + 11.0, zl + 50.0, ox + 36.0, oy + 1.5, zl);
        // Each shot follows its camera move by 12 to 20 ticks.
        if (t == 100) shot(mc, "01_whole");

        // locomotive close-ups
        if (t == 110) cam(mc, lead[0] + 9.0, oy + 2.4, zl + 7.5, lead[0] + 0.5, oy + 1.7, zl);
        if (t == 130) shot(mc, "02_head_front");
        if (t == 135) cam(mc, lead[0] + 0.3, oy + 2.8, zl + 11.0, lead[0], oy + 1.9, zl);
        if (t == 150) shot(mc, "03_head_side");
        if (t == 155) cam(mc, lead[0] - 7.5, oy + 8.0, zl + 7.0, lead[0] + 0.5, oy + 2.2, zl);
        if (t == 170) shot(mc, "04_head_top");
        if (t == 175) cam(mc, lead[0] + 8.5, oy + 1.7, zl + 0.3, lead[0] + 2.0, oy + 1.3, zl);
        if (t == 190) shot(mc, "05_head_plough");

        // first car: closed, then unloaded
        if (t == 195) camCar(mc, 0, 1.5, 3.4, 12.5, 1.9);
        if (t == 210) shot(mc, "06_cargo_closed");
        if (t == 215) {
            server(mc, sp -> {
                ServerLevel w = sp.serverLevel();
                LocomotiveEntity l = loco(w);
                if (l == null) return;
                // Same unload as the tour's "open" mode: only the first kind-0 car.
                for (var cc : l.cars(w)) if (cc.kind() == 0) {
                    say("UNLOAD " + cc.unload(true));
                    break;
                }
            });
            camCar(mc, 0, 2.0, 3.8, 10.5, 1.7);
        }
        // These shots come 30 and 55 ticks after the unload was posted.
        if (t == 245) shot(mc, "07_cargo_open_a");
        if (t == 270) shot(mc, "08_cargo_open_b");
        if (t == 275) camCar(mc, 0, 7.0, 4.5, 8.0, 1.5);
        if (t == 290) shot(mc, "09_cargo_open_top");

        // car 3
        if (t == 295) camCar(mc, 3, 8.5, 4.5, 9.5, 2.3);
        if (t == 310) shot(mc, "10_gun_car");
        if (t == 315) camCar(mc, 3, 0.2, 5.0, 8.0, 2.0);
        if (t == 330) shot(mc, "11_gun_car_low");
        // car 6, rear then front
        if (t == 335) camCar(mc, 6, -8.5, 4.2, 8.5, 1.9);
        if (t == 350) shot(mc, "12_tail_rear");
        if (t == 355) camCar(mc, 6, 6.5, 3.2, 6.5, 2.2);
        if (t == 370) shot(mc, "13_tail_front");

        // plough and cab door close-ups
        if (t == 372) cam(mc, lead[0] + 8.0, oy + 1.9, zl + 5.5,
            lead[0] + 3.2, oy + 1.2, zl);
        if (t == 384) shot(mc, "15_plough_34");
        if (t == 386) cam(mc, lead[0] - 2.0, oy + 2.6, zl + 7.0,
            lead[0] - 1.2, oy + 1.9, zl);
        if (t == 398) shot(mc, "16_cab_door");

        // two husks beside the train as targets, a shot every 6 ticks
        if (t == 400) {
            // Husks stand at floor height oy, 12 blocks toward -z from car 3 and 11 toward -z and
            // 6 toward -x from car 6. Their positions come from the latest car snapshot.
            cmd(mc, String.format(java.util.Locale.ROOT,
                "summon husk %.2f %.2f %.2f {NoAI:1b,PersistenceRequired:1b,Silent:1b}",
                car[3][0], oy, car[3][2] - 12.0));
            cmd(mc, String.format(java.util.Locale.ROOT,
                "summon husk %.2f %.2f %.2f {NoAI:1b,PersistenceRequired:1b,Silent:1b}",
                car[6][0] - 6.0, oy, car[6][2] - 11.0));
            camCar(mc, 3, 5.5, 5.0, 7.5, 3.2);
        }
        // Multiples of 6 from 412 to 450 give seven shots: 414, 420, 426, 432, 438, 444 and 450.
        if (t >= 412 && t <= 450 && t % 6 == 0) shot(mc, "14_fire_" + t);

        // ---- run: release the train and log the consist while it moves ----
        if (t == 470) {
            // The husks are removed before the train is released.
            cmd(mc, "kill @e[type=husk]");
            server(mc, sp -> {
                LocomotiveEntity l = loco(sp.serverLevel());
                if (l == null) return;
                l.release();
                say("RELEASE");
            });
            // Example: the camera is 4 west of and 34 above its target, giving yaw -90 and pitch
            // about 83, an almost vertical view of the track near x offset 62.
            cam(mc, ox + 58.0, oy + 34.0, oz - 15.0, ox + 62.0, oy + 0.0, oz - 15.0);
        }
        if (t >= 480 && t < 1100 && t % 20 == 0) server(mc, sp -> {
            ServerLevel w = sp.serverLevel();
            LocomotiveEntity l = loco(w);
            if (l == null) return;
            // positions, facings, and each car's gap to the one ahead
            StringBuilder sb = new StringBuilder(String.format(java.util.Locale.ROOT,
                "RUN lead x=%.1f z=%.1f mode=%d halted=%b | ",
                l.getX() - ox, l.getZ() - oz, l.mode(), l.isHalted()));
            // Prev starts at the locomotive, so the first gap is locomotive-to-first-car. Each
            // later gap measures a car against the car before it in l.cars order.
            double[] prev = { l.getX(), l.getZ() };
            double plen = 4.0;
            for (var c1 : l.cars(w)) {
                // Horizontal centre distance only; the y difference is ignored.
                double gap = Math.hypot(c1.getX() - prev[0], c1.getZ() - prev[1]);
                sb.append(String.format(java.util.Locale.ROOT,
                    "k%d(%.1f,%.1f f%.0f g%.2f) ", c1.kind(),
                    c1.getX() - ox, c1.getZ() - oz, c1.faceTarget(), gap));
                prev = new double[] { c1.getX(), c1.getZ() };
            }
            say(sb.toString());
        });
        // Run shots taken while the train moves, up to just before the corner views.
        if (t == 560 || t == 620 || t == 680 || t == 740 || t == 820)
            shot(mc, "20_run_" + t);
        // corner views
        if (t == 825) cam(mc, ox + 82.0, oy + 10.0, oz - 3.0, ox + 70.0, oy + 1.5, oz - 12.0);
        if (t == 840) shot(mc, "21_corner_oblique");
        // Top-down view of the north-south leg near z offset -18, aimed half a block off the
        // camera so the pitch stays just under 90.
        if (t == 845) cam(mc, ox + 70.0, oy + 30.0, oz - 18.0, ox + 70.5, oy + 0.0, oz - 18.5);
        if (t == 860) shot(mc, "22_corner_top");
        // Stops the client, ending the fixed sequence; the log was flushed after every line.
        if (t == 880) { say("END"); mc.stop(); }
    }
}
