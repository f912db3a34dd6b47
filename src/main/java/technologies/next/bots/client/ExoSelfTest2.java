/*
 * Runs a scripted client-side test that is driven by a tick counter. begin stores the log writer,
 * sets the counter to zero and hooks tick onto the end of each client tick. A switch in tick then
 * fires one step at fixed counter values. Steps that need server state go through server, which
 * queues a lambda on the integrated server thread; cmd and mods are built on it. Results come out
 * as log lines from say and as screenshots from shot. Static fields carry entity ids and
 * measurements from one step to later ones, until the counter jumps to 100000 and the client stops
 * 30 ticks later.
 */
package technologies.next.bots.client;

import java.io.PrintWriter;
import java.util.List;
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
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.monster.zombie.ZombieVillager;
import net.minecraft.world.item.ItemStack;

import technologies.next.bots.FieldHandEntity;
import technologies.next.bots.VectorBots;
import technologies.next.bots.exo.ExoApi;
import technologies.next.bots.exo.ExoItems;
import technologies.next.bots.exo.ExoLogic;
import technologies.next.bots.exo.ExoMods;
import technologies.next.bots.kit.Kits;

/** Phase 2 of the self-test: plate stages, the jet, a troop raise/fire/drain, kits and mines, and the Wither fight. */
final class ExoSelfTest2 {
    /**
     * Holds only static members, so no instance is ever made.
     */
    private ExoSelfTest2() {
    }

    /**
     * Stays null until begin runs; say writes nothing while it is null.
     */
    private static PrintWriter log;

    /**
     * Step counter. At -1 tick does nothing. It only advances on ticks where the player, the
     * client level and the integrated server all exist, so case numbers count those ticks rather
     * than wall time.
     */
    private static int t = -1;
    /**
     * Player height when jump was pressed; top holds the largest rise above it, sampled on ticks
     * 46 to 94.
     */
    private static double y0;
    private static double top;

    /**
     * Entity ids are captured by one step and looked up again by later ones. They stay -1 until
     * found.
     */
    private static int troopId = -1;
    private static int quadId = -1;
    private static int fhId = -1;
    private static int witherId = -1;
    /**
     * Set to -1 before the fight, to the counter value at the moment the Wither became vulnerable,
     * and to -2 after the fight ends.
     */
    private static int fightT0 = -1;
    /**
     * Starts far above any player health, so the first Math.min call takes the real health.
     */
    private static float hpMin = 1000f;

    /**
     * Call this once only. Each call registers another listener, and each listener advances t.
     */
    static void begin(PrintWriter l) {
        log = l;
        t = 0;
        ClientTickEvents.END_CLIENT_TICK.register(ExoSelfTest2::tick);
    }

    /**
     * Flushes after every line, so the log still holds all lines written before mc.stop ends the
     * game.
     */
    private static void say(String s) {
        if (log != null) {
            log.println(s);
            log.flush();
        }
    }

    /**
     * The file is named exo_<n>.png and saved under the game directory. The result callback
     * ignores the outcome, and the log line records the step it was taken on.
     */
    private static void shot(Minecraft mc, String n) {
        Screenshot.grab(mc.gameDirectory, "exo_" + n + ".png", mc.getMainRenderTarget(), m -> {
        });
        say("SHOT " + n + " t2=" + t);
    }

    /**
     * Captures the player's UUID on the client thread, then looks up the matching ServerPlayer
     * when the queued task runs. If that player is not found, f is skipped silently.
     */
    private static void server(Minecraft mc, Consumer<ServerPlayer> f) {
        IntegratedServer srv = mc.getSingleplayerServer();
        UUID id = mc.player.getUUID();
        srv.execute(() -> {
            ServerPlayer sp = srv.getPlayerList().getPlayer(id);
            if (sp != null) {
                f.accept(sp);
            }
        });
    }

    /**
     * Runs as the player with permission level 4 and no chat output. Any "~" resolves against the
     * player's server position at the time the queued task executes.
     */
    private static void cmd(Minecraft mc, String c) {
        server(mc, sp -> sp.getServer().getCommands().performPrefixedCommand(sp.createCommandSourceStack().withPermission(4).withSuppressedOutput(), c));
    }

    /**
     * Edits a copy of the chest item and puts it back through setItemSlot, so the changed module
     * list is stored as a new stack.
     */
    private static void mods(Minecraft mc, List<Integer> ids) {
        server(mc, sp -> {
            ItemStack j = sp.getItemBySlot(EquipmentSlot.CHEST).copy();
            ExoMods.set(j, ids);
            sp.setItemSlot(EquipmentSlot.CHEST, j);
        });
    }

    /**
     * Sets both the current and the previous ("O") body and head yaw, so the turn shows at once
     * instead of blending in from the old angle. For example, a=150 turns the body 150 degrees
     * away from the front camera and gives the rear three-quarter shot.
     */
    private static void view(Minecraft mc, float a) {
        mc.options.setCameraType(CameraType.THIRD_PERSON_FRONT);
        LocalPlayer p = mc.player;
        p.yBodyRot = p.yBodyRotO = p.getYRot() + a;
        p.yHeadRot = p.yHeadRotO = p.getYRot() + a;
    }

    private static void tick(Minecraft mc) {
        LocalPlayer p = mc.player;
        // Skips the tick until the game has a player, a level and an integrated server, and also
        // before begin has run.
        if (t >= 0 && p != null && mc.level != null && mc.getSingleplayerServer() != null) {
            t++;
            // These module ids are read fresh on every tick that passes the guard.
            int P1 = ExoMods.Mod.PLATE_1.id(), P2 = ExoMods.Mod.PLATE_2.id(), P3 = ExoMods.Mod.PLATE_3.id();

            switch (t) {
                case 2 -> {
                    // face south with a near-level view
                    cmd(mc, "tp @s ~ ~ ~ 0 4");
                    mc.options.hideGui = true;
                    mods(mc, List.of(P1));
                }
                case 8 -> view(mc, 0);
                case 12 -> shot(mc, "40_plate1_front");
                case 14 -> mods(mc, List.of(P2));
                case 20 -> view(mc, 35);
                case 24 -> shot(mc, "41_plate2_34");
                // Stage 3 plates are fitted together with the jet and core modules, so the
                // attribute log at 36 and the jet test that follows run with all three.
                case 26 -> mods(mc, List.of(P3, ExoMods.Mod.JET_3.id(), ExoMods.Mod.CORE_2.id()));
                case 32 -> view(mc, 0);
                case 36 -> {
                    shot(mc, "42_plate3_front");
                    // Adding 0.0 turns the int armor value into a double, so it matches %.1f.
                    say(String.format(Locale.ROOT, "PLATE3 armor=%.1f tough=%.1f kb=%.2f speed=%.4f",
                            p.getArmorValue() + 0.0, p.getAttributeValue(Attributes.ARMOR_TOUGHNESS),
                            p.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE), p.getAttributeValue(Attributes.MOVEMENT_SPEED)));
                }
                case 38 -> view(mc, 150);
                case 42 -> shot(mc, "43_plate3_back34");
                case 44 -> {
                    // jet test: press jump, then record how high it lifts
                    mc.options.hideGui = false;
                    view(mc, 90);
                    y0 = p.getY();
                    top = 0;
                    // Jump is held for exactly one tick, ticks 44 to 45. From 50 to 95 the jet is
                    // forced instead.
                    KeyMapping.set(KeyBindingHelper.getBoundKeyOf(mc.options.keyJump), true);
                }
                case 45 -> KeyMapping.set(KeyBindingHelper.getBoundKeyOf(mc.options.keyJump), false);
                case 50 -> ExoClient.forceJet = true;
                case 62 -> shot(mc, "44_jet_side");
                case 95 -> {
                    ExoClient.forceJet = false;
                    say(String.format(Locale.ROOT, "JET rise=%.2f jetUsed=%d power=%d", top, ExoClient.jetUsed, ExoClient.power));
                }
                // Summons the villager 4 blocks south of the player. It has no AI, and Rotation
                // 180 makes it face north toward the player.
                case 130 -> cmd(mc, "summon minecraft:zombie_villager ~ ~ ~4 {NoAI:1b,PersistenceRequired:1b,Silent:1b,Rotation:[180f,0f]}");
                // Runs four ticks after the summon. Every zombie villager gets the rigged jacket
                // and visor, and troopId keeps the id of the last one found. Player power is then
                // set to 1000.
                case 134 -> server(mc, sp -> {
                    for (Entity e : ((ServerLevel) sp.level()).getAllEntities()) {
                        if (e instanceof ZombieVillager z) {
                            ItemStack j = new ItemStack(ExoItems.COMBAT_JACKET);
                            j.set(ExoItems.RIG, true);
                            ExoMods.set(j, List.of(ExoMods.Mod.PLATE_2.id()));
                            z.setItemSlot(EquipmentSlot.CHEST, j);
                            z.setItemSlot(EquipmentSlot.HEAD, new ItemStack(ExoItems.UDF_VISOR_HELMET));
                            troopId = z.getId();
                        }
                    }
                    ExoLogic.setPower(sp, 1000);
                });
                // Does nothing if the troop id no longer maps to a living entity.
                case 140 -> server(mc, sp -> {
                    if (sp.level().getEntity(troopId) instanceof LivingEntity z) {
                        ExoApi.raise(z, true);
                    }
                });
                case 150 -> {
                    mc.options.hideGui = true;
                    mc.options.setCameraType(CameraType.FIRST_PERSON);
                    cmd(mc, "tp @s ~ ~ ~ 0 10");
                }
                case 166 -> {
                    shot(mc, "45_troop_raised");
                    server(mc, sp -> {
                        if (sp.level().getEntity(troopId) instanceof LivingEntity z) {
                            ExoApi.fired(z, z.position().add(0, 1.5, -10)); // aim point above and ahead of the troop
                        }
                    });
                }
                // Taken on the very next tick, so it catches the result of the fired call made at
                // 166.
                case 167 -> shot(mc, "46_troop_fired");
                // The drain is forced on the troop at tick 170, and its result is read back 45
                // ticks later at 215.
                case 170 -> ExoClient.forceDrainId = troopId;
                case 215 -> say(String.format(Locale.ROOT, "DRAIN moved=%d power=%d", ExoLogic.lastDrain, ExoClient.power));
                case 220 -> {
                    mc.options.hideGui = false;
                    cmd(mc, "kill @e[type=minecraft:zombie_villager]");
                    // Places the quad 3 blocks east and 6 blocks south of the player.
                    cmd(mc, "summon vectorbots:spider_quad ~3 ~ ~6");
                }
                // Each spider quad found is named QUAD-7 and then used with a mortar kit in the
                // main hand. The interaction result is logged.
                case 226 -> server(mc, sp -> {
                    for (Entity e : ((ServerLevel) sp.level()).getAllEntities()) {
                        if (e.getType() == VectorBots.SPIDER_QUAD) {
                            quadId = e.getId();
                            e.setCustomName(Component.literal("QUAD-7"));
                            sp.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Kits.MORTAR_KIT));
                            InteractionResult r = e.interact(sp, InteractionHand.MAIN_HAND, net.minecraft.world.phys.Vec3.ZERO);
                            say("KIT mortar result=" + r);
                        }
                    }
                });
                // Counts plain quads and mortar quads, and takes the name from a mortar quad. This
                // shows whether the kit converted the quad and whether the name carried over,
                // along with how many kits are left in hand.
                case 232 -> {
                    server(mc, sp -> {
                        int quads = 0, mortars = 0;
                        String name = "";
                        for (Entity e : ((ServerLevel) sp.level()).getAllEntities()) {
                            if (e.getType() == VectorBots.SPIDER_QUAD) {
                                quads++;
                            } else if (e.getType() == VectorBots.SPIDER_QUAD_MORTAR) {
                                mortars++;
                                name = e.getCustomName() == null ? "" : e.getCustomName().getString();
                            }
                        }
                        say("KIT after quads=" + quads + " mortars=" + mortars + " name=" + name + " kitLeft=" + sp.getMainHandItem().getCount());
                        cmd(mc, "kill @e[type=vectorbots:spider_quad_mortar]");
                        // The dock goes 8 blocks south of the player's block. The nested cmd calls
                        // queue further server tasks, and these run after this one.
                        BlockPos d = sp.blockPosition().offset(0, 0, 8);
                        cmd(mc, "setblock " + d.getX() + " " + d.getY() + " " + d.getZ() + " vectorbots:field_hand_dock");
                        cmd(mc, "summon vectorbots:field_hand " + d.getX() + " " + d.getY() + " " + d.getZ());
                    });
                }
                // Recomputes the same dock offset used at 232. Each field hand is linked to it,
                // given the mine-layer kit through interact, and stocked with 40 mines. The
                // player's hand is then emptied.
                case 238 -> server(mc, sp -> {
                    BlockPos d = sp.blockPosition().offset(0, 0, 8);
                    for (Entity e : ((ServerLevel) sp.level()).getAllEntities()) {
                        if (e instanceof FieldHandEntity fh) {
                            fhId = fh.getId();
                            fh.link(d, sp);
                            sp.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Kits.MINE_LAYER_KIT));
                            say("KIT minelayer result=" + fh.interact(sp, InteractionHand.MAIN_HAND, net.minecraft.world.phys.Vec3.ZERO) + " kit=" + fh.kit());
                            fh.addStock(new ItemStack(Kits.PROXIMITY_MINE_ITEM, 40));
                            sp.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
                        }
                    }
                });
                // Read about 400 ticks after stocking, to see how many mines were placed in that
                // time.
                case 640 -> server(mc, sp -> {
                    if (sp.level().getEntity(fhId) instanceof FieldHandEntity fh) {
                        say("MINES placed around dock=" + fh.minesAround() + " stage=" + fh.getStage() + " energy=" + fh.getEnergy());
                    }
                });
                case 642 -> {
                    view(mc, 0);
                    mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
                }
                case 646 -> shot(mc, "47_mines");
                // The Wither is summoned 4 blocks up and 14 blocks south. Power is set to 3000 for
                // the fight.
                case 650 -> {
                    // Wither fight: survival, armour, rounds, charged core
                    cmd(mc, "kill @e[type=vectorbots:field_hand]");
                    cmd(mc, "gamerule mobGriefing false");
                    cmd(mc, "gamemode survival");
                    cmd(mc, "effect clear @s");
                    cmd(mc, "item replace entity @s armor.legs with minecraft:netherite_leggings");
                    cmd(mc, "item replace entity @s armor.feet with minecraft:netherite_boots");
                    cmd(mc, "give @s vectorbots:exo_rounds 640");
                    cmd(mc, "give @s vectorbots:jacket_cell 2");
                    server(mc, sp -> ExoLogic.setPower(sp, 3000));
                    cmd(mc, "summon minecraft:wither ~ ~4 ~14");
                    ExoHud.auto = true;
                }
                // Pulses forced[6] on for a single tick, and only if the client is not already
                // raised.
                case 656 -> {
                    if (!ExoClient.raised) {
                        ExoClient.forced[6] = true;
                    }
                }
                case 657 -> ExoClient.forced[6] = false;
            }

            // Measures the jet from tick 46 up to, but not including, 95. The final value is
            // logged at 95.
            if (t >= 46 && t < 95) {
                top = Math.max(top, p.getY() - y0);
            }

            // Fight tracking runs from the first tick after setup until t is pushed to 100000,
            // which ends it.
            if (t > 650 && t < 100000) {
                WitherBoss w = null;
                // Takes the last Wither found in the client's render list, or null if there is
                // none.
                for (Entity e : mc.level.entitiesForRendering()) {
                    if (e instanceof WitherBoss we) {
                        w = we;
                    }
                }
                // The fight clock starts once only, on the first tick the Wither is seen with no
                // invulnerability ticks left.
                if (w != null && witherId < 0 && w.getInvulnerableTicks() <= 0) {
                    witherId = w.getId();
                    fightT0 = t;
                    say("WITHER fight start t2=" + t);
                }
                hpMin = Math.min(hpMin, p.getHealth());
                if (fightT0 > 0) {
                    ExoClient.forced[4] = true; // kept forced on for the whole fight
                    int ft = t - fightT0;
                    // Logs every 100 ticks of fight time, starting at ft=0 on the same tick the
                    // fight starts.
                    if (ft % 100 == 0) {
                        say(String.format(Locale.ROOT, "WITHER ft=%d hp=%.1f player=%.1f power=%d heat=%d",
                                ft, w == null ? 0f : w.getHealth(), p.getHealth(), ExoClient.power, ExoClient.heat));
                    }
                    if (ft == 60) {
                        shot(mc, "48_wither_fight");
                    }
                    // The fight ends when the Wither is missing or dead, when the player is dying,
                    // or after 1800 ticks.
                    if (w == null || !w.isAlive() || p.isDeadOrDying() || ft > 1800) {
                        ExoClient.forced[4] = false;
                        // ft/20.0 converts ticks to seconds at 20 ticks per second, so ft=1200 is
                        // logged as 60.0s.
                        say(String.format(Locale.ROOT, "WITHER end ft=%d (%.1fs) witherAlive=%s player=%.1f minPlayer=%.1f power=%d",
                                ft, ft / 20.0, w != null && w.isAlive(), p.getHealth(), hpMin, ExoClient.power));
                        say("DONE2");
                        fightT0 = -2;
                        t = 100000;
                    }
                } else if (t > 1100) {
                    say("WITHER never became vulnerable");
                    t = 100000;
                }
            }

            // Both ending paths set t to 100000, and t keeps advancing by one per tick. Thirty
            // ticks later the log is closed and the client stops.
            if (t == 100030) {
                if (log != null) log.close();
                mc.stop();
            }
        }
    }
}
