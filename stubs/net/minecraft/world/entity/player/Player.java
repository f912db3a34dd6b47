// Stand-in for Minecraft's Player: plain, only what the mod calls (inventory, abilities, interaction, attack).
package net.minecraft.world.entity.player;

import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Prediction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

public abstract class Player extends net.minecraft.world.entity.Avatar {
	private final String name;
	private final Inventory inventory = new Inventory(this);
	private final Abilities abilities = new Abilities();

	protected Player(Level level, String name) {
		super(EntityType.PLAYER, level);
		this.name = name;
	}

	public static AttributeSupplier.Builder createAttributes() {
		return LivingEntity.createLivingAttributes().add(Attributes.ATTACK_DAMAGE, 1.0).add(Attributes.MOVEMENT_SPEED, 0.1)
				.add(Attributes.ATTACK_SPEED)
				.add(Attributes.SNEAKING_SPEED);
	}

	public abstract boolean isCreative();

	@Override
	public abstract boolean isSpectator();

	@Override
	public Component getName() { return Component.literal(name); }

	public Inventory getInventory() { return inventory; }

	/** Stand-in: this player's input (keys, look) is made on this side; a vehicle it controls moves here. */
	public boolean inputMadeHere() { return false; }

	/** Looking through a spyglass; the stand-in has none. */
	public boolean isScoping() { return false; }

	public Abilities getAbilities() { return abilities; }

	/** Shows a message to this player, in chat or above the hotbar. */
	public abstract void displayClientMessage(Component message, boolean overlay);

	public void sendOverlayMessage(Component message) { displayClientMessage(message, true); }

	public boolean addItem(ItemStack stack) { return inventory.add(stack); }

	/** Throws the stack from the player's eyes along the look direction (or randomly around). */
	@Nullable
	public ItemEntity drop(ItemStack stack, boolean throwRandomly, Prediction prediction) {
		if (stack.isEmpty() || !(level() instanceof ServerLevel sl)) return null;
		ItemEntity item = new ItemEntity(sl, getX(), getEyeY() - 0.3, getZ(), stack.copy());
		item.setPickUpDelay(40);
		if (throwRandomly) {
			float a = random.nextFloat() * ((float) Math.PI * 2F), s = random.nextFloat() * 0.5F;
			item.setDeltaMovement(-Math.sin(a) * s, 0.2, Math.cos(a) * s);
		} else {
			item.setDeltaMovement(getLookAngle().scale(0.3).add(0, 0.1, 0));
		}
		sl.addFreshEntity(item);
		stack.setCount(0);
		return item;
	}

	// ---- equipment: the main hand is the selected hotbar slot ----

	@Override
	public ItemStack getItemBySlot(EquipmentSlot slot) {
		return slot == EquipmentSlot.MAINHAND ? inventory.getSelectedItem() : super.getItemBySlot(slot);
	}

	@Override
	public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
		if (slot == EquipmentSlot.MAINHAND) inventory.items.set(inventory.getSelectedSlot(), stack);
		else super.setItemSlot(slot, stack);
	}

	// ---- interaction (Fabric's callbacks come first) ----

	/** Right-click on an entity: UseEntityCallback, then the entity's own interact, then the held stack's. */
	public InteractionResult interactOn(Entity target, InteractionHand hand, Vec3 location) {
		InteractionResult r = UseEntityCallback.EVENT.invoker().interact(this, level(), hand, target, new EntityHitResult(target, location));
		if (r != InteractionResult.PASS) return r;
		r = target.interact(this, hand, location.subtract(target.position()));
		if (r == InteractionResult.PASS && target instanceof LivingEntity le) r = getItemInHand(hand).interactLivingEntity(this, le, hand);
		return r;
	}

	/** Left-click on an entity: AttackEntityCallback, then a plain hit with ATTACK_DAMAGE. */
	public void attack(Entity target) {
		InteractionResult r = AttackEntityCallback.EVENT.invoker().interact(this, level(), InteractionHand.MAIN_HAND, target, new EntityHitResult(target));
		if (r != InteractionResult.PASS || !target.isAttackable() || !(level() instanceof ServerLevel sl)) return;
		target.hurtServer(sl, damageSources().playerAttack(this), (float) getAttributeValue(Attributes.ATTACK_DAMAGE));
	}

	// ---- state ----

	@Override
	public boolean canBeSeenAsEnemy() { return !abilities.invulnerable && super.canBeSeenAsEnemy(); }

	@Override
	public boolean isInvulnerableTo(ServerLevel level, DamageSource source) {
		return super.isInvulnerableTo(level, source)
				|| abilities.invulnerable && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY);
	}

	@Override
	public boolean causeFallDamage(double fallDistance, float multiplier, DamageSource source) {
		return !abilities.mayfly && super.causeFallDamage(fallDistance, multiplier, source);
	}

	@Override
	protected double getDefaultGravity() { return abilities.flying ? 0.0 : super.getDefaultGravity(); }

	@Override
	public void tick() {
		super.tick();
		if (!level().isClientSide()) inventory.tick();
	}

	/**
	 * Sneaking gets a riding player off (at the vehicle's dismount spot), except from a vehicle the player drives:
	 * there the sneak key is the vehicle's own input (the Cradle crouches, and has a dismount key of its own).
	 */
	@Override
	public void rideTick() {
		if (!level().isClientSide() && isShiftKeyDown() && getVehicle().getControllingPassenger() != this) stopRiding();
		else super.rideTick();
	}

	/** Sneaking walks at SNEAKING_SPEED of the input. */
	@Override
	public void travel(Vec3 input) {
		super.travel(isShiftKeyDown() && !getAbilities().flying ? input.scale(getAttributeValue(Attributes.SNEAKING_SPEED)) : input);
	}

	@Override
	public void aiStep() {
		setSpeed((float) getAttributeValue(Attributes.MOVEMENT_SPEED) * (isSprinting() ? 1.3F : 1.0F));
		super.aiStep();
	}

	/** A dead player stays in the world (there is no respawn in the stand-in). */
	@Override
	protected void tickDeath() {
		deathTime++;
	}

	// ---- saving ----

	@Override
	protected void addAdditionalSaveData(ValueOutput output) {
		super.addAdditionalSaveData(output);
		ValueOutput.TypedOutputList<CompoundTag> inv = output.list("Inventory", CompoundTag.CODEC);
		for (int i = 0; i < inventory.items.size(); i++) {
			ItemStack st = inventory.items.get(i);
			if (st.isEmpty() || !(ItemStack.CODEC.encode(st) instanceof CompoundTag c)) continue;
			c.putByte("Slot", (byte) i);
			inv.add(c);
		}
		output.putInt("SelectedItemSlot", inventory.getSelectedSlot());
	}

	@Override
	protected void readAdditionalSaveData(ValueInput input) {
		super.readAdditionalSaveData(input);
		for (int i = 0; i < inventory.items.size(); i++) inventory.items.set(i, ItemStack.EMPTY);
		for (CompoundTag c : input.listOrEmpty("Inventory", CompoundTag.CODEC)) {
			int slot = c.getByteOr("Slot", (byte) -1);
			if (slot >= 0 && slot < inventory.items.size()) ItemStack.CODEC.decode(c).ifPresent(st -> inventory.items.set(slot, st));
		}
		inventory.setSelectedSlot(input.getIntOr("SelectedItemSlot", 0));
	}
}
