// Stand-in for Minecraft's Entity: plain, only what the mod calls (see README, stubs/).
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import java.util.Optional;

import com.mojang.serialization.Codec;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import org.jetbrains.annotations.Nullable;

public abstract class Entity {
	private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();
	/** Entities made on the client count down from -1 (a copy of a server entity then takes the server's id). */
	private static final AtomicInteger CLIENT_COUNTER = new AtomicInteger();

	@FunctionalInterface
	public interface MoveFunction {
		void accept(Entity entity, double x, double y, double z);
	}

	public enum RemovalReason {
		KILLED(true), DISCARDED(true), UNLOADED(false);

		private final boolean destroy;

		RemovalReason(boolean destroy) { this.destroy = destroy; }

		public boolean shouldDestroy() { return destroy; }
	}

	private final EntityType<?> type;
	private final Level level;
	private int id;
	protected final RandomSource random = RandomSource.create();
	private UUID uuid = new UUID(random.nextLong(), random.nextLong());
	protected final SynchedEntityData entityData;
	private EntityDimensions dimensions;
	private Vec3 position = Vec3.ZERO;
	private BlockPos blockPosition = BlockPos.ZERO;
	private AABB bb;
	private Vec3 deltaMovement = Vec3.ZERO;
	private float yRot, xRot;
	public float yRotO, xRotO;
	public double xo, yo, zo, xOld, yOld, zOld;
	/** On the client: where the entity was (x, y, z, yRot, xRot) before the server moved it; its next tick moves from there, as in the game. */
	public double[] movedFrom;
	public int tickCount;
	public boolean noPhysics;
	public boolean verticalCollision;
	public double fallDistance;
	public int invulnerableTime;
	/** Set when the velocity changed on the server and should reach the clients. */
	public boolean hurtMarked, needsSync, syncVelocity;
	private boolean onGround;
	private double walkDist, nextStep = 1.0;
	private boolean noGravity, invulnerable, shiftKeyDown, sprinting;
	@Nullable private Component customName;
	private final Set<String> tags = new HashSet<>();
	private final List<Entity> passengers = new ArrayList<>();
	@Nullable private Entity vehicle;
	private int boardingCooldown;
	@Nullable private RemovalReason removalReason;
	private final Map<AttachmentType<?>, Object> attachments = new IdentityHashMap<>();

	public Entity(EntityType<?> type, Level level) {
		this.type = type;
		this.level = level;
		// Client-side entities here take negative ids counting down from -1, unlike Minecraft,
		// where every entity on either side takes the next positive id from one shared counter.
		this.id = level != null && level.isClientSide() ? CLIENT_COUNTER.decrementAndGet() : ENTITY_COUNTER.incrementAndGet();
		this.dimensions = type.getDimensions();
		SynchedEntityData.Builder b = new SynchedEntityData.Builder(this);
		defineSynchedData(b);
		this.entityData = b.build();
		setPos(0, 0, 0);
	}

	protected abstract void defineSynchedData(SynchedEntityData.Builder builder);

	protected abstract void readAdditionalSaveData(ValueInput input);

	protected abstract void addAdditionalSaveData(ValueOutput output);

	public abstract boolean hurtServer(ServerLevel level, DamageSource source, float amount);

	// ---- identity ----

	public int getId() { return id; }

	public void setId(int id) { this.id = id; }

	public UUID getUUID() { return uuid; }

	public void setUUID(UUID uuid) { this.uuid = uuid; }

	public EntityType<?> getType() { return type; }

	public Level level() { return level; }

	public RandomSource getRandom() { return random; }

	public DamageSources damageSources() { return level.damageSources(); }

	/** The synched data, for the client mirror. */
	public SynchedEntityData getEntityData() { return entityData; }

	public Component getName() {
		return customName != null ? customName : Component.translatable(type.getDescriptionId());
	}

	/**
	 * Returns the bare name in this stub, unlike Minecraft, which adds team formatting and a hover
	 * event showing the entity.
	 */
	public Component getDisplayName() { return getName(); }

	@Nullable
	public Component getCustomName() { return customName; }

	public void setCustomName(@Nullable Component name) { customName = name; }

	public boolean hasCustomName() { return customName != null; }

	public Set<String> entityTags() { return tags; }

	public boolean addTag(String tag) { return tags.size() < 1024 && tags.add(tag); }

	public boolean removeTag(String tag) { return tags.remove(tag); }

	// ---- position, rotation, size ----

	public double getX() { return position.x; }

	public double getY() { return position.y; }

	public double getZ() { return position.z; }

	/** Height along the bounding box: 0 at the feet, 1 at the top. */
	public double getY(double scale) { return position.y + getBbHeight() * scale; }

	public double getEyeY() { return position.y + getEyeHeight(); }

	public Vec3 position() { return position; }

	public BlockPos blockPosition() { return blockPosition; }

	public Vec3 getPosition(float partialTick) {
		return new Vec3(Mth.lerp(partialTick, xo, getX()), Mth.lerp(partialTick, yo, getY()), Mth.lerp(partialTick, zo, getZ()));
	}

	public Vec3 getEyePosition() { return new Vec3(getX(), getEyeY(), getZ()); }

	public Vec3 getEyePosition(float partialTick) {
		return getPosition(partialTick).add(0, getEyeHeight(), 0);
	}

	public void setPos(Vec3 pos) { setPos(pos.x, pos.y, pos.z); }

	public void setPos(double x, double y, double z) {
		position = new Vec3(x, y, z);
		blockPosition = BlockPos.containing(x, y, z);
		bb = makeBoundingBox();
	}

	protected AABB makeBoundingBox() {
		double w = dimensions.width() / 2.0;
		return new AABB(getX() - w, getY(), getZ() - w, getX() + w, getY() + dimensions.height(), getZ() + w);
	}

	public EntityDimensions getDimensions(Pose pose) { return type.getDimensions(); }

	public AABB getBoundingBox() { return bb; }

	public float getBbWidth() { return dimensions.width(); }

	public float getBbHeight() { return dimensions.height(); }

	public float getEyeHeight() { return dimensions.eyeHeight(); }

	public float getYRot() { return yRot; }

	public void setYRot(float yRot) { if (Float.isFinite(yRot)) this.yRot = yRot; }

	public float getXRot() { return xRot; }

	public float getYRot(float partialTick) { return partialTick == 1.0F ? getYRot() : Mth.lerp(partialTick, yRotO, getYRot()); }

	public float getXRot(float partialTick) { return partialTick == 1.0F ? getXRot() : Mth.lerp(partialTick, xRotO, getXRot()); }

	public void setXRot(float xRot) { if (Float.isFinite(xRot)) this.xRot = Math.max(-90, Math.min(90, xRot % 360.0F)); }

	/** Turned by raw mouse units: 0.15° each, yaw by dx, pitch by dy. */
	public void turn(double dx, double dy) {
		// Minecraft's turn also shifts yRotO and xRotO by the same amounts, so the turn is not
		// interpolated, and tells the vehicle its passenger turned; this stub changes only the
		// current angles.
		setYRot(getYRot() + (float) dx * 0.15F);
		setXRot(getXRot() + (float) dy * 0.15F);
	}

	public float getYHeadRot() { return 0; }

	public void setYHeadRot(float rot) {}

	public void setYBodyRot(float rot) {}

	public float getViewYRot(float partialTick) {
		return partialTick == 1.0F ? getYRot() : Mth.rotLerp(partialTick, yRotO, getYRot());
	}

	public float getViewXRot(float partialTick) {
		return getXRot(partialTick);
	}

	public Vec3 getViewVector(float partialTick) {
		return Vec3.directionFromRotation(getViewXRot(partialTick), getViewYRot(partialTick));
	}

	public Vec3 getLookAngle() { return getViewVector(1.0F); }

	/** The horizontal direction the entity faces. */
	public Direction getDirection() { return Direction.fromYRot(getYRot()); }

	public void snapTo(double x, double y, double z) {
		snapTo(x, y, z, getYRot(), getXRot());
	}

	public void snapTo(double x, double y, double z, float yRot, float xRot) {
		setPos(x, y, z);
		xo = x;
		yo = y;
		zo = z;
		setYRot(yRot);
		setXRot(xRot);
		yRotO = yRot;
		xRotO = xRot;
	}

	/** Turns the entity so that its anchor looks at the point. */
	public void lookAt(EntityAnchorArgument.Anchor anchor, Vec3 target) {
		Vec3 d = target.subtract(anchor.apply(this));
		// Minecraft wraps both angles into -180..180 and copies them into yRotO and xRotO so the
		// new facing is not interpolated; this stub sets only the current angles, unwrapped.
		setYRot((float) (Math.toDegrees(Math.atan2(d.z, d.x)) - 90.0));
		setXRot((float) -Math.toDegrees(Math.atan2(d.y, Math.sqrt(d.x * d.x + d.z * d.z))));
		setYHeadRot(getYRot());
	}

	public void teleportTo(double x, double y, double z) {
		if (isPassenger()) stopRiding();
		snapTo(x, y, z);
		for (Entity p : passengers) positionRider(p);
	}

	public float distanceTo(Entity e) { return (float) Math.sqrt(distanceToSqr(e)); }

	public double distanceToSqr(Entity e) { return position.distanceToSqr(e.position()); }

	public double distanceToSqr(Vec3 v) { return position.distanceToSqr(v); }

	public double distanceToSqr(double x, double y, double z) { return position.distanceToSqr(x, y, z); }

	// ---- flags ----

	public boolean onGround() { return onGround; }

	public void setOnGround(boolean onGround) { this.onGround = onGround; }

	public boolean isNoGravity() { return noGravity; }

	public void setNoGravity(boolean noGravity) { this.noGravity = noGravity; }

	/** Invulnerable to everything, including players in creative mode; only kill removes it. */
	public void setPermanentlyInvulnerable(boolean invulnerable) { this.invulnerable = invulnerable; }

	public boolean isInvulnerableToBase(DamageSource source) {
		// Minecraft also counts fire damage against a fire-immune entity and fall damage against a
		// fall-immune type here; this stub checks only removal and the invulnerable flag.
		return isRemoved() || invulnerable && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY);
	}

	public boolean isShiftKeyDown() { return shiftKeyDown; }

	public void setShiftKeyDown(boolean down) { shiftKeyDown = down; }

	public boolean isSprinting() { return sprinting; }

	public void setSprinting(boolean sprinting) { this.sprinting = sprinting; }

	/** Nothing in the stand-in makes an entity invisible (there are no status effects). */
	public boolean isInvisible() { return false; }

	public boolean isInvisibleTo(Player player) { return !player.isSpectator() && isInvisible(); }

	public boolean isSpectator() { return false; }

	/**
	 * Always false in this stub, unlike Minecraft, which returns whether the entity type is fire
	 * immune.
	 */
	public boolean fireImmune() { return false; }

	public boolean ignoreExplosion(Explosion explosion) { return false; }

	/** How far beyond its box a look or a hitscan still picks this entity. */
	public float getPickRadius() { return 0.0F; }

	/**
	 * Always false in this stub, unlike Minecraft, which checks the entity type against a
	 * dismounts-underwater type tag.
	 */
	public boolean dismountsUnderwater() { return false; }

	public boolean isPickable() { return false; }

	public boolean isPushable() { return false; }

	public boolean canBeCollidedWith(@Nullable Entity other) { return false; }

	public boolean isAttackable() { return true; }

	public boolean shouldBeSaved() {
		return (removalReason == null || !removalReason.shouldDestroy()) && !isPassenger() && type.canSerialize();
	}

	public boolean shouldRender(double camX, double camY, double camZ) {
		double dx = getX() - camX, dy = getY() - camY, dz = getZ() - camZ;
		// Minecraft averages the box's three edges and scales by a view-distance setting; this
		// stub takes the longest edge times a fixed 256, so a 0.6 by 1.8 box renders within 460.8
		// blocks.
		double size = Math.max(bb.getXsize(), Math.max(bb.getYsize(), bb.getZsize())) * 64.0 * 4.0;
		return dx * dx + dy * dy + dz * dz < size * size;
	}

	/** Vanilla's local authority: where the controlling player's input is made (its client), else the server. */
	public boolean isLocalInstanceAuthoritative() {
		return getControllingPassenger() instanceof net.minecraft.world.entity.player.Player p ? p.inputMadeHere() : !level.isClientSide();
	}

	// ---- fluids and light ----

	public boolean isInWater() { return getFluidHeight(net.minecraft.tags.FluidTags.WATER) > 0; }

	/** The stand-in world has no lava. */
	public boolean isInLava() { return false; }

	/** The block the entity looks at within distance (from its eyes). */
	public net.minecraft.world.phys.HitResult pick(double distance, float partialTick, boolean fluids) {
		Vec3 eye = getEyePosition(partialTick);
		return level.clip(new net.minecraft.world.level.ClipContext(eye, eye.add(getViewVector(partialTick).scale(distance)),
				net.minecraft.world.level.ClipContext.Block.OUTLINE, fluids ? net.minecraft.world.level.ClipContext.Fluid.ANY
						: net.minecraft.world.level.ClipContext.Fluid.NONE, this));
	}

	/** How deep the entity's box reaches into fluid of this tag (0 when outside). */
	public double getFluidHeight(TagKey<Fluid> tag) {
		AABB b = getBoundingBox();
		int x0 = Mth.floor(b.minX), x1 = Mth.floor(b.maxX - 1.0E-7), y0 = Mth.floor(b.minY), y1 = Mth.floor(b.maxY - 1.0E-7);
		int z0 = Mth.floor(b.minZ), z1 = Mth.floor(b.maxZ - 1.0E-7);
		double h = 0;
		for (int x = x0; x <= x1; x++)
			for (int y = y0; y <= y1; y++)
				for (int z = z0; z <= z1; z++)
					if (level.getFluidState(new BlockPos(x, y, z)).is(tag)) h = Math.max(h, y + 1 - b.minY);
		return h;
	}

	public float getLightLevelDependentMagicValue() {
		// Brightness maps linearly here (raw light 15 gives 1.0, 0 gives 0.0), unlike Minecraft,
		// which runs the light level through the dimension's ambient light curve.
		return level.hasChunkAt(blockPosition) ? level.getMaxLocalRawBrightness(BlockPos.containing(getX(), getEyeY(), getZ())) / 15.0F : 0.0F;
	}

	public BlockPos getBlockPosBelowThatAffectsMyMovement() {
		return BlockPos.containing(getX(), bb.minY - 0.5000001, getZ());
	}

	public boolean isInWall() {
		if (noPhysics) return false;
		AABB eye = AABB.ofSize(getEyePosition(), getBbWidth() * 0.8, 1.0E-6, getBbWidth() * 0.8);
		return !blockCollisionBoxes(eye, true).isEmpty();
	}

	// ---- motion ----

	public Vec3 getDeltaMovement() { return deltaMovement; }

	public void setDeltaMovement(Vec3 v) { deltaMovement = v; }

	public void setDeltaMovement(double x, double y, double z) { deltaMovement = new Vec3(x, y, z); }

	public void addDeltaMovement(Vec3 v) { deltaMovement = deltaMovement.add(v); }

	public void push(double x, double y, double z) {
		deltaMovement = deltaMovement.add(x, y, z);
	}

	/** Pushes two overlapping pushable entities apart. */
	public void push(Entity other) {
		if (isPassengerOfSameVehicle(other) || other.noPhysics || noPhysics) return;
		double dx = other.getX() - getX(), dz = other.getZ() - getZ();
		double d = Math.max(Math.abs(dx), Math.abs(dz));
		if (d < 0.01) return;
		d = Math.sqrt(d);
		dx /= d;
		dz /= d;
		double k = Math.min(1.0, 1.0 / d) * 0.05;
		dx *= k;
		dz *= k;
		if (!isVehicle() && isPushable()) push(-dx, 0, -dz);
		if (!other.isVehicle() && other.isPushable()) other.push(dx, 0, dz);
	}

	protected double getDefaultGravity() { return 0.0; }

	public final double getGravity() { return isNoGravity() ? 0.0 : getDefaultGravity(); }

	protected void applyGravity() {
		double g = getGravity();
		if (g != 0.0) setDeltaMovement(deltaMovement.add(0, -g, 0));
	}

	public float maxUpStep() { return 0.0F; }

	/** Turns the input (strafe, up, forward) into motion along the entity's yaw and adds it. */
	public void moveRelative(float amount, Vec3 input) {
		double len = input.lengthSqr();
		if (len < 1.0E-7) return;
		Vec3 v = (len > 1.0 ? input.normalize() : input).scale(amount);
		float s = Mth.sin(getYRot() * ((float) Math.PI / 180F)), c = Mth.cos(getYRot() * ((float) Math.PI / 180F));
		setDeltaMovement(deltaMovement.add(v.x * c - v.z * s, v.y, v.z * c + v.x * s));
	}

	/** Moves by the given offset, stopped by block collision boxes (Y, then X, then Z) with stepping. */
	public void move(MoverType type, Vec3 delta) {
		if (noPhysics) {
			setPos(getX() + delta.x, getY() + delta.y, getZ() + delta.z);
			verticalCollision = false;
			return;
		}
		// Minecraft's move also backs off ledges while sneaking, scales speed by the block's speed
		// factor and handles fire and fluids; this stub only collides, steps, tracks falls and
		// touches blocks.
		Vec3 m = collide(delta);
		if (m.lengthSqr() > 1.0E-7) setPos(getX() + m.x, getY() + m.y, getZ() + m.z);
		boolean cx = Math.abs(delta.x - m.x) > 1.0E-5, cz = Math.abs(delta.z - m.z) > 1.0E-5;
		verticalCollision = delta.y != m.y;
		onGround = verticalCollision && delta.y < 0;
		checkFallDamage(m.y, onGround);
		applyEffectsFromBlocks();
		if (onGround && type == MoverType.SELF) {
			walkDist += Math.sqrt(m.x * m.x + m.z * m.z) * 0.6;
			if (walkDist > nextStep) {
				nextStep = walkDist + 1.0F;
				BlockPos below = getBlockPosBelowThatAffectsMyMovement();
				playStepSound(below, level.getBlockState(below));
			}
		}
		Vec3 v = getDeltaMovement();
		if (cx || cz || verticalCollision) setDeltaMovement(cx ? 0 : v.x, verticalCollision ? 0 : v.y, cz ? 0 : v.z);
	}

	private static final InsideBlockEffectApplier NO_EFFECTS = new InsideBlockEffectApplier() {};

	/** Tells each block the box is inside of (e.g. a mine that trips). */
	protected void applyEffectsFromBlocks() {
		AABB b = getBoundingBox().deflate(1.0E-5, 1.0E-5, 1.0E-5);
		for (int x = Mth.floor(b.minX); x <= Mth.floor(b.maxX); x++)
			for (int y = Mth.floor(b.minY); y <= Mth.floor(b.maxY); y++)
				for (int z = Mth.floor(b.minZ); z <= Mth.floor(b.maxZ); z++) {
					BlockPos p = new BlockPos(x, y, z);
					BlockState st = level.getBlockState(p);
					if (!st.isAir()) st.entityInside(level, p, this, NO_EFFECTS, true);
					if (isRemoved()) return;
				}
	}

	/** Called every block or so walked on the ground; the stand-in's blocks have no step sounds of their own. */
	protected void playStepSound(BlockPos pos, BlockState state) {}

	protected void checkFallDamage(double dy, boolean onGround) {
		if (onGround) {
			// Minecraft hands the landing to the block below (its fallOn), which can change or
			// cancel the damage; this stub calls causeFallDamage directly, so the block landed on
			// has no say.
			if (fallDistance > 0) causeFallDamage(fallDistance, 1.0F, damageSources().fall());
			fallDistance = 0;
		} else if (dy < 0) {
			fallDistance -= dy;
		}
	}

	public boolean causeFallDamage(double fallDistance, float multiplier, DamageSource source) {
		for (Entity p : passengers) p.causeFallDamage(fallDistance, multiplier, source);
		return false;
	}

	private Vec3 collide(Vec3 delta) {
		AABB box = getBoundingBox();
		float step = maxUpStep();
		List<AABB> boxes = collisionBoxes(box.expandTowards(delta).expandTowards(0, step, 0));
		Vec3 m = collideWith(delta, box, boxes);
		boolean blockedH = Math.abs(delta.x - m.x) > 1.0E-5 || Math.abs(delta.z - m.z) > 1.0E-5;
		boolean grounded = onGround || delta.y < 0 && m.y != delta.y;
		if (step > 0 && grounded && blockedH) {
			Vec3 up = collideWith(new Vec3(0, step, 0), box, boxes);
			AABB b2 = box.move(0, up.y, 0);
			Vec3 h = collideWith(new Vec3(delta.x, 0, delta.z), b2, boxes);
			AABB b3 = b2.move(h.x, 0, h.z);
			Vec3 down = collideWith(new Vec3(0, -up.y + Math.min(0, delta.y), 0), b3, boxes);
			Vec3 stepped = new Vec3(h.x, up.y + down.y, h.z);
			if (stepped.x * stepped.x + stepped.z * stepped.z > m.x * m.x + m.z * m.z + 1.0E-7) return stepped;
		}
		return m;
	}

	private static Vec3 collideWith(Vec3 d, AABB box, List<AABB> boxes) {
		double dx = d.x, dy = d.y, dz = d.z;
		if (dy != 0) {
			for (AABB o : boxes)
				if (o.maxX > box.minX && o.minX < box.maxX && o.maxZ > box.minZ && o.minZ < box.maxZ) {
					if (dy > 0 && o.minY >= box.maxY - 1.0E-7) dy = Math.min(dy, o.minY - box.maxY);
					else if (dy < 0 && o.maxY <= box.minY + 1.0E-7) dy = Math.max(dy, o.maxY - box.minY);
				}
			box = box.move(0, dy, 0);
		}
		// This stub always resolves X before Z, unlike Minecraft, which resolves the larger of the
		// two horizontal components first.
		if (dx != 0) {
			for (AABB o : boxes)
				if (o.maxY > box.minY && o.minY < box.maxY && o.maxZ > box.minZ && o.minZ < box.maxZ) {
					if (dx > 0 && o.minX >= box.maxX - 1.0E-7) dx = Math.min(dx, o.minX - box.maxX);
					else if (dx < 0 && o.maxX <= box.minX + 1.0E-7) dx = Math.max(dx, o.maxX - box.minX);
				}
			box = box.move(dx, 0, 0);
		}
		if (dz != 0) {
			for (AABB o : boxes)
				if (o.maxY > box.minY && o.minY < box.maxY && o.maxX > box.minX && o.minX < box.maxX) {
					if (dz > 0 && o.minZ >= box.maxZ - 1.0E-7) dz = Math.min(dz, o.minZ - box.maxZ);
					else if (dz < 0 && o.maxZ <= box.minZ + 1.0E-7) dz = Math.max(dz, o.maxZ - box.minZ);
				}
		}
		return new Vec3(dx, dy, dz);
	}

	/** Block collision boxes and solid entities that touch the area. */
	protected List<AABB> collisionBoxes(AABB area) {
		List<AABB> out = blockCollisionBoxes(area);
		for (Entity e : level.getEntities(this, area.inflate(1.0E-7), e -> e.canBeCollidedWith(this) && !isPassengerOfSameVehicle(e)))
			out.add(e.getBoundingBox());
		return out;
	}

	private List<AABB> blockCollisionBoxes(AABB area) {
		return blockCollisionBoxes(area, false);
	}

	/** With suffocating, only the blocks whose rule says they suffocate. */
	private List<AABB> blockCollisionBoxes(AABB area, boolean suffocating) {
		List<AABB> out = new ArrayList<>();
		int x0 = Mth.floor(area.minX - 1.0E-7), x1 = Mth.floor(area.maxX + 1.0E-7);
		int y0 = Mth.floor(area.minY - 1.0E-7) - 1, y1 = Mth.floor(area.maxY + 1.0E-7);
		int z0 = Mth.floor(area.minZ - 1.0E-7), z1 = Mth.floor(area.maxZ + 1.0E-7);
		CollisionContext ctx = CollisionContext.of(this);
		for (int x = x0; x <= x1; x++)
			for (int y = y0; y <= y1; y++)
				for (int z = z0; z <= z1; z++) {
					BlockPos pos = new BlockPos(x, y, z);
					BlockState st = level.getBlockState(pos);
					if (st.isAir() || suffocating && !st.isSuffocating(level, pos)) continue;
					for (AABB b : st.getCollisionShape(level, pos, ctx).toAabbs()) {
						AABB w = b.move(x, y, z);
						if (w.intersects(area)) out.add(w);
					}
				}
		return out;
	}

	// ---- ticking ----

	public void tick() {
		baseTick();
	}

	/**
	 * Minecraft's baseTick also updates fluid contact, fire, freezing and portals; this stub only
	 * rolls the old position and rotation forward, counts down cooldowns, checks for falling below
	 * the world and counts ticks.
	 */
	public void baseTick() {
		double[] from = movedFrom != null ? movedFrom : new double[] {getX(), getY(), getZ(), getYRot(), getXRot()};
		movedFrom = null;
		xo = from[0];
		yo = from[1];
		zo = from[2];
		yRotO = (float) from[3];
		xRotO = (float) from[4];
		if (boardingCooldown > 0) boardingCooldown--;
		if (invulnerableTime > 0) invulnerableTime--;
		if (getY() < level.getMinY() - 64) onBelowWorld();
		tickCount++;
	}

	protected void onBelowWorld() {
		discard();
	}

	/** Ticks a passenger: called by the level through its vehicle, instead of tick(). */
	public void rideTick() {
		setDeltaMovement(Vec3.ZERO);
		tick();
		if (vehicle != null) vehicle.positionRider(this);
	}

	/** A client mirror starts from the server's spawn data. */
	public void recreateFromPacket(ClientboundAddEntityPacket packet) {
		setId(packet.id());
		setUUID(packet.uuid());
		snapTo(packet.x(), packet.y(), packet.z(), packet.yRot(), packet.xRot());
		setYHeadRot(packet.yHeadRot());
		setDeltaMovement(packet.movement());
	}

	// ---- removal ----

	public boolean isAlive() { return !isRemoved(); }

	public boolean isRemoved() { return removalReason != null; }

	public void remove(RemovalReason reason) {
		if (removalReason == null) removalReason = reason;
		// Minecraft dismounts passengers for every removal reason, tests the stored reason, and
		// reports the removal to the level's callback; this stub dismounts only when the reason
		// given in this call destroys, and notifies nothing.
		if (reason.shouldDestroy()) {
			ejectPassengers();
			stopRiding();
		}
	}

	public void discard() { remove(RemovalReason.DISCARDED); }

	public void kill(ServerLevel level) {
		remove(RemovalReason.KILLED);
	}

	// ---- damage ----

	/** Damage from either side; on the server it goes to hurtServer. */
	public boolean hurt(DamageSource source, float amount) {
		return level instanceof ServerLevel sl && hurtServer(sl, source, amount);
	}

	// ---- interaction ----

	public InteractionResult interact(Player player, InteractionHand hand, Vec3 location) {
		return InteractionResult.PASS;
	}

	@Nullable
	public ItemStack getPickResult() { return null; }

	@Nullable
	public ItemEntity spawnAtLocation(ServerLevel level, ItemStack stack) {
		if (stack.isEmpty()) return null;
		ItemEntity item = new ItemEntity(level, getX(), getY(), getZ(), stack);
		item.setDefaultPickUpDelay();
		level.addFreshEntity(item);
		return item;
	}

	// ---- riding ----

	public boolean startRiding(Entity vehicle) { return startRiding(vehicle, false, true); }

	public boolean startRiding(Entity vehicle, boolean force) { return startRiding(vehicle, force, true); }

	public boolean startRiding(Entity vehicle, boolean force, boolean sendEventAndTriggers) {
		if (vehicle == this.vehicle || vehicle == this) return false;
		for (Entity e = vehicle; e != null; e = e.vehicle) if (e == this) return false;
		if (!force && (boardingCooldown > 0 || !vehicle.canAddPassenger(this))) return false;
		if (isPassenger()) stopRiding();
		this.vehicle = vehicle;
		vehicle.addPassenger(this);
		return true;
	}

	public void stopRiding() {
		if (vehicle != null) removeVehicle();
	}

	protected void removeVehicle() {
		Entity v = vehicle;
		vehicle = null;
		v.removePassenger(this);
	}

	public void ejectPassengers() {
		for (Entity p : List.copyOf(passengers)) p.stopRiding();
	}

	protected void addPassenger(Entity passenger) {
		if (passenger.vehicle != this) throw new IllegalStateException("Use x.startRiding(y), not y.addPassenger(x)");
		passengers.add(passenger);
	}

	protected void removePassenger(Entity passenger) {
		if (passenger.vehicle == this) throw new IllegalStateException("Use x.stopRiding(y), not y.removePassenger(x)");
		passengers.remove(passenger);
		passenger.boardingCooldown = 60;
	}

	protected boolean canAddPassenger(Entity passenger) { return passengers.isEmpty(); }

	public List<Entity> getPassengers() { return List.copyOf(passengers); }

	@Nullable
	public Entity getFirstPassenger() { return passengers.isEmpty() ? null : passengers.get(0); }

	public boolean hasPassenger(Entity e) { return passengers.contains(e); }

	public boolean isVehicle() { return !passengers.isEmpty(); }

	public boolean isPassenger() { return vehicle != null; }

	@Nullable
	public Entity getVehicle() { return vehicle; }

	public Entity getRootVehicle() {
		Entity e = this;
		while (e.vehicle != null) e = e.vehicle;
		return e;
	}

	public boolean isPassengerOfSameVehicle(Entity other) { return getRootVehicle() == other.getRootVehicle(); }

	@Nullable
	public LivingEntity getControllingPassenger() { return null; }

	public final void positionRider(Entity passenger) {
		if (hasPassenger(passenger)) positionRider(passenger, Entity::setPos);
	}

	protected void positionRider(Entity passenger, MoveFunction moveFunction) {
		Vec3 p = getPassengerRidingPosition(passenger);
		Vec3 a = passenger.getVehicleAttachmentPoint(this);
		moveFunction.accept(passenger, p.x - a.x, p.y - a.y, p.z - a.z);
	}

	public Vec3 getPassengerRidingPosition(Entity passenger) {
		Vec3 local = getPassengerAttachmentPoint(passenger, dimensions, 1.0F);
		float r = -getYRot() * ((float) Math.PI / 180F);
		double c = Math.cos(r), s = Math.sin(r);
		return position().add(local.x * c + local.z * s, local.y, local.z * c - local.x * s);
	}

	protected Vec3 getPassengerAttachmentPoint(Entity passenger, EntityDimensions dimensions, float scale) {
		return new Vec3(0, dimensions.height(), 0);
	}

	/** Where this entity's feet sit relative to the attachment point on a vehicle. */
	public Vec3 getVehicleAttachmentPoint(Entity vehicle) { return Vec3.ZERO; }

	/** A horizontal offset in direction yRot that puts a box of passengerWidth just clear of one of vehicleWidth. */
	protected static Vec3 getCollisionHorizontalEscapeVector(double vehicleWidth, double passengerWidth, float yRot) {
		double d = (vehicleWidth + passengerWidth) / 2.0 + 1.0E-5;
		double x = -Math.sin(Math.toRadians(yRot)), z = Math.cos(Math.toRadians(yRot));
		double m = Math.max(Math.abs(x), Math.abs(z));
		return new Vec3(x * d / m, 0.0, z * d / m);
	}

	public Vec3 getDismountLocationForPassenger(LivingEntity passenger) {
		return new Vec3(getX(), getBoundingBox().maxY, getZ());
	}

	// ---- attachments (Fabric's attachment API on entities) ----

	@SuppressWarnings("unchecked")
	@Nullable
	public <A> A getAttached(AttachmentType<A> type) { return (A) attachments.get(type); }

	@SuppressWarnings("unchecked")
	public <A> A getAttachedOrCreate(AttachmentType<A> type, Supplier<A> initializer) {
		return (A) attachments.computeIfAbsent(type, t -> initializer.get());
	}

	@SuppressWarnings("unchecked")
	@Nullable
	public <A> A setAttached(AttachmentType<A> type, @Nullable A value) {
		return (A) (value == null ? attachments.remove(type) : attachments.put(type, value));
	}

	public boolean hasAttached(AttachmentType<?> type) { return attachments.containsKey(type); }

	@SuppressWarnings("unchecked")
	@Nullable
	public <A> A removeAttached(AttachmentType<A> type) { return (A) attachments.remove(type); }

	// ---- saving ----

	private static final Codec<Double> DOUBLE = Codec.of(DoubleTag::new, t -> t instanceof NumericTag n ? Optional.of(n.box().doubleValue()) : Optional.empty());
	private static final Codec<Float> FLOAT = Codec.of(FloatTag::new, t -> t instanceof NumericTag n ? Optional.of(n.box().floatValue()) : Optional.empty());
	private static final Codec<String> STRING = Codec.of(StringTag::new, t -> t instanceof StringTag st ? Optional.of(st.value()) : Optional.empty());

	/** Writes the entity (without its type id) the way the game's entity data is laid out. */
	public void saveWithoutId(ValueOutput out) {
		// Only part of Minecraft's entity fields are written: air, fire, portal cooldown, silent,
		// glowing and others are left out.
		ValueOutput.TypedOutputList<Double> pos = out.list("Pos", DOUBLE), motion = out.list("Motion", DOUBLE);
		for (double d : new double[] {getX(), getY(), getZ()}) pos.add(d);
		for (double d : new double[] {deltaMovement.x, deltaMovement.y, deltaMovement.z}) motion.add(d);
		ValueOutput.TypedOutputList<Float> rot = out.list("Rotation", FLOAT);
		rot.add(getYRot());
		rot.add(getXRot());
		out.putDouble("fall_distance", fallDistance);
		out.putBoolean("OnGround", onGround);
		out.putBoolean("Invulnerable", invulnerable);
		out.store("UUID", UUIDUtil.CODEC, uuid);
		if (customName != null) out.store("CustomName", ComponentSerialization.CODEC, customName);
		if (noGravity) out.putBoolean("NoGravity", true);
		ValueOutput.TypedOutputList<String> tagList = out.list("Tags", STRING);
		for (String t : tags) tagList.add(t);
		CompoundTag att = new CompoundTag();
		attachments.forEach((t, v) -> saveAttachment(att, t, v));
		if (!att.keySet().isEmpty()) out.store("fabric:attachments", CompoundTag.CODEC, att);
		addAdditionalSaveData(out);
		ValueOutput.TypedOutputList<CompoundTag> list = out.list("Passengers", CompoundTag.CODEC);
		for (Entity p : passengers) {
			if (!p.type.canSerialize()) continue;
			TagValueOutput o = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, RegistryAccess.INSTANCE);
			o.putString("id", EntityType.getKey(p.type).toString());
			p.saveWithoutId(o);
			list.add(o.buildResult());
		}
	}

	@SuppressWarnings("unchecked")
	private static <A> void saveAttachment(CompoundTag out, AttachmentType<A> type, Object value) {
		Codec<A> codec = type.persistenceCodec();
		if (codec != null) out.put(type.identifier().toString(), codec.encode((A) value));
	}

	@SuppressWarnings("unchecked")
	private void loadAttachments(CompoundTag in) {
		for (String k : in.keySet()) {
			AttachmentType<Object> t = (AttachmentType<Object>) AttachmentType.byId(Identifier.parse(k));
			if (t != null && t.persistenceCodec() != null) t.persistenceCodec().decode(in.get(k)).ifPresent(v -> attachments.put(t, v));
		}
	}

	public void load(ValueInput in) {
		List<Double> pos = new ArrayList<>(), motion = new ArrayList<>();
		in.listOrEmpty("Pos", DOUBLE).forEach(pos::add);
		in.listOrEmpty("Motion", DOUBLE).forEach(motion::add);
		// Minecraft zeroes any motion component larger than 10 in size and throws on a non-finite
		// position or rotation; this stub takes Pos and Motion only when exactly three values are
		// present and checks nothing more.
		if (pos.size() == 3) snapTo(pos.get(0), pos.get(1), pos.get(2));
		if (motion.size() == 3) setDeltaMovement(motion.get(0), motion.get(1), motion.get(2));
		List<Float> rot = new ArrayList<>();
		in.listOrEmpty("Rotation", FLOAT).forEach(rot::add);
		if (rot.size() == 2) {
			setYRot(rot.get(0));
			setXRot(rot.get(1));
			yRotO = getYRot();
			xRotO = getXRot();
		}
		fallDistance = in.getDoubleOr("fall_distance", 0.0);
		onGround = in.getBooleanOr("OnGround", false);
		invulnerable = in.getBooleanOr("Invulnerable", false);
		in.read("UUID", UUIDUtil.CODEC).ifPresent(u -> uuid = u);
		customName = in.read("CustomName", ComponentSerialization.CODEC).orElse(null);
		noGravity = in.getBooleanOr("NoGravity", false);
		tags.clear();
		in.listOrEmpty("Tags", STRING).forEach(tags::add);
		in.read("fabric:attachments", CompoundTag.CODEC).ifPresent(this::loadAttachments);
		readAdditionalSaveData(in);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "['" + getName().getString() + "'/" + id + ", x=" + getX() + ", y=" + getY() + ", z=" + getZ() + "]";
	}
}
