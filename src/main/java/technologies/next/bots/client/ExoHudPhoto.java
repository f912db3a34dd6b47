/*
 * Runs a scripted capture pass from the end-of-client-tick callback. While no player, level or
 * integrated server exists it only tries to click past blocking screens. Once in a world it counts
 * ticks and, at fixed tick numbers, runs server commands, edits the server-side player, flips
 * synthetic keys and camera modes, and grabs screenshots with a log line beside each. Server-side
 * changes go through server() or cmd(), which queue work on the integrated server thread, so
 * several server edits are mirrored on the client a few ticks later, such as slot 8 at ticks 40
 * and 42. The tick counter t, the key array K and the screen counter wait are static state shared
 * by every call.
 */
package technologies.next.bots.client;

import java.util.Locale;
import java.util.UUID;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.LevelBasedPermissionSet;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import technologies.next.bots.ControlPodBlockEntity;
import technologies.next.bots.CradleEntity;
import technologies.next.bots.CradleNet;
import technologies.next.bots.FieldHandEntity;
import technologies.next.bots.MortarShellEntity;
import technologies.next.bots.VectorBots;
import technologies.next.bots.exo.ExoItems;

/** Scripted client test run: stages scenes on the integrated server at fixed ticks and
 *  saves HUD screenshots, logging the state behind each one. */
final class ExoHudPhoto {
    /**
     * No instances; every entry point and all state are static.
     */
    private ExoHudPhoto() {
    }

    /**
     * Starts at -1 so the first in-world tick makes it 0; the schedule counts in-world ticks only,
     * because tick returns before the increment while unblock is still handling screens.
     */
    private static int t = -1;
    // Synthetic key states handed to ExoClient every tick; index 4 is held during the fire shots.
    private static final boolean[] K = new boolean[7];
    /**
     * Counts ticks spent with a screen open before a world is ready; unblock acts only on every
     * 40th of them.
     */
    private static int wait;

    /**
     * Registers exactly one of the two tick handlers, so it must run once; a second call would
     * register the handler again and advance t twice per tick.
     */
    static void init() {
        // The "073" value of the test property runs the other photo script instead.
        if ("073".equals(System.getProperty("vectorbots.exotest"))) {
            ClientTickEvents.END_CLIENT_TICK.register(ExoPort073Photo::tick);
            // Without this return the script below would also be registered and both would run
            // each tick.
            return;
        }
        ClientTickEvents.END_CLIENT_TICK.register(ExoHudPhoto::tick);
    }

    /**
     * Saves the main render target as hud_<name>.png under the game directory, discarding the
     * result message, then logs HUD and weapon state so each image can be matched to the values
     * behind it.
     */
    private static void shot(Minecraft mc, String name) {
        Screenshot.grab(mc.gameDirectory, "hud_" + name + ".png", mc.gameRenderer.mainRenderTarget(), 1, comp -> {
        });
        VectorBots.LOGGER.info("EXOTEST SHOT {} t={} hud={} raised={} mag={} gl={} power={} target={}",
                name, t, ExoHud.hudOn, ExoClient.raised, ExoClient.mag, ExoClient.gl,
                ExoClient.power, ExoClient.target() == null ? "-" : ExoClient.target().getType().toShortString());
        // The muzzle line needs a level because fpMuzzle is sampled for indices 0 to 2 at the
        // level's current game time, next to the DBG_EYES values.
        if (mc.level != null) {
            VectorBots.LOGGER.info("EXOTEST FPMZ eyes={} {} {} fp={} {} {}",
                    ExoFrameRenderer.DBG_EYES[0], ExoFrameRenderer.DBG_EYES[1], ExoFrameRenderer.DBG_EYES[2],
                    ExoFrameRenderer.fpMuzzle(0, mc.level.getGameTime()),
                    ExoFrameRenderer.fpMuzzle(1, mc.level.getGameTime()),
                    ExoFrameRenderer.fpMuzzle(2, mc.level.getGameTime()));
        }
    }

    // Runs f on the server thread with the server-side copy of the local player.
    private static void server(Minecraft mc, Consumer<ServerPlayer> f) {
        // Assumes an integrated server; tick only reaches the schedule when getSingleplayerServer
        // is non-null.
        IntegratedServer srv = mc.getSingleplayerServer();
        // The UUID is read on the client thread, and the player is looked up again on the server
        // thread when the task runs, so a player missing at that point makes f silently skipped.
        UUID id = mc.player.getUUID();
        srv.execute(() -> {
            ServerPlayer sp = srv.getPlayerList().getPlayer(id);
            if (sp != null) {
                f.accept(sp);
            }
        });
    }

    // Runs a command as the player with owner permission and no output.
    private static void cmd(Minecraft mc, String c) {
        IntegratedServer srv = mc.getSingleplayerServer();
        // Relative ~ coordinates in c resolve against the server player's position at the moment
        // the queued task runs, not when cmd is called.
        server(mc, sp -> srv.getCommands().performPrefixedCommand(
                sp.createCommandSourceStack().withPermission(LevelBasedPermissionSet.OWNER).withSuppressedOutput(), c));
    }

    private static void mob(Minecraft mc, String type, String at) {
        // The NBT freezes the mob, silences it, stops it despawning and turns it to yaw 180 so it
        // faces back toward a player looking along +Z.
        cmd(mc, "summon minecraft:" + type + " " + at
                + " {NoAI:1b,Silent:1b,PersistenceRequired:1b,Rotation:[180f,0f]}");
    }

    // Every 40 ticks, presses a continue-like button on the screen that keeps the world from loading.
    private static void unblock(Minecraft mc) {
        Screen sc = mc.gui.screen();
        // wait only grows while a screen is open; with wait at 39 the increment gives 40 and the
        // check passes, so the first press comes on the 40th blocked tick.
        if (sc != null && ++wait % 40 == 0) {
            StringBuilder b = new StringBuilder();
            AbstractButton go = null;
            // Every button label goes into the log string, but only the first active button whose
            // label matches is kept for pressing.
            for (GuiEventListener ch : sc.children()) {
                if (ch instanceof AbstractButton btn) {
                    String m = btn.getMessage().getString();
                    b.append('[').append(m).append(']');
                    // Lowercasing with Locale.ROOT keeps the English matches independent of the
                    // default locale; the escaped fragments are compared against the raw label.
                    String l = m.toLowerCase(Locale.ROOT);
                    if (go == null && btn.active && (l.contains("continue") || l.contains("proceed")
                            || l.contains("load") || l.contains("skip") || l.contains("don't back")
                            || l.contains("yes")
                            || m.contains("\u7d9a") || m.contains("\u9032")
                            || m.contains("\u8aad\u307f\u8fbc") || m.contains("\u30d0\u30c3\u30af\u30a2\u30c3\u30d7\u305b\u305a")
                            || m.contains("\u306f\u3044") || m.contains("\u30b9\u30ad\u30c3\u30d7"))) {
                        go = btn;
                    }
                }
            }
            VectorBots.LOGGER.info("EXOTEST SCREEN {} {}", sc.getClass().getName(), b);
            if (go != null) {
                VectorBots.LOGGER.info("EXOTEST PRESS [{}]", go.getMessage().getString());
                // The button is pressed by calling onPress directly with a synthetic key event
                // rather than through mouse input.
                go.onPress(new KeyEvent(40, 0, 0));
            }
        }
    }

    private static void tick(Minecraft mc) {
        LocalPlayer p = mc.player;
        // Until a world and integrated server exist the schedule is frozen and only screen
        // handling runs.
        if (p == null || mc.level == null || mc.getSingleplayerServer() == null) {
            unblock(mc);
            return;
        }
        t++;
        // The same array is handed over every tick, so a flag changed in K is what ExoClient reads
        // from then on.
        ExoClient.forced = K;
        // Only the listed tick numbers do anything; the gaps give queued server work and rendering
        // time to settle before the next shot.
        switch (t) {
            case 20 -> {
                VectorBots.LOGGER.info("EXOTEST START");
                server(mc, sp -> {
                    var b = sp.getBoundingBox().inflate(64);
                    // Counts cradles, gun-carrying cradles and field hands within 64 blocks of the
                    // player as loaded from the save, before the kill command below clears them.
                    VectorBots.LOGGER.info("EXOTEST LOADED cradles={} withGun={} fieldHands={}",
                            sp.level().getEntitiesOfClass(CradleEntity.class, b).size(),
                            sp.level().getEntitiesOfClass(CradleEntity.class, b).stream().filter(CradleEntity::hasGun).count(),
                            sp.level().getEntitiesOfClass(FieldHandEntity.class, b).size());
                });
                cmd(mc,"gamerule advance_time false");
                cmd(mc,"gamerule spawn_mobs false");
                cmd(mc,"time set 6000");
                cmd(mc,"weather clear");
                cmd(mc,"gamemode creative");
                cmd(mc,"kill @e[type=!player]");
                // Clears a 25 by 11 by 39 block volume from x -12 to 12 and z -4 to 34, so every
                // mob placed later along +Z stands in open air.
                cmd(mc,"fill ~-12 ~ ~-4 ~12 ~10 ~34 minecraft:air");
                // Yaw 0 faces south (+Z) with a slight downward pitch, which puts the positive z
                // offsets used by later summons in view.
                cmd(mc,"tp @s ~ ~ ~ 0 2");
                mc.options.setCameraType(CameraType.FIRST_PERSON);
            }
            case 26 -> {
                // Husk, creeper and spider stand 9, 12 and 18 blocks ahead, all inside the cleared
                // volume.
                mob(mc,"husk","~ ~ ~9");
                mob(mc,"creeper","~4 ~ ~12");
                mob(mc,"spider","~-6 ~ ~18");
            }
            case 40 -> {
                server(mc, sp -> {
                    ItemStack j = new ItemStack(ExoItems.COMBAT_JACKET);
                    j.set(ExoItems.RIG, true);
                    sp.setItemSlot(EquipmentSlot.CHEST, j);
                    sp.setItemSlot(EquipmentSlot.HEAD, new ItemStack(ExoItems.UDF_VISOR_HELMET));
                    // Ammunition and grenades go in main-inventory slots 9 and 10 rather than the
                    // hotbar, and hotbar slots 0 to 2 are emptied so slot 8 is the one held.
                    sp.getInventory().setItem(9, new ItemStack(ExoItems.EXO_ROUNDS, 64));
                    sp.getInventory().setItem(10, new ItemStack(ExoItems.EXO_GRENADE, 16));
                    for (int s = 0; s < 3; s++) {
                        sp.getInventory().setItem(s, ItemStack.EMPTY);
                    }
                    sp.getInventory().setSelectedSlot(8);
                });
            }
            // Mirrors the server-side slot choice on the client two ticks later.
            case 42 -> p.getInventory().setSelectedSlot(8);
            // K[4] stays held from tick 50 to 56, so the shots at 51, 52 and 53 capture three
            // consecutive frames of firing.
            case 50 -> K[4] = true;
            case 51 -> shot(mc,"02a_rifle_fire");
            case 52 -> shot(mc,"02b_rifle_fire");
            case 53 -> shot(mc,"02c_rifle_fire");
            case 56 -> K[4] = false;
            case 60 -> shot(mc,"01_worn_hud");
            // K[6] is held for a single tick, giving one press, not a hold.
            case 62 -> K[6] = true;
            case 63 -> K[6] = false;
            case 90 -> shot(mc, "02_raised");
            case 92 -> ExoHud.lockPressed(mc);
            case 96 -> K[4] = true;
            case 97 -> shot(mc, "03a_fire");
            case 98 -> shot(mc, "03b_fire");
            case 99 -> shot(mc, "03c_fire");
            case 101 -> shot(mc, "03_fire");
            case 106 -> K[4] = false;
            // One-tick press of K[5]; the shot at 118 comes seven ticks later.
            case 110 -> K[5] = true;
            case 111 -> K[5] = false;
            case 118 -> shot(mc, "04_grenade");
            case 120 -> mc.options.setCameraType(CameraType.THIRD_PERSON_FRONT);
            // Taken twelve ticks after switching to front third person.
            case 132 -> shot(mc, "05_third_person");
            case 133 -> K[4] = true;
            case 134 -> shot(mc,"05a_fire_3p");
            case 135 -> shot(mc,"05b_fire_3p");
            case 136 -> shot(mc,"05c_fire_3p");
            // Releases fire, returns to first person and sets time to 18000, which is midnight,
            // for the night shot eight ticks later.
            case 138 -> { K[4] = false; mc.options.setCameraType(CameraType.FIRST_PERSON); cmd(mc, "time set 18000"); }
            case 146 -> shot(mc, "06_night");
            // Drains power on the server; the depleted shot waits 20 ticks for that state to reach
            // the client.
            case 150 -> server(mc, sp -> ExoItems.setPower(sp, 0));
            case 170 -> shot(mc, "07_power_depleted");
            case 176 -> {
                cmd(mc, "time set 6000"); cmd(mc, "kill @e[type=!player]");
                // The cradle is summoned with a longhammer and 40 rounds so the later ride, zoom
                // and fire scenes have a gun.
                cmd(mc, "summon vectorbots:cradle ~ ~ ~7 {Rotation:[180f,0f],CradleGun:{id:\"vectorbots:longhammer\",count:1},CradleRounds:40}");
                cmd(mc, "summon vectorbots:spider_quad ~5 ~ ~11 {Rotation:[200f,0f]}");
                cmd(mc, "summon vectorbots:nightjar ~-9 ~ ~20 {Rotation:[160f,0f]}");
                mc.options.setCameraType(CameraType.FIRST_PERSON);
            }
            case 200 -> shot(mc, "08_machines");
            case 204 -> server(mc, sp -> {
                // Only cradles within 16 blocks are considered; with none found the player is only
                // unequipped and never seated.
                var cradles = sp.level().getEntitiesOfClass(CradleEntity.class, sp.getBoundingBox().inflate(16));
                VectorBots.LOGGER.info("EXOTEST CRADLES {}", cradles.size());
                // The jacket and visor come off before riding so the cockpit shots show no exo
                // HUD.
                sp.setItemSlot(EquipmentSlot.CHEST, ItemStack.EMPTY);
                sp.setItemSlot(EquipmentSlot.HEAD, ItemStack.EMPTY);
                if (!cradles.isEmpty()) {
                    boolean ok = sp.startRiding(cradles.get(0), true, true);
                    VectorBots.LOGGER.info("EXOTEST RIDE {}", ok);
                }
            });
            case 226 -> {
                VectorBots.LOGGER.info("EXOTEST VEHICLE {}", p.getVehicle() == null ? "-" : p.getVehicle().getType().toShortString());
                shot(mc, "09_cradle_cockpit");
            }
            case 228 -> mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
            case 244 -> shot(mc, "10_cradle_third_person");
            case 246 -> {
                mc.options.setCameraType(CameraType.FIRST_PERSON);
                // keyUse stays down from tick 227 until 276, covering the zoom scene and both
                // longhammer shots.
                mc.options.keyUse.setDown(true);
            }
            case 262 -> {
                VectorBots.LOGGER.info("EXOTEST ZOOM {} gun={} crosshairHidden={}", CradleClient.zoom(1f),
                        CradleClient.cradle() == null ? "-" : CradleClient.cradle().hasGun(), CradleClient.hidesCrosshair());
                shot(mc, "11_cradle_zoom");
            }
            // keyAttack is held from 264 to 276 while keyUse is still down.
            case 264 -> mc.options.keyAttack.setDown(true);
            case 266 -> shot(mc, "12a_longhammer_fire");
            case 268 -> shot(mc, "12b_longhammer_fire");
            case 276 -> {
                mc.options.keyAttack.setDown(false); mc.options.keyUse.setDown(false);
                CradleEntity c = CradleClient.cradle();
                // Logs -1 for shots and rounds when the client has no cradle.
                VectorBots.LOGGER.info("EXOTEST LONGHAMMER shots={} rounds={}", c == null ? -1 : c.clientShots, c == null ? -1 : c.rounds());
                cmd(mc, "time set 18000");
                // The headlight request is sent only when the server accepts that payload channel;
                // otherwise the scene goes on with the light unchanged.
                if (ClientPlayNetworking.canSend(CradleNet.LightPayload.ID)) {
                    ClientPlayNetworking.send(new CradleNet.LightPayload());
                }
            }
            case 300 -> {
                CradleEntity c = CradleClient.cradle();
                // Checked 24 ticks after the request so the server's answer has time to reach the
                // client.
                VectorBots.LOGGER.info("EXOTEST HEADLIGHT {}", c == null ? "-" : c.headlightOn());
                mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
            }
            case 312 -> shot(mc, "13_cradle_headlight");
            case 314 -> {
                mc.options.setCameraType(CameraType.FIRST_PERSON);
                // Dismounting is done on the server so the vehicle link ends there first.
                server(mc, sp -> sp.stopRiding());
                cmd(mc, "time set 6000");
            }
            case 320 -> {
                cmd(mc, "kill @e[type=!player]");
                server(mc, sp -> {
                    sp.getInventory().setItem(0, new ItemStack(technologies.next.bots.VectorBots.TERMINAL));
                    // Emptying the off hand leaves the terminal as the only held item in the shot.
                    sp.setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
                    sp.getInventory().setSelectedSlot(0);
                });
            }
            // Client-side mirror of the slot 0 selection queued on the server two ticks earlier.
            case 322 -> p.getInventory().setSelectedSlot(0);
            case 340 -> shot(mc, "14_terminal_hold");
            case 344 -> {
                cmd(mc, "summon vectorbots:spider_quad_mortar ~ ~ ~5 {Rotation:[0f,0f]}");
                cmd(mc, "summon minecraft:zombie ~ ~ ~24 {PersistenceRequired:1b,Silent:1b}");
                cmd(mc, "summon minecraft:zombie ~3 ~ ~26 {PersistenceRequired:1b,Silent:1b}");
                cmd(mc, "summon vectorbots:field_hand ~-3 ~ ~4");
                cmd(mc, "setblock ~-5 ~ ~4 vectorbots:field_hand_dock");
            }
            // Copying t into at records the tick when the task was queued; reading t inside the
            // lambda would give whatever value it has when the server thread runs it.
            case 360, 380, 400, 420, 440 -> { int at = t; server(mc, sp -> {
                var box = sp.getBoundingBox().inflate(48);
                VectorBots.LOGGER.info("EXOTEST WORLD t={} mortarShells={} fieldHands={} zombies={} zombieTargets={}",
                        at,
                        sp.level().getEntitiesOfClass(MortarShellEntity.class, box).size(),
                        sp.level().getEntitiesOfClass(FieldHandEntity.class, box).size(),
                        sp.level().getEntitiesOfClass(Zombie.class, box).size(),
                        sp.level().getEntitiesOfClass(Zombie.class, box).stream()
                                .map(z -> z.getTarget() == null ? "-" : z.getTarget().getType().toShortString())
                                .toList());
            }); }
            case 390 -> shot(mc, "15_mortar_fieldhand");
            case 446 -> {
                cmd(mc, "kill @e[type=!player]");
                cmd(mc, "setblock ~-1 ~ ~3 vectorbots:surveillance_monitor");
                // The second setblock sets the monitor at the same spot to face north.
                cmd(mc, "setblock ~-1 ~ ~3 vectorbots:surveillance_monitor[facing=north]");
                cmd(mc, "setblock ~-4 ~2 ~9 vectorbots:security_camera");
                cmd(mc, "summon minecraft:armor_stand ~-4 ~ ~5 {NoGravity:1b}");
                cmd(mc, "summon vectorbots:cradle ~-7 ~ ~8 {Rotation:[90f,0f]}");
            }
            case 500 -> shot(mc, "16_monitor_feed");
            case 504 -> {
                // A one-block fill at the monitor's spot removes it before the pod is placed.
                cmd(mc, "fill ~-1 ~ ~3 ~-1 ~ ~3 minecraft:air");
                server(mc, sp -> sp.getInventory().setItem(1, new ItemStack(VectorBots.CONTROL_POD_ITEM)));
                // Two separate tasks are queued; they run in order, so the item exists before its
                // slot is selected.
                server(mc, sp -> sp.getInventory().setSelectedSlot(1));
                cmd(mc, "summon vectorbots:spider_quad ~4 ~ ~8 {Rotation:[180f,0f]}");
            }
            case 510 -> p.getInventory().setSelectedSlot(1);
            case 512 -> { // places the control pod on top of the block below, four ahead
                var yard = p.blockPosition().offset(0, -1, 4);
                mc.gameMode.useItemOn(p, InteractionHand.MAIN_HAND, new BlockHitResult(
                        Vec3.atCenterOf(yard).add(0, .5, 0), Direction.UP, yard, false));
            }
            case 520 -> {
                server(mc, sp -> sp.getInventory().setSelectedSlot(2));
                // Moves both sides off the pod item so the player's hands are empty once seated.
                p.getInventory().setSelectedSlot(2);
            }
            case 524 -> { // seats the player in the pod found near the placed position
                var podPos = p.blockPosition().offset(0, 0, 4);
                VectorBots.LOGGER.info("EXOTEST POD block={}", mc.level.getBlockState(podPos).getBlock());
                server(mc, sp -> {
                    var lvl = sp.level();
                    BlockPos anchor = null;
                    // Scans a 5 by 4 by 5 box (x and z within 2, y from -1 to +2) around the
                    // expected pod spot, 100 positions, and stops at the first pod block entity.
                    for (BlockPos q : BlockPos.betweenClosed(podPos.offset(-2, -1, -2), podPos.offset(2, 2, 2))) {
                        if (lvl.getBlockEntity(q) instanceof ControlPodBlockEntity) {
                            // betweenClosed hands out a reused mutable position, so it must be
                            // copied before the loop moves on.
                            anchor = q.immutable();
                            break;
                        }
                    }
                    if (anchor != null) {
                        var be = lvl.getBlockEntity(anchor);
                        if (be instanceof ControlPodBlockEntity pod) {
                            boolean ok = pod.sit(sp, lvl.getBlockState(anchor));
                            VectorBots.LOGGER.info("EXOTEST POD sit={} roster={}", ok, pod.rosterSize());
                            return;
                        }
                    }
                    // Reached both when no pod is found and when the anchor no longer holds a pod
                    // block entity.
                    VectorBots.LOGGER.info("EXOTEST POD no block entity near {}", podPos);
                });
            }
            case 540 -> {
                var sc = mc.gui.screen();
                StringBuilder b = new StringBuilder();
                if (sc != null) {
                    for (GuiEventListener ch : sc.children()) {
                        if (ch instanceof AbstractButton btn) {
                            b.append('[').append(btn.getMessage().getString()).append(']');
                        }
                    }
                }
                // Records the open screen, current vehicle and every button label as proof of what
                // the pod list shot shows.
                VectorBots.LOGGER.info("EXOTEST POD screen={} vehicle={} buttons={}", sc == null ? "-" : sc.getClass().getSimpleName(),
                        p.getVehicle() == null ? "-" : p.getVehicle().getType().toShortString(), b);
                shot(mc, "17_control_pod_list");
            }
            case 544 -> {
                VectorBots.LOGGER.info("EXOTEST POD roster={}", RemoteClient.roster().stream()
                        .map(e -> e.kind() + ":" + e.name()).toList());
                // Selects the first roster entry only when one exists; with an empty roster the
                // remote scene runs with nothing selected.
                if (!RemoteClient.roster().isEmpty()) {
                    RemoteClient.select(0);
                }
                mc.gui.screen();
            }
            case 580 -> {
                // Logged 36 ticks after selection so the remote link state has time to change
                // before the shot.
                VectorBots.LOGGER.info("EXOTEST REMOTE active={} linked={} screen={}", RemoteClient.active(), RemoteClient.linked(),
                        mc.gui.screen() == null ? "-" : mc.gui.screen().getClass().getSimpleName());
                shot(mc, "18_remote");
            }
            case 600 -> {
                cmd(mc, "summon vectorbots:cradle ~ ~ ~-6 {CradleGun:{id:\"vectorbots:longhammer\",count:1},CradleRounds:12}");
                cmd(mc, "summon vectorbots:field_hand ~2 ~ ~-6");
                // Flushes the world to disk with the new cradle and field hand so they are in the
                // save.
                cmd(mc, "save-all flush");
            }
            case 620 -> {
                VectorBots.LOGGER.info("EXOTEST DONE");
                // Ends the client once the last scene is logged; no later tick number is
                // scheduled.
                mc.stop();
            }
            default -> {
            }
        }
    }
}
