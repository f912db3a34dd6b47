/*
 * Runs a scripted first-person test once a singleplayer world is loaded and writes what it sees to
 * a log file in the game directory. A client tick handler counts ticks in t and, at fixed values
 * of t, runs commands and item changes on the integrated server, sets client input flags and
 * starts screenshot bursts. A HUD render hook then takes one screenshot per rendered frame until
 * the current burst is used up. The tick handler and the render hook share the burst fields, t and
 * the log writer. At tick 590 the client is stopped.
 */
package technologies.next.bots.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.CameraType;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import technologies.next.bots.exo.ExoItems;
import technologies.next.bots.exo.ExoNet;

/** Automated first-person arm stance self-test: scripted ticks, screenshot bursts and a log file. */
final class FpArmSelfTest {
    private FpArmSelfTest() {}

    /**
     * t goes up only on ticks where a player, a level and a singleplayer server all exist, so the
     * script starts after 300 such ticks (t runs -299 up to 0).
     */
    private static int t = -300;
    private static boolean started;
    /**
     * The tick handler sets these through burst and the render hook uses them up; burstIdx numbers
     * the files, so a_rest x12 writes fp_a_rest_00.png to fp_a_rest_11.png.
     */
    private static String burstName; private static int burstLeft; private static int burstIdx;

    static void init() {
        // Both hooks run every time, and each one checks its own state before doing anything.
        ClientTickEvents.END_CLIENT_TICK.register(FpArmSelfTest::tick);
        HudRenderCallback.EVENT.register((g, d) -> frame());
    }

    private static PrintWriter log;
    /**
     * Does nothing while log is null. Each line is flushed right away so the log is complete when
     * mc.stop ends the run.
     */
    private static void say(String s) { if (log != null) { log.println("[" + t + "] " + s); log.flush(); } }
    /**
     * Starting a burst while another is running replaces the rest of the old one.
     */
    private static void burst(String name, int n) { burstName = name; burstLeft = n; burstIdx = 0; say("BURST " + name + " x" + n); }
    private static void frame() {
        var mc = Minecraft.getInstance();
        if (burstLeft > 0 && mc.player != null) {
            burstLeft--;
            // One shot is taken per HUD render call, not per tick, so a burst count means frames.
            // The result message is ignored.
            Screenshot.grab(mc.gameDirectory, String.format(Locale.ROOT, "fp_%s_%02d.png", burstName, burstIdx++),
                    mc.getMainRenderTarget(), m -> {});
        }
    }

    private static void server(Minecraft mc, Consumer<ServerPlayer> f) {
        // Needs mc.player and the singleplayer server to be set; tick checks both before any call
        // reaches here.
        IntegratedServer srv = mc.getSingleplayerServer(); UUID id = mc.player.getUUID();
        // The player is looked up again on the server thread by the client's UUID. If there is no
        // match, the action is skipped without a word, and any error is only logged as ERR.
        srv.execute(() -> { var sp = srv.getPlayerList().getPlayer(id); if (sp != null) try { f.accept(sp); } catch (Throwable e) { say("ERR " + e); } });
    }
    private static void cmd(Minecraft mc, String c) {
        // Runs at permission level 4 with output muted. The source is the player, so @s in the tp
        // command refers to that player.
        server(mc, sp -> sp.getServer().getCommands().performPrefixedCommand(
                sp.createCommandSourceStack().withPermission(4).withSuppressedOutput(), c));
    }
    /**
     * Writes only the server-side inventory. Hotbar slot 8 is the one gear selects, so the item
     * ends up in the hand.
     */
    private static void hold(Minecraft mc, ItemStack s) { server(mc, sp -> sp.getInventory().setItem(8, s)); }
    /**
     * Puts the same loadout on the local player right away. Unlike the server branch, it does not
     * clear the inventory first.
     */
    private static void gearClient(Minecraft mc) {
        LocalPlayer me = mc.player;
        ItemStack cj = new ItemStack(ExoItems.COMBAT_JACKET); cj.set(ExoItems.RIG, true);
        me.setItemSlot(EquipmentSlot.CHEST, cj);
        me.setItemSlot(EquipmentSlot.HEAD, new ItemStack(ExoItems.UDF_HELMET));
        me.getInventory().setItem(1, new ItemStack(ExoItems.EXO_CLIP, 8));
        me.getInventory().setItem(2, new ItemStack(ExoItems.EXO_ROUNDS, 64));
        me.getInventory().selected = 8;
    }
    /** Skips all gearing when -Dvectorbots.fptest.nogear=true is set. */
    private static final boolean ONCE = Boolean.getBoolean("vectorbots.fptest.nogear");
    private static void gear(Minecraft mc) {
        if (ONCE) return;
        gearClient(mc);
        server(mc, sp -> {
            // The server inventory is cleared first, so anything in the other slots is lost.
            sp.getInventory().clearContent();
            ItemStack cj = new ItemStack(ExoItems.COMBAT_JACKET); cj.set(ExoItems.RIG, true);
            sp.setItemSlot(EquipmentSlot.CHEST, cj);
            sp.setItemSlot(EquipmentSlot.HEAD, new ItemStack(ExoItems.UDF_HELMET));
            sp.getInventory().setItem(1, new ItemStack(ExoItems.EXO_CLIP, 8));
            sp.getInventory().setItem(2, new ItemStack(ExoItems.EXO_ROUNDS, 64));
            sp.getInventory().selected = 8;
            say("GEAR server chest=" + sp.getItemBySlot(EquipmentSlot.CHEST).getItem() + " slot1=" + sp.getInventory().getItem(1) + " name=" + sp.getName().getString());
        });
    }

    private static void tick(Minecraft mc) {
        var me = mc.player;
        if (me == null || mc.level == null || mc.getSingleplayerServer() == null) return;
        if (!started) {
            started = true;
            // If the file cannot be opened, started stays true and log stays null. The script
            // still runs on later ticks, but nothing is logged.
            try { log = new PrintWriter(new FileWriter(new File(mc.gameDirectory, "fp-selftest.log"))); } catch (Exception e) { return; }
            say("BEGIN fp selftest punchy=" + FabricLoader.getInstance().isModLoaded("punchy")
                    + " punchy_moves=" + FabricLoader.getInstance().isModLoaded("punchy_moves"));
            // Every forced input flag starts false.
            ExoClient.forced = new boolean[8];
        }
        t++;
        if (t < 0) return;
        boolean[] f = ExoClient.forced;
        // From t 0 on, any open screen is closed on every tick so that menus cannot block the
        // script.
        if (mc.screen != null) { say("CLOSE screen " + mc.screen.getClass().getName()); mc.setScreen(null); }

        if (t == 0) {
            mc.options.hideGui = false;
            cmd(mc, "gamemode creative");
            // freeze the test spot: no clock advance, no weather, no mob spawns
            cmd(mc, "time set noon");
            cmd(mc, "weather clear");
            cmd(mc, "gamerule doDaylightCycle false");
            cmd(mc, "gamerule doMobSpawning false");
            // fixed position and view direction
            cmd(mc, "tp @s 0.5 -60 0.5 0 0");
            gear(mc);
        }
        // If the jacket is not seen as worn at ticks 20, 40 and 60, gear is applied again, but not
        // when nogear is set.
        if ((t == 20 || t == 40 || t == 60) && !ExoItems.worn(me) && !ONCE) { say("GEAR retry"); gear(mc); }
        if (t == 4) {
            // static target husks (NoAI); the centre one has 1000 health
            cmd(mc, "summon minecraft:husk 0.5 -60 14.5 {NoAI:1b,Silent:1b,PersistenceRequired:1b,Rotation:[180f,0f],Health:1000f,Attributes:[{id:\"minecraft:generic.max_health\",base:1000}]}");
            // Two more husks stand on either side, closer than the centre one.
            cmd(mc, "summon minecraft:husk -4.5 -60 12.5 {NoAI:1b,Silent:1b,PersistenceRequired:1b,Rotation:[180f,0f]}");
            cmd(mc, "summon minecraft:husk 5.5 -60 12.5 {NoAI:1b,Silent:1b,PersistenceRequired:1b,Rotation:[180f,0f]}");
            mc.options.setCameraType(CameraType.FIRST_PERSON);
            // Yaw 0 faces +Z, toward the husks, and pitch 0 looks level.
            me.setYRot(0); me.setXRot(0);
        }
        // A reload request is sent once, after gear at t 0 has had time to land.
        if (t == 10) ClientPlayNetworking.send(new ExoNet.ReloadC2S());
        // state probe: open screen, overlay, pause state and server tick count
        if (t % 20 == 0 && t <= 120) say("STATE screen=" + (mc.screen == null ? "null" : mc.screen.getClass().getName())
                + " overlay=" + (mc.getOverlay() == null ? "null" : mc.getOverlay().getClass().getName())
                + " paused=" + mc.isPaused() + " serverTicks=" + mc.getSingleplayerServer().getTickCount());
        // gear probe (client view)
        if (t == 8 || t == 40 || t == 69 || t == 300) {
            // Logs the client's view of gear, game mode, camera and position at fixed points of
            // the script.
            say("GEAR client chest=" + me.getItemBySlot(EquipmentSlot.CHEST).getItem()
                    + " worn=" + ExoItems.worn(me) + " mode=" + mc.gameMode.getPlayerMode()
                    + " persp=" + mc.options.getCameraType() + " slot1=" + me.getInventory().getItem(1)
                    + " pos=" + me.position());
        }

        // A) baseline first-person rest
        if (t == 70) burst("a_rest", 12);
        // B) forced aim
        if (t >= 85 && t < 130) ExoClient.forceAim = true; else ExoClient.forceAim = false;
        // Taken 7 ticks after forced aim turns on.
        if (t == 92) burst("b_aim_in", 10);
        if (t == 115) burst("b_aim_hold", 10);
        // C) fire held
        if (t >= 140 && t < 200) { f[4] = true; } else { f[4] = false; }
        // Fire has been held for 6 ticks by now. The c_fire_b burst at 170 shows the same hold
        // later.
        if (t == 146) burst("c_fire_a", 24);
        if (t == 170) burst("c_fire_b", 24);
        // D) after release
        if (t == 205) { say("FIRE DONE"); burst("d_after", 12); }
        // Fire was let go at 200, so this shows the arms after 25 ticks with no input.
        if (t == 225) burst("d_rest_again", 8);
        // E) tap forced key 6, then fire
        if (t == 235) f[6] = true;
        // f[6] is true for exactly one tick (235).
        if (t == 236) f[6] = false;
        if (t == 255) burst("e_raised_rest", 8);
        // The else branch above sets f[4] to false on every tick outside 140 to 199. It runs
        // first, so this line turns fire back on for 262 to 319.
        if (t >= 262 && t < 320) { f[4] = true; }
        if (t == 270) burst("e_raised_fire", 24);
        if (t == 330) burst("e_raised_after", 8);
        // A second one-tick pulse on f[6], at 335.
        if (t == 335) f[6] = true;
        if (t == 336) f[6] = false;
        // F) sword in the held slot, fire with it, then empty hand
        if (t == 350) hold(mc, new ItemStack(Items.IRON_SWORD));
        // Taken 16 ticks after the sword is placed.
        if (t == 366) burst("f_sword", 8);
        // Fire is held with the sword in hand from 380 to 419.
        if (t >= 380 && t < 420) { f[4] = true; }
        if (t == 388) burst("f_sword_fire", 20);
        // Empties the selected slot.
        if (t == 430) hold(mc, ItemStack.EMPTY);
        // G) main-hand swing
        if (t == 445) { me.swing(InteractionHand.MAIN_HAND); burst("g_swing", 24); }
        // H) simulated left click
        if (t == 500) {
            // Mouse button 0 is the left button.
            var key = InputConstants.Type.MOUSE.getOrCreate(0);
            // Presses the key and also queues a click, so one attack registers even though the
            // press lasts only 3 ticks.
            KeyMapping.set(key, true); KeyMapping.click(key);
            burst("h_attack", 30);
        }
        // Lets go of the left button 3 ticks after pressing it.
        if (t == 503) KeyMapping.set(InputConstants.Type.MOUSE.getOrCreate(0), false);
        // I) walking forward
        if (t >= 540 && t < 570) mc.options.keyUp.setDown(true);
        else if (t == 570) mc.options.keyUp.setDown(false);
        // Taken 8 ticks into the 30-tick walk.
        if (t == 548) burst("i_walk", 16);

        // Closes the client, which ends the run after the last burst has finished.
        if (t == 590) { say("END"); mc.stop(); }
    }
}
