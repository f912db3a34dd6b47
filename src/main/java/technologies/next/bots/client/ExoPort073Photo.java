/*
 * Runs a fixed screenshot script in a singleplayer world, one step per counted client tick. Each
 * step fires once, when the tick counter reaches its case. Server-side work goes through server()
 * and cmd(), which queue tasks onto the integrated server's thread. Client-side steps set the
 * camera, the hotbar selection and the shared ExoClient flags directly. The script sets up a
 * cleared test area and gear, takes exo first- and third-person shots, an item-in-hand shot,
 * cradle shots and placed-jacket shots, then stops the client.
 */
package technologies.next.bots.client;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.LevelBasedPermissionSet;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

import technologies.next.bots.CradleEntity;
import technologies.next.bots.VectorBots;
import technologies.next.bots.exo.ExoItems;
import technologies.next.bots.exo.ExoLogic;
import technologies.next.bots.exo.PlacedJacketEntity;

/**
 * Scripted screenshot pass for port 073: first-person rest, aim, fire and raised shots with the exo on, a third-person front
 * view, an item held in hand, the cradle seen from outside and then ridden, and finally a placed jacket closed and opened.
 */
final class ExoPort073Photo {
    private ExoPort073Photo() {
    }

    /**
     * Counts only ticks where the player, level and integrated server all exist; starting at -1
     * makes the first such tick 0, and since t only rises, each case runs once.
     */
    private static int t = -1;
    /**
     * The same array is handed to ExoClient.forced every tick, so setting K[4] or K[6] in a case
     * takes effect without reassigning; all eight flags start false.
     */
    private static final boolean[] K = new boolean[8];

    private static void shot(Minecraft mc, String name) {
        // Writes p073_<name>.png under the game directory at scale 1 with an empty result
        // callback, then logs the ExoClient state at that moment so each image can be matched to
        // its values.
        Screenshot.grab(mc.gameDirectory, "p073_" + name + ".png", mc.gameRenderer.mainRenderTarget(), 1, m -> {});
        VectorBots.LOGGER.info("P073 SHOT {} t={} raised={} mag={} gl={} power={} aimActive={}", name, t, ExoClient.raised, ExoClient.mag, ExoClient.gl, ExoClient.power, ExoFrameRenderer.aimActive());
    }

    private static void server(Minecraft mc, java.util.function.Consumer<ServerPlayer> after) {
        var srv = mc.getSingleplayerServer();
        java.util.UUID id = mc.player.getUUID();
        // The player is looked up by UUID later, on the server thread; if they are gone by then
        // the action is dropped silently. Tasks queued in one tick run in the order they were
        // submitted.
        srv.execute(() -> {
            ServerPlayer sp = srv.getPlayerList().getPlayer(id);
            if (sp != null) after.accept(sp);
        });
    }

    private static void cmd(Minecraft mc, String c) {
        var srv = mc.getSingleplayerServer();
        // The command source is the server player at OWNER permission with output suppressed, so
        // ~, ^ and @s resolve from the player's server-side position.
        server(mc, sp -> srv.getCommands().performPrefixedCommand(sp.createCommandSourceStack().withPermission(LevelBasedPermissionSet.OWNER).withSuppressedOutput(), c));
    }

    static void tick(Minecraft mc) {
        LocalPlayer p = mc.player;
        if (p == null || mc.level == null || mc.getSingleplayerServer() == null) return;
        t++;
        ExoClient.forced = K;

        switch (t) {
        case 20 -> {
            VectorBots.LOGGER.info("P073 START");
            cmd(mc, "gamerule advance_time false");
            cmd(mc, "gamerule spawn_mobs false");
            cmd(mc, "time set 6000");
            cmd(mc, "weather clear");
            cmd(mc, "gamemode creative");
            cmd(mc, "kill @e[type=!player]");
            // Clears a box 25 wide, 11 tall and 39 deep (x -12..12, y 0..10, z -4..34 around the
            // player), which covers the spots ahead where the husk, cradle and jacket appear.
            cmd(mc, "fill ~-12 ~ ~-4 ~12 ~10 ~34 minecraft:air");
            // Yaw 0 looks along +Z, the axis on which the husk (+9), cradle (+7) and placed jacket
            // (+4) are spawned.
            cmd(mc, "tp @s ~ ~ ~ 0 2");
            mc.options.setCameraType(CameraType.FIRST_PERSON);
        }
        // A rotation of 180 turns the husk back toward the player.
        case 26 -> cmd(mc, "summon minecraft:husk ~ ~ ~9 {NoAI:1b,Silent:1b,PersistenceRequired:1b,Rotation:[180f,0f]}");
        case 40 -> server(mc, sp -> {
            ItemStack jacket = new ItemStack(ExoItems.COMBAT_JACKET);
            jacket.set(ExoItems.RIG, true);
            sp.setItemSlot(EquipmentSlot.CHEST, jacket);
            sp.setItemSlot(EquipmentSlot.HEAD, new ItemStack(ExoItems.UDF_VISOR_HELMET));
            // Slots 9 and 10 lie off the hotbar; hotbar slots 0 to 7 are emptied below and slot 8
            // is selected.
            sp.getInventory().setItem(9, new ItemStack(ExoItems.EXO_ROUNDS, 64));
            sp.getInventory().setItem(10, new ItemStack(ExoItems.EXO_CLIP, 3));
            for (int s = 0; s < 8; s++) sp.getInventory().setItem(s, ItemStack.EMPTY);
            sp.getInventory().setSelectedSlot(8);
        });
        // Mirrors the server-side slot selection on the client player.
        case 42 -> p.getInventory().setSelectedSlot(8);
        // Queued at tick 44, after the gear from tick 40 is in place.
        case 44 -> server(mc, sp -> ExoLogic.debugFill(sp));

        case 60 -> shot(mc, "01_rest_fp");
        case 62 -> ExoClient.forceAim = true;
        case 76 -> shot(mc, "02_aim_fp");
        case 80 -> K[4] = true; // fire
        case 81 -> shot(mc, "03a_fire_fp");
        case 82 -> shot(mc, "03b_fire_fp");
        case 83 -> shot(mc, "03c_fire_fp");
        case 86 -> K[4] = false;
        // forceAim is dropped before the one-tick K[6] pulse at ticks 90-91 and set again at 102
        // for the raised aim shot.
        case 90 -> { ExoClient.forceAim = false; K[6] = true; } // raise
        case 91 -> K[6] = false;
        case 100 -> shot(mc, "04_raised_fp");
        case 102 -> ExoClient.forceAim = true;
        case 112 -> shot(mc, "05_raised_aim_fp");
        case 114 -> K[4] = true;
        case 115 -> shot(mc, "06a_fire_both_fp");
        case 116 -> shot(mc, "06b_fire_both_fp");
        case 118 -> shot(mc, "06c_fire_both_fp");
        case 122 -> K[4] = false;
        case 124 -> mc.options.setCameraType(CameraType.THIRD_PERSON_FRONT);
        case 140 -> shot(mc, "07_third_front");
        case 141 -> K[4] = true;
        case 142 -> shot(mc, "07a_third_fire");
        case 144 -> shot(mc, "07b_third_fire");
        case 148 -> K[4] = false;
        case 150 -> {
            ExoClient.forceAim = false;
            mc.options.setCameraType(CameraType.FIRST_PERSON);
            K[6] = true; // lower
        }
        case 151 -> K[6] = false;

        // PART 2: put an apple in slot 7, select it and show it in hand (first person).
        case 156 -> server(mc, sp -> {
            sp.getInventory().setItem(7, new ItemStack(net.minecraft.world.item.Items.APPLE));
            sp.getInventory().setSelectedSlot(7);
        });
        case 158 -> p.getInventory().setSelectedSlot(7);
        case 176 -> shot(mc, "08_item_in_hand_fp");

        // PART 3: the cradle, seen from outside then ridden. Summon it 7 blocks ahead, facing us.
        case 178 -> {
            VectorBots.LOGGER.info("P073 CRADLE");
            // Take off the exo and clear the husk before showing the cradle.
            server(mc, sp -> {
                sp.setItemSlot(EquipmentSlot.CHEST, ItemStack.EMPTY);
                sp.setItemSlot(EquipmentSlot.HEAD, ItemStack.EMPTY);
                sp.getInventory().setSelectedSlot(8);
            });
            // The client selection changes at once, while the server-side unequip waits on the
            // server thread.
            p.getInventory().setSelectedSlot(8);
            // Queued after the unequip task, this removes the husk before the cradle is summoned.
            cmd(mc, "kill @e[type=!player]");
            cmd(mc, "summon vectorbots:cradle ~ ~ ~7 {Rotation:[180f,0f],CradleGun:{id:\"vectorbots:longhammer\",count:1},CradleRounds:40}");
        }
        // Face the cradle's eyes.
        case 184 -> cmd(mc, "tp @s ~ ~ ~ facing entity @e[type=vectorbots:cradle,limit=1,sort=nearest] eyes");
        // Front view from where we stand.
        case 186 -> shot(mc, "09a_cradle_outside_front");
        // Move to an oblique spot relative to the cradle, still facing it.
        case 187 -> cmd(mc, "execute as @e[type=vectorbots:cradle,limit=1,sort=nearest] at @s run tp @p ^4.5 ^ ^5 facing entity @s eyes");
        // The command at tick 187 puts the player 4.5 blocks to the cradle's left and 5 blocks
        // ahead of it, still facing its eyes.
        case 189 -> shot(mc, "09b_cradle_outside_oblique");
        // Mount the first cradle found within 16 blocks.
        case 190 -> server(mc, sp -> {
            // Searches a box inflated by 16 blocks around the player; only the first match is
            // mounted, and the log records what startRiding returned.
            java.util.List<CradleEntity> c = sp.level().getEntitiesOfClass(CradleEntity.class,
                    sp.getBoundingBox().inflate(16.0));
            if (!c.isEmpty()) VectorBots.LOGGER.info("P073 RIDE {}", sp.startRiding(c.get(0), true, true));
        });
        case 214 -> shot(mc, "09_cradle_fp");
        case 216 -> mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
        case 232 -> shot(mc, "10_cradle_3p");
        case 234 -> mc.options.setCameraType(CameraType.THIRD_PERSON_FRONT);
        case 250 -> shot(mc, "11_cradle_3p_front");
        case 252 -> {
            // Queued ahead of the kill command, so the dismount runs before the cradle is removed.
            server(mc, sp -> sp.stopRiding());
            cmd(mc, "kill @e[type=!player]"); // reset for the placed pass
        }

        // PART 4: the jacket placed in the world: closed, then opened in place.
        case 258 -> server(mc, sp -> {
            ItemStack jacket = new ItemStack(ExoItems.COMBAT_JACKET);
            jacket.set(ExoItems.RIG, true);
            // 4 blocks along +Z, the direction the player has faced since tick 20.
            var at = sp.position().add(0, 0, 4);
            VectorBots.LOGGER.info("P073 PLACE {}", PlacedJacketEntity.place(sp.level(), sp, at, jacket));
        });
        case 262 -> mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
        case 276 -> shot(mc, "12_placed_closed");
        case 278 -> server(mc, sp -> {
            java.util.List<PlacedJacketEntity> e = sp.level().getEntitiesOfClass(PlacedJacketEntity.class,
                    sp.getBoundingBox().inflate(16.0));
            VectorBots.LOGGER.info("P073 PLACED count={}", e.size());
            // Uses the first jacket found with the main hand and a zero hit vector; the shot at
            // tick 304 captures the result.
            if (!e.isEmpty()) e.get(0).interact(sp, net.minecraft.world.InteractionHand.MAIN_HAND, net.minecraft.world.phys.Vec3.ZERO);
        });
        case 304 -> shot(mc, "13_placed_open");

        case 306 -> {
            VectorBots.LOGGER.info("P073 DONE");
            mc.stop();
        }
        default -> {}
        }
    }
}
