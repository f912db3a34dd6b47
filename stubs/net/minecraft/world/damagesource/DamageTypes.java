// Stand-in for Minecraft's DamageTypes (the vanilla damage-type keys; loading it registers them and their tags): plain, only what the mod calls.
package net.minecraft.world.damagesource;

import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;

public final class DamageTypes {
	public static final ResourceKey<DamageType> GENERIC = key("generic");
	public static final ResourceKey<DamageType> GENERIC_KILL = key("generic_kill");
	public static final ResourceKey<DamageType> FELL_OUT_OF_WORLD = key("out_of_world");
	public static final ResourceKey<DamageType> MOB_ATTACK = key("mob_attack");
	public static final ResourceKey<DamageType> PLAYER_ATTACK = key("player_attack");
	public static final ResourceKey<DamageType> EXPLOSION = key("explosion");
	public static final ResourceKey<DamageType> PLAYER_EXPLOSION = key("player_explosion");
	public static final ResourceKey<DamageType> FALL = key("fall");
	public static final ResourceKey<DamageType> IN_WALL = key("in_wall");
	public static final ResourceKey<DamageType> DROWN = key("drown");

	static {
		Registry<DamageType> reg = RegistryAccess.INSTANCE.lookupOrThrow(Registries.DAMAGE_TYPE);
		// msgId is the key's path here, unlike Minecraft, where out_of_world has msgId outOfWorld.
		for (ResourceKey<DamageType> k : List.of(GENERIC, GENERIC_KILL, FELL_OUT_OF_WORLD, MOB_ATTACK, PLAYER_ATTACK,
				EXPLOSION, PLAYER_EXPLOSION, FALL, IN_WALL, DROWN))
			Registry.register(reg, k.location(), new DamageType(k.location().getPath()));
		// Tag members are only those listed; Minecraft loads these tags from data files with more
		// damage types.
		tag(reg, DamageTypeTags.IS_FALL, FALL);
		tag(reg, DamageTypeTags.IS_EXPLOSION, EXPLOSION, PLAYER_EXPLOSION);
		tag(reg, DamageTypeTags.BYPASSES_INVULNERABILITY, FELL_OUT_OF_WORLD, GENERIC_KILL);
		tag(reg, DamageTypeTags.BYPASSES_SHIELD, FALL, FELL_OUT_OF_WORLD, GENERIC_KILL);
	}

	private DamageTypes() {}

	@SafeVarargs
	private static void tag(Registry<DamageType> reg, TagKey<DamageType> tag, ResourceKey<DamageType>... keys) {
		for (ResourceKey<DamageType> k : keys) reg.addToTag(tag, reg.getOrThrow(k).value());
	}

	private static ResourceKey<DamageType> key(String path) {
		return ResourceKey.create(Registries.DAMAGE_TYPE, Identifier.fromNamespaceAndPath("minecraft", path));
	}
}
