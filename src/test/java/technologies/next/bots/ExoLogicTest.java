/*
 * Tests the exo server logic by injecting client payloads directly instead of pressing keys. Pilot
 * turns a semicolon-separated script, passed in a system property by c2s, into payloads and helper
 * actions, then reports the wearer's state in one line. Pouch counts loose ammunition. Every test
 * makes an empty c2s call first, because the player is captured only by a tick listener that is
 * registered when Pilot first loads.
 */
package technologies.next.bots;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.function.Function;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadPipe;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import technologies.next.bots.exo.ExoApi;
import technologies.next.bots.exo.ExoItems;
import technologies.next.bots.exo.ExoLogic;
import technologies.next.bots.exo.ExoNet;

class ExoLogicTest {
	/**
	 * In the game, the client's part: hands the payloads in exo.c2s ("reload; fire 5 -1; move 0 1; safety true") to
	 * the receivers ExoNet registered, as the client does. "rig", "dress n", "join" and "power n" stand for a rigged
	 * jacket, a mob or a second player dressed by another mod, and a set charge. Reports ExoLogic.debug (mag, cannon
	 * shots, grenades, power, dead), armour, the worn jacket's charge, the saved power and the first cell's bar.
	 * The player is known from the first tick after the first call.
	 */
	public static final class Pilot implements Supplier<String> {
		/**
		 * Never reset here, so Pouch and Pilot can still read this player after the console is
		 * closed.
		 */
		static ServerPlayer player;
		static {
			ServerTickEvents.END_SERVER_TICK.register(s -> {
				// Only the first player is captured, so a player added by "join" never replaces
				// it.
				if (player == null) player = s.getPlayerList().getPlayers().get(0);
			});
		}

		@Override
		public String get() {
			// get takes no arguments, so c2s hands the script over in this property; an empty
			// script yields one empty command that does nothing.
			for (String line : System.getProperty("exo.c2s").split(";")) {
				// Each command is trimmed and split on single spaces, so "fire 5 -1" gives a[1]
				// "5" and a[2] "-1"; a missing number throws.
				String[] a = line.trim().split(" ");
				CustomPacketPayload pk = switch (a[0]) {
					case "reload" -> new ExoNet.ReloadC2S();
					case "fire" -> new ExoNet.FireC2S(Integer.parseInt(a[1]), Integer.parseInt(a[2]));
					case "move" -> new ExoNet.MoveC2S(Integer.parseInt(a[1]), Integer.parseInt(a[2]));
					case "safety" -> new ExoNet.SafetyC2S(Boolean.parseBoolean(a[1]));
					// Any verb other than the four payload names maps to null; the helper verbs
					// below are matched separately.
					default -> null;
				};
				// Delivered to the receivers registered by ExoNet, as if the client had sent it.
				if (pk != null) PayloadPipe.fromClient(player, pk);
				if (a[0].equals("rig")) ExoApi.dress(player, true, false);
				if (a[0].equals("dress")) ExoApi.dress((LivingEntity) player.level().getEntity(Integer.parseInt(a[1])), true, true);
				if (a[0].equals("power")) ExoLogic.setPower(player, Integer.parseInt(a[1]));
				if (a[0].equals("join")) {
					// The second player, named Other, stands one block east of the first and is
					// then dressed through ExoApi.
					ServerPlayer other = new ServerPlayer(player.getServer(), player.serverLevel(), "Other");
					other.snapTo(player.getX() + 1, player.getY(), player.getZ());
					player.getServer().getPlayerList().placeNewPlayer(other, player.serverLevel());
					ExoApi.dress(other, false, false);
				}
			}
			// Reached with a null player only on calls made before the first tick.
			if (player == null) return "exo -";
			// Slot 0 is checked for a jacket cell so that its bar width and colour can be added to
			// the report.
			ItemStack cell = player.getInventory().getItem(0);
			// Example from the cell test: "exo [0, 0, 0, 3000, 0] armor 10 charge null saved 3000
			// cell bar 0 #6a6a6a".
			return "exo " + Arrays.toString(ExoLogic.debug(player)) + " armor " + player.getArmorValue() + " charge "
					+ player.getItemBySlot(EquipmentSlot.CHEST).get(ExoItems.CHARGE) + " saved " + player.getAttached(ExoItems.POWER)
					+ (cell.is(ExoItems.JACKET_CELL) ? " cell bar " + cell.getItem().getBarWidth(cell) + " #" + Integer.toHexString(cell.getItem().getBarColor(cell)) : "") + "\n";
		}
	}

	/** Loose rounds and grenades in the player's inventory (for after a disconnect, when the console is closed). */
	public static final class Pouch implements Supplier<String> {
		@Override
		public String get() {
			// Reads the player that Pilot captured, so it still works after play.close.
			return "rounds " + ExoItems.count(Pilot.player, ExoItems.EXO_ROUNDS) + " grenades " + ExoItems.count(Pilot.player, ExoItems.EXO_GRENADE);
		}
	}

	/**
	 * Sets the script and runs Pilot in the game through the given call function, returning its
	 * report line.
	 */
	static String c2s(Function<Class<? extends Supplier<?>>, Object> call, String payloads) {
		System.setProperty("exo.c2s", payloads);
		return (String) call.apply(Pilot.class);
	}

	@Test
	void wearerWalksOnPowerAndAGuidedGrenadeHitsTheNamedZombie() {
		try (Play play = Play.start()) {
			// 200 ticks of walking bring z into the 50s and the saved power from 3000 to 2995.
			String out = c2s(play::call, "") + play.run("give vectorbots:combat_jacket", "use", "move 1 0", "tick 200", "move 0 0",
					"data entity 1", "tp 0.5 64 0.5", "give vectorbots:exo_grenade 4", "summon minecraft:zombie 0.5 64 14",
					"summon minecraft:zombie 4.5 64 14", "tick 1");
			assertTrue(out.matches("(?s).*Pos:\\[0.5d,64.0d,5\\d\\..*\"vectorbots:exo_power\":2995.*"), out);
			// After rigging, reloading and setting safety, 27 ticks pass before the fire payload;
			// only zombie 3, at 4.5 64 14, may lose health.
			out = c2s(play::call, "rig; reload; safety true") + play.run("tick 27") + c2s(play::call, "fire 1 3") + play.run("tick 12", "list");
			assertTrue(out.matches("(?s).*2 minecraft:zombie at [^\\n]* health 20.0/20.0[^\\n]*\n3 minecraft:zombie at [^\\n]* health 1\\d\\.\\d/20.*"), out);
		}
	}

	@Test
	void emptyPowerSwapsInACellThenGoesDeadAndSlowAndIsSavedOnTheJacketAtDisconnect() {
		try (Play play = Play.start()) {
			// Power is set to 0 with a jacket cell in slot 0. The report right after shows saved 0
			// with the cell bar at 13. One tick later, power is back at 3000 and the cell bar is
			// 0.
			String out = c2s(play::call, "") + play.run("give vectorbots:combat_jacket", "use", "give vectorbots:jacket_cell", "tick 1")
					+ c2s(play::call, "power 0") + play.run("tick 1") + c2s(play::call, "");
			assertTrue(out.contains("saved 0 cell bar 13 #c69e36\nexo [0, 0, 0, 3000, 0] armor 10 charge null saved 3000 cell bar 0 #6a6a6a"), out);
			// With no cell left, a second "power 0" must bring the dead message and leave the
			// player short of z 3 after 20 ticks of walking.
			out = play.run("tick 40") + c2s(play::call, "power 0") + play.run("tick 1", "move 1 0", "tick 20", "list")
					+ c2s(play::call, "power 1234");
			assertTrue(out.contains("[actionbar] vectorbots.exo.dead\n") && out.matches("(?s).*player at 0.50 64.00 2\\.\\d\\d health.*"), out);
			// Closing disconnects the player, and the 1234 power set just before must then be on
			// the jacket as its charge.
			play.close();
			assertTrue(c2s(play::call, "").contains("charge 1234 saved 1234"), out);
		}
	}

	@Test
	void loadedGrenadesGoBackToTheInventoryWhenTheJacketComesOff() {
		try (Play play = Play.start()) {
			// The rig and reload load the 4 grenades, which must return to the inventory when the
			// chest slot is set to air.
			String out = c2s(play::call, "") + play.run("give vectorbots:combat_jacket", "use", "give vectorbots:exo_grenade 4", "tick 1")
					+ c2s(play::call, "rig; reload") + play.run("tick 25") + c2s(play::call, "")
					+ play.run("item replace entity 1 armor.chest with minecraft:air", "tick 1", "data entity 1");
			assertTrue(out.contains("exo [0, 0, 4, 3000, 0]") && out.contains("Inventory:[{id:\"vectorbots:exo_grenade\",count:4,"), out);
		}
	}

	@Test
	void loadedRoundsShotsAndGrenadesGoBackToTheInventoryAtDisconnect() {
		try (Play play = Play.start()) {
			// The first reload loads the grenades. The second, with two clips given, fills the
			// magazine to 90 and leaves 60 loose rounds.
			String out = c2s(play::call, "") + play.run("give vectorbots:combat_jacket", "use", "give vectorbots:exo_grenade 4", "tick 1")
					+ c2s(play::call, "rig; reload") + play.run("tick 25", "give vectorbots:exo_clip 2") + c2s(play::call, "reload")
					+ play.run("tick 25") + c2s(play::call, "") + play.call(Pouch.class);
			assertTrue(out.endsWith("exo [90, 10, 4, 3000, 0] armor 10 charge null saved 3000\nrounds 60 grenades 0"), out);
			// After the disconnect, the loose rounds rise from 60 to 180 and the 4 grenades come
			// back.
			play.close();
			out = (String) play.call(Pouch.class);
			assertTrue(out.equals("rounds 180 grenades 4"), out);
		}
	}

	@Test
	void aVisorPacketFromAPlayerWithoutTheJacketLeavesTheirChestItemAlone() {
		try (Play play = Play.start()) {
			// The player wears an apple, not a jacket, when the move payload arrives.
			String out = c2s(play::call, "") + play.run("item replace entity 1 armor.chest with minecraft:apple", "tick 1")
					+ c2s(play::call, "move 5 0") + play.run("tick 1", "data entity 1");
			assertTrue(out.contains("equipment:{chest:{id:\"minecraft:apple\",count:1}}"), out);
		}
	}

	@Test
	void slideRamsAFoeDeadAndAPunchInASlideFinishesOneThatAPlainPunchOnlyHurts() {
		try (Play play = Play.start()) {
			// The first list must show husk 2 dead and husk 3 hurt only to 16.1 by the plain
			// punch; after the second slide, a punch must finish husk 3.
			String out = c2s(play::call, "") + play.run("give vectorbots:combat_jacket", "use", "summon minecraft:husk 0.5 64 4",
					"summon minecraft:husk 16.5 64 0.5", "tick 1", "attack 3", "tick 1")
					+ c2s(play::call, "move 0 1") + play.run("move 1 0", "tick 10", "list", "tick 30")
					+ c2s(play::call, "move 0 1") + play.run("tick 2", "attack 3", "tick 1", "list");
			assertTrue(out.matches("(?s).*husk at [^\\n]* health 0.0/20.0[^\\n]*\n3 minecraft:husk at [^\\n]* health 16.1/20.0.*"
					+ "3 minecraft:husk at [^\\n]* health 0.0/20.0.*"), out);
		}
	}

	@Test
	void aFallCostsPowerForHalfItsDamageBlowsAreResistedAndASlideGuardsAgainstMelee() {
		try (Play play = Play.start()) {
			// A 20-block fall leaves 16.6 health and 2960 power. 40 ticks beside a zombie bring
			// health to 13.8, and 30 ticks of sliding must keep it there.
			String out = c2s(play::call, "") + play.run("give vectorbots:combat_jacket", "use", "tp 0.5 84 0.5", "tick 40", "list") + c2s(play::call, "")
					+ play.run("summon minecraft:zombie 0.5 64 2.5", "tick 40", "list") + c2s(play::call, "move 0 1") + play.run("tick 30", "list");
			assertTrue(out.contains("health 16.6/20.0 name \"Player\"\nexo [0, 0, 0, 2960, ")
					&& out.matches("(?s).*health 13.8/20.0 name \"Player\".*health 13.8/20.0 name \"Player\".*"), out);
		}
	}

	@Test
	void drainTakesAMobWearersShareOnceAndSparesPlayersWhenTheConfigSaysSo() {
		// The config turns off the draining of players.
		try (Play play = Play.startWith("{\"drainPlayers\": false}")) {
			// The zombie (entity 2) is dressed, a second player joins, and power is set to 500
			// before the drain payloads.
			String out = c2s(play::call, "") + play.run("give vectorbots:combat_jacket", "use", "summon minecraft:zombie 2.5 64 0.5", "tick 1")
					+ c2s(play::call, "dress 2; join; power 500") + play.run("tick 1")
					+ c2s(play::call, "move 4 2") + play.run("tick 1") + c2s(play::call, "move 4 2") + play.run("tick 1")
					+ c2s(play::call, "move 4 3") + play.run("tick 1") + c2s(play::call, "");
			// Expected replies: drain_ok[60] with power then between 2200 and 2399, drain_empty
			// for the repeat, and drain_off for "move 4 3".
			assertTrue(out.matches("(?s).*drain_ok\\[60]\nexo \\[0, 0, 0, 2[23]\\d\\d, 0].*drain_empty\n.*drain_off\n[^\\n]*\n"), out);
		}
	}

	@Test
	void jetsBurnTwoPowerATickForTheirBudgetThenGoOut() {
		try (Play play = Play.start()) {
			// Jets are fitted, the player is lifted to y 100, and "move 6 1" starts them.
			String out = c2s(play::call, "") + play.run("give vectorbots:combat_jacket", "offhand vectorbots:jump_jet_1", "use",
					"offhand minecraft:air", "use", "tp 0.5 100 0.5", "tick 1") + c2s(play::call, "move 6 1")
					+ play.run("tick 10") + c2s(play::call, "") + play.run("tick 20") + c2s(play::call, "");
			// Ten ticks cost 20 power (3000 to 2980). Over the next 20 ticks only 14 more go, so
			// at 2 a tick the jets burned 7 of them, 17 ticks in all.
			assertTrue(out.contains("exo [0, 0, 0, 3000, 0] armor 10 charge null saved 3000\nexo [0, 0, 0, 2980, 0]")
					&& out.endsWith("exo [0, 0, 0, 2966, 0] armor 10 charge null saved 2970\n"), out);
		}
	}

	@Test
	void aTierTwoTargetingCoreFiresTheRaisedCannonByItselfAtTheNearestFoe() {
		try (Play play = Play.start()) {
			// No fire payload is sent; the cannon count dropping from 10 to 9 is the only sign of
			// a shot.
			String out = c2s(play::call, "") + play.run("give vectorbots:combat_jacket", "offhand vectorbots:targeting_core_2", "use", "offhand minecraft:air",
					"use", "give vectorbots:exo_clip 2", "summon minecraft:zombie 0.5 64 10", "tick 1") + c2s(play::call, "rig; reload; safety true")
					+ play.run("tick 40") + c2s(play::call, "");
			assertTrue(out.contains("exo [90, 9, 0, "), out);
		}
	}

	@Test
	void cannonOverheatsAfterARunOfShotsAndFiresAgainOnceCooled() {
		try (Play play = Play.start()) {
			c2s(play::call, "");
			play.run("give vectorbots:combat_jacket", "use", "give vectorbots:exo_clip 4", "tick 1");
			c2s(play::call, "rig; safety true; reload");
			play.run("tick 27");
			StringBuilder pod = new StringBuilder();
			// Each round sends one fire payload, keeps the cannon count (the second value of the
			// debug array) and waits 8 ticks, for 30 rounds in all.
			for (int i = 0; i < 30; i++) pod.append(c2s(play::call, "fire 4 -1").split(", ")[1]).append(play.run("tick 8")).append(' ');
			// The count runs down from 10 to 0. A later value must then repeat at least seven
			// times in a row while the cannon is hot, and another reading must follow.
			assertTrue(pod.toString().matches("10 9 8 7 6 5 4 3 2 1 0 .* ([1-9])( \\1){6,} \\d .*"), pod.toString());
		}
	}
}
