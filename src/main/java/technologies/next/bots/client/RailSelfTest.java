/*
 * A scripted in-game check of the rail features, driven one step per client tick. After a warm-up,
 * each action is keyed to an exact value of the tick counter t. These actions build track, summon
 * entities, log measurements, take screenshots, and at t=2000 write a summary and stop the client.
 * World work goes through server(), which queues lambdas on the integrated server thread; cmd()
 * builds on it to run commands. Static fields hold the state that later steps rely on: the origin,
 * entity UUIDs and verdict flags. Some steps depend on earlier ones, such as the locomotive UUID
 * being found at t=30 before per-tick logging starts at t=40.
 */
package technologies.next.bots.client;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Locale;
import java.util.UUID;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import technologies.next.bots.RemoteLinks;
import technologies.next.bots.TerminalFeed;
import technologies.next.bots.rail.LocomotiveEntity;
import technologies.next.bots.rail.MonorailEntity;
import technologies.next.bots.rail.OrbitingDishEntity;
import technologies.next.bots.rail.RailRows;
import technologies.next.bots.rail.Relays;

/**
 * Rail in-game self-test. Builds a test track and drives the locomotive, a sortie that deploys its
 * cargo quads, the terminal's rail rows, a relay tower, the monorail, the orbiting dish and a strike
 * ordered through the terminal; results go to rail-selftest.log, frames to screenshots.
 */
final class RailSelfTest {
	private RailSelfTest() {}
	/**
	 * Starts negative so nothing runs for 300 ticks after a player and world first appear; the
	 * 300th such tick takes t to 0.
	 */
	private static int t = -300;
	/**
	 * Stays null if the log file could not be opened; say() then drops every line.
	 */
	private static PrintWriter log;
	/**
	 * Set before the file is opened, so a failed open is not retried and the script still runs
	 * later ticks without a log.
	 */
	private static boolean started;
	/**
	 * The player's floored position at t=0; fill, set and every logged coordinate are relative to
	 * it.
	 */
	private static double ox, oy, oz;
	private static int ground;
	/**
	 * locoId is filled by the scan at t=30 and dishId by the dish logging; both stay null until
	 * then.
	 */
	private static UUID locoId, dishId;
	// Verdict registers.
	private static boolean sawStation, sawTurn, sawSortieDeploy;
	/**
	 * maxX starts far below any real position so the first sample replaces it.
	 */
	private static double maxX = -1e9, minXAfter = 1e9;
	/**
	 * -1 means not yet measured or not yet scheduled; deployShotAt is tested with > 0 for that
	 * reason.
	 */
	private static int husk1Health0 = -1, deployShotAt = -1;

	/**
	 * Each registration adds another tick callback sharing the same counter, so begin() must be
	 * called once.
	 */
	static void begin() { ClientTickEvents.END_CLIENT_TICK.register(RailSelfTest::tick); }

	/**
	 * Flushes every line so the log is complete even when the client stops at the end.
	 */
	private static void say(String s) { if (log != null) { log.println(s); log.flush(); } }

	private static void shot(Minecraft mc, String n) {
		// Writes rail_<n>.png into the game directory's screenshot output; the result message is
		// ignored.
		Screenshot.grab(mc.gameDirectory, "rail_" + n + ".png", mc.getMainRenderTarget(), m -> {});
		say("SHOT " + n + " t=" + t);
	}

	/**
	 * The player UUID is read on the client thread, then the player is looked up again on the
	 * server thread when the task runs.
	 */
	private static void server(Minecraft mc, java.util.function.Consumer<ServerPlayer> f) {
		IntegratedServer srv = mc.getSingleplayerServer();
		java.util.UUID id = mc.player.getUUID();
		srv.execute(() -> {
			ServerPlayer sp = srv.getPlayerList().getPlayer(id);
			// If the player is gone the action is skipped; any throwable is logged as ERR instead
			// of reaching the server tick loop.
			if (sp != null) try { f.accept(sp); } catch (Throwable e) { say("ERR " + e); e.printStackTrace(); }
		});
	}

	/**
	 * Runs with permission level 4 and suppressed chat output; commands queued in one tick run on
	 * the server in call order.
	 */
	private static void cmd(Minecraft mc, String c) {
		server(mc, sp -> sp.getServer().getCommands().performPrefixedCommand(
			sp.createCommandSourceStack().withPermission(4).withSuppressedOutput(), c));
	}

	/**
	 * Offsets are added to the integer origin, e.g. origin (100,64,200) and fill(4,-1,-6,64,-1,-6)
	 * gives "fill 104 63 194 164 63 194".
	 */
	private static void fill(Minecraft mc, int x0, int y0, int z0, int x1, int y1, int z1, String block) {
		cmd(mc, String.format(Locale.ROOT, "fill %d %d %d %d %d %d %s",
			(int) ox + x0, (int) oy + y0, (int) oz + z0, (int) ox + x1, (int) oy + y1, (int) oz + z1, block));
	}

	private static void set(Minecraft mc, int x, int y, int z, String block) {
		cmd(mc, String.format(Locale.ROOT, "setblock %d %d %d %s", (int) ox + x, (int) oy + y, (int) oz + z, block));
	}

	private static LocomotiveEntity loco(ServerLevel w) {
		// Returns null until locoId is set, or when the entity is unloaded, removed or not a
		// locomotive.
		return locoId != null && w.getEntity(locoId) instanceof LocomotiveEntity l ? l : null;
	}

	private static void look(Minecraft mc, CameraType per, double x, double y, double z, float yaw, float pitch) {
		// The camera type changes at once on the client, but the teleport is queued on the server,
		// so shots are taken some ticks after look().
		mc.options.setCameraType(per);
		cmd(mc, String.format(Locale.ROOT, "tp @s %.2f %.2f %.2f %.1f %.1f", x, y, z, yaw, pitch));
	}

	private static void tick(Minecraft mc) {
		LocalPlayer p = mc.player;
		// Waits until a local player, a client level and an integrated server all exist, so
		// dedicated-server sessions never run the script.
		if (p == null || mc.level == null || mc.getSingleplayerServer() == null) return;
		if (!started) {
			started = true;
			try { log = new PrintWriter(new FileWriter(new File(mc.gameDirectory, "rail-selftest.log"))); }
			catch (Exception e) { return; }
			say("BEGIN rail selftest");
		}
		t++;
		if (t < 0) return;

		if (t == 0) {
			// Flooring fixes the origin on a block corner, so +0.5 offsets used later land on
			// block centres.
			ox = Math.floor(p.getX()); oy = Math.floor(p.getY()); oz = Math.floor(p.getZ());
			say("ORIGIN " + ox + " " + oy + " " + oz);
			// Hides the HUD so screenshots show only the world.
			mc.options.hideGui = true;
			cmd(mc, "gamemode creative");
			cmd(mc, "time set noon");
			cmd(mc, "weather clear");
			cmd(mc, "gamerule doDaylightCycle false");
			cmd(mc, "gamerule doMobSpawning false");
			cmd(mc, "gamerule mobGriefing false");
			// Clear an airspace and build the corridor: rail on iron blocks, a station midway and a
			// bumper at the east end.
			fill(mc, -10, 0, -20, 80, 6, 10, "air");
			// The iron bed lies one block below origin height along z-6 from x+4 to x+64; the
			// station then replaces the bed block at x+36, and two planks at x+65 form the bumper.
			fill(mc, 4, -1, -6, 64, -1, -6, "iron_block");
			fill(mc, 4, 0, -6, 64, 0, -6, "rail[shape=east_west]");
			set(mc, 36, -1, -6, "vectorbots:station");
			set(mc, 65, 0, -6, "oak_planks");
			set(mc, 65, 1, -6, "oak_planks");
		}

		// Locomotive near the west end of the track, full power, two quads in cargo.
		if (t == 20) {
			// x+8.5 and z-5.5 are the centre of a rail block; y+0.0625 puts the locomotive just
			// above the rail's base.
			cmd(mc, String.format(Locale.ROOT,
				"summon vectorbots:locomotive %.2f %.4f %.2f {Power:24000,Cargo:[\"vectorbots:spider_quad\",\"vectorbots:spider_quad_mortar\"]}",
				ox + 8.5, oy + 0.0625, oz - 6 + 0.5));
		}
		if (t == 30) {
			server(mc, sp -> {
				ServerLevel w = sp.serverLevel();
				// If several locomotives are within 200 blocks, the last one listed becomes
				// locoId.
				for (LocomotiveEntity l : w.getEntitiesOfClass(LocomotiveEntity.class, sp.getBoundingBox().inflate(200), x -> true)) {
					locoId = l.getUUID();
					say("LOCO spawned " + l.position() + " mode=" + l.mode() + " power=" + l.power() + " cargo=" + l.cargoCount());
				}
			});
		}

		// Log the locomotive every 10 ticks; note a stop at the station and the turnaround at the bumper.
		if (t >= 31 && t % 10 == 0 && t < 1500) {
			// t is copied because the lambda runs later on the server thread, after the client may
			// have advanced t; the first sample is t=40.
			final int tt = t;
			server(mc, sp -> {
				ServerLevel w = sp.serverLevel();
				LocomotiveEntity l = loco(w);
				if (l == null) { say("LOCO missing t=" + tt); return; }
				double rx = l.getX() - ox;
				say(String.format(Locale.ROOT, "LOCO t=%d x=%.2f y=%.2f z=%.2f yaw=%.0f mode=%d pw=%d v=%.3f note=%s",
					tt, rx, l.getY() - oy, l.getZ() - oz, l.getYRot(), l.mode(), l.power(),
					l.getDeltaMovement().horizontalDistance(), l.note()));
				// Counts as a station stop when mode is 1 within 2 blocks of the station centre at
				// x+36.5.
				if (l.mode() == 1 && Math.abs(rx - 36.5) < 2.0) sawStation = true;
				maxX = Math.max(maxX, rx);
				// A turnaround means it got past x 60 and then fell back more than 6 blocks, e.g.
				// maxX 63.2 and rx 57.0 gives 57.0 < 57.2.
				if (maxX > 60 && rx < maxX - 6) sawTurn = true;
			});
		}
		// Front and rear camera frames of the locomotive.
		if (t == 140) look(mc, CameraType.FIRST_PERSON, ox + 44, oy, oz - 1, 120, 5);
		// Each shot comes 12 ticks after its look() so the teleport has been applied.
		if (t == 152) shot(mc, "1_loco_front");
		if (t == 160) look(mc, CameraType.FIRST_PERSON, ox + 29, oy, oz + 0.5, -125, 8);
		if (t == 172) shot(mc, "1b_loco_rear");

		// A parked husk beside the track, to see whether the locomotive damages it on the way past.
		if (t == 120) {
			// The husk stands 4 blocks off the rail line (z-1.5 against z-5.5) beside x+40.5; NoAI
			// keeps it still.
			cmd(mc, String.format(Locale.ROOT, "summon husk %.2f %.2f %.2f {NoAI:1b,PersistenceRequired:1b,Silent:1b}",
				ox + 40.5, oy, oz - 1.5));
		}
		if (t == 125) {
			server(mc, sp -> {
				ServerLevel w = sp.serverLevel();
				for (LivingEntity h : w.getEntitiesOfClass(Husk.class, sp.getBoundingBox().inflate(200), x -> true)) {
					// Keeps the last husk's health truncated to an int; it is the baseline for the
					// readings at t=400 and t=600.
					husk1Health0 = (int) h.getHealth();
					say("HUSK1 health0=" + h.getHealth());
				}
			});
		}
		if (t == 400 || t == 600) {
			server(mc, sp -> {
				ServerLevel w = sp.serverLevel();
				for (LivingEntity h : w.getEntitiesOfClass(Husk.class, sp.getBoundingBox().inflate(200), x -> true))
					say("HUSK1 health=" + h.getHealth() + " alive=" + h.isAlive());
			});
		}
		// Terminal rail rows.
		if (t == 650) {
			server(mc, sp -> {
				// Dumps the rows the terminal would show for the rail section, as seen by this
				// player.
				for (TerminalFeed.ExtraRow r : RailRows.rows(sp.serverLevel(), sp))
					say("ROW " + r.section() + " | " + r.code() + " | " + r.name() + " | " + r.right());
			});
		}

		// Clear mobs and move the player beside the track for the sortie.
		if (t == 700) {
			// Removes mobs from earlier steps so the sortie's husk count starts from the targets
			// summoned at t=720.
			cmd(mc, "kill @e[type=husk]"); cmd(mc, "kill @e[type=zombie]"); cmd(mc, "kill @e[type=slime]");
			cmd(mc, String.format(Locale.ROOT, "tp @s %.2f %.2f %.2f -90 10", ox + 30, oy, oz + 2));
		}
		if (t == 715) {
			server(mc, sp -> {
				ServerLevel w = sp.serverLevel();
				LocomotiveEntity l = loco(w);
				// getEntities excludes the locomotive itself; dx and dy are truncated block
				// offsets from it.
				if (l != null) for (net.minecraft.world.entity.Entity e : w.getEntities(l, l.getBoundingBox().inflate(40), x -> x instanceof LivingEntity))
					say("NEAR " + e.getType().toShortString() + " dx=" + (int)(e.getX() - l.getX()) + " dy=" + (int)(e.getY() - l.getY()));
			});
		}
		if (t == 720) {
			// Places a 2-wide staggered group near the east end: i=0 at (58.5,-1.5), 1 at
			// (59.5,-0.5), 2 at (58.5,0.5), 3 at (59.5,1.5).
			for (int i = 0; i < 4; i++)
				cmd(mc, String.format(Locale.ROOT, "summon husk %.2f %.2f %.2f {NoAI:1b,PersistenceRequired:1b,Silent:1b}",
					ox + 58.5 + (i % 2), oy, oz - 1.5 + i));
			server(mc, sp -> {
				ServerLevel w = sp.serverLevel();
				LocomotiveEntity l = loco(w);
				if (l != null) {
					// Order the sortie by using the terminal on the locomotive.
					sp.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND, new net.minecraft.world.item.ItemStack(technologies.next.bots.VectorBots.TERMINAL));
					// Interacts as a player click with the terminal in the main hand; the hit
					// position passed is Vec3.ZERO.
					var r = l.interact(sp, net.minecraft.world.InteractionHand.MAIN_HAND, Vec3.ZERO);
					say("SORTIE order via TERMINAL interact -> " + r + " mode=" + l.mode() + " cargo=" + l.cargoCount() + " at x=" + (l.getX() - ox));
				}
			});
		}
		// Samples every 20 ticks from 720 to 1180.
		if (t >= 720 && t < 1200 && t % 20 == 0) {
			final int tt = t;
			server(mc, sp -> {
				ServerLevel w = sp.serverLevel();
				LocomotiveEntity l = loco(w);
				int quads = w.getEntitiesOfClass(technologies.next.bots.SpiderQuadEntity.class, sp.getBoundingBox().inflate(200), x -> true).size();
				int husks = w.getEntitiesOfClass(Husk.class, sp.getBoundingBox().inflate(200), x -> x.isAlive()).size();
				if (l != null) {
					say(String.format(Locale.ROOT, "SORTIE t=%d x=%.1f mode=%d cargo=%d quads=%d huskAlive=%d note=%s",
						tt, l.getX() - ox, l.mode(), l.cargoCount(), quads, husks, l.note()));
					// Deployment counts once, when at least one quad exists and the cargo is
					// empty; e.g. seen at tt=760 gives look at 766 and the shot at 780.
					if (quads > 0 && l.cargoCount() == 0 && !sawSortieDeploy) {
						sawSortieDeploy = true;
						deployShotAt = tt + 6;
					}
				}
			});
		}
		// deployShotAt is written on the server thread and read here on the client thread; the > 0
		// test skips the initial -1.
		if (deployShotAt > 0 && t == deployShotAt)
			look(mc, CameraType.FIRST_PERSON, ox + 45, oy + 0.5, oz + 2, 125, 6);
		if (deployShotAt > 0 && t == deployShotAt + 14) shot(mc, "2_sortie_deployed");

		// Relay tower beside the corridor and two quads to measure the link range bonus.
		if (t == 1200) {
			// The near quad sits 4 blocks from the tower at (x+20,z+6), and the mortar quad is far
			// off at (x-5,z+30) for comparison.
			cmd(mc, "kill @e[type=husk]");
			set(mc, 20, 0, 6, "vectorbots:relay_tower");
			cmd(mc, String.format(Locale.ROOT, "summon vectorbots:spider_quad %.1f %.1f %.1f", ox + 24, oy, oz + 6));
			cmd(mc, String.format(Locale.ROOT, "summon vectorbots:spider_quad_mortar %.1f %.1f %.1f", ox - 5, oy, oz + 30));
		}
		if (t == 1230) {
			server(mc, sp -> {
				ServerLevel w = sp.serverLevel();
				say("TOWERS " + Relays.towers(w).size() + " active=" + Relays.active(w));
				// Logs each quad's link range and the relay bonus at its position, so the near and
				// far quad can be compared.
				for (technologies.next.bots.SpiderQuadEntity q : w.getEntitiesOfClass(technologies.next.bots.SpiderQuadEntity.class, sp.getBoundingBox().inflate(300), x -> true))
					say(String.format(Locale.ROOT, "RANGE %s at x=%.0f z=%.0f maxRange=%d bonus=%d",
						q.getType().toShortString(), q.getX() - ox, q.getZ() - oz, RemoteLinks.maxRange(w, q),
						Relays.bonus(w, q.blockPosition(), q.position())));
			});
			look(mc, CameraType.FIRST_PERSON, ox + 20, oy, oz + 14, 180, 4);
		}
		if (t == 1240) shot(mc, "3_relay_tower");

		// Raised monorail track with a full-power monorail and a husk within reach of its turret.
		if (t == 1245) {
			// Removes every non-player entity, including the locomotive and the quads, so loco()
			// returns null from here on.
			cmd(mc, "kill @e[type=!player]");
			// The raised track repeats the corridor pattern three blocks higher on row z-14, from
			// x+4 to x+30.
			fill(mc, 4, 3, -14, 30, 3, -14, "iron_block");
			fill(mc, 4, 4, -14, 30, 4, -14, "rail[shape=east_west]");
			cmd(mc, String.format(Locale.ROOT, "summon vectorbots:monorail %.2f %.4f %.2f {Power:24000}", ox + 8.5, oy + 4.0625, oz - 14 + 0.5));
			// The husk stands on the ground 4.5 blocks south of the raised rail, near x+22.5.
			cmd(mc, String.format(Locale.ROOT, "summon husk %.2f %.2f %.2f {NoAI:1b,PersistenceRequired:1b,Silent:1b}", ox + 22.5, oy, oz - 9.5));
		}
		if (t == 1262) look(mc, CameraType.FIRST_PERSON, ox + 19, oy, oz - 8.5, 180, 4);
		if (t == 1272) shot(mc, "3b_monorail");
		if (t == 1285) {
			server(mc, sp -> {
				ServerLevel w = sp.serverLevel();
				for (MonorailEntity m : w.getEntitiesOfClass(MonorailEntity.class, sp.getBoundingBox().inflate(200), x -> true))
					say(String.format(Locale.ROOT, "MONORAIL x=%.1f mode=%d pw=%d shots=%d seats=%s",
						m.getX() - ox, m.mode(), m.power(), m.shots(), m.getPassengers().size()));
				// A count of zero is read as the turret having killed the husk.
				int alive = 0;
				for (LivingEntity h : w.getEntitiesOfClass(Husk.class, sp.getBoundingBox().inflate(200), x -> true)) {
					say("HUSK3 health=" + h.getHealth()); alive++;
				}
				say("HUSK3 alive=" + alive + (alive == 0 ? " (killed by the monorail turret)" : ""));
			});
			cmd(mc, "kill @e[type=husk]");
			cmd(mc, "kill @e[type=vectorbots:monorail]");
		}

		// Use the orbiting dish and locomotive items on blocks from the server side.
		if (t == 1300) {
			server(mc, sp -> {
				ServerLevel w = sp.serverLevel();
				// The pad is the block one below origin height; atCenterOf plus 0.5 puts the hit
				// on its top face.
				BlockPos pad = new BlockPos((int) ox + 20, (int) oy - 1, (int) oz - 24);
				sp.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(technologies.next.bots.rail.Rail.ORBITING_DISH_ITEM));
				BlockHitResult hr = new BlockHitResult(Vec3.atCenterOf(pad).add(0, 0.5, 0), Direction.UP, pad, false);
				InteractionResult r = sp.getMainHandItem().useOn(new UseOnContext(sp, InteractionHand.MAIN_HAND, hr));
				say("ITEM orbiting_dish useOnBlock -> " + r);
				// The rail block on the raised track at x+12, which remains after the monorail was
				// killed; the count that follows shows whether a locomotive was placed.
				BlockPos rail = new BlockPos((int) ox + 12, (int) oy + 4, (int) oz - 14);
				sp.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(technologies.next.bots.rail.Rail.LOCOMOTIVE_ITEM));
				BlockHitResult hr2 = new BlockHitResult(Vec3.atCenterOf(rail), Direction.UP, rail, false);
				InteractionResult r2 = sp.getMainHandItem().useOn(new UseOnContext(sp, InteractionHand.MAIN_HAND, hr2));
				say("ITEM locomotive useOnBlock -> " + r2 + " count=" + w.getEntitiesOfClass(LocomotiveEntity.class, sp.getBoundingBox().inflate(200), x -> true).size());
			});
			// Pitch -50 tilts the view upward toward the launch.
			cmd(mc, String.format(Locale.ROOT, "tp @s %.2f %.2f %.2f -90 -50", ox + 14, oy, oz - 24));
		}
		if (t == 1330) look(mc, CameraType.THIRD_PERSON_BACK, ox + 14, oy + 3, oz - 24, -90, -35);
		if (t == 1345) shot(mc, "4_dish_launch");

		// Log the dish's climb every 60 ticks.
		if (t >= 1300 && t % 60 == 0 && t < 2000) {
			// Samples at t=1320, 1380 and so on up to 1980; the box spans absolute y -100 to 600
			// so a climbing dish stays inside it.
			final int tt = t;
			server(mc, sp -> {
				ServerLevel w = sp.serverLevel();
				for (OrbitingDishEntity d : w.getEntitiesOfClass(OrbitingDishEntity.class,
					new AABB(ox - 100, -100, oz - 100, ox + 100, 600, oz + 100), x -> true)) {
					// With several dishes, the last one listed becomes dishId.
					dishId = d.getUUID();
					say(String.format(Locale.ROOT, "DISH t=%d y=%.1f ceiling=%.1f open=%s ledger=%d",
						tt, d.getY(), d.ceiling(), d.isOpen(), Relays.dishes(w).size()));
				}
			});
		}
		// Fly the player up beside the dish for a close-up.
		if (t == 1700) {
			server(mc, sp -> {
				ServerLevel w = sp.serverLevel();
				// Does nothing if no dish has been logged yet.
				if (dishId != null && w.getEntity(dishId) instanceof OrbitingDishEntity d) {
					sp.teleportTo(w, d.getX() + 7, d.getY() - 1, d.getZ(), 90, 5);
					sp.getAbilities().flying = true;
					sp.onUpdateAbilities();
				}
			});
			mc.options.setCameraType(CameraType.FIRST_PERSON);
		}
		if (t == 1740) shot(mc, "5_dish_open");
		// View from high above the pad.
		if (t == 1750) look(mc, CameraType.THIRD_PERSON_BACK, ox + 20, oy + 300, oz - 24, 0, 0);

		// Strike ordered through the terminal on a husk; clear the quads first.
		if (t == 1790) {
			// Quads are cleared so the husk summoned at t=1800 is the only target for the strike.
			cmd(mc, "kill @e[type=vectorbots:spider_quad]");
			cmd(mc, "kill @e[type=vectorbots:spider_quad_mortar]");
		}
		if (t == 1800) {
			// Player back beside the track, and a husk as the strike target.
			cmd(mc, String.format(Locale.ROOT, "tp @s %.2f %.2f %.2f -90 20", ox + 30, oy, oz + 2));
			// The target stands about 33 blocks south of the player at x+40.5, z+34.5.
			cmd(mc, String.format(Locale.ROOT, "summon husk %.2f %.2f %.2f {NoAI:1b,PersistenceRequired:1b,Silent:1b}",
				ox + 40.5, oy, oz + 34.5));
		}
		if (t == 1830) {
			server(mc, sp -> {
				ServerLevel w = sp.serverLevel();
				// Any quads found are logged again to compare link ranges with the dish up.
				for (technologies.next.bots.SpiderQuadEntity q : w.getEntitiesOfClass(technologies.next.bots.SpiderQuadEntity.class, sp.getBoundingBox().inflate(300), x -> true))
					say(String.format(Locale.ROOT, "RANGE(dish) %s x=%.0f z=%.0f maxRange=%d bonus=%d",
						q.getType().toShortString(), q.getX() - ox, q.getZ() - oz, RemoteLinks.maxRange(w, q),
						Relays.bonus(w, q.blockPosition(), q.position())));
				for (LivingEntity h : w.getEntitiesOfClass(Husk.class, sp.getBoundingBox().inflate(200), x -> true)) {
					say("HUSK2 health0=" + h.getHealth());
					// Aims at the top face of the block under the husk, as a click on the ground
					// it stands on.
					BlockPos under = h.blockPosition().below();
					// The sneak flag is raised only around the two uses.
					sp.setShiftKeyDown(true);
					sp.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(technologies.next.bots.VectorBots.TERMINAL));
					BlockHitResult hr = new BlockHitResult(Vec3.atCenterOf(under).add(0, 0.5, 0), Direction.UP, under, false);
					InteractionResult r = sp.getMainHandItem().useOn(new UseOnContext(sp, InteractionHand.MAIN_HAND, hr));
					// Second use right away, while the dish is cooling down.
					InteractionResult r2 = sp.getMainHandItem().useOn(new UseOnContext(sp, InteractionHand.MAIN_HAND, hr));
					sp.setShiftKeyDown(false);
					// Cooldown comes from the first dish in the ledger; with an empty ledger
					// get(0) throws, and server() logs it as ERR.
					say("STRIKE via TERMINAL sneak+use -> " + r + ", again -> " + r2 + " cooldownLeft="
						+ (Relays.dishes(w).get(0).readyAt() - w.getGameTime()));
				}
			});
		}
		if (t == 1880) look(mc, CameraType.THIRD_PERSON_BACK, ox + 30, oy + 4, oz + 2, -90, 25);
		if (t == 1900) shot(mc, "6_fire_mission");
		if (t == 1990) {
			server(mc, sp -> {
				ServerLevel w = sp.serverLevel();
				var hs = w.getEntitiesOfClass(Husk.class, sp.getBoundingBox().inflate(200), x -> true);
				// Reports only the first husk found, or "gone" when none remain.
				say("HUSK2 after: " + (hs.isEmpty() ? "gone (dead)" : "health=" + hs.get(0).getHealth()));
			});
		}

		if (t == 2000) {
			// The flags were written on the server thread by earlier tasks; this reads whatever
			// values they hold at t=2000.
			say("SUMMARY sawStation=" + sawStation + " sawTurn=" + sawTurn
				+ " sawSortieDeploy=" + sawSortieDeploy + " husk1Health0=" + husk1Health0);
			// Closes the log before stopping the client so all lines are on disk.
			say("END"); if (log != null) log.close(); mc.stop();
		}
	}
}
