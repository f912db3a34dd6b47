/*
 * Registers the mod's blocks, items, block entity types, entity types, sounds and damage type
 * keys, then wires up the creative tab, networking and subsystems at startup. Each static field
 * registers itself in its initializer, so all of them run in the order written when the class is
 * first initialised, before onInitialize runs. The helpers block, item, itemOf, entity, be and
 * sound wrap Registry.register under the "vectorbots" namespace. onInitialize then adds the
 * creative tab and mob attributes, calls each subsystem's register or init, and logs a summary
 * that includes the count of blocks made through block().
 */
package technologies.next.bots;

import java.util.function.Function;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.object.builder.v1.block.entity.FabricBlockEntityTypeBuilder;
import net.fabricmc.fabric.api.object.builder.v1.entity.FabricDefaultAttributeRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.PushReaction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import technologies.next.bots.exo.ExoConfig;
import technologies.next.bots.exo.ExoItems;
import technologies.next.bots.exo.ExoLogic;
import technologies.next.bots.exo.ExoMods;
import technologies.next.bots.exo.ExoNet;
import technologies.next.bots.exo.PlacedJacketEntity;
import technologies.next.bots.kit.Kits;
import technologies.next.bots.rail.Rail;

/**
 * Static initialisation is order-sensitive: a field may only use fields declared above it (item
 * and be read the Block fields they are given), or it would see null.
 */
public class VectorBots implements ModInitializer {
	public static final String MOD_ID = "vectorbots";
	public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

	// --- Servo arm ---
	public static final Block SERVO_ARM = block("servo_arm", p ->
			new ServoArmBlock(p.strength(1.8F, 6.0F).noOcclusion()));
	/**
	 * Items made through item() wrap the block in a BlockItem using the block's description
	 * prefix, so the item takes its name from the block's translation key.
	 */
	public static final Item SERVO_ARM_ITEM = item("servo_arm", SERVO_ARM);
	// U — a servo arm block variant; shares the servo arm's block entity type.
	public static final Block U = block("u", p ->
			new ServoArmBlock(p.strength(1.8F, 6.0F).noOcclusion(), 1));
	/**
	 * U_ITEM needs U to exist already, and SERVO_ARM_BE below needs both SERVO_ARM and U, so these
	 * three declarations must keep this order.
	 */
	public static final Item U_ITEM = item("u", U);
	/**
	 * The block entity type is made valid for both servo arm blocks by passing them as the varargs
	 * list; a new variant must be added here too.
	 */
	public static final BlockEntityType<ServoArmBlockEntity> SERVO_ARM_BE = be("servo_arm", ServoArmBlockEntity::new, SERVO_ARM, U);

	// --- Surveillance monitor ---
	public static final Block SURVEILLANCE_MONITOR = block("surveillance_monitor", p ->
			new SurveillanceMonitorBlock(p.strength(0.5F).noOcclusion().lightLevel(s -> 7)));
	/**
	 * The chained assignment on the next field stores the same BlockEntityType in this constant
	 * and in SurveillanceMonitorBlockEntity.TYPE, so the block entity class can reach its type
	 * without going through VectorBots.
	 */
	public static final Item SURVEILLANCE_MONITOR_ITEM = item("surveillance_monitor", SURVEILLANCE_MONITOR);
	// The type is also published to the block entity class's own TYPE field.
	@SuppressWarnings("NullAway")
	public static final BlockEntityType<SurveillanceMonitorBlockEntity> SURVEILLANCE_MONITOR_BE = SurveillanceMonitorBlockEntity.TYPE =
			be("surveillance_monitor", SurveillanceMonitorBlockEntity::new, SURVEILLANCE_MONITOR);

	// --- Automated weaponry ---
	public static final Block SENTRY_TURRET = block("sentry_turret", p ->
			new SentryTurretBlock(p.strength(2.4F, 8.0F).noOcclusion().lightLevel(s -> 3)));
	/**
	 * The sentry turret has the same light-level-3 rule as the missile battery, set as a constant
	 * for every block state.
	 */
	public static final Item SENTRY_TURRET_ITEM = item("sentry_turret", SENTRY_TURRET);
	/**
	 * Bound only to SENTRY_TURRET, so the turret block is the only one that can hold this block
	 * entity.
	 */
	public static final BlockEntityType<SentryTurretBlockEntity> SENTRY_TURRET_BE =
			be("sentry_turret", SentryTurretBlockEntity::new, SENTRY_TURRET);

	/** Plasma bolt projectile. Not saved, not summonable. */
	public static final EntityType<PlasmaBoltEntity> PLASMA_BOLT = Registry.register(BuiltInRegistries.ENTITY_TYPE,
			id("plasma_bolt"),
			EntityType.Builder.<PlasmaBoltEntity>of(PlasmaBoltEntity::new, MobCategory.MISC)
					.sized(0.32F, 0.32F).clientTrackingRange(5).updateInterval(1)
					.noSave().noSummon().build(ResourceKey.create(Registries.ENTITY_TYPE, id("plasma_bolt"))));

	/**
	 * The battery's resistance of 24 is three times the turret's 8, and it cannot be pushed by
	 * pistons.
	 */
	public static final Block MISSILE_BATTERY = block("missile_battery", p ->
			new MissileBatteryBlock(p.strength(4.0F, 24.0F).noOcclusion().lightLevel(s -> 3)
					// a launch pallet does not get shoved by a piston
					.pushReaction(PushReaction.IMMOVEABLE)));
	/**
	 * There is no item for BATTERY_MOUNT, which matches its comment: only the battery itself can
	 * be placed from the inventory.
	 */
	public static final Item MISSILE_BATTERY_ITEM = item("missile_battery", MISSILE_BATTERY);
	/** Battery mount: drops nothing, has no item and is not listed in the creative tab. */
	public static final Block BATTERY_MOUNT = block("battery_mount", p ->
			new BatteryMountBlock(p.strength(4.0F, 24.0F).noOcclusion()
					.noLootTable().pushReaction(PushReaction.IMMOVEABLE)));
	/**
	 * Bound to MISSILE_BATTERY alone; the battery mount block gets no block entity of this type.
	 */
	public static final BlockEntityType<MissileBatteryBlockEntity> MISSILE_BATTERY_BE =
			be("missile_battery", MissileBatteryBlockEntity::new, MISSILE_BATTERY);

	/** Autocannon round. Not saved, not summonable. */
	public static final EntityType<AutocannonRoundEntity> AUTOCANNON_ROUND = Registry.register(BuiltInRegistries.ENTITY_TYPE,
			id("autocannon_round"),
			EntityType.Builder.<AutocannonRoundEntity>of(AutocannonRoundEntity::new, MobCategory.MISC)
					.sized(0.32F, 0.32F).clientTrackingRange(8).updateInterval(1)
					.noSave().noSummon().build(ResourceKey.create(Registries.ENTITY_TYPE, id("autocannon_round"))));

	/** Damage types for plasma and autocannon hits. */
	public static final ResourceKey<DamageType> PLASMA_DAMAGE =
			ResourceKey.create(Registries.DAMAGE_TYPE, id("plasma_pulse"));
	/**
	 * Like PLASMA_DAMAGE, this is only a key; the DamageType it names is expected to come from
	 * data, not from a registration here.
	 */
	public static final ResourceKey<DamageType> AUTOCANNON_DAMAGE =
			ResourceKey.create(Registries.DAMAGE_TYPE, id("autocannon"));

	/** Guided missile. Not saved, not summonable. */
	public static final EntityType<MissileEntity> MISSILE = Registry.register(BuiltInRegistries.ENTITY_TYPE,
			id("missile"),
			EntityType.Builder.<MissileEntity>of(MissileEntity::new, MobCategory.MISC)
					.sized(0.45F, 0.45F).clientTrackingRange(16).updateInterval(1)
					.noSave().noSummon().build(ResourceKey.create(Registries.ENTITY_TYPE, id("missile"))));

	/**
	 * The camera is the weakest of the placed machines after the monitor, with hardness 1.0 and
	 * resistance 4.0.
	 */
	public static final Block SECURITY_CAMERA = block("security_camera", p ->
			new SecurityCameraBlock(p.strength(1.0F, 4.0F).noOcclusion()));
	/**
	 * The security camera item is made through item(), so it is a BlockItem placing
	 * SECURITY_CAMERA.
	 */
	public static final Item SECURITY_CAMERA_ITEM = item("security_camera", SECURITY_CAMERA);
	/**
	 * As with the monitor, the chained assignment publishes the type to
	 * SecurityCameraBlockEntity.TYPE as well.
	 */
	@SuppressWarnings("NullAway")
	public static final BlockEntityType<SecurityCameraBlockEntity> SECURITY_CAMERA_BE =
			SecurityCameraBlockEntity.TYPE = be("security_camera", SecurityCameraBlockEntity::new, SECURITY_CAMERA);

	// --- Sounds ---
	public static final SoundEvent SENTRY_FIRE = sound("sentry_fire");
	/**
	 * The three cradle boost sounds are registered separately and are not tied to one another
	 * here.
	 */
	public static final SoundEvent CRADLE_BOOST_IGNITE = sound("cradle_boost_ignite");
	/**
	 * As with every event made by sound(), this one is a variable-range event whose id is also its
	 * registry key.
	 */
	public static final SoundEvent CRADLE_BOOST_LOOP = sound("cradle_boost_loop");
	/**
	 * Registered next to the ignite and loop sounds, and like them it is not played anywhere in
	 * this class.
	 */
	public static final SoundEvent CRADLE_BOOST_END = sound("cradle_boost_end");

	// --- Spider quad and other units: entity + item ---
	public static final EntityType<SpiderQuadEntity> SPIDER_QUAD =
			entity("spider_quad", EntityType.Builder.<SpiderQuadEntity>of(SpiderQuadEntity::new, MobCategory.MISC)
					.sized(2.0F, 1.6F).clientTrackingRange(10));
	/**
	 * SpiderQuadItem is used by four unit items; this one passes no entity supplier, while the
	 * Nightjar, Nightjar Mk2 and mortar items pass one.
	 */
	public static final Item SPIDER_QUAD_ITEM =
			itemOf("spider_quad", p -> new SpiderQuadItem(p.stacksTo(1)));
	/**
	 * The hitbox is 2.9 wide and 10.0 tall, the tallest entity registered here.
	 */
	public static final EntityType<NightjarEntity> NIGHTJAR =
			entity("nightjar", EntityType.Builder.<NightjarEntity>of(NightjarEntity::new, MobCategory.MISC)
					.sized(2.9F, 10.0F).clientTrackingRange(10));
	/**
	 * The supplier defers reading NIGHTJAR until the item calls it.
	 */
	public static final Item NIGHTJAR_ITEM =
			itemOf("nightjar", p -> new SpiderQuadItem(p.stacksTo(1), () -> NIGHTJAR));
	public static final EntityType<NightjarMk2Entity> NIGHTJAR_MK2 =
			entity("nightjar_mk2", EntityType.Builder.<NightjarMk2Entity>of(NightjarMk2Entity::new, MobCategory.MISC)
					.sized(1.5F, 6.1F).clientTrackingRange(10));
	/**
	 * Same pattern as NIGHTJAR_ITEM, pointing the shared item class at the Mk2 entity type.
	 */
	public static final Item NIGHTJAR_MK2_ITEM =
			itemOf("nightjar_mk2", p -> new SpiderQuadItem(p.stacksTo(1), () -> NIGHTJAR_MK2));
	public static final EntityType<SpiderQuadMortarEntity> SPIDER_QUAD_MORTAR =
			entity("spider_quad_mortar", EntityType.Builder.<SpiderQuadMortarEntity>of(SpiderQuadMortarEntity::new, MobCategory.MISC)
					.sized(2.0F, 1.6F).clientTrackingRange(10));
	/**
	 * Same pattern as the other SpiderQuadItem units, here spawning SPIDER_QUAD_MORTAR.
	 */
	public static final Item SPIDER_QUAD_MORTAR_ITEM =
			itemOf("spider_quad_mortar", p -> new SpiderQuadItem(p.stacksTo(1), () -> SPIDER_QUAD_MORTAR));
	/**
	 * Unlike the other projectiles, the shell is registered through entity() and syncs every 4
	 * ticks instead of every tick.
	 */
	public static final EntityType<MortarShellEntity> MORTAR_SHELL =
			entity("mortar_shell", EntityType.Builder.<MortarShellEntity>of(MortarShellEntity::new, MobCategory.MISC)
					.sized(0.3F, 0.3F).clientTrackingRange(8).updateInterval(4)
					.noSave().noSummon());
	// CRADLE — the large tracked unit.
	public static final EntityType<CradleEntity> CRADLE =
			entity("cradle", EntityType.Builder.<CradleEntity>of(CradleEntity::new, MobCategory.MISC)
					.sized(3.75F, 5.625F).clientTrackingRange(10));
	/**
	 * Each Cradle variant has its own item class, unlike the spider units, which share
	 * SpiderQuadItem.
	 */
	public static final Item CRADLE_ITEM =
			itemOf("cradle", p -> new CradleItem(p.stacksTo(1)));
	// CRADLE Vanguard — same footprint as the Cradle.
	public static final EntityType<CradleVanguardEntity> CRADLE_VANGUARD =
			entity("cradle_vanguard", EntityType.Builder.<CradleVanguardEntity>of(CradleVanguardEntity::new, MobCategory.MISC)
					.sized(3.75F, 5.625F).clientTrackingRange(10));
	/**
	 * Like CRADLE_ITEM, this stacks to 1 and uses its own item class.
	 */
	public static final Item CRADLE_VANGUARD_ITEM =
			itemOf("cradle_vanguard", p -> new CradleVanguardItem(p.stacksTo(1)));
	// CRADLE Fa
	public static final EntityType<CradleFaEntity> CRADLE_FA =
			entity("cradle_fa", EntityType.Builder.<CradleFaEntity>of(CradleFaEntity::new, MobCategory.MISC)
					.sized(3.9F, 6.4F).clientTrackingRange(10));
	/**
	 * Follows the same one-per-stack pattern as the other Cradle items.
	 */
	public static final Item CRADLE_FA_ITEM =
			itemOf("cradle_fa", p -> new CradleFaItem(p.stacksTo(1)));
	// CRADLE H
	public static final EntityType<CradleHEntity> CRADLE_H =
			entity("cradle_h", EntityType.Builder.<CradleHEntity>of(CradleHEntity::new, MobCategory.MISC)
					.sized(3.4F, 5.4F).clientTrackingRange(10));
	/**
	 * The last of the four Cradle items, again made through itemOf with a stack size of 1.
	 */
	public static final Item CRADLE_H_ITEM =
			itemOf("cradle_h", p -> new CradleHItem(p.stacksTo(1)));
	// LONGHAMMER and its drum magazine.
	public static final Item LONGHAMMER =
			itemOf("longhammer", p -> new LonghammerItem(p.stacksTo(1)));
	/**
	 * The drum is a plain Item that stacks to 16; all of its behaviour lives outside this class.
	 */
	public static final Item LONGHAMMER_DRUM =
			itemOf("longhammer_drum", p -> new Item(p.stacksTo(16)));
	// LONGKNIFE
	public static final Item LONGKNIFE =
			itemOf("longknife", p -> new LongknifeItem(p.stacksTo(1)));
	/**
	 * The field hand is the smallest mob-based unit here, at 1.35 by 1.7.
	 */
	public static final EntityType<FieldHandEntity> FIELD_HAND =
			entity("field_hand", EntityType.Builder.<FieldHandEntity>of(FieldHandEntity::new, MobCategory.MISC)
					.sized(1.35F, 1.7F).clientTrackingRange(10));
	/**
	 * FieldHandItem stacks to 1, like the other unit items.
	 */
	public static final Item FIELD_HAND_ITEM =
			itemOf("field_hand", p -> new FieldHandItem(p.stacksTo(1)));
	/**
	 * The dock gives off light level 4 in every block state.
	 */
	public static final Block FIELD_HAND_DOCK = block("field_hand_dock", p ->
			new FieldHandDockBlock(p.strength(1.5F, 6.0F).noOcclusion().lightLevel(s -> 4)));
	/**
	 * The dock is placed through its BlockItem, while the field hand itself comes from
	 * FIELD_HAND_ITEM.
	 */
	public static final Item FIELD_HAND_DOCK_ITEM = item("field_hand_dock", FIELD_HAND_DOCK);
	/**
	 * The chained assignment publishes the dock's type to FieldHandDockBlockEntity.TYPE as well.
	 */
	@SuppressWarnings("NullAway")
	public static final BlockEntityType<FieldHandDockBlockEntity> FIELD_HAND_DOCK_BE =
			FieldHandDockBlockEntity.TYPE = be("field_hand_dock", FieldHandDockBlockEntity::new, FIELD_HAND_DOCK);

	// Control pod. Suffocation and view blocking only apply while the view is not cleared
	// (ControlPodShapes.clearView) and the collision shape is a full block.
	public static final Block CONTROL_POD = block("control_pod", p ->
			new ControlPodBlock(p.strength(2.4F, 8.0F).noOcclusion().lightLevel(s -> 3)
					.pushReaction(PushReaction.IMMOVEABLE)
					.isSuffocating((s, w, pos) -> !ControlPodShapes.clearView(0) && s.isCollisionShapeFullBlock(w, pos))
					.isViewBlocking((s, w, pos, sel) -> !ControlPodShapes.clearView(0) && s.isCollisionShapeFullBlock(w, pos))));
	/**
	 * The part block registers no item and no block entity type.
	 */
	public static final Block CONTROL_POD_PART = block("control_pod_part", p ->
			new ControlPodPartBlock(p.strength(2.4F, 8.0F).noOcclusion().pushReaction(PushReaction.IMMOVEABLE)
					// Shapes ride the PART's state (ControlPodPartBlock.clearView). Both hooks take the same rule.
					.isSuffocating((s, w, pos) -> !ControlPodPartBlock.clearView(s) && s.isCollisionShapeFullBlock(w, pos))
					.isViewBlocking((s, w, pos, sel) -> !ControlPodPartBlock.clearView(s) && s.isCollisionShapeFullBlock(w, pos))
					// Pod parts never conduct redstone.
					.isRedstoneConductor((s, w, pos) -> false)));
	/**
	 * The only item for the pod is CONTROL_POD_ITEM; CONTROL_POD_PART has none.
	 */
	public static final Item CONTROL_POD_ITEM = item("control_pod", CONTROL_POD);
	/** Terminal item. */
	public static final Item TERMINAL = itemOf("terminal", p -> new TerminalItem(p.stacksTo(1)));
	/**
	 * The pod's block entity type is bound to CONTROL_POD only, not to CONTROL_POD_PART.
	 */
	@SuppressWarnings("NullAway") // also published to ControlPodBlockEntity.TYPE (see SURVEILLANCE_MONITOR_BE note)
	public static final BlockEntityType<ControlPodBlockEntity> CONTROL_POD_BE =
			ControlPodBlockEntity.TYPE = be("control_pod", ControlPodBlockEntity::new, CONTROL_POD);
	/** Seat entity for control pods. */
	public static final EntityType<ControlPodSeatEntity> CONTROL_POD_SEAT = entity("control_pod_seat",
			EntityType.Builder.<ControlPodSeatEntity>of(ControlPodSeatEntity::new, MobCategory.MISC)
					.sized(0.11F, 0.11F).clientTrackingRange(8)
					.noSummon());

	/**
	 * This sound and MISSILE_LAUNCH are declared after the earlier sound group but are registered
	 * the same way.
	 */
	public static final SoundEvent AUTOCANNON_FIRE = sound("autocannon_fire");
	public static final SoundEvent MISSILE_LAUNCH = sound("missile_launch");

	/** Exo footstep sound. */
	public static final SoundEvent EXO_STEP = sound("exo_step");
	/**
	 * The unit fire and step sounds are registered in field order, like every other field.
	 */
	public static final SoundEvent NIGHTJAR_FIRE = sound("nightjar_fire");
	public static final SoundEvent NIGHTJAR_STEP = sound("nightjar_step");
	public static final SoundEvent SPIDER_QUAD_FIRE = sound("spider_quad_fire");

	/** Exoskeleton voice warnings. */
	public static final SoundEvent EXO_VOICE_RELOAD  = sound("exo_voice_reload");
	/**
	 * The spaces only line up the voice sound fields; each one is its own registry entry.
	 */
	public static final SoundEvent EXO_VOICE_EMPTY   = sound("exo_voice_empty");
	/**
	 * The last field that calls a registration helper before the counter is declared.
	 */
	public static final SoundEvent EXO_VOICE_BATTERY = sound("exo_voice_battery");

	/**
	 * No initializer on purpose: the block() calls above increment it before this declaration is
	 * reached, and an explicit "= 0" would wipe that count. With the fields shown it reaches ten
	 * before any other class calls block().
	 */
	private static int blocksRegistered;

	/** Registers an entity type under the mod namespace. */
	public static <T extends Entity> EntityType<T> entity(String name, EntityType.Builder<T> builder) {
		// The same id is used for both the registry key and the builder's key, so they cannot
		// differ.
		return Registry.register(BuiltInRegistries.ENTITY_TYPE, id(name),
				builder.build(ResourceKey.create(Registries.ENTITY_TYPE, id(name))));
	}
	/**
	 * The ResourceKey is set on the Properties before the factory runs, so the item is constructed
	 * already carrying its registry id.
	 */
	public static Item itemOf(String name, Function<Item.Properties, Item> factory) {
		ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, id(name));
		return Registry.register(BuiltInRegistries.ITEM, key, factory.apply(new Item.Properties().setId(key)));
	}

	/**
	 * The same Identifier serves as the registry name and the sound event's location.
	 */
	private static SoundEvent sound(String name) {
		Identifier loc = id(name);
		return Registry.register(BuiltInRegistries.SOUND_EVENT, loc,
				SoundEvent.createVariableRangeEvent(loc));
	}

	/**
	 * Every registration in this class goes through here, so all ids share the "vectorbots"
	 * namespace.
	 */
	public static Identifier id(String path) {
		return Identifier.fromNamespaceAndPath(MOD_ID, path);
	}

	/** Registers a block; the count feeds the startup log line. */
	public static Block block(String name, Function<BlockBehaviour.Properties, Block> factory) {
		// The count goes up before registration, so it counts calls to block(), not confirmed
		// registry entries.
		blocksRegistered++;
		ResourceKey<Block> key = ResourceKey.create(Registries.BLOCK, id(name));
		// As with items, the id is put into the Properties before the factory builds the block.
		return Registry.register(BuiltInRegistries.BLOCK, key, factory.apply(BlockBehaviour.Properties.of().setId(key)));
	}

	public static Item item(String name, Block block) {
		ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, id(name));
		// useBlockDescriptionPrefix makes the item share the block's translation key.
		return Registry.register(BuiltInRegistries.ITEM, key,
				new BlockItem(block, new Item.Properties().setId(key).useBlockDescriptionPrefix()));
	}

	/**
	 * The type accepts only the blocks passed here, so a block left out of the list cannot host
	 * this block entity.
	 */
	private static <T extends BlockEntity> BlockEntityType<T> be(String name, FabricBlockEntityTypeBuilder.Factory<T> factory, Block... blocks) {
		return Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, id(name),
				FabricBlockEntityTypeBuilder.<T>create(factory, blocks).build());
	}

	@Override
	public void onInitialize() {
		// The tab icon supplier and display list run later, when the tab is built, so they read
		// fields that are already set.
		Registry.register(BuiltInRegistries.CREATIVE_MODE_TAB, id("main"), CreativeModeTab.builder(CreativeModeTab.Row.TOP, 0)
				.icon(() -> new ItemStack(SERVO_ARM_ITEM))
				.title(Component.translatable("itemGroup.vectorbots"))
				.displayItems((ctx, out) -> {
					// The order of the accept calls is the display order in the tab; BATTERY_MOUNT
					// and CONTROL_POD_PART have no items and do not appear.
					out.accept(SERVO_ARM_ITEM);
					out.accept(U_ITEM);
					out.accept(SURVEILLANCE_MONITOR_ITEM);
					out.accept(SENTRY_TURRET_ITEM);
					out.accept(MISSILE_BATTERY_ITEM);
					out.accept(SECURITY_CAMERA_ITEM);
					out.accept(SPIDER_QUAD_ITEM);
					out.accept(NIGHTJAR_ITEM);
					out.accept(NIGHTJAR_MK2_ITEM);
					out.accept(SPIDER_QUAD_MORTAR_ITEM);
					out.accept(CRADLE_ITEM);
					out.accept(CRADLE_VANGUARD_ITEM);
					out.accept(CRADLE_FA_ITEM);
					out.accept(CRADLE_H_ITEM);
					out.accept(LONGHAMMER);
					out.accept(LONGHAMMER_DRUM);
					out.accept(LONGKNIFE);
					out.accept(FIELD_HAND_ITEM);
					out.accept(FIELD_HAND_DOCK_ITEM);
					out.accept(CONTROL_POD_ITEM);
					out.accept(TERMINAL);
					// The exo family: jackets and their mods.
					ExoItems.addToGroup(out);
					// Exo mods follow the jackets, and kits and rail pieces follow them through
					// their own addToGroup calls.
					ExoMods.addToGroup(out);
					// Kits.
					Kits.addToGroup(out);
					// Rail pieces.
					Rail.addToGroup(out);
				})
				.build());

		// Networking registration is split across the unit classes; this one comes first, before
		// the attribute registrations.
		ServoArmNet.register();
		LegacyVectorItemsAlias.register();

		// Default attributes for the mob-based units.
		FabricDefaultAttributeRegistry.register(SPIDER_QUAD, SpiderQuadEntity.createAttributes());
		// Each mob-based unit type gets the attributes built by its own createAttributes method.
		FabricDefaultAttributeRegistry.register(NIGHTJAR, NightjarEntity.createAttributes());
		FabricDefaultAttributeRegistry.register(NIGHTJAR_MK2, NightjarMk2Entity.createAttributes());
		FabricDefaultAttributeRegistry.register(SPIDER_QUAD_MORTAR, SpiderQuadMortarEntity.createAttributes());
		FabricDefaultAttributeRegistry.register(FIELD_HAND, FieldHandEntity.createAttributes());
		FabricDefaultAttributeRegistry.register(CRADLE, CradleEntity.createAttributes());
		FabricDefaultAttributeRegistry.register(CRADLE_VANGUARD, CradleVanguardEntity.createAttributes());
		FabricDefaultAttributeRegistry.register(CRADLE_FA, CradleFaEntity.createAttributes());
		FabricDefaultAttributeRegistry.register(CRADLE_H, CradleHEntity.createAttributes());
		CradleNet.register();
		MuzzleNet.register();
		Headlight.register();
		RemoteNet.register();
		// TerminalNet reads NATIVE at this call, so the flag must be set before this point to skip
		// Fabric payload registration.
		TerminalNet.register();
		ExoItems.init();
		ExoNet.register();
		ExoLogic.init();
		PlacedJacketEntity.init();
		ExoConfig.load();
		ExoMods.init();
		Kits.init();
		Rail.init();
		// The subsystem calls end here, and the startup log line follows.
		CradleDocks.init();
		// Startup confirmation with the block count and the autocannon figures.
		LOGGER.info("VECTOR BOTS online — {} blocks registered. autocannon {} rnd/s, belt {}, dmg {}, round spacing {}m (gundiag {})",
				blocksRegistered,
				20, 200,
				2.0, 12.0F, GunDiag.ON ? "ON" : "off");
	}
}
