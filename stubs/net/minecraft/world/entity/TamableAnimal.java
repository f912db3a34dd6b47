// Stand-in for Minecraft's TamableAnimal: plain, only what the mod calls.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import org.jetbrains.annotations.Nullable;

public abstract class TamableAnimal extends PathfinderMob {
	@Nullable private UUID owner;

	protected TamableAnimal(EntityType<? extends TamableAnimal> type, Level level) {
		super(type, level);
	}

	/**
	 * Here being tame just means having an owner; Minecraft keeps a separate tamed bit in synced
	 * entity data.
	 */
	public boolean isTame() { return owner != null; }

	public boolean isOwnedBy(LivingEntity entity) { return owner != null && owner.equals(entity.getUUID()); }

	@Override
	protected void addAdditionalSaveData(ValueOutput output) {
		super.addAdditionalSaveData(output);
		if (owner != null) output.store("Owner", UUIDUtil.CODEC, owner);
	}

	@Override
	protected void readAdditionalSaveData(ValueInput input) {
		super.readAdditionalSaveData(input);
		owner = input.read("Owner", UUIDUtil.CODEC).orElse(null);
	}
}
