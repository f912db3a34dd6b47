// Stand-in for Minecraft's ItemEntity (dropped items): plain, only what the stand-in needs for drops.
package net.minecraft.world.entity.item;

import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

public class ItemEntity extends net.minecraft.world.entity.Entity {
	private ItemStack item = ItemStack.EMPTY;
	private int pickupDelay, age;

	public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
		super(type, level);
	}

	public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
		this(EntityType.ITEM, level);
		snapTo(x, y, z, level.getRandom().nextFloat() * 360.0F, 0.0F);
		setDeltaMovement(level.getRandom().nextDouble() * 0.2 - 0.1, 0.2, level.getRandom().nextDouble() * 0.2 - 0.1);
		item = stack;
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {}

	public void setDefaultPickUpDelay() { pickupDelay = 10; }

	public void setPickUpDelay(int ticks) { pickupDelay = ticks; }

	@Override
	protected double getDefaultGravity() { return 0.04; }

	/** Falls and slides to rest; players touching it pick it up; it despawns after 5 minutes. */
	@Override
	public void tick() {
		super.tick();
		if (item.isEmpty()) {
			discard();
			return;
		}
		if (pickupDelay > 0) pickupDelay--;
		applyGravity();
		move(MoverType.SELF, getDeltaMovement());
		float f = onGround() ? 0.6F * 0.98F : 0.98F;
		Vec3 v = getDeltaMovement();
		setDeltaMovement(v.x * f, v.y * 0.98, v.z * f);
		if (onGround() && getDeltaMovement().y < 0) setDeltaMovement(getDeltaMovement().multiply(1, -0.5, 1));
		if (level().isClientSide()) return;
		if (++age >= 6000) {
			discard();
			return;
		}
		// Unlike Minecraft, equal stacks lying near each other never merge here, and items do not
		// float up in water.
		if (pickupDelay == 0)
			for (Player p : level().getEntitiesOfClass(Player.class, getBoundingBox().inflate(1.0, 0.5, 1.0), p -> p.isAlive() && !p.isSpectator())) {
				p.getInventory().add(item);
				if (item.isEmpty()) {
					discard();
					return;
				}
			}
	}

	@Override
	public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
		if (isInvulnerableToBase(source)) return false;
		// Any damage that gets through destroys it here; Minecraft's item has 5 health, so weak
		// hits only wear it down, and fire-resistant items survive fire.
		discard();
		return true;
	}

	@Override
	protected void addAdditionalSaveData(ValueOutput output) {
		output.putShort("Age", (short) age);
		output.putShort("PickupDelay", (short) pickupDelay);
		if (!item.isEmpty()) output.store("Item", ItemStack.CODEC, item);
	}

	@Override
	protected void readAdditionalSaveData(ValueInput input) {
		age = input.getShortOr("Age", (short) 0);
		pickupDelay = input.getShortOr("PickupDelay", (short) 0);
		item = input.read("Item", ItemStack.CODEC).orElse(ItemStack.EMPTY);
	}
}
