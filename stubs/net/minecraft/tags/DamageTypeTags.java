// Stand-in for Minecraft's DamageTypeTags: plain, only what the mod calls.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.damagesource.DamageType;

/**
 * Minecraft fills these tags from data files; here only DamageTypes' static block adds members.
 */
public final class DamageTypeTags {
	public static final TagKey<DamageType> BYPASSES_INVULNERABILITY = TagKey.vanilla(Registries.DAMAGE_TYPE, "bypasses_invulnerability");
	public static final TagKey<DamageType> BYPASSES_SHIELD = TagKey.vanilla(Registries.DAMAGE_TYPE, "bypasses_shield");
	public static final TagKey<DamageType> IS_EXPLOSION = TagKey.vanilla(Registries.DAMAGE_TYPE, "is_explosion");
	public static final TagKey<DamageType> IS_FALL = TagKey.vanilla(Registries.DAMAGE_TYPE, "is_fall");
	public static final TagKey<DamageType> IS_PROJECTILE = TagKey.vanilla(Registries.DAMAGE_TYPE, "is_projectile");

	private DamageTypeTags() {}
}
