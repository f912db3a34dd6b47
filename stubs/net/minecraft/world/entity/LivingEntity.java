// Stand-in for Minecraft's LivingEntity: plain, only what the mod calls (health, damage, death, attributes, equipment, walking physics).
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

public abstract class LivingEntity extends Entity {
	private static final EntityDataAccessor<Float> DATA_HEALTH_ID = SynchedEntityData.defineId(LivingEntity.class, EntityDataSerializers.FLOAT);

	private final AttributeMap attributes;
	private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
	private final Map<EquipmentSlot, ItemAttributeModifiers> appliedModifiers = new EnumMap<>(EquipmentSlot.class);
	public float yBodyRot, yBodyRotO, yHeadRot, yHeadRotO;
	public float xxa, yya, zza;
	protected boolean jumping;
	private float speed;
	public int hurtTime, deathTime;
	protected boolean dead;
	private float lastHurt;
	private float absorptionAmount;
	private int airSupply = 300;
	@Nullable private LivingEntity lastHurtByMob;
	private int noJumpDelay;

	protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
		super(type, level);
		attributes = new AttributeMap(DefaultAttributes.getSupplier(type));
		setHealth(getMaxHealth());
		yBodyRot = yHeadRot = getYRot();
	}

	public static AttributeSupplier.Builder createLivingAttributes() {
		// The game's list also has attributes such as gravity, scale and the fall-damage
		// multiplier, so any lookup of those on a living entity throws in this stub.
		return AttributeSupplier.builder().add(Attributes.MAX_HEALTH).add(Attributes.KNOCKBACK_RESISTANCE)
				.add(Attributes.MOVEMENT_SPEED).add(Attributes.ARMOR).add(Attributes.ARMOR_TOUGHNESS)
				.add(Attributes.STEP_HEIGHT).add(Attributes.SAFE_FALL_DISTANCE).add(Attributes.JUMP_STRENGTH);
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		builder.define(DATA_HEALTH_ID, 1.0F);
	}

	// ---- attributes ----

	@Nullable
	public AttributeInstance getAttribute(Holder<Attribute> attribute) {
		return attributes.getInstance(attribute);
	}

	public double getAttributeValue(Holder<Attribute> attribute) {
		AttributeInstance a = attributes.getInstance(attribute);
		if (a == null) throw new IllegalArgumentException("Can't find attribute " + attribute.value().id());
		return a.getValue();
	}

	public int getArmorValue() { return Mth.floor(getAttributeValue(Attributes.ARMOR)); }

	// ---- health ----

	public float getHealth() { return entityData.get(DATA_HEALTH_ID); }

	public void setHealth(float health) { entityData.set(DATA_HEALTH_ID, Mth.clamp(health, 0.0F, getMaxHealth())); }

	public final float getMaxHealth() { return (float) getAttributeValue(Attributes.MAX_HEALTH); }

	public float getAbsorptionAmount() { return absorptionAmount; }

	public boolean canBeSeenAsEnemy() { return !isSpectator() && isAlive(); }

	public boolean isDeadOrDying() { return getHealth() <= 0.0F; }

	@Override
	public boolean isAlive() { return !isRemoved() && getHealth() > 0.0F; }

	public void setAirSupply(int air) { airSupply = air; }

	public int getMaxAirSupply() { return 300; }

	@Nullable
	public LivingEntity getLastHurtByMob() { return lastHurtByMob; }

	public void setLastHurtByMob(@Nullable LivingEntity mob) { lastHurtByMob = mob; }

	// ---- damage and death ----

	public boolean isInvulnerableTo(ServerLevel level, DamageSource source) {
		return isInvulnerableToBase(source);
	}

	/**
	 * Server damage: Fabric's ALLOW_DAMAGE first, then the 20-tick invulnerable window (in its
	 * second half only damage above the last hit counts), armour, absorption, knockback from the
	 * attacker, and death when health reaches 0.
	 */
	@Override
	public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
		if (isInvulnerableTo(level, source) || isDeadOrDying()) return false;
		if (!ServerLivingEntityEvents.ALLOW_DAMAGE.invoker().allowDamage(this, source, amount)) return false;
		if (amount < 0) amount = 0;
		boolean fresh = true;
		if (invulnerableTime > 10) {
			if (amount <= lastHurt) return false;
			actuallyHurt(level, source, amount - lastHurt);
			lastHurt = amount;
			fresh = false;
		} else {
			lastHurt = amount;
			invulnerableTime = 20;
			actuallyHurt(level, source, amount);
			hurtTime = 10;
		}
		Entity attacker = source.getEntity();
		if (attacker instanceof LivingEntity le) setLastHurtByMob(le);
		if (fresh) {
			Entity from = source.getDirectEntity() != null ? source.getDirectEntity() : attacker;
			if (from != null) {
				double dx = from.getX() - getX(), dz = from.getZ() - getZ();
				if (dx * dx + dz * dz < 1.0E-4) {
					dx = (random.nextDouble() - random.nextDouble()) * 0.01;
					dz = (random.nextDouble() - random.nextDouble()) * 0.01;
				}
				knockback(0.4F, dx, dz);
			}
		}
		// Death follows as soon as health reaches 0: this stub never asks Fabric's ALLOW_DEATH
		// event, which on the game can still cancel a death at this point.
		if (isDeadOrDying()) {
			SoundEvent s = getDeathSound();
			if (s != null) level.playSound(null, getX(), getY(), getZ(), s, getSoundSource(), 1.0F, 1.0F);
			die(source);
		} else if (fresh) {
			SoundEvent s = getHurtSound(source);
			if (s != null) level.playSound(null, getX(), getY(), getZ(), s, getSoundSource(), 1.0F, 1.0F);
		}
		return true;
	}

	protected void actuallyHurt(ServerLevel level, DamageSource source, float amount) {
		if (isInvulnerableTo(level, source)) return;
		float armor = getArmorValue(), tough = (float) getAttributeValue(Attributes.ARMOR_TOUGHNESS);
		float eff = Mth.clamp(armor - amount / (2.0F + tough / 4.0F), armor * 0.2F, 20.0F);
		amount = amount * (1.0F - eff / 25.0F);
		float absorbed = Math.min(absorptionAmount, amount);
		absorptionAmount -= absorbed;
		amount -= absorbed;
		if (amount != 0) setHealth(getHealth() - amount);
	}

	protected net.minecraft.sounds.SoundSource getSoundSource() { return net.minecraft.sounds.SoundSource.NEUTRAL; }

	@Nullable
	protected SoundEvent getHurtSound(DamageSource source) { return null; }

	@Nullable
	protected SoundEvent getDeathSound() { return null; }

	public void knockback(double strength, double x, double z) {
		strength *= 1.0 - getAttributeValue(Attributes.KNOCKBACK_RESISTANCE);
		if (strength <= 0) return;
		Vec3 v = getDeltaMovement();
		double len = Math.sqrt(x * x + z * z);
		// A horizontal direction near zero gives no knockback in this stub, while the game picks a
		// small random direction and still pushes the entity.
		if (len < 1.0E-5) return;
		double px = x / len * strength, pz = z / len * strength;
		setDeltaMovement(v.x / 2.0 - px, onGround() ? Math.min(0.4, v.y / 2.0 + strength) : v.y, v.z / 2.0 - pz);
	}

	/** Knockback with its source and a strength factor. */
	public void knockback(double strength, double x, double z, DamageSource source, float factor) {
		knockback(strength * factor, x, z);
	}

	/**
	 * Only equipment is dropped here. The game's die also drops the loot table and experience,
	 * marks the entity as dying and fires Fabric's AFTER_DEATH event, and this stub does none of
	 * these.
	 */
	public void die(DamageSource source) {
		if (isRemoved() || dead) return;
		dead = true;
		if (level() instanceof ServerLevel sl) dropEquipment(sl);
	}

	protected void dropEquipment(ServerLevel level) {}

	protected void tickDeath() {
		deathTime++;
		if (deathTime >= 20 && !level().isClientSide() && !isRemoved()) remove(RemovalReason.KILLED);
	}

	/** Below the world a living entity takes void damage instead of vanishing. */
	@Override
	protected void onBelowWorld() {
		if (level() instanceof ServerLevel sl) hurtServer(sl, damageSources().fellOutOfWorld(), 4.0F);
	}

	@Override
	public void kill(ServerLevel level) {
		hurtServer(level, damageSources().genericKill(), Float.MAX_VALUE);
	}

	@Override
	public boolean causeFallDamage(double fallDistance, float multiplier, DamageSource source) {
		double d = fallDistance - getAttributeValue(Attributes.SAFE_FALL_DISTANCE);
		int dmg = (int) Math.ceil(d * multiplier);
		if (dmg <= 0 || !(level() instanceof ServerLevel sl)) return false;
		hurtServer(sl, source, dmg);
		return true;
	}

	// ---- status effects (the stand-in has none) ----

	/** No status effects exist in the stand-in, so there are no effect particles to clear. */
	protected void removeEffectParticles() {}

	/** No status effects exist in the stand-in, so there is no invisibility to update. */
	protected void updateInvisibilityStatus() {}

	// ---- equipment ----

	public ItemStack getItemBySlot(EquipmentSlot slot) { return equipment.getOrDefault(slot, ItemStack.EMPTY); }

	public void setItemSlot(EquipmentSlot slot, ItemStack stack) { equipment.put(slot, stack); }

	public ItemStack getItemInHand(InteractionHand hand) {
		return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
	}

	public void setItemInHand(InteractionHand hand, ItemStack stack) {
		setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
	}

	public ItemStack getMainHandItem() { return getItemBySlot(EquipmentSlot.MAINHAND); }

	public ItemStack getOffhandItem() { return getItemBySlot(EquipmentSlot.OFFHAND); }

	/**
	 * This stub always gives the right arm, while in the game a mob's main arm follows its
	 * left-handed flag and a player's follows their settings.
	 */
	public HumanoidArm getMainArm() { return HumanoidArm.RIGHT; }

	// ---- arm swing (6 ticks) ----

	private static final int SWING_TICKS = 6;
	public boolean swinging;
	public InteractionHand swingingArm = InteractionHand.MAIN_HAND;
	public int swingTime;
	private float attackAnim, oAttackAnim;

	/** Starts an arm swing (again, when one is halfway or more). */
	public void swing(InteractionHand hand) {
		// No animation packet goes to clients from this stub, while the game broadcasts the swing
		// when it runs on a server level.
		if (swinging && swingTime < SWING_TICKS / 2 && swingTime >= 0) return;
		swingTime = -1;
		swinging = true;
		swingingArm = hand;
	}

	private void updateSwingTime() {
		oAttackAnim = attackAnim;
		if (swinging && ++swingTime >= SWING_TICKS) {
			swingTime = 0;
			swinging = false;
		}
		attackAnim = swinging ? swingTime / (float) SWING_TICKS : 0.0F;
	}

	/** How far the arm swing is (0..1). */
	public float getAttackAnim(float partialTick) {
		float d = attackAnim - oAttackAnim;
		return oAttackAnim + (d < 0 ? d + 1.0F : d) * partialTick;
	}

	/** Gliding with elytra; the stand-in has none. */
	public boolean isFallFlying() { return false; }

	/** Keeps the attribute modifiers of what is worn or held (the item's ATTRIBUTE_MODIFIERS for that slot) applied. */
	private void updateEquipmentModifiers() {
		for (EquipmentSlot slot : EquipmentSlot.values()) {
			ItemStack st = getItemBySlot(slot);
			ItemAttributeModifiers now = st.isEmpty() ? null : st.get(DataComponents.ATTRIBUTE_MODIFIERS);
			ItemAttributeModifiers old = appliedModifiers.get(slot);
			if (java.util.Objects.equals(now, old)) continue;
			if (old != null)
				for (ItemAttributeModifiers.Entry e : old.modifiers()) {
					AttributeInstance a = getAttribute(e.attribute());
					if (e.slot().test(slot) && a != null) a.removeModifier(e.modifier().id());
				}
			if (now != null)
				for (ItemAttributeModifiers.Entry e : now.modifiers()) {
					AttributeInstance a = getAttribute(e.attribute());
					if (e.slot().test(slot) && a != null && !a.hasModifier(e.modifier().id())) a.addTransientModifier(e.modifier());
				}
			if (now == null) appliedModifiers.remove(slot);
			else appliedModifiers.put(slot, now);
		}
	}

	// ---- pose and riding ----

	public List<Pose> getDismountPoses() { return List.of(Pose.STANDING); }

	public AABB getLocalBoundsForPose(Pose pose) {
		EntityDimensions d = getDimensions(pose);
		return new AABB(-d.width() / 2.0F, 0.0, -d.width() / 2.0F, d.width() / 2.0F, d.height(), d.width() / 2.0F);
	}

	@Override
	protected void removeVehicle() {
		Entity v = getVehicle();
		super.removeVehicle();
		if (v != null && !v.isRemoved()) {
			Vec3 p = v.getDismountLocationForPassenger(this);
			teleportTo(p.x, p.y, p.z);
		}
	}

	@Override
	public void rideTick() {
		super.rideTick();
		fallDistance = 0;
	}

	// ---- rotation ----

	@Override
	public float getYHeadRot() { return yHeadRot; }

	@Override
	public void setYHeadRot(float rot) { yHeadRot = rot; }

	@Override
	public void setYBodyRot(float rot) { yBodyRot = rot; }

	@Override
	public void snapTo(double x, double y, double z, float yRot, float xRot) {
		super.snapTo(x, y, z, yRot, xRot);
		yBodyRot = yBodyRotO = yHeadRot = yHeadRotO = yRot;
	}

	// ---- movement ----

	public float getSpeed() { return speed; }

	public void setSpeed(float speed) { this.speed = speed; }

	public void setZza(float zza) { this.zza = zza; }

	public void setJumping(boolean jumping) { this.jumping = jumping; }

	@Override
	public float maxUpStep() { return (float) getAttributeValue(Attributes.STEP_HEIGHT); }

	@Override
	protected double getDefaultGravity() { return 0.08; }

	protected float getJumpPower() { return (float) getAttributeValue(Attributes.JUMP_STRENGTH); }

	public void jumpFromGround() {
		float p = getJumpPower();
		if (p <= 1.0E-5F) return;
		Vec3 v = getDeltaMovement();
		setDeltaMovement(v.x, Math.max(p, v.y), v.z);
		if (isSprinting()) {
			float r = getYRot() * ((float) Math.PI / 180F);
			addDeltaMovement(new Vec3(-Mth.sin(r) * 0.2, 0, Mth.cos(r) * 0.2));
		}
	}

	protected float getFlyingSpeed() { return 0.02F; }

	/** Walking physics: input turned by yaw, block friction on the ground, gravity and drag. */
	public void travel(Vec3 input) {
		if (isInWater()) {
			moveRelative(0.02F, input);
			move(MoverType.SELF, getDeltaMovement());
			Vec3 v = getDeltaMovement().scale(0.8);
			setDeltaMovement(v.x, v.y - getGravity() / 4.0, v.z);
			return;
		}
		BlockPos below = getBlockPosBelowThatAffectsMyMovement();
		float friction = onGround() ? level().getBlockState(below).getBlock().getFriction() : 1.0F;
		float drag = friction * 0.91F;
		float accel = onGround() ? getSpeed() * (0.21600002F / (friction * friction * friction)) : getFlyingSpeed();
		moveRelative(accel, input);
		move(MoverType.SELF, getDeltaMovement());
		Vec3 v = getDeltaMovement();
		double vy = v.y - getGravity();
		setDeltaMovement(v.x * drag, vy * 0.98, v.z * drag);
	}

	@Override
	public void tick() {
		super.tick();
		updateSwingTime();
		updateEquipmentModifiers();
		aiStep();
		yBodyRotO = yBodyRot;
		yHeadRotO = yHeadRot;
		tickHeadTurn();
	}

	/** The body follows the walking direction (facing on when walking backwards), the head stays within 75 degrees of it. */
	protected void tickHeadTurn() {
		double dx = getX() - xo, dz = getZ() - zo;
		float walk = (float) (Mth.atan2(dz, dx) * (180F / Math.PI)) - 90.0F;
		if (Math.abs(Mth.wrapDegrees(walk - getYRot())) > 90.0F) walk += 180.0F;
		if (dx * dx + dz * dz > 0.0025) yBodyRot += Mth.clamp(Mth.wrapDegrees(walk - yBodyRot), -30.0F, 30.0F);
		float d = Mth.wrapDegrees(yHeadRot - yBodyRot);
		if (d < -75.0F) yBodyRot = yHeadRot + 75.0F;
		if (d > 75.0F) yBodyRot = yHeadRot - 75.0F;
	}

	@Override
	public void baseTick() {
		super.baseTick();
		if (hurtTime > 0) hurtTime--;
		Entity v = getVehicle();
		if (v != null && v.dismountsUnderwater()
				&& level().getFluidState(BlockPos.containing(getX(), getEyeY(), getZ())).is(net.minecraft.tags.FluidTags.WATER)) stopRiding();
		if (isAlive() && level() instanceof ServerLevel sl) {
			if (isInWall()) hurtServer(sl, damageSources().inWall(), 1.0F);
			boolean eyeInWater = level().getFluidState(BlockPos.containing(getX(), getEyeY(), getZ())).is(net.minecraft.tags.FluidTags.WATER);
			if (!eyeInWater) airSupply = Math.min(getMaxAirSupply(), airSupply + 4);
			else if (--airSupply <= -20) {
				airSupply = 0;
				hurtServer(sl, damageSources().drown(), 2.0F);
			}
		}
		if (isDeadOrDying() && level() instanceof ServerLevel) tickDeath();
	}

	public void aiStep() {
		if (noJumpDelay > 0) noJumpDelay--;
		Vec3 v = getDeltaMovement();
		setDeltaMovement(Math.abs(v.x) < 0.003 ? 0 : v.x, Math.abs(v.y) < 0.003 ? 0 : v.y, Math.abs(v.z) < 0.003 ? 0 : v.z);
		if (isDeadOrDying()) {
			jumping = false;
			xxa = zza = 0;
		} else if (!level().isClientSide()) {
			serverAiStep();
		}
		if (jumping && onGround() && noJumpDelay == 0) {
			jumpFromGround();
			noJumpDelay = 10;
		}
		if (isLocalInstanceAuthoritative()) {
			LivingEntity controller = getControllingPassenger();
			if (controller instanceof net.minecraft.world.entity.player.Player p && isAlive()) travelRidden(p, new Vec3(p.xxa, p.yya, p.zza));
			else travel(new Vec3(xxa, yya, zza));
		}
		pushEntities();
	}

	protected void serverAiStep() {}

	/** Travel under a controlling player: the ridden hooks, then travel with the ridden input. */
	protected void travelRidden(net.minecraft.world.entity.player.Player controller, Vec3 input) {
		tickRidden(controller, input);
		travel(getRiddenInput(controller, input));
	}

	protected void tickRidden(net.minecraft.world.entity.player.Player controller, Vec3 input) {}

	protected Vec3 getRiddenInput(net.minecraft.world.entity.player.Player controller, Vec3 input) {
		return input;
	}

	protected void pushEntities() {
		if (level().isClientSide()) return;
		for (Entity e : level().getEntities(this, getBoundingBox(), e -> e.isPushable() && !e.isSpectator()))
			if (isPushable()) push(e);
	}

	@Override
	public boolean isPickable() { return !isRemoved(); }

	@Override
	public boolean isPushable() { return isAlive() && !isSpectator(); }

	public boolean hasLineOfSight(Entity other) {
		if (other.level() != level()) return false;
		Vec3 from = new Vec3(getX(), getEyeY(), getZ()), to = new Vec3(other.getX(), other.getEyeY(), other.getZ());
		if (to.distanceTo(from) > 128.0) return false;
		return level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this)).getType() == HitResult.Type.MISS;
	}

	// ---- saving ----

	@Override
	protected void addAdditionalSaveData(ValueOutput output) {
		output.putFloat("Health", getHealth());
		output.putShort("HurtTime", (short) hurtTime);
		output.putShort("DeathTime", (short) deathTime);
		output.putFloat("AbsorptionAmount", absorptionAmount);
		CompoundTag eq = new CompoundTag();
		equipment.forEach((slot, st) -> {
			if (!st.isEmpty()) eq.put(slot.name().toLowerCase(java.util.Locale.ROOT), ItemStack.CODEC.encode(st));
		});
		if (!eq.keySet().isEmpty()) output.store("equipment", CompoundTag.CODEC, eq);
		ValueOutput.TypedOutputList<CompoundTag> list = output.list("attributes", CompoundTag.CODEC);
		// Only each attribute's base value is written here, while the game also saves the
		// instance's permanent modifiers.
		for (AttributeInstance a : attributes.getInstances()) {
			CompoundTag c = new CompoundTag();
			c.putString("id", a.getAttribute().value().id());
			c.putDouble("base", a.getBaseValue());
			list.add(c);
		}
	}

	@Override
	protected void readAdditionalSaveData(ValueInput input) {
		absorptionAmount = input.getFloatOr("AbsorptionAmount", 0.0F);
		input.read("equipment", CompoundTag.CODEC).ifPresent(eq -> {
			for (EquipmentSlot slot : EquipmentSlot.values()) {
				net.minecraft.nbt.Tag t = eq.get(slot.name().toLowerCase(java.util.Locale.ROOT));
				if (t != null) ItemStack.CODEC.decode(t).ifPresent(st -> setItemSlot(slot, st));
			}
		});
		for (CompoundTag c : input.listOrEmpty("attributes", CompoundTag.CODEC)) {
			String id = c.getStringOr("id", "");
			for (AttributeInstance a : attributes.getInstances())
				if (a.getAttribute().value().id().equals(id)) a.setBaseValue(c.getDoubleOr("base", a.getBaseValue()));
		}
		setHealth(input.getFloatOr("Health", getMaxHealth()));
		hurtTime = input.getShortOr("HurtTime", (short) 0);
		deathTime = input.getShortOr("DeathTime", (short) 0);
	}
}
