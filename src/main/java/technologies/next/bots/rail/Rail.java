/*
 * Registers the rail package's content as static fields, created through VectorBots helpers when
 * the class initializes: the station and relay tower blocks with their block items, the
 * locomotive, train car, monorail and orbiting dish entity types, and their items. Field order
 * matters, because STATION_ITEM and RELAY_TOWER_ITEM read the block fields declared above them.
 * addToGroup adds the items to a creative tab, and init exists only to force class loading.
 */
package technologies.next.bots.rail;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.material.PushReaction;

import technologies.next.bots.VectorBots;

public final class Rail {
    private Rail() {}

    /**
     * Prefixes a path with this mod's namespace; itemOf uses it to look items up by name.
     */
    private static Identifier id(String path) { return VectorBots.id(path); }

    public static final Block STATION = VectorBots.block("station",
            p -> new StationBlock(p.strength(3.0f, 8.0f).sound(SoundType.METAL).requiresCorrectToolForDrops()));
    public static final Item STATION_ITEM = VectorBots.item("station", STATION);

    public static final Block RELAY_TOWER = VectorBots.block("relay_tower",
            p -> new RelayTowerBlock(p.strength(2.0f, 6.0f).sound(SoundType.METAL).noOcclusion()
                    .pushReaction(PushReaction.IMMOVEABLE)
                    .lightLevel(s -> 4)));
    public static final Item RELAY_TOWER_ITEM = VectorBots.item("relay_tower", RELAY_TOWER);

    public static final EntityType<LocomotiveEntity> LOCOMOTIVE = VectorBots.entity("locomotive",
            EntityType.Builder.<LocomotiveEntity>of(LocomotiveEntity::new, MobCategory.MISC)
                    .sized(1.6f, 3.0f)
                    .clientTrackingRange(16)
                    .updateInterval(1));
    public static final Item LOCOMOTIVE_ITEM = VectorBots.itemOf("locomotive", p -> new LocomotiveItem(p.stacksTo(1)));

    public static final EntityType<TrainCarEntity> TRAIN_CAR = VectorBots.entity("train_car",
            EntityType.Builder.<TrainCarEntity>of(TrainCarEntity::new, MobCategory.MISC)
                    .sized(2.8f, 3.0f)
                    .clientTrackingRange(16)
                    .updateInterval(1));
    /**
     * The int is the car kind: 0 cargo, 1 gun, 2 tail, the same values LocomotiveItem uses for the
     * creative starter train.
     */
    public static final Item CARGO_CAR_ITEM = VectorBots.itemOf("cargo_car", p -> new TrainCarItem(p.stacksTo(16), 0));
    public static final Item GUN_CAR_ITEM = VectorBots.itemOf("gun_car", p -> new TrainCarItem(p.stacksTo(16), 1));
    public static final Item TAIL_CAR_ITEM = VectorBots.itemOf("tail_car", p -> new TrainCarItem(p.stacksTo(16), 2));

    public static final EntityType<MonorailEntity> MONORAIL = VectorBots.entity("monorail",
            EntityType.Builder.<MonorailEntity>of(MonorailEntity::new, MobCategory.MISC)
                    .sized(1.6f, 2.4f)
                    .clientTrackingRange(10)
                    .updateInterval(2));
    /**
     * The supplier reads MONORAIL, declared above, so this LocomotiveItem spawns monorails instead
     * of the default locomotive.
     */
    public static final Item MONORAIL_ITEM = VectorBots.itemOf("monorail",
            p -> new LocomotiveItem(p.stacksTo(1), () -> MONORAIL));

    public static final EntityType<OrbitingDishEntity> ORBITING_DISH = VectorBots.entity("orbiting_dish",
            EntityType.Builder.<OrbitingDishEntity>of(OrbitingDishEntity::new, MobCategory.MISC)
                    .sized(3f, 1.6f)
                    .clientTrackingRange(64)
                    .updateInterval(2));
    public static final Item ORBITING_DISH_ITEM = VectorBots.itemOf("orbiting_dish", p -> new OrbitingDishItem(p.stacksTo(1)));

    /**
     * Looks an item up in the item registry by its path in this mod's namespace.
     */
    public static Item itemOf(String path) { return BuiltInRegistries.ITEM.getValue(id(path)); }

    public static void addToGroup(CreativeModeTab.Output output) {
        // Items appear in the tab in the order they are accepted here.
        output.accept(LOCOMOTIVE_ITEM);
        output.accept(CARGO_CAR_ITEM);
        output.accept(GUN_CAR_ITEM);
        output.accept(TAIL_CAR_ITEM);
        output.accept(MONORAIL_ITEM);
        output.accept(STATION_ITEM);
        output.accept(RELAY_TOWER_ITEM);
        output.accept(ORBITING_DISH_ITEM);
    }

    // Touches a field so the class loads and its registrations run.
    public static void init() { Object o = STATION; }
}
