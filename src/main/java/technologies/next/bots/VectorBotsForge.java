/*
 * Registers the mod's objects with Forge under the vectorbots namespace: other code records them
 * in name-keyed maps, and onRegister hands each map to the matching registry as vectorbots:name.
 * The constructor calls LegacyVectorItemsAlias.register and subscribes three handlers on the mod
 * event bus. VectorBots.commonInit runs inside the first registry event, common setup queues
 * verifyTargets, and onAttributes supplies attribute sets for ten entity types.
 */
package technologies.next.bots;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.RegisterEvent;

import technologies.next.bots.exo.PlacedJacketEntity;

/**
 * Forge entrypoint. Runs {@link VectorBots#commonInit()} on the first
 * RegisterEvent, registers the collected objects per registry, and wires
 * common setup and entity attribute creation.
 */
@Mod("vectorbots")
public final class VectorBotsForge {
    /**
     * LinkedHashMap keeps insertion order, so entries are registered in the order they were
     * recorded; recording the same name twice keeps only the later object.
     */
    public static final Map<String, Block> BLOCKS = new LinkedHashMap<>();
    public static final Map<String, Item> ITEMS = new LinkedHashMap<>();
    static final Map<String, net.minecraft.world.level.block.entity.BlockEntityType<?>> BLOCK_ENTITIES = new LinkedHashMap<>();
    public static final Map<String, EntityType<?>> ENTITY_TYPES = new LinkedHashMap<>();
    static final Map<String, Supplier<CreativeModeTab>> TABS = new LinkedHashMap<>();
    static final Map<String, net.minecraft.sounds.SoundEvent> SOUNDS = new LinkedHashMap<>();
    public static final Map<String, RecipeSerializer<?>> RECIPE_SERIALIZERS = new LinkedHashMap<>();

    /**
     * Forge fires one RegisterEvent per registry, so this flag makes commonInit run exactly once.
     */
    private static boolean booted;

    /** Records the object under the given name for later registration. */
    public static <T extends Item> T regItem(String name, T item) {
        // Returning the argument as its own type T lets a caller store the result directly,
        // without a cast.
        ITEMS.put(name, item);
        return item;
    }

    public static <T extends Block> T regBlock(String name, T block) {
        BLOCKS.put(name, block);
        return block;
    }

    public static <T extends EntityType<?>> T regEntity(String name, T type) {
        ENTITY_TYPES.put(name, type);
        return type;
    }


    public VectorBotsForge() {
        LegacyVectorItemsAlias.register();
        // Registry, setup and attribute events arrive on the mod bus, not
        // MinecraftForge.EVENT_BUS.
        IEventBus bus = FMLJavaModLoadingContext.get().getModEventBus();
        bus.addListener(VectorBotsForge::onRegister);
        bus.addListener(VectorBotsForge::onCommonSetup);
        bus.addListener(VectorBotsForge::onAttributes);
    }

    private static void onRegister(RegisterEvent ev) {
        // Running commonInit before the key check means anything it records through regItem,
        // regBlock or regEntity is already in the maps, even if this first event is for that very
        // registry.
        if (!booted) {
            booted = true;
            VectorBots.commonInit();
        }
        // Each event carries one registry key; the chain picks the matching map, so an ITEMS entry
        // named "probe" becomes vectorbots:probe. A key with no matching map registers nothing.
        if (ev.getRegistryKey().equals(net.minecraftforge.registries.ForgeRegistries.Keys.BLOCKS)) {
            // The supplier returns the object that was already built when it was recorded.
            BLOCKS.forEach((name, b) -> ev.register(net.minecraftforge.registries.ForgeRegistries.Keys.BLOCKS,
                    new ResourceLocation("vectorbots", name), () -> b));
        } else if (ev.getRegistryKey().equals(net.minecraftforge.registries.ForgeRegistries.Keys.SOUND_EVENTS)) {
            SOUNDS.forEach((name, s) -> ev.register(net.minecraftforge.registries.ForgeRegistries.Keys.SOUND_EVENTS,
                    new ResourceLocation("vectorbots", name), () -> s));
        } else if (ev.getRegistryKey().equals(net.minecraftforge.registries.ForgeRegistries.Keys.ITEMS)) {
            ITEMS.forEach((name, it) -> ev.register(net.minecraftforge.registries.ForgeRegistries.Keys.ITEMS,
                    new ResourceLocation("vectorbots", name), () -> it));
        } else if (ev.getRegistryKey().equals(net.minecraftforge.registries.ForgeRegistries.Keys.BLOCK_ENTITY_TYPES)) {
            BLOCK_ENTITIES.forEach((name, t) -> ev.register(net.minecraftforge.registries.ForgeRegistries.Keys.BLOCK_ENTITY_TYPES,
                    new ResourceLocation("vectorbots", name), () -> t));
        } else if (ev.getRegistryKey().equals(net.minecraftforge.registries.ForgeRegistries.Keys.ENTITY_TYPES)) {
            ENTITY_TYPES.forEach((name, t) -> ev.register(net.minecraftforge.registries.ForgeRegistries.Keys.ENTITY_TYPES,
                    new ResourceLocation("vectorbots", name), () -> t));
        } else if (ev.getRegistryKey().equals(Registries.f_279569_)) {
            // Tab entries are already suppliers and are passed through unchanged, so their code
            // runs when the registry calls them.
            TABS.forEach((name, sup) -> ev.register(Registries.f_279569_,
                    new ResourceLocation("vectorbots", name), sup));
        } else if (ev.getRegistryKey().equals(net.minecraftforge.registries.ForgeRegistries.Keys.RECIPE_SERIALIZERS)) {
            RECIPE_SERIALIZERS.forEach((name, s) -> ev.register(net.minecraftforge.registries.ForgeRegistries.Keys.RECIPE_SERIALIZERS,
                    new ResourceLocation("vectorbots", name), () -> s));
        }
    }

    private static void onCommonSetup(FMLCommonSetupEvent ev) {
        // enqueueWork runs verifyTargets on the main thread after parallel setup, when all
        // registries are already filled.
        ev.enqueueWork(LegacyVectorItemsAlias::verifyTargets);
    }

    private static void onAttributes(EntityAttributeCreationEvent ev) {
        // Each call pairs an entity type with the result of m_22265_ on its class's
        // createAttributes builder.
        ev.put(VectorBots.SPIDER_QUAD,  SpiderQuadEntity.createAttributes().m_22265_());
        ev.put(VectorBots.FIELD_HAND,   FieldHandEntity.createAttributes().m_22265_());
        ev.put(VectorBots.NIGHTJAR,     NightjarEntity.createAttributes().m_22265_());
        ev.put(VectorBots.SPIDER_QUAD_MORTAR,       SpiderQuadMortarEntity.createAttributes().m_22265_());
        ev.put(VectorBots.CRADLE,       CradleEntity.createAttributes().m_22265_());
        ev.put(VectorBots.CRADLE_VANGUARD, CradleVanguardEntity.createAttributes().m_22265_());
        ev.put(VectorBots.NIGHTJAR_MK2, NightjarMk2Entity.createAttributes().m_22265_());
        ev.put(VectorBots.CRADLE_FA,    CradleFaEntity.createAttributes().m_22265_());
        ev.put(VectorBots.CRADLE_H,     CradleHEntity.createAttributes().m_22265_());
        // The placed jacket takes its attributes from ArmorStand.m_21183_ rather than from a
        // createAttributes method of its own.
        ev.put(PlacedJacketEntity.TYPE, net.minecraft.world.entity.decoration.ArmorStand.m_21183_().m_22265_());
    }
}
