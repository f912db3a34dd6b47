// Stand-in for Minecraft's ArmorStand: plain, only what the mod calls.
package net.minecraft.world.entity.decoration;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ArmorStand extends LivingEntity {
	public ArmorStand(EntityType<? extends ArmorStand> type, Level level) {
		super(type, level);
	}

	public static AttributeSupplier.Builder createAttributes() {
		return LivingEntity.createLivingAttributes().add(Attributes.STEP_HEIGHT, 0.0);
	}

	/** Only the kill command, the void, explosions and players break it; breaking drops what it wears. */
	@Override
	public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
		if (isRemoved()) return false;
		if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
			remove(RemovalReason.KILLED);
			return true;
		}
		if (isInvulnerableTo(level, source)) return false;
		if (!source.is(DamageTypeTags.IS_EXPLOSION) && !(source.getEntity() instanceof Player)) return false;
		// One hit from a player breaks it here, and only what it wears drops; in Minecraft a
		// survival player must hit it twice in quick succession, and the stand drops itself as an
		// item.
		if (!(source.getEntity() instanceof Player p && p.getAbilities().instabuild)) dropEquipment(level);
		remove(RemovalReason.KILLED);
		return true;
	}

	@Override
	protected void dropEquipment(ServerLevel level) {
		for (EquipmentSlot slot : EquipmentSlot.values()) {
			ItemStack st = getItemBySlot(slot);
			if (!st.isEmpty()) {
				spawnAtLocation(level, st.copy());
				setItemSlot(slot, ItemStack.EMPTY);
			}
		}
	}

	@Override
	public boolean isPushable() { return false; }
}
