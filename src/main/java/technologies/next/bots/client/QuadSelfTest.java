/*
 * Runs a scripted test from the client tick loop: a counter `t` starts at -300 and advances once
 * per usable client tick, and fixed values of `t` trigger commands, block placement, screenshots
 * and log lines. Client-side work such as the camera, screenshots and rendered entity lists runs
 * directly, while world changes are queued onto the integrated server thread through `server()`.
 * The static fields `shells`, `mortarId` and `artyDrive` carry data between those server callbacks
 * across ticks. With `vectorbots.quadsable` set, the sub-level branch runs and stops the client at
 * t=280; otherwise the mortar firing scenario runs and stops it at t=1100.
 */
package technologies.next.bots.client;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;

/**
 * Quad self-test scripted over client ticks: summons the quad units, builds a stone deck for the
 * mortar with husk targets, and writes screenshots plus entity telemetry to quad-selftest.log in
 * the game directory.
 */
final class QuadSelfTest {
    /**
     * Holds only static state and methods, so it is never instantiated.
     */
    private QuadSelfTest() {
    }

    /**
     * Stays null until the first tick that has a player, a level and an integrated server; if
     * opening the file fails it stays null and `say()` silently drops every line.
     */
    private static java.io.PrintWriter log;

    /**
     * Starts at -300, so the t=0 setup happens on the 300th usable tick. Ticks without a world do
     * not count.
     */
    private static int t = -300;
    /**
     * Ensures the log is opened at most once, even when that attempt fails.
     */
    private static boolean started;
    /**
     * Holds the previous sample of shell id to {x, y, z, age, vertical speed}. It is only read and
     * written inside `server()` callbacks, so only the server thread touches it.
     */
    private static final java.util.Map<Integer, double[]> shells = new java.util.HashMap<>();
    // -Dvectorbots.quadsable builds a deck, summons the three units onto it and assembles it as a
    // Sable sub-level instead of running the mortar test.
    private static final boolean SABLE =
        System.getProperty("vectorbots.quadsable") != null;
    /**
     * Stays -1 until the sampling loop from t=110 sees a mortar. The t=560 step looks the mortar
     * up by this id.
     */
    private static int mortarId = -1;
    // Deck height above the player's ground level (-Dvectorbots.quadh).
    private static final int H = Integer.getInteger("vectorbots.quadh", 30);
    /**
     * Assigned inside the t=560 server callback. The client-side null check gates the feed loop on
     * it.
     */
    private static technologies.next.bots.RemoteDrive artyDrive;

    /**
     * Call once only: each extra registration would run `tick` again in the same client tick and
     * advance `t` faster.
     */
    static void begin() {
        ClientTickEvents.END_CLIENT_TICK.register(QuadSelfTest::tick);
    }

    /**
     * Flushes after every line so the log is complete even when the run ends through `mc.stop()`.
     */
    private static void say(String s) {
        if (log != null) {
            log.println(s);
            log.flush();
        }
    }

    /**
     * The result consumer is empty, so only the SHOT line records that a capture was requested.
     */
    private static void shot(Minecraft mc, String n) {
        net.minecraft.client.Screenshot.grab(mc.gameDirectory, "quad_" + n + ".png", mc.getMainRenderTarget(), m -> {
        });
        say("SHOT " + n + " t=" + t);
    }

    /**
     * Captures the player's UUID on the client thread and resolves the server player again on the
     * server thread. If the player is gone, the task does nothing; any exception becomes an ERR
     * log line instead of escaping the server task.
     */
    private static void server(Minecraft mc, java.util.function.Consumer<net.minecraft.server.level.ServerPlayer> f) {
        var srv = mc.getSingleplayerServer();
        var id = mc.player.getUUID();
        srv.execute(() -> {
            var sp = srv.getPlayerList().getPlayer(id);
            if (sp == null) {
                return;
            }
            try {
                f.accept(sp);
            } catch (Throwable e) {
                say("ERR " + e);
            }
        });
    }

    private static void cmd(Minecraft mc, String c) {
        server(mc, sp -> sp.getServer().getCommands().performPrefixedCommand(
            sp.createCommandSourceStack().withPermission(4).withSuppressedOutput(), c));
    }

    private static void tick(Minecraft mc) {
        var p = mc.player;
        // Ticks before a singleplayer world is loaded return here without advancing `t`.
        if (p == null || mc.level == null || mc.getSingleplayerServer() == null) {
            return;
        }
        if (!started) {
            started = true;
            try {
                // `FileWriter` without append truncates the previous run's log. On failure
                // `started` stays true, so there is no retry.
                log = new java.io.PrintWriter(new java.io.FileWriter(new java.io.File(mc.gameDirectory, "quad-selftest.log")));
            } catch (Exception e) {
                return;
            }
            say("BEGIN quad selftest H=" + H);
        }
        t++;
        if (t < 0) {
            return;
        }

        // One-time setup: hide the HUD for screenshots, fix time and weather, put the player at x
        // 0, z 0 facing yaw 0 (towards +Z) with pitch 5, keeping the current height, and remove
        // every non-player entity.
        if (t == 0) {
            mc.options.hideGui = true;
            cmd(mc, "gamemode creative");
            cmd(mc, "time set noon");
            cmd(mc, "weather clear");
            cmd(mc, "gamerule doDaylightCycle false");
            cmd(mc, "tp @s 0 ~ 0 0 5");
            cmd(mc, "kill @e[type=!player]");
        }
        if (t == 20) {
            // The three units are lined up at x -4, 0 and 4, a few blocks along +Z, in front of
            // the camera set at t=0.
            cmd(mc, "summon vectorbots:cradle -4 ~ 7");
            cmd(mc, "summon vectorbots:spider_quad 0 ~ 8");
            cmd(mc, "summon vectorbots:spider_quad_mortar 4 ~ 7");
        }
        if (t == 60) {
            mc.options.setCameraType(net.minecraft.client.CameraType.FIRST_PERSON);
            say("RENDER " + mc.levelRenderer.getEntityStatistics() + " entities=" + mc.level.getEntityCount());
            shot(mc, "lineup");
        }
        if (t == 70) {
            // Log where the client has quad/cradle entities.
            var ents = new StringBuilder();
            for (var e : mc.level.entitiesForRendering()) {
                // Matches by substring of the type's short name, so both `spider_quad` and
                // `spider_quad_mortar` match "quad".
                if (e.getType().toShortString().contains("quad") || e.getType().toShortString().contains("cradle")) {
                    ents.append(e.getType().toShortString()).append('@')
                        .append(String.format(java.util.Locale.ROOT, "%.1f,%.1f,%.1f ", e.getX(), e.getY(), e.getZ()));
                }
            }
            say("CLIENT_ENTITIES " + ents);
        }

        // This branch always returns at its end, so the mortar scenario below never runs in
        // sub-level mode.
        if (SABLE) {
            if (t == 80) {
                cmd(mc, "kill @e[type=!player]");
            }
            if (t == 90) {
                server(mc, sp -> {
                    var w = (net.minecraft.server.level.ServerLevel) sp.level();
                    int gy = sp.blockPosition().getY();
                    // Fills a 13x7 stone layer (x 0..12, z 20..26) at gy+8. The units stand on it
                    // at gy+9 along the middle row z=23.
                    for (int x = 0; x <= 12; x++) {
                        for (int z = 20; z <= 26; z++) {
                            w.setBlockAndUpdate(new net.minecraft.core.BlockPos(x, gy + 8, z),
                                net.minecraft.world.level.block.Blocks.STONE.defaultBlockState());
                        }
                    }
                    for (String c : new String[]{
                        "vectorbots:cradle 3 " + (gy + 9) + " 23",
                        "vectorbots:spider_quad 7 " + (gy + 9) + " 23",
                        "vectorbots:spider_quad_mortar 10 " + (gy + 9) + " 23"}) {
                        sp.getServer().getCommands().performPrefixedCommand(
                            sp.createCommandSourceStack().withPermission(4).withSuppressedOutput(), "summon " + c);
                    }
                    say("SUBPLATFORM gy=" + gy);
                });
            }
            if (t == 110) {
                // Assemble the deck with the units on it into a Sable sub-level.
                server(mc, sp -> {
                    int gy = sp.blockPosition().getY();
                    try {
                        // The area matches the t=90 deck bounds only while the player's ground
                        // height is unchanged, because `gy` is read again here. Calling the
                        // dispatcher directly puts its integer result or any thrown exception in
                        // the log.
                        int r = sp.getServer().getCommands().getDispatcher().execute(
                            "sable assemble area 0 " + (gy + 8) + " 20 12 " + (gy + 8) + " 26",
                            sp.createCommandSourceStack().withPermission(4).withSuppressedOutput());
                        say("SABLE assemble result=" + r);
                    } catch (Throwable e) {
                        say("SABLE assemble ERR " + e);
                    }
                });
            }
            if (t == 150) {
                server(mc, sp -> {
                    int n = 0;
                    var sb = new StringBuilder();
                    for (var e : ((net.minecraft.server.level.ServerLevel) sp.level()).getAllEntities()) {
                        var nm = e.getType().toShortString();
                        if (nm.contains("quad") || nm.contains("cradle")) {
                            sb.append(String.format(java.util.Locale.ROOT, "%s@%.1f,%.1f,%.1f ", nm, e.getX(), e.getY(), e.getZ()));
                            n++;
                        }
                    }
                    say("SERVER_ENTITIES n=" + n + " " + sb);
                    sp.blockPosition().getY();
                });
                // Moves the player to a fixed absolute position with yaw 0 and pitch 8 before the
                // t=200 capture.
                cmd(mc, "tp @s 6.5 -50 13 0 8");
            }
            if (t == 200) {
                say("RENDER " + mc.levelRenderer.getEntityStatistics());
                var cb = new StringBuilder();
                for (var e : mc.level.entitiesForRendering()) {
                    var nm = e.getType().toShortString();
                    if (nm.contains("quad") || nm.contains("cradle")) {
                        cb.append(String.format(java.util.Locale.ROOT, "%s@%.1f,%.1f,%.1f ", nm, e.getX(), e.getY(), e.getZ()));
                    }
                }
                // Adds the camera position so the logged entity coordinates can be compared with
                // the viewpoint of the screenshot.
                say("CLIENT_SUB_ENTITIES " + cb + " cam=" + mc.gameRenderer.getMainCamera().getPosition());
                shot(mc, "sublevel");
            }
            if (t == 230) {
                cmd(mc, "tp @s 6.5 -50 8 0 12");
            }
            // Closes the log before stopping the client so the END line is written.
            if (t == 280) {
                say("RENDER2 " + mc.levelRenderer.getEntityStatistics());
                shot(mc, "sublevel2");
                say("END");
                if (log != null) log.close();
                mc.stop();
            }
            return;
        }

        // Clears the lineup units before the platform scenario is built.
        if (t == 90) {
            cmd(mc, "kill @e[type=!player]");
        }
        if (t == 100) {
            server(mc, sp -> {
                var w = (net.minecraft.server.level.ServerLevel) sp.level();
                int gy = sp.blockPosition().getY();
                // The deck spans x 37..43 and z -3..3 around (40, 0).
                int px = 40;
                int pz = 0;
                // 7x7 stone deck H blocks above the ground, centred on (px, pz).
                for (int x = px - 3; x <= px + 3; x++) {
                    for (int z = pz - 3; z <= pz + 3; z++) {
                        w.setBlockAndUpdate(new net.minecraft.core.BlockPos(x, gy + H - 1, z),
                            net.minecraft.world.level.block.Blocks.STONE.defaultBlockState());
                    }
                }
                say("PLATFORM gy=" + gy + " deck y=" + (gy + H - 1));
                // Mortar on the deck surface, facing +X.
                sp.getServer().getCommands().performPrefixedCommand(
                    sp.createCommandSourceStack().withPermission(4).withSuppressedOutput(),
                    "summon vectorbots:spider_quad_mortar " + (px + 2.5) + " " + (gy + H) + " " + (pz + 0.5) + " {Rotation:[-90f,0f]}");
                // Stationary husk targets on the ground along +X.
                for (int[] hz : new int[][]{{px + 14, 0}, {px + 18, 3}, {px + 22, -3}}) {
                    sp.getServer().getCommands().performPrefixedCommand(
                        sp.createCommandSourceStack().withPermission(4).withSuppressedOutput(),
                        "summon minecraft:husk " + (hz[0] + 0.5) + " " + gy + " " + (hz[1] + 0.5) + " {NoAI:1b,PersistenceRequired:1b}");
                }
            });
            // Places the player at x 36, just behind the deck edge at 37, facing +X (yaw -90) with
            // pitch -5 for the t=400 capture.
            cmd(mc, "tp @s 36 ~ 0 -90 -5");
        }
        if (t == 400) {
            shot(mc, "platform_view");
        }

        // Every 2 ticks: log shells that appeared or vanished, remember the mortar's id, and every
        // 40 ticks log husk health and the mortar state.
        if (t >= 110 && t % 2 == 0) {
            // The callback runs later on the server thread while `t` keeps changing, so the
            // 40-tick check uses this copy.
            final int tt = t;
            server(mc, sp -> {
                var w = (net.minecraft.server.level.ServerLevel) sp.level();
                var now = new java.util.HashMap<Integer, double[]>();
                for (var e : w.getAllEntities()) {
                    if (e instanceof technologies.next.bots.MortarShellEntity s) {
                        // Only the state from the last sample is kept, so a GONE line reports a
                        // position up to two ticks before the shell disappeared.
                        now.put(s.getId(), new double[]{s.getX(), s.getY(), s.getZ(), s.tickCount, s.getDeltaMovement().y});
                    } else if (e instanceof technologies.next.bots.SpiderQuadMortarEntity m) {
                        mortarId = m.getId();
                    }
                }
                // Ids from the previous sample that are now missing are logged as GONE, and new
                // ids as FIRED. For example, previous {12} and now {12, 15} logs FIRED 15; a next
                // sample of {15} logs GONE 12.
                for (var en : shells.entrySet()) {
                    if (!now.containsKey(en.getKey())) {
                        double[] l = en.getValue();
                        say(java.lang.String.format(java.util.Locale.ROOT, "SHELL %d GONE last=(%.1f,%.1f,%.1f) age=%.0f vy=%.2f", en.getKey(), l[0], l[1], l[2], l[3], l[4]));
                    }
                }
                for (var en : now.entrySet()) {
                    if (!shells.containsKey(en.getKey())) {
                        double[] l = en.getValue();
                        say(java.lang.String.format(java.util.Locale.ROOT, "SHELL %d FIRED at=(%.1f,%.1f,%.1f)", en.getKey(), l[0], l[1], l[2]));
                    }
                }
                shells.clear();
                shells.putAll(now);
                // Because `t` is even and at least 110 here, the status line is written at t=120,
                // 160, 200 and so on.
                if (tt % 40 == 0) {
                    var sb = new StringBuilder();
                    for (var e : w.getAllEntities()) {
                        if (e instanceof net.minecraft.world.entity.LivingEntity le && e.getType().toShortString().equals("husk")) {
                            sb.append(java.lang.String.format(java.util.Locale.ROOT, "husk@%.0f hp=%.0f ", e.getX(), le.getHealth()));
                        }
                        if (e instanceof technologies.next.bots.SpiderQuadMortarEntity m) {
                            sb.append(java.lang.String.format(java.util.Locale.ROOT, "MORTAR locked=%s y=%.1f ", m.isLocked(), e.getY()));
                        }
                    }
                    say("T" + tt + " " + sb);
                }
            });
        }
        // Replace the husks with a farther row and attach a remote drive to the mortar.
        if (t == 560) {
            server(mc, sp -> {
                var w = (net.minecraft.server.level.ServerLevel) sp.level();
                int gy = sp.blockPosition().getY();
                // Relies on `mortarId` from the sampling loop. If no mortar was seen, the failure
                // surfaces as an ERR line through `server()`.
                var m = (technologies.next.bots.SpiderQuadMortarEntity) w.getEntity(mortarId);
                for (var e : w.getAllEntities()) {
                    if (e.getType().toShortString().equals("husk")) {
                        e.discard();
                    }
                }
                for (int[] hz : new int[][]{{54, 0}, {58, 3}, {62, -3}}) {
                    sp.getServer().getCommands().performPrefixedCommand(
                        sp.createCommandSourceStack().withPermission(4).withSuppressedOutput(),
                        "summon minecraft:husk " + (hz[0] + 0.5) + " " + gy + " " + (hz[1] + 0.5) + " {NoAI:1b,PersistenceRequired:1b}");
                }
                artyDrive = new technologies.next.bots.RemoteDrive(sp, -1, w.getGameTime());
                artyDrive.live = true;
                m.remoteAttach(artyDrive);
                // Compares the mortar's `remoteDrive()` with this instance, so the line reads
                // `attached=true` only if `remoteAttach` stored it.
                say("ARTY attached=" + (m.remoteDrive() == artyDrive) + " mortarPos=" + m.position());
            });
        }
        // Keep the drive fresh and feed it a constant input until t=1050.
        if (t > 561 && t < 1050 && artyDrive != null) {
            server(mc, sp -> {
                var w = (net.minecraft.server.level.ServerLevel) sp.level();
                // The stamp is refreshed to the current game time before every `apply`. The same
                // inputs with the FIRE and ARTY flags are sent on each tick up to t=1049.
                artyDrive.stamp = w.getGameTime();
                artyDrive.apply(0.08f, 0.44444445f, -90f, 0, technologies.next.bots.RemoteDrive.FIRE | technologies.next.bots.RemoteDrive.ARTY);
            });
        }
        // Ends the run 50 ticks after the input stops, giving the last shells time to land and be
        // logged.
        if (t == 1100) {
            say("END");
            if (log != null) log.close();
            mc.stop();
            return;
        }
    }
}
