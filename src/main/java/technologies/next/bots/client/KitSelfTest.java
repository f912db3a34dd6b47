/*
 * Runs a scripted self test from the client tick, keyed on one counter t that grows by one for
 * each tick once a singleplayer world is ready. Each phase owns a fixed window of t: with per =
 * 40, the kits run from t 40 to 239, the plates from 240 to 359, docking and the pod from 360 to
 * 756, and the wither fight from 760. The client acts directly, while world changes go through
 * server(), which queues them on the integrated server thread. Static fields carry state between
 * ticks, and begin() must be called once to register the tick handler.
 */
package technologies.next.bots.client;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import technologies.next.bots.ControlPodBlockEntity;
import technologies.next.bots.CradleDocks;
import technologies.next.bots.CradleEntity;
import technologies.next.bots.RemoteDrive;
import technologies.next.bots.RemoteLinks;
import technologies.next.bots.VectorBots;
import technologies.next.bots.exo.ExoApi;
import technologies.next.bots.exo.ExoItems;
import technologies.next.bots.exo.ExoLogic;

/**
 * Client-side self test driven by the client tick: fits each exo kit and each
 * armor plate and takes screenshots from several camera angles, exercises
 * cradle docking and the control pod, then runs a wither fight. Results are
 * written to kit-selftest.log in the game directory.
 */
final class KitSelfTest {
	private KitSelfTest() {}

	/**
	 * Read from the vectorbots.kitres system property and used as the resistance amplifier in the
	 * wither phase; a negative value gives no resistance effect.
	 */
	private static final int RES = Integer.getInteger("vectorbots.kitres", 3);

	/**
	 * Opened on the first ready tick; say() drops lines while this is null, including for the
	 * whole run if opening the file failed.
	 */
	private static PrintWriter log;
	/**
	 * Starts at -400, so the first 400 ready ticks only count up before the scene setup at t == 0.
	 */
	private static int t = -400;
	/**
	 * Set before the log is opened, so a failed open is not retried; later ticks still run the
	 * script, only without logging.
	 */
	private static boolean started;
	/**
	 * -1 means not yet found. For fightT0 it also means the fight has not started, and it is set
	 * to -2 when the fight ends so the fightT0 > 0 branch stays off.
	 */
	private static int cradleId = -1, crewId = -1, witherId = -1, fightT0 = -1;
	/**
	 * Starts far above any player health so the first Math.min takes the real value.
	 */
	private static float hpMin = 1000f;
	/**
	 * Non-null only between attaching the drive to the cradle and detaching it; podX and podZ hold
	 * the cradle position at attach time for the distance check.
	 */
	private static RemoteDrive podDrive;
	private static double podX, podZ;

	static void begin() {
		ClientTickEvents.END_CLIENT_TICK.register(KitSelfTest::tick);
	}

	private static void say(String s) {
		// Flushes every line so the log is complete even though the run ends with mc.stop().
		if (log != null) { log.println(s); log.flush(); }
	}

	private static void shot(Minecraft mc, String n) {
		// Writes kit_<n>.png into the game directory; the completion callback is ignored, so the
		// SHOT line is logged as soon as the grab is requested.
		Screenshot.grab(mc.gameDirectory, "kit_" + n + ".png", mc.getMainRenderTarget(), m -> { });
		say("SHOT " + n + " t=" + t);
	}

	private static void server(Minecraft mc, Consumer<ServerPlayer> f) {
		// The player is looked up by UUID when the task runs on the server thread, and the task is
		// skipped if that player is absent. Any throwable is logged as ERR instead of escaping, so
		// one failing step does not stop later phases. Tasks run after the client tick that queued
		// them, so their log lines can trail the client lines.
		IntegratedServer srv = mc.getSingleplayerServer();
		UUID id = mc.player.getUUID();
		srv.execute(() -> {
			ServerPlayer sp = srv.getPlayerList().getPlayer(id);
			if (sp != null) try { f.accept(sp); } catch (Throwable e) { say("ERR " + e); }
		});
	}

	private static void cmd(Minecraft mc, String c) {
		// Runs the command as the player with permission level 4 and suppressed feedback.
		server(mc, sp -> sp.getServer().getCommands().performPrefixedCommand(
			sp.createCommandSourceStack().withPermission(4).withSuppressedOutput(), c));
	}

	/** Sets the camera type and turns body and head by a yaw offset. */
	private static void view(Minecraft mc, CameraType per, float a) {
		mc.options.setCameraType(per);
		LocalPlayer p = mc.player;
		// Current and previous rotations are set to the same value so the renderer has no old
		// angle to blend from. For example, a = 35 turns the body and head 35 degrees from the
		// player's yaw.
		p.yBodyRot = p.yBodyRotO = p.getYRot() + a;
		p.yHeadRot = p.yHeadRotO = p.getYRot() + a;
	}

	/** Swap in a fresh rig of the given modules (empty = stock jacket). */
	private static void fit(Minecraft mc, List<String> mods) {
		server(mc, sp -> {
			// A new rig-flagged jacket replaces the chest item, so modules from the previous fit
			// are dropped before the listed ones are added.
			ItemStack j = new ItemStack(ExoItems.COMBAT_JACKET);
			j.set(ExoItems.RIG, true);
			sp.setItemSlot(EquipmentSlot.CHEST, j);
			for (String m : mods) say("FIT " + m + " ok=" + ExoApi.fit(sp, m));
			// Logs cannon indices 0 to 2 and rifle indices 0, 1, 2 and 4.
			double[] c = ExoApi.cannonStats(sp), r = ExoApi.rifleStats(sp);
			say(String.format(Locale.ROOT,
				"STATS mods=%s cannon dmg=%.1f gap=%.0f range=%.0f | rifle dmg=%.1f gap=%.0f range=%.0f pellets=%.0f armor=%d",
				ExoApi.modules(sp), c[0], c[1], c[2], r[0], r[1], r[2], r[4], sp.getArmorValue()));
		});
	}

	private static void tick(Minecraft mc) {
		LocalPlayer p = mc.player;
		// Nothing happens, and t does not advance, until a player, a level and an integrated
		// server all exist.
		if (p == null || mc.level == null || mc.getSingleplayerServer() == null) return;

		if (!started) {
			started = true;
			try {
				log = new PrintWriter(new FileWriter(new File(mc.gameDirectory, "kit-selftest.log")));
			} catch (Exception e) { return; }
			say("BEGIN kit selftest");
			// Allocates the forced input slots; this script sets slots 4 and 6.
			ExoClient.forced = new boolean[8];
		}
		t++;
		if (t < 0) return;

		// Scene setup: creative, noon, clear weather, stock rig.
		if (t == 0) {
			mc.options.hideGui = true;
			cmd(mc, "gamemode creative");
			cmd(mc, "time set noon");
			cmd(mc, "weather clear");
			cmd(mc, "gamerule doDaylightCycle false");
			// Keeps the position and sets yaw 0 and pitch 4, so the yaw offsets in view() are
			// relative to a known heading.
			cmd(mc, "tp @s ~ ~ ~ 0 4");
			fit(mc, List.of());
		}

		// Pulse forced input 6 for one tick unless already raised.
		if (t == 10) { if (!ExoClient.raised) ExoClient.forced[6] = true; }
		// Clears the slot one tick after it was set, so the input is a single-tick pulse.
		if (t == 11) ExoClient.forced[6] = false;

		final String[] KITS = { "autocannon_kit", "heavy_cannon_kit", "heavy_cannon_kit_3",
			"scatter_rifle_kit", "marksman_rifle_kit" };

		// Each kit: third person front and side, first person level, and for
		// the first three kits also first person looking up.
		final int per = 40;
		// Each kit gets a 40-tick slot from t 40. For example, t = 95 gives k = 1 and s = 15,
		// which is heavy_cannon_kit between steps, so nothing happens on that tick.
		if (t >= 40 && t < 40 + per * KITS.length) {
			// s counts the steps inside the slot: fit at 0, camera setup about six ticks before
			// each shot, and shots at 12, 22, 34 and 38.
			int k = (t - 40) / per, s = (t - 40) % per;
			String n = KITS[k];
			if (s == 0) fit(mc, List.of(n));
			else if (s == 6) { mc.options.hideGui = true; view(mc, CameraType.THIRD_PERSON_FRONT, 35); }
			else if (s == 12) shot(mc, String.format(Locale.ROOT, "%d_%s_tp", k + 1, n)); // TP front
			else if (s == 16) view(mc, CameraType.THIRD_PERSON_FRONT, -60);
			else if (s == 22) shot(mc, String.format(Locale.ROOT, "%d_%s_tp_side", k + 1, n)); // TP side
			else if (s == 26) { mc.options.hideGui = false; view(mc, CameraType.FIRST_PERSON, 0); mc.player.setXRot(-30); }
			else if (s == 34) {
				shot(mc, String.format(Locale.ROOT, "%d_%s_fp", k + 1, n)); // FP
				say("RAISED " + ExoClient.raised);
			}
			else if (s == 35 && k < 3) mc.player.setXRot(-55);
			else if (s == 38 && k < 3) shot(mc, String.format(Locale.ROOT, "%d_%s_fp55", k + 1, n)); // FP pitched -55
		}

		// Plates: each armor plate on the heavy cannon kit, front, back and first person.
		final String[] PLATES = { "armor_plate_1", "armor_plate_2", "armor_plate_3" };
		// 40 + 40 × 5 = 240; the three plates end before 360.
		int platesStart = 40 + per * KITS.length;
		if (t >= platesStart && t < platesStart + per * PLATES.length) {
			int k = (t - platesStart) / per, s = (t - platesStart) % per;
			// Each plate is fitted together with heavy_cannon_kit_3, so the plates are compared on
			// the same base rig.
			if (s == 0) fit(mc, List.of("heavy_cannon_kit_3", PLATES[k]));
			else if (s == 6) { mc.options.hideGui = true; view(mc, CameraType.THIRD_PERSON_FRONT, 35); mc.player.setXRot(4); }
			else if (s == 12) shot(mc, String.format(Locale.ROOT, "p%d_%s_tp", k + 1, PLATES[k])); // TP front
			else if (s == 16) view(mc, CameraType.THIRD_PERSON_BACK, 150);
			else if (s == 22) shot(mc, String.format(Locale.ROOT, "p%d_%s_back", k + 1, PLATES[k])); // TP back
			else if (s == 26) { mc.options.hideGui = false; view(mc, CameraType.FIRST_PERSON, 0); mc.player.setXRot(-35); }
			else if (s == 34) shot(mc, String.format(Locale.ROOT, "p%d_%s_fp", k + 1, PLATES[k])); // FP
		}

		// Cradle docking: summon a cradle and a villager, dock the cradle with
		// the terminal, board the villager, post it away and send it home.
		int dockStart = platesStart + per * PLATES.length;
		// dockStart is 360. The cradle is summoned 10 blocks along +z and the villager is offset
		// from it.
		if (t == dockStart) {
			mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
			cmd(mc, "summon vectorbots:cradle ~ ~ ~10");
			cmd(mc, "summon minecraft:villager ~3 ~ ~6 {PersistenceRequired:1b,Silent:1b}");
		}
		if (t == dockStart + 10) {
			server(mc, sp -> {
				ServerLevel w = (ServerLevel) sp.level();
				// Keeps the first cradle and first villager found; once an id is set, later
				// matches are ignored.
				for (Entity e : w.getAllEntities()) {
					if (e instanceof CradleEntity c && cradleId < 0) cradleId = c.getId();
					else if (e instanceof Villager v && crewId < 0) crewId = v.getId();
				}
				Entity c = w.getEntity(cradleId);
				// Use the terminal on the cradle, then on the block beneath it.
				sp.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(VectorBots.TERMINAL));
				sp.setShiftKeyDown(false);
				// Invokes the registered Fabric callbacks directly: first an entity use on the
				// cradle, then a block use on the top face of the block under it, and logs both
				// results.
				InteractionResult r1 = UseEntityCallback.EVENT.invoker()
					.interact(sp, w, InteractionHand.MAIN_HAND, c, null);
				BlockPos dockBlock = c.blockPosition().below(); // the block under the cradle
				InteractionResult r2 = UseBlockCallback.EVENT.invoker()
					.interact(sp, w, InteractionHand.MAIN_HAND,
						new BlockHitResult(
							Vec3.atCenterOf(dockBlock), Direction.UP, dockBlock, false));
				// Empties the hand again so the terminal does not stay in the player's inventory.
				sp.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
				say("DOCK pick=" + r1 + " set=" + r2 + " dock=" + CradleDocks.dock(c)
					+ " count=" + CradleDocks.count(w) + " free=" + CradleDocks.free(c));
				LivingEntity crew = (LivingEntity) w.getEntity(crewId);
				say("DOCK board=" + CradleDocks.board(crew, c) + " crew=" + CradleDocks.crew(c));
				// Post it 14 blocks east of where it stands.
				CradleDocks.post(c, c.blockPosition().offset(14, 0, 0), 2);
				say("DOCK docked-near=" + CradleDocks.docked(w, c.position(), 8).size()
					+ " home=" + CradleDocks.home(c));
			});
		}
		// Debug samples at 20, 40, 80 and 120 ticks after docking, while the posted cradle moves.
		if (t == dockStart + 20 || t == dockStart + 40 || t == dockStart + 80 || t == dockStart + 120) {
			server(mc, sp -> {
				CradleEntity c = (CradleEntity) sp.level().getEntity(cradleId);
				LivingEntity cr = CradleDocks.crew(c);
				// The home position and radius are read only when the crew is a Mob; otherwise
				// they are logged as false or null.
				Mob mm = cr instanceof Mob mob ? mob : null;
				say(String.format(Locale.ROOT,
					"DOCKDBG pos=%.1f,%.1f,%.1f vel=%.3f,%.3f ms=%.3f yaw=%.0f navIdle=%s aiOff=%s ground=%s crewHasPT=%s PT=%s r=%s",
					c.getX(), c.getY(), c.getZ(),
					c.getDeltaMovement().x, c.getDeltaMovement().z, c.getSpeed(), c.getYRot(),
					c.getNavigation().isDone(), c.isNoAi(), c.onGround(),
					mm != null && mm.hasHome(),
					mm != null ? mm.getHomePosition() : null,
					mm != null ? mm.getHomeRadius() : null));
			});
		}
		if (t == dockStart + 160) {
			server(mc, sp -> {
				Entity c = sp.level().getEntity(cradleId);
				// Distance from the cradle to the bottom centre of its dock block.
				say(String.format(Locale.ROOT, "DOCK after post: away=%.1f home=%s crew=%s",
					c.position().distanceTo(Vec3.atBottomCenterOf(CradleDocks.dock(c))),
					CradleDocks.home(c), CradleDocks.crew(c)));
				say("DOCK sendHome=" + CradleDocks.sendHome(c));
			});
		}
		if (t == dockStart + 170) {
			view(mc, CameraType.THIRD_PERSON_BACK, 0);
			shot(mc, "d1_cradle_out_with_crew");
		}
		// 200 ticks after sendHome. home is read before disembark so the log shows the state on
		// return.
		if (t == dockStart + 360) {
			server(mc, sp -> {
				Entity c = sp.level().getEntity(cradleId);
				boolean home = CradleDocks.home(c);
				CradleDocks.disembark(c);
				say(String.format(Locale.ROOT, "DOCK back: away=%.1f home=%s crewAfter=%s",
					c.position().distanceTo(Vec3.atBottomCenterOf(CradleDocks.dock(c))),
					home, CradleDocks.crew(c)));
			});
		}
		if (t == dockStart + 370) {
			p.getInventory().selected = 0; // select the first hotbar slot
			shot(mc, "d2_cradle_docked");
		}

		// Control pod: board the crew again, check the roster entry, attach a
		// remote drive and drive the cradle forward for a while, then detach.
		if (t == dockStart + 372) {
			server(mc, sp -> {
				ServerLevel w = (ServerLevel) sp.level();
				CradleEntity c = (CradleEntity) w.getEntity(cradleId);
				LivingEntity crew = (LivingEntity) w.getEntity(crewId);
				say("POD board=" + CradleDocks.board(crew, c) + " crew=" + (CradleDocks.crew(c) != null));
				// Builds the roster entry for the cradle from the player's position and checks
				// that crewed survives an NBT round trip.
				ControlPodBlockEntity.RosterEntry row = RemoteLinks.entryOf(sp.blockPosition(), c);
				say("POD roster busy=" + row.busy() + " crewed=" + row.crewed()
					+ " nbtRoundTrip=" + ControlPodBlockEntity.RosterEntry.fromNbt(row.toNbt()).crewed());
				podDrive = new RemoteDrive(sp, -1, w.getGameTime());
				// Marked live before attaching so the cradle accepts its inputs.
				podDrive.live = true;
				c.remoteAttach(podDrive);
				podX = c.getX();
				podZ = c.getZ();
				say("POD attached=" + (c.remoteDrive() == podDrive)
					+ " crewAfter=" + CradleDocks.crew(c)
					+ " crewRiding=" + crew.isPassenger() + " crewDist="
					+ String.format(Locale.ROOT, "%.1f", crew.distanceTo(c))
					+ " crewOnGround=" + crew.onGround()
					+ " crewDy=" + String.format(Locale.ROOT, "%.2f", crew.getY() - c.getY()));
			});
		}
		// For 20 ticks, from 733 to 752, the timestamp is refreshed to the current game time and
		// forward input 1.0 is applied along the cradle's yaw.
		if (t > dockStart + 372 && t <= dockStart + 392 && podDrive != null) {
			server(mc, sp -> {
				CradleEntity c = (CradleEntity) sp.level().getEntity(cradleId);
				podDrive.stamp = sp.level().getGameTime(); // refresh the drive's timestamp
				podDrive.apply(1.0F, 0.0F, c.getYRot(), 0.0F, 0); // drive forward
			});
		}
		if (t == dockStart + 380) shot(mc, "d3_pod_crew_off");
		if (t == dockStart + 393 && podDrive != null) {
			server(mc, sp -> {
				ServerLevel w = (ServerLevel) sp.level();
				CradleEntity c = (CradleEntity) w.getEntity(cradleId);
				say(String.format(Locale.ROOT, "POD drove %.2f blocks; while linked "
					+ "available=%s crewed=%s",
					Math.hypot(c.getX() - podX, c.getZ() - podZ),
					c.remoteAvailable(), c.remoteCrewed()));
				// Input is set to zero before detaching.
				podDrive.apply(0.0F, 0.0F, c.getYRot(), 0.0F, 0);
				c.remoteDetach();
				podDrive = null;
				say("POD detached crewAfter=" + CradleDocks.crew(c)
					+ " remoteDrive=" + c.remoteDrive());
			});
		}
		if (t == dockStart + 396) {
			shot(mc, "d4_pod_crew_back");
			server(mc, sp -> {
				CradleEntity c = (CradleEntity) sp.level().getEntity(cradleId);
				say("POD final crew=" + CradleDocks.crew(c)
					+ " dock=" + CradleDocks.dock(c));
				CradleDocks.disembark(c);
			});
		}

		// Wither fight: clear the test entities, fit the heavy rig and armor up.
		int witherStart = dockStart + 400;
		// witherStart is 760. The test cradle and villager are removed, and mob griefing is turned
		// off before the wither spawns.
		if (t == witherStart) {
			cmd(mc, "kill @e[type=vectorbots:cradle]");
			cmd(mc, "kill @e[type=minecraft:villager]");
			cmd(mc, "gamerule mobGriefing false");
			fit(mc, List.of("heavy_cannon_kit_3", "armor_plate_3", "jump_jet_3", "targeting_core_2"));
			// UDF helmet + netherite legs and boots.
			cmd(mc, "item replace entity @s armor.head with vectorbots:udf_helmet");
			cmd(mc, "item replace entity @s armor.legs with minecraft:netherite_leggings");
			cmd(mc, "item replace entity @s armor.feet with minecraft:netherite_boots");
			cmd(mc, "give @s vectorbots:exo_rounds 640");
			// Survival mode comes after the armour and ammo, so the fight measures real damage to
			// the player.
			cmd(mc, "gamemode survival");
			cmd(mc, "effect clear @s");
			// A 900-second effect with particles hidden, at amplifier RES.
			if (RES >= 0) cmd(mc, "effect give @s minecraft:resistance 900 " + RES + " true");
			// Full power.
			server(mc, sp -> ExoLogic.setPower(sp, 3000));
		}
		if (t == witherStart + 6) {
			// Six ticks after the rig is fitted, the wither is summoned 4 blocks up and 14 blocks
			// along +z.
			cmd(mc, "summon minecraft:wither ~ ~4 ~14");
			ExoHud.auto = true;
			mc.options.hideGui = false;
			view(mc, CameraType.FIRST_PERSON, 0);
		}
		if (t == witherStart + 12) { if (!ExoClient.raised) ExoClient.forced[6] = true; }
		if (t == witherStart + 13) ExoClient.forced[6] = false;

		// Drive the fight: look at the wither and hold forced input 4.
		if (t > witherStart + 6 && t < 100000) {
			// The last wither in the client's render list is used for this tick.
			WitherBoss wi = null;
			for (Entity e : mc.level.entitiesForRendering())
				if (e instanceof WitherBoss we) wi = we;
			// The fight clock starts only once the wither's invulnerable ticks reach zero; the
			// witherId check makes this happen once.
			if (wi != null && witherId < 0 && wi.getInvulnerableTicks() <= 0) {
				witherId = wi.getId();
				fightT0 = t;
				say("WITHER fight start");
			}
			// The minimum player health is tracked from t 767 onward, before the wither is
			// vulnerable.
			hpMin = Math.min(hpMin, p.getHealth());
			if (fightT0 > 0) {
				ExoClient.forced[4] = true;
				// The look target is refreshed every tick so forced input 4 stays aimed at the
				// wither's bounding box centre.
				if (wi != null) p.lookAt(EntityAnchorArgument.Anchor.EYES, wi.getBoundingBox().getCenter());
				int ft = t - fightT0;
				// Logs a status line every 100 fight ticks, starting at ft = 0.
				if (ft % 100 == 0) say(String.format(Locale.ROOT,
					"WITHER ft=%d hp=%.1f player=%.1f power=%d heat=%d raised=%s",
					ft, wi == null ? 0 : wi.getHealth(), p.getHealth(), ExoClient.power,
					ExoClient.heat, ExoClient.raised));
				if (ft == 60) shot(mc, "w1_wither_fight_fp");
				if (ft == 64) mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
				if (ft == 72) { shot(mc, "w2_wither_fight_tp"); mc.options.setCameraType(CameraType.FIRST_PERSON); }
				// The fight ends when the wither is gone or dead, the player is dying, or 2400
				// fight ticks have passed.
				if (wi == null || !wi.isAlive() || p.isDeadOrDying() || ft > 2400) {
					ExoClient.forced[4] = false;
					say(String.format(Locale.ROOT,
						"WITHER end ft=%d (%.1fs) witherAlive=%s witherHp=%.1f player=%.1f minPlayer=%.1f power=%d",
						ft, ft / 20.0, wi != null && wi.isAlive(), wi == null ? 0 : wi.getHealth(),
						p.getHealth(), hpMin, ExoClient.power));
					fightT0 = -2;
					// Jumping t to 100000 ends the fight block; the shutdown at 100030 follows 30
					// ticks later.
					t = 100000;
				}
			} else if (t > witherStart + 400) { // 20s and no vulnerability: abort
				// Reached when t passes 1160 without the wither becoming vulnerable.
				say("WITHER never became vulnerable");
				t = 100000;
			}
		}

		if (t == 100030) {
			say("DONE");
			if (log != null) log.close();
			// Closes the log and stops the client, ending the test run.
			mc.stop();
		}
	}
}
