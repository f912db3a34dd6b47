/*
 * Runs a fixed tick-by-tick script against the integrated singleplayer server. The script starts
 * counting on the first client tick that has a player, a level and an integrated server. On each
 * tick the shared forced-key array is cleared and handed to ExoClient. The step matching the
 * counter then sets keys, moves the camera or rotation, grabs screenshots, or queues server-side
 * actions through server(). A HUD callback logs per-frame pose values while frameLog is positive,
 * and the client stops itself at tick 490.
 */
package technologies.next.bots.client;

import java.io.File;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;

import technologies.next.bots.exo.ExoItems;
import technologies.next.bots.exo.ExoLogic;
import technologies.next.bots.exo.ExoNet;
import technologies.next.bots.exo.PlacedJacketEntity;

/**
 * Scripted client self-test: drives the player through the exo jacket features tick by
 * tick, forcing keys, writing results to exo-selftest.log and taking screenshots.
 */
final class ExoSelfTestFix {
    private ExoSelfTestFix() {}

    /**
     * Starts at -1 so the first counted tick becomes 0, which opens the log; it advances only on
     * ticks that pass the guard in tick().
     */
    private static int t = -1;
    /**
     * Null until tick 0, and stays null if the file cannot be created, in which case say()
     * silently drops every message.
     */
    private static PrintWriter log;
    /**
     * Set on the server thread at tick 60; later looked up again to report the husk's health and
     * to attribute the damage at tick 470.
     */
    private static java.util.UUID husk;
    /**
     * Set at ticks 380 and 452 to the first placed-jacket entity found in the level; reset to null
     * at 452 when none exists.
     */
    private static java.util.UUID pjId;
    /**
     * The same array instance is cleared and reassigned to ExoClient.forced every tick. The steps
     * set index 4 to fire, index 6 to raise or stow, and index 2 to dodge.
     */
    private static final boolean[] K = new boolean[8];
    /**
     * Number of HUD frames still to log; the raise and stow steps set it to 40.
     */
    private static int frameLog = 0;
    /**
     * A value of -1 means there is no previous frame, so the first logged delta prints as 0.
     */
    private static float lastFt = -1f;
    private static float lastBoom = -1f;
    /**
     * The player's X position sampled at tick 330, used as the baseline for the dodge distance at
     * tick 360.
     */
    private static double x0;

    /**
     * Registers both callbacks. Calling it a second time would run tick() twice per client tick,
     * advancing t twice as fast.
     */
    static void init() {
        ClientTickEvents.END_CLIENT_TICK.register(ExoSelfTestFix::tick);
        net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback.EVENT
                .register((ctx, tc) -> frame());
    }

    /**
     * Prefixes each line with the current t and flushes immediately, so the file keeps its
     * contents even when mc.stop() ends the run. Lines queued through server() carry the t value
     * current when the server thread runs them.
     */
    private static void say(String s) {
        if (log != null) {
            log.println("[" + t + "] " + s);
            log.flush();
        }
    }

    /**
     * Writes name.png into the game directory from the main render target. The completion message
     * is ignored, and SHOT is logged whether or not the grab succeeds.
     */
    private static void shot(Minecraft mc, String name) {
        Screenshot.grab(mc.gameDirectory, name + ".png", mc.getMainRenderTarget(), m -> {
        });
        say("SHOT " + name);
    }

    /**
     * Reads the player's UUID on the client thread, then resolves the ServerPlayer on the server
     * thread. The action is skipped if the player is gone. tick()'s guard ensures mc.player and
     * the server are non-null here.
     */
    private static void server(Minecraft mc, java.util.function.Consumer<ServerPlayer> action) {
        var srv = mc.getSingleplayerServer();
        var id = mc.player.getUUID();
        srv.execute(() -> {
            ServerPlayer sp = srv.getPlayerList().getPlayer(id);
            if (sp != null) action.accept(sp);
        });
    }

    /**
     * Called on every HUD render, so frameLog counts frames rather than ticks. For example,
     * now=1.250 after lastFt=1.200 logs dt=0.050, and db is the boom change computed the same way.
     */
    private static void frame() {
        Minecraft mc = Minecraft.getInstance();
        if (frameLog <= 0 || mc.player == null) return;
        frameLog--;
        float now = ExoPose.now(ExoPose.td());
        float boom = ExoPose.boom(ExoPose.rec(mc.player.getId()), now);
        say(String.format(Locale.ROOT, "FRAME t=%.3f dt=%.3f boom=%.4f db=%.4f",
                now, lastFt < 0 ? 0 : now - lastFt, boom, lastBoom < 0 ? 0 : boom - lastBoom));
        lastFt = now;
        lastBoom = boom;
    }

    /**
     * Labels the first five entries of ExoLogic.debug in order, then appends clip and loose-round
     * counts from the player's inventory.
     */
    private static String ammo(ServerPlayer sp) {
        int[] d = ExoLogic.debug(sp);
        return "mag=" + d[0] + " cmag=" + d[1] + " gl=" + d[2] + " power=" + d[3]
                + " dead=" + d[4] + " clips=" + ExoItems.clips(sp)
                + " loose=" + ExoItems.count(sp, ExoItems.EXO_ROUNDS);
    }

    // right-clicks the placed jacket entity, if it still exists
    private static void deploy(Minecraft mc) {
        // Both the null check and the instanceof match must pass; if the entity is gone, nothing
        // happens and nothing is logged.
        server(mc, sp -> {
            if (pjId != null) {
                if (sp.serverLevel().getEntity(pjId) instanceof PlacedJacketEntity pj) {
                    pj.interact(sp, InteractionHand.MAIN_HAND, Vec3.ZERO);
                    say("DEPLOY deployed=" + pj.deployed());
                }
            }
        });
    }

    private static void tick(Minecraft mc) {
        // Until the world is joined, t does not advance, so every step number counts ticks spent
        // in-world.
        if (mc.player == null || mc.level == null || mc.getSingleplayerServer() == null) return;
        t++;
        LocalPlayer p = mc.player;
        if (t == 0) {
            try {
                log = new PrintWriter(new File(mc.gameDirectory, "exo-selftest.log"), StandardCharsets.UTF_8);
            } catch (Exception e) {
                log = null;
            }
            // Shows the HUD so the screenshots include it.
            mc.options.hideGui = false;
        }
        // Forced keys are cleared every tick; each step below sets only what it needs.
        java.util.Arrays.fill(K, false);
        ExoClient.forced = K;
        // Setup: survival mode, daytime 6000, a worn rigged jacket with zero charge, a helmet, and
        // hotbar slots 0–3 holding a charged rigged jacket, clips, rounds and grenades.
        if (t == 60) {
            server(mc, sp -> {
                sp.setGameMode(GameType.SURVIVAL);
                sp.serverLevel().setDayTime(6000L);
                ItemStack dead = new ItemStack(ExoItems.COMBAT_JACKET);
                dead.set(ExoItems.RIG, true);
                dead.set(ExoItems.CHARGE, 0); // empty battery
                sp.getInventory().clearContent();
                sp.setItemSlot(EquipmentSlot.CHEST, dead);
                sp.setItemSlot(EquipmentSlot.HEAD, new ItemStack(ExoItems.UDF_HELMET));
                // a charged spare jacket and ammo in the hotbar
                ItemStack full = new ItemStack(ExoItems.COMBAT_JACKET);
                full.set(ExoItems.RIG, true);
                sp.getInventory().setItem(0, full);
                sp.getInventory().setItem(1, new ItemStack(ExoItems.EXO_CLIP, 3));
                sp.getInventory().setItem(2, new ItemStack(ExoItems.EXO_ROUNDS, 20));
                sp.getInventory().setItem(3, new ItemStack(ExoItems.EXO_GRENADE, 8));
                // Slot 8 is empty after clearContent, so the player holds nothing in the main
                // hand.
                sp.getInventory().selected = 8;
                sp.setHealth(20f);
                sp.teleportTo(0.5, sp.getY(), 0.5);
                net.minecraft.world.entity.monster.Husk h = EntityType.HUSK.create(sp.serverLevel(), EntitySpawnReason.COMMAND);
                // Places the husk ten blocks along +Z from the player's spot at (0.5, 0.5), facing
                // yaw 180.
                h.snapTo(0.5, sp.getY(), 10.5, 180f, 0f);
                h.finalizeSpawn(sp.serverLevel(), sp.serverLevel().getCurrentDifficultyAt(h.blockPosition()),
                        EntitySpawnReason.COMMAND, null);
                // Zero movement speed keeps the husk at its spawn point for the aimed fire and the
                // damage step.
                h.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0.0);
                // high health so the target survives the firing steps
                h.getAttribute(Attributes.MAX_HEALTH).setBaseValue(400.0);
                h.setHealth(400.0f);
                // Persistence keeps the husk from despawning before the steps that look it up by
                // UUID.
                h.setPersistenceRequired();
                sp.serverLevel().addFreshEntity(h);
                husk = h.getUUID();
                // an armor stand wearing a jacket
                ArmorStand st = EntityType.ARMOR_STAND.create(sp.serverLevel(), EntitySpawnReason.COMMAND);
                st.snapTo(-2.5, sp.getY(), 3.5, 180f, 0f);
                ItemStack j2 = new ItemStack(ExoItems.COMBAT_JACKET);
                j2.set(ExoItems.RIG, true);
                st.setItemSlot(EquipmentSlot.CHEST, j2);
                sp.serverLevel().addFreshEntity(st);
            });
            // mirror the selected slot on the client player
            p.getInventory().selected = 8;
            p.setYRot(0f);
            p.setXRot(0f);
            mc.options.setCameraType(CameraType.FIRST_PERSON);
        }
        if (t == 75) server(mc, sp -> say("BATTERY dead jacket: " + ammo(sp)));
        if (t == 78) shot(mc, "01_hud_helmet_dead");
        // Moves the dead jacket into hotbar slot 0, replacing the spare there, and leaves the
        // chest empty.
        if (t == 80) {
            // take the dead jacket off into slot 0
            server(mc, sp -> {
                ItemStack old = sp.getItemBySlot(EquipmentSlot.CHEST).copy();
                ItemStack fresh = sp.getInventory().getItem(0).copy();
                sp.getInventory().setItem(0, old);
                sp.setItemSlot(EquipmentSlot.CHEST, ItemStack.EMPTY);
            });
        }
        // Reads the charge of the unworn dead jacket now in slot 0, then equips a newly created
        // rigged jacket.
        if (t == 82) server(mc, sp -> {
            ItemStack old = sp.getInventory().getItem(0);
            say("BATTERY unworn: old charge=" + ExoItems.charge(old));
            ItemStack full = new ItemStack(ExoItems.COMBAT_JACKET);
            full.set(ExoItems.RIG, true);
            sp.setItemSlot(EquipmentSlot.CHEST, full);
        });
        if (t == 88) server(mc, sp -> say("BATTERY swapped: " + ammo(sp)));
        // hold fire until the magazine is empty; no automatic reload may follow
        if (t >= 90 && t < 100) {
            K[4] = true;
        }
        if (t == 99) {
            shot(mc, "02_hud_reload");
            server(mc, sp -> say("EMPTY after fire: " + ammo(sp) + " (auto reload must not happen)"));
        }
        // After 40 idle ticks the reload is requested explicitly over the network.
        if (t == 140) {
            server(mc, sp -> say("STILL EMPTY 40t later: " + ammo(sp)));
            ClientPlayNetworking.send(new ExoNet.ReloadC2S());
        }
        if (t == 150) server(mc, sp -> say("RELOADING: " + ammo(sp)));
        if (t == 175) server(mc, sp -> say("RELOADED: " + ammo(sp)));
        // raise, logging the pose per frame
        if (t == 180) {
            // The raise key is forced for this single tick only, since K is cleared on the next
            // one. The frame deltas restart from the sentinel.
            K[6] = true;
            frameLog = 40;
            lastFt = -1f;
            lastBoom = -1f;
            say("RAISE");
        }
        if (t == 215) {
            ServerPlayer sp2 = mc.getSingleplayerServer().getPlayerList().getPlayer(p.getUUID());
            // Resets ExoLogic.lastGuarded to -1 before the firing window.
            ExoLogic.lastGuarded = -1;
        }
        // fire with a fixed aim
        if (t >= 220 && t < 280) {
            K[4] = true;
            p.setYRot(0f);
            p.setXRot(2f);
        }
        if (t == 230) mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
        if (t == 236) shot(mc, "03_firing_raised");
        if (t == 281) {
            server(mc, sp -> {
                Entity h = sp.serverLevel().getEntity(husk);
                say("AFTER FIRE: " + ammo(sp) + " huskHp=" + (h instanceof LivingEntity le ? le.getHealth() : -1f));
            });
        }
        if (t == 290) mc.options.setCameraType(CameraType.THIRD_PERSON_FRONT);
        // stow, logging the pose per frame
        if (t == 295) {
            K[6] = true;
            frameLog = 40;
            lastBoom = -1f;
            lastFt = -1f;
            say("STOW");
        }
        // Four screenshots during the stow, each named with its tick number.
        if (t == 297 || t == 301 || t == 305 || t == 312) shot(mc, "04_stow_" + t);
        if (t == 318) server(mc, sp -> say("RAISED after stow? " + ammo(sp)));
        // dodge: measure the sideways distance covered
        if (t == 330) {
            x0 = p.getX();
            p.setYRot(0f);
        }
        // Dodge is pressed on two separate ticks, with the key cleared on the ticks between.
        if (t == 332 || t == 336) K[2] = true;
        // For example, x0=0.50 and X=3.20 at tick 360 log dist=2.70; the absolute value hides the
        // direction.
        if (t == 360) {
            say(String.format(Locale.ROOT, "DODGE dist=%.2f (x %.2f -> %.2f)",
                    Math.abs(p.getX() - x0), x0, p.getX()));
        }
        if (t == 365) {
            // stand in front of the armor stand
            server(mc, sp -> sp.teleportTo(-2.5, sp.getY(), 0.0));
            mc.options.setCameraType(CameraType.FIRST_PERSON);
        }
        if (t == 372) {
            p.setYRot(0f);
            p.setXRot(15f);
        }
        if (t == 375) shot(mc, "05_armor_stand");
        // place the worn jacket as an entity and remember its id
        if (t == 380) {
            // The worn jacket is copied before the chest is emptied, so place() receives the stack
            // with its charge.
            server(mc, sp -> {
                sp.teleportTo(3.5, sp.getY(), 0.5);
                ItemStack worn = sp.getItemBySlot(EquipmentSlot.CHEST).copy();
                sp.setItemSlot(EquipmentSlot.CHEST, ItemStack.EMPTY);
                boolean ok = PlacedJacketEntity.place(sp.level(), sp, new Vec3(3.5, sp.getY(), 3.5), worn);
                say("PLACE ok=" + ok + " charge=" + ExoItems.charge(worn));
                List<? extends PlacedJacketEntity> list = sp.serverLevel()
                        .getEntities(PlacedJacketEntity.TYPE, e -> true);
                if (!list.isEmpty()) pjId = list.get(0).getUUID();
            });
        }
        if (t == 386) {
            p.setYRot(0f);
            p.setXRot(15f);
            shot(mc, "06_closed_front");
        }
        // The offset position combined with yaw 45 gives the diagonal view of the closed jacket.
        if (t == 387) server(mc, sp -> sp.teleportTo(5.3, sp.getY(), 1.7));
        if (t == 390) {
            p.setYRot(45f);
            p.setXRot(15f);
        }
        if (t == 391) {
            shot(mc, "06_closed_diag");
            server(mc, sp -> sp.teleportTo(3.5, sp.getY(), 0.5));
        }
        if (t == 394) {
            p.setYRot(0f);
            p.setXRot(15f);
            // deploy() runs at ticks 394, 412 and 424; each logs the jacket's deployed state after
            // the interaction.
            deploy(mc);
        }
        if (t == 398) shot(mc, "07_opening_front");
        if (t == 408) {
            shot(mc, "08_open_front");
            server(mc, sp -> sp.teleportTo(5.3, sp.getY(), 1.7));
        }
        if (t == 411) {
            p.setYRot(45f);
            p.setXRot(15f);
        }
        if (t == 412) {
            shot(mc, "08_open_diag");
            deploy(mc);
        }
        if (t == 424) deploy(mc);
        if (t == 428) shot(mc, "07_opening_diag");
        // walk into the opened jacket to board it
        if (t == 440) {
            // Boarding teleports the player onto the jacket's placement point at (3.5, 3.5); the
            // result is checked eight ticks later.
            server(mc, sp -> {
                Entity pj = sp.serverLevel().getEntity(pjId);
                say("BEFORE BOARD chest=" + sp.getItemBySlot(EquipmentSlot.CHEST) + " entity=" + (pj != null));
                sp.teleportTo(3.5, sp.getY(), 3.5);
            });
        }
        if (t == 448) {
            server(mc, sp -> {
                Entity pj = sp.serverLevel().getEntity(pjId);
                say("BOARDED chest=" + sp.getItemBySlot(EquipmentSlot.CHEST).getItem()
                        + " entityGone=" + (pj == null || pj.isRemoved()) + " " + ammo(sp));
            });
        }
        // place it again, then pick it up with a sneaking right-click
        if (t == 452) {
            server(mc, sp -> {
                ItemStack worn = sp.getItemBySlot(EquipmentSlot.CHEST).copy();
                sp.setItemSlot(EquipmentSlot.CHEST, ItemStack.EMPTY);
                PlacedJacketEntity.place(sp.level(), sp, new Vec3(5.5, sp.getY(), 5.5), worn);
                List<? extends PlacedJacketEntity> list = sp.serverLevel()
                        .getEntities(PlacedJacketEntity.TYPE, e -> true);
                // pjId becomes null when no placed jacket exists, which makes the pickup step a
                // no-op.
                pjId = list.isEmpty() ? null : list.get(0).getUUID();
                say("PLACE2 n=" + list.size());
            });
        }
        if (t == 456) {
            server(mc, sp -> {
                if (pjId != null) {
                    if (sp.serverLevel().getEntity(pjId) instanceof PlacedJacketEntity pj) {
                        // Sneaking is set only for the duration of the interact call and cleared
                        // right after it.
                        sp.setShiftKeyDown(true);
                        pj.interact(sp, InteractionHand.MAIN_HAND, Vec3.ZERO);
                        sp.setShiftKeyDown(false);
                        say("PICKUP removed=" + pj.isRemoved() + " jacketsInInv="
                                + ExoItems.count(sp, ExoItems.COMBAT_JACKET));
                    }
                }
            });
        }
        if (t == 462) {
            server(mc, sp -> {
                ItemStack j = new ItemStack(ExoItems.COMBAT_JACKET);
                // Equips a fresh jacket without the RIG flag set, ahead of the resistance check.
                sp.setItemSlot(EquipmentSlot.CHEST, j);
            });
        }
        // damage resistance against a hit attributed to the husk
        if (t == 470) {
            // Health is reset to 20 and invulnerableTime to 0 so the 10-point hit is not ignored.
            // The logged health then shows how much of it was absorbed.
            server(mc, sp -> {
                sp.setHealth(20f);
                Entity h = sp.serverLevel().getEntity(husk);
                sp.invulnerableTime = 0;
                sp.hurt(sp.damageSources().mobAttack((LivingEntity) h), 10f);
                say(String.format(Locale.ROOT, "RESIST 10 from husk (8 blocks) -> hp %.2f", sp.getHealth()));
            });
        }
        // Logs DONE and shuts down the client, ending the run.
        if (t == 490) {
            say("DONE");
            mc.stop();
        }
    }
}
