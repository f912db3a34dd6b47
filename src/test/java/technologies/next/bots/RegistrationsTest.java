/*
 * Checks what a start registers. Ten units are summoned and must spawn with health. Blocks and
 * items under the vectoritems namespace must resolve to vectorbots ones. The creative tab is
 * opened on a client and its item order is compared in full. A Supplier running in the game counts
 * the mod's sound events and resolves the legacy block-entity ids. A second test puts a folder
 * with a vectoritems fabric.mod.json on the class path and checks that the start then lays no
 * alias over those ids.
 */
package technologies.next.bots;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/** What the start registers: the creative tab, the living units' attributes, the sounds, the legacy ids. */
class RegistrationsTest {
	/**
	 * Each unit is summoned 8 blocks further along x, from x -40 up to 32.
	 */
	private static final String[] UNITS = {"spider_quad", "nightjar", "nightjar_mk2", "spider_quad_mortar", "cradle", "cradle_vanguard",
			"cradle_fa", "cradle_h", "field_hand", "placed_jacket"};

	/** Read in the game: the mod's sounds, the legacy block-entity ids. */
	public static final class Registered implements Supplier<String> {
		@Override
		public String get() {
			StringBuilder b = new StringBuilder();
			int sounds = 0;
			// Counts every sound event whose registry key is in the vectorbots namespace; the test
			// expects 13.
			for (var s : BuiltInRegistries.SOUND_EVENT) if (BuiltInRegistries.SOUND_EVENT.getKey(s).getNamespace().equals("vectorbots")) sounds++;
			b.append("sounds ").append(sounds);
			// Each legacy vectoritems block-entity id is looked up and the key of the type it
			// resolves to is printed, so a working alias prints a vectorbots key.
			for (String path : new String[] {"servo_arm", "sentry_turret"})
				b.append("\nbe vectoritems:").append(path).append(" -> ").append(BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(
						BuiltInRegistries.BLOCK_ENTITY_TYPE.getValue(Identifier.fromNamespaceAndPath("vectoritems", path))));
			return b.toString();
		}
	}

	@Test
	void tabListsItsGroupsInOrderUnitsSpawnWithAttributesAndLegacyIdsResolve() {
		try (Play play = Play.start("--client")) {
			for (int i = 0; i < UNITS.length; i++) play.run("summon vectorbots:" + UNITS[i] + " " + (i * 8 - 40) + " 64 12");
			String out = play.run("list", "setblock 2 64 2 vectoritems:servo_arm", "give vectoritems:sentry_turret", "data block 2 64 2");
			// A health value with a leading nonzero digit shows the unit spawned with its
			// attributes.
			for (String u : UNITS) assertTrue(out.matches("(?s).*vectorbots:" + u + " at [^\\n]* health [1-9].*"), u + "\n" + out);
			assertTrue(out.contains("to vectorbots:servo_arm[") && out.contains("Gave 1 vectorbots:sentry_turret") && out.contains("{Mode:"), out);
			// Opening the inventory in creative mode must show the creative screen, with the mod's
			// tab.
			out = play.run("gamemode creative", "key key.inventory", "screen");
			assertTrue(out.contains("screen: CreativeModeInventoryScreen") && out.contains("text: itemGroup.vectorbots @"), out);
			// The ids are read from the "text: vectorbots:" lines in screen order, so any
			// reordering of the tab fails the test. The combat jacket appears twice, once with the
			// exo_rig component set.
			assertEquals("servo_arm u surveillance_monitor sentry_turret missile_battery security_camera spider_quad nightjar nightjar_mk2 "
					+ "spider_quad_mortar cradle cradle_vanguard cradle_fa cradle_h longhammer longhammer_drum longknife field_hand "
					+ "field_hand_dock control_pod terminal combat_jacket combat_jacket[vectorbots:exo_rig=true] udf_helmet udf_visor_helmet "
					+ "exo_frame shoulder_rig jacket_cell exo_rounds exo_clip exo_grenade armor_plate_1 armor_plate_2 armor_plate_3 jump_jet_1 jump_jet_2 jump_jet_3 "
					+ "targeting_core_1 targeting_core_2 autocannon_kit heavy_cannon_kit heavy_cannon_kit_3 scatter_rifle_kit marksman_rifle_kit "
					+ "proximity_mine mine_layer_kit forester_kit mortar_kit vanguard_kit locomotive cargo_car gun_car tail_car monorail station "
					+ "relay_tower orbiting_dish", String.join(" ", Pattern.compile("text: vectorbots:(\\S+)").matcher(out).results().map(m -> m.group(1)).toList()));
			assertEquals("sounds 13\nbe vectoritems:servo_arm -> vectorbots:servo_arm\nbe vectoritems:sentry_turret -> vectorbots:sentry_turret",
					play.call(Registered.class));
		}
	}

	/** A vectoritems mod on the class path (the launcher's mods) keeps its ids: no alias is laid over them. */
	@Test
	void anInstalledVectorItemsKeepsItsIds() throws Exception {
		Path mod = Files.createTempDirectory("vectoritems");
		// A fabric.mod.json with the id vectoritems is enough for the start to treat that mod as
		// installed.
		Files.writeString(mod.resolve("fabric.mod.json"), "{\"id\": \"vectoritems\", \"version\": \"1.1.1\"}");
		String classPath = System.getProperty("java.class.path");
		// Appending the folder to java.class.path makes the in-process start see it among the
		// mods.
		System.setProperty("java.class.path", classPath + File.pathSeparator + mod);
		try (Play play = Play.start()) {
			String out = play.boot() + play.run("setblock 2 64 2 vectoritems:servo_arm", "give vectoritems:sentry_turret");
			// The boot output must contain the exact message the start prints when it lays no
			// alias, and both legacy ids must be unknown.
			assertTrue(out.contains("別名は張りません") && out.contains("unknown block vectoritems:servo_arm")
					&& out.contains("unknown item vectoritems:sentry_turret"), out);
		} finally {
			// Restored in finally so later starts in the same JVM do not see the extra mod.
			System.setProperty("java.class.path", classPath);
		}
	}
}
