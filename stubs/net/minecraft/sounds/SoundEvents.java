// Stand-in for Minecraft's SoundEvents: plain, only the constants the mod calls. Each is registered
// in BuiltInRegistries.SOUND_EVENT as minecraft:<lower-case name with dots>; the ones the mod uses
// as holders are Holder constants.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class SoundEvents {
	public static final SoundEvent AMETHYST_BLOCK_CHIME = register("AMETHYST_BLOCK_CHIME");
	public static final SoundEvent AMETHYST_BLOCK_STEP = register("AMETHYST_BLOCK_STEP");
	public static final SoundEvent ANVIL_BREAK = register("ANVIL_BREAK");
	public static final SoundEvent ANVIL_DESTROY = register("ANVIL_DESTROY");
	public static final SoundEvent ANVIL_LAND = register("ANVIL_LAND");
	public static final SoundEvent ANVIL_PLACE = register("ANVIL_PLACE");
	public static final Holder.Reference<SoundEvent> ARMOR_EQUIP_IRON = holder("ARMOR_EQUIP_IRON");
	public static final Holder.Reference<SoundEvent> ARMOR_EQUIP_NETHERITE = holder("ARMOR_EQUIP_NETHERITE");
	public static final SoundEvent BARREL_CLOSE = register("BARREL_CLOSE");
	public static final SoundEvent BEACON_ACTIVATE = register("BEACON_ACTIVATE");
	public static final SoundEvent BEACON_DEACTIVATE = register("BEACON_DEACTIVATE");
	public static final SoundEvent BEACON_POWER_SELECT = register("BEACON_POWER_SELECT");
	public static final SoundEvent BLAZE_SHOOT = register("BLAZE_SHOOT");
	public static final SoundEvent CHAIN_FALL = register("CHAIN_FALL");
	public static final SoundEvent CHAIN_PLACE = register("CHAIN_PLACE");
	public static final SoundEvent COMPARATOR_CLICK = register("COMPARATOR_CLICK");
	public static final SoundEvent CROP_PLANTED = register("CROP_PLANTED");
	public static final SoundEvent CROSSBOW_LOADING_END = register("CROSSBOW_LOADING_END");
	public static final SoundEvent CROSSBOW_LOADING_START = register("CROSSBOW_LOADING_START");
	public static final SoundEvent CROSSBOW_SHOOT = register("CROSSBOW_SHOOT");
	public static final SoundEvent DISPENSER_FAIL = register("DISPENSER_FAIL");
	public static final SoundEvent FIRECHARGE_USE = register("FIRECHARGE_USE");
	public static final SoundEvent FIREWORK_ROCKET_LAUNCH = register("FIREWORK_ROCKET_LAUNCH");
	public static final SoundEvent FIRE_EXTINGUISH = register("FIRE_EXTINGUISH");
	public static final Holder.Reference<SoundEvent> GENERIC_EXPLODE = holder("GENERIC_EXPLODE");
	public static final SoundEvent GENERIC_EXTINGUISH_FIRE = register("GENERIC_EXTINGUISH_FIRE");
	public static final SoundEvent GRASS_PLACE = register("GRASS_PLACE");
	public static final SoundEvent GRAVEL_BREAK = register("GRAVEL_BREAK");
	public static final SoundEvent GRINDSTONE_USE = register("GRINDSTONE_USE");
	public static final Holder.Reference<SoundEvent> HOE_TILL = holder("HOE_TILL");
	public static final SoundEvent IRON_DOOR_CLOSE = register("IRON_DOOR_CLOSE");
	public static final SoundEvent IRON_DOOR_OPEN = register("IRON_DOOR_OPEN");
	public static final SoundEvent IRON_GOLEM_ATTACK = register("IRON_GOLEM_ATTACK");
	public static final SoundEvent IRON_GOLEM_DAMAGE = register("IRON_GOLEM_DAMAGE");
	public static final SoundEvent IRON_GOLEM_STEP = register("IRON_GOLEM_STEP");
	public static final SoundEvent IRON_TRAPDOOR_CLOSE = register("IRON_TRAPDOOR_CLOSE");
	public static final SoundEvent IRON_TRAPDOOR_OPEN = register("IRON_TRAPDOOR_OPEN");
	public static final SoundEvent LAVA_EXTINGUISH = register("LAVA_EXTINGUISH");
	public static final SoundEvent LIGHTNING_BOLT_THUNDER = register("LIGHTNING_BOLT_THUNDER");
	public static final SoundEvent NETHERITE_BLOCK_STEP = register("NETHERITE_BLOCK_STEP");
	public static final Holder.Reference<SoundEvent> NOTE_BLOCK_BIT = holder("NOTE_BLOCK_BIT");
	public static final Holder.Reference<SoundEvent> NOTE_BLOCK_HAT = holder("NOTE_BLOCK_HAT");
	public static final SoundEvent PISTON_CONTRACT = register("PISTON_CONTRACT");
	public static final SoundEvent PISTON_EXTEND = register("PISTON_EXTEND");
	public static final SoundEvent PLAYER_ATTACK_SWEEP = register("PLAYER_ATTACK_SWEEP");
	public static final SoundEvent REDSTONE_TORCH_BURNOUT = register("REDSTONE_TORCH_BURNOUT");
	public static final Holder.Reference<SoundEvent> SHIELD_BLOCK = holder("SHIELD_BLOCK");
	public static final SoundEvent SMITHING_TABLE_USE = register("SMITHING_TABLE_USE");
	public static final SoundEvent TRIPWIRE_ATTACH = register("TRIPWIRE_ATTACH");
	public static final SoundEvent TRIPWIRE_CLICK_OFF = register("TRIPWIRE_CLICK_OFF");
	public static final SoundEvent TRIPWIRE_CLICK_ON = register("TRIPWIRE_CLICK_ON");
	public static final Holder.Reference<SoundEvent> UI_BUTTON_CLICK = holder("UI_BUTTON_CLICK");

	private SoundEvents() {}

	private static Holder.Reference<SoundEvent> holder(String name) {
		// Ids differ from the game's: ANVIL_BREAK becomes minecraft:anvil.break here, while
		// Minecraft registers it as minecraft:block.anvil.break, so a sound looked up by its real
		// id string is not found in this stub.
		Identifier id = Identifier.fromNamespaceAndPath("minecraft", name.toLowerCase(java.util.Locale.ROOT).replace('_', '.'));
		return BuiltInRegistries.SOUND_EVENT.registerForHolder(id, SoundEvent.createVariableRangeEvent(id));
	}

	private static SoundEvent register(String name) { return holder(name).value(); }
}
