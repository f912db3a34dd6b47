/*
 * Runs a scripted capture of the exo on the first integrated-server world it finds, driven by a
 * counter that advances once per client tick. Each tick applies the held body angle and hands the
 * forcedKeys array to ExoClient as its forced input. A fixed switch then stages the arena, equips
 * gear, pulses inputs and takes screenshots. After that, three blocks keyed to recorded ticks
 * (slideAt, punchedAt, landShot, walkAt) run the slide, punch, dodge, landing, gait, visor, aim
 * and leap reads, so later stages start from when an event was seen rather than from a fixed tick.
 * Results are appended to exo-selftest.log, and the open log is finally passed to ExoSelfTest2.
 */
package technologies.next.bots.client;

import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.minecraft.client.CameraType;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import technologies.next.bots.exo.ExoItems;
import technologies.next.bots.exo.ExoLogic;

/**
 * In-game capture run: drives the exo through a scripted timeline of client
 * ticks, saving screenshots and logging its reads to exo-selftest.log.
 */
final class ExoSelfTest {
    private ExoSelfTest() {}

    /**
     * Tick counter: -1 means the run has not started, and the first qualifying tick opens the log
     * and moves it to 0.
     */
    private static int step = -1;
    /**
     * Null when the log file could not be opened, in which case say() writes nothing.
     */
    private static PrintWriter log;
    /**
     * Yaw offset in degrees added to the camera yaw for the body and head while holdAngle is set.
     */
    private static float angle;
    private static boolean holdAngle;
    /**
     * Player Y when the leap jump is pressed; leapTop keeps the highest rise above it.
     */
    private static double leapY0;
    private static double leapTop;
    /**
     * The same array object is handed to ExoClient.forced every tick, so setting a slot here
     * counts as that input being held until the slot is cleared.
     */
    private static final boolean[] forcedKeys = new boolean[8];
    /**
     * Tick on which a slide was first seen, or -1; once set, the slide-start block stops running.
     */
    private static int slideAt = -1;
    /**
     * Tick of the punch impact, or of giving up on it; the post-punch timeline counts from this
     * value.
     */
    private static int punchedAt = -1;
    /**
     * Tick on which a new landing was detected after the lift; the landing shot is taken two ticks
     * later.
     */
    private static int landShot = -1;
    /**
     * landT0 sampled just before the lift, so any change to it marks a fresh landing; -1000 only
     * serves as a starting value.
     */
    private static float landSeen = -1000f;
    /**
     * Position of the zombie at the moment of the attack, used as the origin for its knockback
     * distance.
     */
    private static Vec3 huskAt;
    /**
     * Ensures the slide attack is sent at most once.
     */
    private static boolean attacked;

    /**
     * Registers tick at the end of every client tick; nothing else starts the run.
     */
    static void init() {
        ClientTickEvents.END_CLIENT_TICK.register(ExoSelfTest::tick);
    }

    private static void say(final String s) {
        if (log != null) { log.println(s); log.flush(); }
    }

    /**
     * The player is not null-checked here, so a shot must only be taken from tick, after its guard
     * has passed.
     */
    private static void shot(final Minecraft mc, final String tag) {
        // The empty callback discards the screenshot result message; the file name is exo_
        // followed by the tag.
        Screenshot.grab(mc.gameDirectory, "exo_" + tag + ".png", mc.getMainRenderTarget(), c -> {});
        final LocalPlayer p = mc.player;
        // Logs the tick, position and ExoClient counters at the same step as the image, so each
        // picture can be matched to its read.
        say(String.format(Locale.ROOT, "SHOT %s t=%d pos=(%.2f,%.2f,%.2f) mag=%d gl=%d power=%d raised=%s",
            tag, step, p.getX(), p.getY(), p.getZ(),
            ExoClient.mag, ExoClient.gl, ExoClient.power, ExoClient.raised));
    }

    /** Runs the task on the integrated server against the player's server counterpart. */
    private static void server(final Minecraft mc,
                               final Consumer<ServerPlayer> task) {
        // Commands and equipment changes must go through the server's own player object, which is
        // a different entity from the client LocalPlayer.
        final IntegratedServer srv = mc.getSingleplayerServer();
        // The UUID is read on the client thread now, and the lookup by that UUID happens later on
        // the server thread.
        final UUID id = mc.player.getUUID();
        // execute queues the task for the server thread, so its effect is not visible on the
        // client in the same tick.
        srv.execute(() -> {
            // If the player has already left the server's list, the task is skipped silently.
            final ServerPlayer p = srv.getPlayerList().getPlayer(id);
            if (p != null) task.accept(p);
        });
    }

    /** Saved while the wearer is shot without a jacket and handed back after. */
    private static ItemStack stashJacket = ItemStack.EMPTY;

    private static void cmd(final Minecraft mc, final String c) {
        // Runs as the server player with permission level 4 and no chat output, so each ~ is
        // relative to where the player stands when the server runs the command.
        server(mc, p -> p.getServer().getCommands().performPrefixedCommand(
            p.createCommandSourceStack().withPermission(4).withSuppressedOutput(), c));
    }

    /** Holds or releases an option key through the game's own key state. */
    private static void key(final KeyMapping k, final boolean down) {
        // The key stays held until key(..., false) is called for it; several stages rely on this
        // and release keys explicitly later.
        KeyMapping.set(KeyBindingHelper.getBoundKeyOf(k), down);
    }

    /**
     * Sets the camera mode and starts holding the body at cam yaw plus yaw; in the front camera, 0
     * faces the lens, 90 gives a side view and 180 shows the back.
     */
    private static void view(final Minecraft mc, final CameraType cam, final float yaw) {
        mc.options.setCameraType(cam);
        angle = yaw;
        holdAngle = true;
    }

    /** The husk in the scene, found once and then looked up by id. */
    private static int huskId = -1;
    /**
     * Reuses the cached id while that entity still exists; otherwise it takes the first husk in
     * the rendered entity list. It returns null when no husk is loaded, and huskId keeps its old
     * value.
     */
    private static LivingEntity husk(final Minecraft mc) {
        Entity e = huskId < 0 ? null : mc.level.getEntity(huskId);
        if (e == null) {
            for (Entity c : mc.level.entitiesForRendering()) {
                if (c.getType() == EntityType.HUSK) { huskId = c.getId(); e = c; break; }
            }
        }
        return e instanceof LivingEntity le ? le : null;
    }

    // Second scenario: ground slide into a zombie, then a punch.
    private static int zombieId = -1;
    /**
     * Husk position noted just before the slide, so the RAM line can report how far the AI-less
     * husk was moved.
     */
    private static Vec3 bAt;

    /**
     * Works like husk(), with its own cached id, for the first zombie found.
     */
    private static LivingEntity zombie(final Minecraft mc) {
        Entity e = zombieId < 0 ? null : mc.level.getEntity(zombieId);
        if (e == null) {
            for (Entity c : mc.level.entitiesForRendering()) {
                if (c.getType() == EntityType.ZOMBIE) { zombieId = c.getId(); e = c; break; }
            }
        }
        return e instanceof LivingEntity le ? le : null;
    }

    private static void tick(final Minecraft mc) {
        final LocalPlayer p = mc.player;
        // Until a single-player world with a player is loaded, the tick returns early, so the
        // counter never advances on menus or on a remote server.
        if (p == null || mc.level == null || mc.getSingleplayerServer() == null) return;
        if (step < 0) {
            try {
                // Opening the stream truncates any exo-selftest.log left by an earlier run.
                log = new PrintWriter(new OutputStreamWriter(
                    new FileOutputStream(mc.gameDirectory.toPath().resolve("exo-selftest.log").toFile()),
                    StandardCharsets.UTF_8));
            } catch (Exception e) { log = null; }
            // A fixed 60 degree field of view keeps the framing of every shot the same.
            mc.options.fov().set(60);
            say("START exo self-test");
        }
        // Incremented before the switch, so the first qualifying tick is step 0 and case 20 fires
        // twenty ticks later.
        step++;

        // Assigned on every tick, so ExoClient always reads this array even if its field was
        // replaced elsewhere.
        ExoClient.forced = forcedKeys;
        if (holdAngle) {
            // Setting both the current and previous rotation stops the renderer from interpolating
            // toward the old yaw between ticks.
            p.yBodyRot = p.yBodyRotO = p.getYRot() + angle;
            p.yHeadRot = p.yHeadRotO = p.getYRot() + angle;
        }

        switch (step) {
            case 20: { // stage: daylight, creative, clean floor, plain walls
                cmd(mc, "gamerule doDaylightCycle false");
                cmd(mc, "gamerule doMobSpawning false");
                cmd(mc, "time set 6000");
                cmd(mc, "weather clear");
                cmd(mc, "gamemode creative");
                cmd(mc, "kill @e[type=!player]");
                // Clears an air box 15 wide (x -7..7), 14 high (y -1..12) and 53 long (z -8..44)
                // around the player, then lays a concrete floor over its bottom layer.
                cmd(mc, "fill ~-7 ~-1 ~-8 ~7 ~12 ~44 minecraft:air");
                cmd(mc, "fill ~-7 ~-1 ~-8 ~7 ~-1 ~44 minecraft:light_gray_concrete");
                // These four fills put white walls one block outside the cleared box on both x
                // sides and at z -9 and z 45.
                cmd(mc, "fill ~-8 ~-1 ~-9 ~-8 ~12 ~45 minecraft:white_concrete");
                cmd(mc, "fill ~8 ~-1 ~-9 ~8 ~12 ~45 minecraft:white_concrete");
                cmd(mc, "fill ~-8 ~-1 ~-9 ~8 ~12 ~-9 minecraft:white_concrete");
                cmd(mc, "fill ~-8 ~-1 ~45 ~8 ~12 ~45 minecraft:white_concrete");
                // Yaw 0 faces +Z, down the long axis of the arena, with the head pitched down
                // slightly.
                cmd(mc, "tp @s ~ ~ ~ 0 4");
                view(mc, CameraType.THIRD_PERSON_FRONT, 30f);
                break;
            }
            case 40: { // loadout: jacket + helmet worn, combat gear in slots
                // Set on the client before the server equips the jacket.
                ExoPose.rec(p.getId()).wornPrev = false; // clean worn-stack edge
                server(mc, q -> {
                    final ItemStack jacket = new ItemStack(ExoItems.COMBAT_JACKET);
                    jacket.set(ExoItems.RIG, Boolean.TRUE);
                    q.setItemSlot(EquipmentSlot.CHEST, jacket);
                    q.setItemSlot(EquipmentSlot.HEAD, new ItemStack(ExoItems.UDF_HELMET));
                    // Slots 9 and 10 are the first main-inventory slots after the nine-slot
                    // hotbar, so the ammo stays out of the hands.
                    q.getInventory().setItem(9, new ItemStack(ExoItems.EXO_ROUNDS, 64));
                    q.getInventory().setItem(10, new ItemStack(ExoItems.EXO_GRENADE, 16));
                    q.getInventory().selected = 8;
                });
                // The selected slot is also set on the client, because the server task runs later
                // and the client keeps its own selected index.
                p.getInventory().selected = 8;
                break;
            }
            case 46: shot(mc, "01_don_t6"); break;
            case 56: shot(mc, "02_don_t16"); break;
            case 80: { // stowed: front + three-quarter + side
                view(mc, CameraType.THIRD_PERSON_FRONT, 0f);
                // The HUD stays hidden for the stowed and raised shots and comes back at step 146.
                mc.options.hideGui = true;
                break;
            }
            case 84: shot(mc, "03_stowed_front"); break;
            case 86: view(mc, CameraType.THIRD_PERSON_FRONT, 40f); break;
            case 90: shot(mc, "04_stowed_34"); break;
            case 92: view(mc, CameraType.THIRD_PERSON_FRONT, 90f); break;
            case 96: shot(mc, "05_stowed_side"); break;
            // Slot 6 is pulsed for one tick; at 185, 240 and 290 the same pulse brings the rifle
            // out or cycles weapons.
            case 99: forcedKeys[6] = true; break;  // raise tap
            case 100: forcedKeys[6] = false; break;
            case 103: shot(mc, "06_raise_t3_side"); break;
            case 107: shot(mc, "07_raise_t7_side"); break;
            case 112: shot(mc, "08_raise_t12_side"); break;
            case 118: shot(mc, "09_raised_side"); break;
            case 120: view(mc, CameraType.THIRD_PERSON_FRONT, 0f); break;
            case 125: shot(mc, "10_raised_front"); break;
            case 127: view(mc, CameraType.THIRD_PERSON_FRONT, 40f); break;
            case 131: shot(mc, "11_raised_34"); break;
            case 133: view(mc, CameraType.THIRD_PERSON_FRONT, -40f); break;
            case 137: shot(mc, "12_raised_34_left"); break;
            case 139: view(mc, CameraType.THIRD_PERSON_FRONT, 180f); break;
            case 143: shot(mc, "13_raised_back"); break;
            case 146: { // back view: a husk spawns dead ahead
                mc.options.hideGui = false;
                view(mc, CameraType.THIRD_PERSON_FRONT, 0f);
                // view() is used here only to reset angle to 0; the hold is then dropped so the
                // back camera follows the player freely.
                holdAngle = false;
                mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
                cmd(mc, "tp @s ~ ~ ~ 0 3");
                // Yaw 180 faces -Z, so the husk 14 blocks ahead looks back at the player.
                cmd(mc, "summon minecraft:husk ~ ~ ~14 {PersistenceRequired:1b,Rotation:[180f,0f]}");
                break;
            }
            // Slot 4 is the fire input and slot 5 the rocket input; fire is held for several
            // ticks, rockets are pulsed.
            case 156: forcedKeys[4] = true; break;  // cannon fire
            case 158: shot(mc, "14_cannon_fire_back"); break;
            case 162: view(mc, CameraType.THIRD_PERSON_FRONT, 35f); break;
            case 164: shot(mc, "15_cannon_fire_34"); break;
            case 168: forcedKeys[4] = false; break;
            case 172: forcedKeys[5] = true; break;  // rocket fire
            case 173: forcedKeys[5] = false; break;
            case 175: shot(mc, "16_rocket_fire_34"); break;
            case 185: forcedKeys[6] = true; break;  // rifle out
            case 186: forcedKeys[6] = false; break;
            case 204: forcedKeys[4] = true; break;  // rifle fire
            case 207: shot(mc, "17_rifle_fire_34"); break;
            case 214: forcedKeys[4] = false; break;
            case 218: { // first person
                holdAngle = false;
                mc.options.setCameraType(CameraType.FIRST_PERSON);
                break;
            }
            case 224: shot(mc, "18_fp_rifle_mag"); break;
            case 226: forcedKeys[4] = true; break;
            case 229: shot(mc, "19_fp_rifle_fire"); break;
            case 232: forcedKeys[4] = false; break;
            case 236: shot(mc, "20_fp_rifle_mag_after"); break;
            case 240: forcedKeys[6] = true; break;  // cycle weapon
            case 241: forcedKeys[6] = false; break;
            case 262: shot(mc, "21_fp_guns_hud"); break;
            case 264: forcedKeys[4] = true; break;
            case 267: shot(mc, "22_fp_cannon_fire"); break;
            case 272: forcedKeys[4] = false; break;
            case 275: forcedKeys[5] = true; break;
            case 276: forcedKeys[5] = false; break;
            case 280: shot(mc, "23_fp_rockets_hud"); break;
            case 290: { // cycle weapon, clear the husk
                forcedKeys[6] = true;
                cmd(mc, "kill @e[type=minecraft:husk]");
                break;
            }
            case 291: forcedKeys[6] = false; break;
            case 300: { // ground slide scenario
                // Clearing both cached ids forces fresh scans, so the mobs summoned below are the
                // ones tracked.
                huskId = -1;
                zombieId = -1;
                // Zombie in the slide lane (+Z of the spawn).
                cmd(mc, "summon minecraft:zombie ~ ~ ~9 {PersistenceRequired:1b,NoAI:0b,Rotation:[180f,0f]}");
                // The final true hides the effect particles; fire resistance keeps the zombie from
                // burning in daylight during the run.
                cmd(mc, "effect give @e[type=minecraft:zombie] minecraft:fire_resistance 60 0 true");
                // A husk without AI beside the lane, as a fixed reference for movement reads.
                cmd(mc, "summon minecraft:husk ~1.0 ~ ~5.5 {PersistenceRequired:1b,NoAI:1b,Rotation:[180f,0f]}");
                // Yaw -90 turns the player so that holding the right strafe key from step 312
                // moves it toward +Z, into the lane.
                cmd(mc, "tp @s ~ ~ ~ -90 4");
                view(mc, CameraType.THIRD_PERSON_FRONT, 90f);
                break;
            }
            case 312: { // start the run
                key(mc.options.keyRight, true);
                forcedKeys[1] = true;
                break;
            }
            default: break;
        }

        // One continuous run: sneaking must not start a slide; the first slide is logged.
        if (step >= 312 && step < 360 && slideAt < 0) {
            // Within 25 squared, i.e. 5 blocks, the zombie is logged as too close. Below,
            // horizontal velocity is forced to 0.28 per tick along +Z until a slide is seen.
            if (step == 312 && zombie(mc) != null
                && zombie(mc).distanceToSqr(p) < 25.0) say("zombie too close at start");
            // Push the player along +Z until a slide starts.
            p.setDeltaMovement(0, p.getDeltaMovement().y, 0.28);
            // Sneak is held from 315 to 319 to check that crouching alone does not start a slide;
            // the SNEAK line is logged only if no slide was recorded before 320.
            if (step == 315) { forcedKeys[0] = true; } // sneak
            if (step == 320) {
                forcedKeys[0] = false;
                say("SNEAK slide=" + (ExoClient.slideT < 0 && slideAt < 0 ? "no (ok)" : "YES (FAIL)"));
            }
            if (step == 321) { // note where the husk stands before the slide
                forcedKeys[7] = true;
                final LivingEntity hb0 = husk(mc);
                bAt = hb0 == null ? null : hb0.position();
            }
            // A non-negative slideT is read as the slide being active; velocity is logged as
            // horizontal speed, for example 0.28 along z gives v=0.280.
            if (ExoClient.slideT >= 0) {
                slideAt = step;
                say("SLIDE start t=" + step + String.format(Locale.ROOT, " v=%.3f",
                    Math.hypot(p.getDeltaMovement().x, p.getDeltaMovement().z))
                    + " headFirst=" + ExoPose.rec(p.getId()).headFirst);
            }
        }

        // During the slide: attack the zombie once when in reach and catch the impact.
        if (slideAt >= 0 && punchedAt < 0) {
            // Runs from the slide start until an impact is seen or the read is abandoned.
            final LivingEntity z = zombie(mc);
            if (step == slideAt + 2) shot(mc, "24_slide_side");
            // The attack is sent only within 2.7 blocks and within 16 ticks of the slide start.
            if (z != null && !attacked && p.distanceTo(z) <= 2.7f && step <= slideAt + 16) {
                attacked = true;
                huskAt = z.position(); // launch distance is measured from here
                say(String.format(Locale.ROOT, "ATTACK t=%d dt=%d dist=%.2f hp=%.1f v=%.3f",
                    step, step - slideAt, p.distanceTo(z), z.getHealth(),
                    Math.hypot(p.getDeltaMovement().x, p.getDeltaMovement().z)));
                // Attacks through the client game mode, as a real click would, and swings the main
                // hand so the punch animation plays.
                mc.gameMode.attack(p, z);
                p.swing(InteractionHand.MAIN_HAND);
            }
            // An impact counts when stopUntil is positive and above tick minus 3; with tick at
            // 500, stopUntil must be at least 498.
            if (attacked && ExoClient.stopUntil > ExoClient.tick - 3 && punchedAt < 0
                && ExoClient.stopUntil > 0) {
                punchedAt = step;
                shot(mc, "25_punch_impact_side");
            }
            // After 30 ticks without an impact, punchedAt is set anyway so the later stages still
            // run.
            if (step > slideAt + 30 && punchedAt < 0) {
                punchedAt = step; // give up on the read, keep the run moving
                say("PUNCH not seen (attacked=" + attacked + ")");
            }
        }

        // After the punch: ram and punch reads, then dodges, landing, gait, visor, aim and leap.
        if (punchedAt > 0) {
            // Releases the strafe key and the forced slots used during the run.
            if (step == punchedAt + 1) { // release everything
                key(mc.options.keyRight, false);
                forcedKeys[7] = false; forcedKeys[1] = false; forcedKeys[0] = false;
            }
            // Moved distances are horizontal only; a zombie shifted 3 on x and 4 on z from huskAt
            // reads 5.00, and -1 means there was no reference.
            if (step == punchedAt + 12) {
                final LivingEntity z = zombie(mc);
                final LivingEntity hb = husk(mc);
                say(String.format(Locale.ROOT,
                    "RAM zombie_dead=%s zombie_moved=%.2f husk_noai_dead=%s husk_noai_moved=%.2f ram_hits=%d ram_vh=%.3f",
                    z == null ? "gone" : String.valueOf(z.isDeadOrDying()),
                    z != null && huskAt != null ? Math.hypot(z.getX() - huskAt.x, z.getZ() - huskAt.z) : -1,
                    hb == null ? "gone" : String.valueOf(hb.isDeadOrDying()),
                    hb != null && bAt != null ? Math.hypot(hb.getX() - bAt.x, hb.getZ() - bAt.z) : -1,
                    ExoLogic.ramHits, ExoLogic.lastRamVh));
            }
            if (step == punchedAt + 5) shot(mc, "26_punch_after_side");
            // The punch values are read from ExoLogic 30 ticks after the impact, then both mob
            // types are removed.
            if (step == punchedAt + 30) {
                final LivingEntity z = zombie(mc);
                say(String.format(Locale.ROOT,
                    "PUNCH v=%.3f dmg=%.2f launch_h=%.3f launch_y=%.3f husk_moved=%.2f hp_left=%.1f",
                    ExoLogic.lastPunchV, ExoLogic.lastPunchDmg, ExoLogic.lastPunchVh, ExoLogic.lastPunchVy,
                    z != null && huskAt != null ? Math.hypot(z.getX() - huskAt.x, z.getZ() - huskAt.z) : -1,
                    z == null ? -1f : z.getHealth()));
                // Clear the mobs for the rest of the run.
                cmd(mc, "kill @e[type=minecraft:husk]");
                cmd(mc, "kill @e[type=minecraft:zombie]");
                view(mc, CameraType.THIRD_PERSON_FRONT, 0f); // back at base
            }
            // Dodge pair
            final int dodgePairAt = punchedAt + 40;
            // Only one branch of this chain runs per tick, and its step ranges do not overlap; the
            // dodge input in slot 3 is pulsed twice, three ticks apart.
            if (step == dodgePairAt) { forcedKeys[3] = true; }
            else if (step == dodgePairAt + 1) { forcedKeys[3] = false; }
            else if (step == dodgePairAt + 3) { forcedKeys[3] = true; }      // second dodge
            else if (step == dodgePairAt + 4) { forcedKeys[3] = false; }
            else if (step == dodgePairAt + 8) { shot(mc, "27_dodge_air_front"); }
            else if (step == dodgePairAt + 12) { shot(mc, "28_dodge_land_front"); }
            // Landing: lift the player and wait for the next landing
            else if (step == dodgePairAt + 30) {
                // Samples landT0 before teleporting up 10 blocks, so the first different value
                // seen between +33 and +89 marks the new landing.
                landSeen = ExoPose.rec(p.getId()).landT0;
                cmd(mc, "tp @s ~ ~10 ~");
                view(mc, CameraType.THIRD_PERSON_FRONT, 30f);
            } else if (step > dodgePairAt + 32 && step < dodgePairAt + 90
                && landShot < 0 && ExoPose.rec(p.getId()).landT0 != landSeen) {
                landShot = step;
            }
            // landShot is only set after step 300, so a positive value means a landing was caught.
            if (landShot > 0 && step == landShot + 2) {
                shot(mc, "29_land_34");
                say(String.format(Locale.ROOT, "LAND power=%d hp=%.1f",
                    ExoClient.power, p.getHealth()));
            }
            // Gait: walk front and side, then run side
            final int walkAt = dodgePairAt + 100;
            // walkAt is punchedAt + 140; with punchedAt 340, walking starts at 480, DONE is logged
            // at 620 and the second test starts at 630.
            if (step == walkAt) {
                view(mc, CameraType.THIRD_PERSON_FRONT, 0f);
                holdAngle = false;
                // Moves 12 blocks back toward -Z, facing +Z, so the walk has room before the far
                // wall.
                cmd(mc, "tp @s ~ ~ ~-12 0 4"); // down the lane
            } else if (step == walkAt + 2) {
                key(mc.options.keyUp, true);
            } else if (step == walkAt + 14) {
                shot(mc, "30_walk_front"); // front view
            } else if (step == walkAt + 16) {
                angle = 90f; // side view
                holdAngle = true;
            } else if (step == walkAt + 22) {
                shot(mc, "31_walk_side");
            } else if (step == walkAt + 24) {
                forcedKeys[1] = true;
            } else if (step > walkAt + 24 && step < walkAt + 40) {
                // Sprint is set on every tick of the run window, with slot 1 held from walkAt +
                // 24.
                p.setSprinting(true);
                if (step == walkAt + 34) shot(mc, "32_run_side");
            } else if (step == walkAt + 40) {
                key(mc.options.keyUp, false);
                forcedKeys[1] = false;
                // Visor check: swap in the visor helmet.
                cmd(mc, "item replace entity @s armor.head with vectorbots:udf_visor_helmet");
            } else if (step == walkAt + 46) {
                view(mc, CameraType.THIRD_PERSON_FRONT, 0f); // back to the base view
            } else if (step == walkAt + 58) {
                shot(mc, "33_visor_front");
                say("VISOR hud=" + ExoPose.rec(p.getId()).hud
                    + " visor=" + ExoItems.visor(p)
                    + " link=" + VectorHudLink.online());
            } else if (step == walkAt + 59) {
                // Take the jacket off for a visor-only shot.
                server(mc, q -> {
                    // The jacket is copied on the server thread and restored five ticks later by
                    // the walkAt + 64 task.
                    stashJacket = q.getItemBySlot(EquipmentSlot.CHEST).copy();
                    q.setItemSlot(EquipmentSlot.CHEST, ItemStack.EMPTY);
                });
            } else if (step == walkAt + 60) {
                view(mc, CameraType.THIRD_PERSON_FRONT, 35f);
            } else if (step == walkAt + 63) {
                shot(mc, "33b_visor_nojacket_34");
                say("VISOR-NOJACKET hud=" + ExoPose.rec(p.getId()).hud
                    + " visor=" + ExoItems.visor(p)
                    + " worn=" + ExoItems.worn(p));
            } else if (step == walkAt + 64) {
                shot(mc, "34_visor_34");
                server(mc, q -> q.setItemSlot(EquipmentSlot.CHEST, stashJacket));
            } else if (step == walkAt + 66) {
                holdAngle = false;
                mc.options.setCameraType(CameraType.FIRST_PERSON);
                ExoClient.forceAim = true; // no mouse in a capture: aim 'pressed'
            } else if (step == walkAt + 74) {
                shot(mc, "35_fp_aim"); // sights up
                forcedKeys[4] = true;
            } else if (step == walkAt + 77) {
                shot(mc, "36_fp_aim_fire"); // firing behind the sights
            } else if (step == walkAt + 80) {
                forcedKeys[4] = false;
                ExoClient.forceAim = false;
            } else if (step == walkAt + 84) { // the leap: side view
                view(mc, CameraType.THIRD_PERSON_FRONT, 90f);
                forcedKeys[0] = true;
            } else if (step == walkAt + 98) {
                key(mc.options.keyJump, true);
                // Sneak has been held since walkAt + 84; the jump is pressed for one tick and the
                // start height is recorded.
                leapY0 = p.getY();
            } else if (step == walkAt + 99) {
                key(mc.options.keyJump, false); // jump held for one tick only
                forcedKeys[0] = false;
            } else if (step == walkAt + 103) {
                shot(mc, "37_leap_air_side");
            } else if (step > walkAt + 99 && step < walkAt + 140) {
                // Keeps the highest rise above leapY0; since leapTop starts at 0, the logged rise
                // is never negative.
                leapTop = Math.max(leapTop, p.getY() - leapY0);
                if (step == walkAt + 108) shot(mc, "38_leap_top_side");
            } else if (step == walkAt + 140) {
                say(String.format(Locale.ROOT, "LEAP rise=%.2f power=%d leapT0=%.1f",
                    leapTop, ExoClient.power, ExoPose.rec(p.getId()).leapT0));
                say("DONE");
            } else if (step == walkAt + 150) {
                // The log writer is handed on open, so the second scenario keeps writing to the
                // same file.
                ExoSelfTest2.begin(log);
            }
        }
    }
}
