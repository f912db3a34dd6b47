// Stand-in for Minecraft's EntityType (with its Builder and the vanilla types the console needs): plain, only what the mod calls.
package net.minecraft.world.entity;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.animal.golem.IronGolem;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.entity.monster.spider.Spider;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import org.jetbrains.annotations.Nullable;

public final class EntityType<T extends Entity> {
	public static final EntityType<Player> PLAYER = register("player",
			Builder.<Player>createNothing(MobCategory.MISC).sized(0.6F, 1.8F).eyeHeight(1.62F).clientTrackingRange(32).updateInterval(2).noSave().noSummon());
	public static final EntityType<ItemEntity> ITEM = register("item",
			Builder.<ItemEntity>of(ItemEntity::new, MobCategory.MISC).sized(0.25F, 0.25F).clientTrackingRange(6).updateInterval(20));
	public static final EntityType<ArmorStand> ARMOR_STAND = register("armor_stand",
			Builder.<ArmorStand>of(ArmorStand::new, MobCategory.MISC).sized(0.5F, 1.975F).clientTrackingRange(10));
	public static final EntityType<Zombie> ZOMBIE = register("zombie",
			Builder.<Zombie>of(Zombie::new, MobCategory.MONSTER).sized(0.6F, 1.95F).eyeHeight(1.74F).clientTrackingRange(8));
	public static final EntityType<Husk> HUSK = register("husk",
			Builder.<Husk>of(Husk::new, MobCategory.MONSTER).sized(0.6F, 1.95F).eyeHeight(1.74F).clientTrackingRange(8));
	public static final EntityType<Spider> SPIDER = register("spider",
			Builder.<Spider>of(Spider::new, MobCategory.MONSTER).sized(1.4F, 0.9F).clientTrackingRange(8));
	public static final EntityType<Villager> VILLAGER = register("villager",
			Builder.<Villager>of(Villager::new, MobCategory.MISC).sized(0.6F, 1.95F).clientTrackingRange(10));
	public static final EntityType<IronGolem> IRON_GOLEM = register("iron_golem",
			Builder.<IronGolem>of(IronGolem::new, MobCategory.MISC).sized(1.4F, 2.7F).clientTrackingRange(10));

	@FunctionalInterface
	public interface EntityFactory<T extends Entity> {
		@Nullable
		T create(EntityType<T> type, Level level);
	}

	private final EntityFactory<T> factory;
	private final EntityDimensions dimensions;
	private final boolean serialize, summon;
	private final int clientTrackingRange;
	private final String descriptionId;

	private EntityType(Builder<T> b, ResourceKey<EntityType<?>> key) {
		this.factory = b.factory;
		this.dimensions = b.dimensions;
		this.serialize = b.serialize;
		this.summon = b.summon;
		this.clientTrackingRange = b.clientTrackingRange;
		this.descriptionId = "entity." + key.location().getNamespace() + "." + key.location().getPath().replace('/', '.');
	}

	private static <T extends Entity> EntityType<T> register(String name, Builder<T> b) {
		Identifier id = Identifier.fromNamespaceAndPath("minecraft", name);
		return Registry.register(BuiltInRegistries.ENTITY_TYPE, id, b.build(ResourceKey.create(Registries.ENTITY_TYPE, id)));
	}

	public static Identifier getKey(EntityType<?> type) {
		return BuiltInRegistries.ENTITY_TYPE.getKey(type);
	}

	@Nullable
	public T create(Level level, EntitySpawnReason reason) {
		return factory.create(this, level);
	}

	public EntityDimensions getDimensions() { return dimensions; }

	public boolean canSerialize() { return serialize; }

	public boolean canSummon() { return summon; }

	public int clientTrackingRange() { return clientTrackingRange; }

	public String getDescriptionId() { return descriptionId; }

	public String toShortString() {
		Identifier k = getKey(this);
		return k == null ? descriptionId : k.getPath();
	}

	@Override
	public String toString() { return descriptionId; }

	public static class Builder<T extends Entity> {
		private final EntityFactory<T> factory;
		private EntityDimensions dimensions = EntityDimensions.scalable(0.6F, 1.8F);
		private boolean serialize = true, summon = true;
		private int clientTrackingRange = 5;

		private Builder(EntityFactory<T> factory) {
			this.factory = factory;
		}

		/**
		 * The category argument is dropped in this stub, so no type built here keeps a
		 * MobCategory, unlike the game, whose EntityType stores it.
		 */
		public static <T extends Entity> Builder<T> of(EntityFactory<T> factory, MobCategory category) {
			return new Builder<>(factory);
		}

		public static <T extends Entity> Builder<T> createNothing(MobCategory category) {
			return new Builder<>((t, l) -> null);
		}

		public Builder<T> sized(float width, float height) {
			dimensions = EntityDimensions.scalable(width, height);
			return this;
		}

		public Builder<T> eyeHeight(float eyeHeight) {
			dimensions = new EntityDimensions(dimensions.width(), dimensions.height(), eyeHeight);
			return this;
		}

		public Builder<T> noSave() {
			serialize = false;
			return this;
		}

		public Builder<T> noSummon() {
			summon = false;
			return this;
		}

		public Builder<T> clientTrackingRange(int range) {
			clientTrackingRange = range;
			return this;
		}

		/**
		 * The interval is ignored here and nothing keeps it, while the game's builder stores it as
		 * the type's update interval.
		 */
		public Builder<T> updateInterval(int interval) {
			return this;
		}

		public EntityType<T> build(ResourceKey<EntityType<?>> key) {
			return new EntityType<>(this, key);
		}
	}
}
