// Stand-in for Minecraft's rideable Minecart: plain, only what the mod calls (rail movement, riding, breaking).
package net.minecraft.world.entity.vehicle.minecart;

import net.minecraft.core.BlockPos;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseRailBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.RailShape;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

public abstract class Minecart extends Entity {
	/**
	 * A plain field here, not synced entity data as in Minecraft's vehicles, so clients never see
	 * the damage.
	 */
	private float damage;

	protected Minecart(EntityType<?> type, Level level) {
		super(type, level);
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {}

	protected abstract Item getDropItem();

	/**
	 * Water makes no difference here; Minecraft's older minecart behaviour gives 0.2 in water and
	 * 0.4 elsewhere.
	 */
	protected double getMaxSpeed(ServerLevel level) { return 0.4; }

	@Override
	protected double getDefaultGravity() { return 0.04; }

	@Override
	public boolean isPickable() { return !isRemoved(); }

	@Override
	public boolean isPushable() { return true; }

	@Override
	public InteractionResult interact(Player player, InteractionHand hand, Vec3 location) {
		if (player.isShiftKeyDown() || isVehicle()) return InteractionResult.PASS;
		if (!level().isClientSide()) return player.startRiding(this) ? InteractionResult.CONSUME : InteractionResult.PASS;
		return InteractionResult.SUCCESS;
	}

	/** Hits add up; a creative player removes it at once, otherwise it breaks past 40 (10 per point). */
	@Override
	public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
		if (isRemoved() || isInvulnerableToBase(source)) return false;
		damage += amount * 10.0F;
		boolean creative = source.getEntity() instanceof Player p && p.getAbilities().instabuild;
		if (creative) discard();
		else if (damage > 40.0F) destroy(level, source);
		return true;
	}

	protected void destroy(ServerLevel level, DamageSource source) {
		destroy(level, getDropItem());
	}

	protected void destroy(ServerLevel level, Item item) {
		remove(RemovalReason.KILLED);
		spawnAtLocation(level, new ItemStack(item));
	}

	@Override
	public void tick() {
		super.tick();
		if (damage > 0) damage = Math.max(0, damage - 1.0F);
		if (!isLocalInstanceAuthoritative()) return;
		applyGravity();
		BlockPos p = BlockPos.containing(getX(), getY(), getZ());
		if (!(level().getBlockState(p).getBlock() instanceof BaseRailBlock)) p = p.below();
		BlockState st = level().getBlockState(p);
		if (st.getBlock() instanceof BaseRailBlock rail) moveAlongTrack(p, st.getValue(rail.getShapeProperty()));
		else comeOffTrack();
	}

	private double maxSpeed() {
		return level() instanceof ServerLevel sl ? getMaxSpeed(sl) : 0.4;
	}

	private void comeOffTrack() {
		double max = maxSpeed();
		Vec3 v = getDeltaMovement();
		setDeltaMovement(Math.max(-max, Math.min(max, v.x)), v.y, Math.max(-max, Math.min(max, v.z)));
		if (onGround()) setDeltaMovement(getDeltaMovement().multiply(0.5, 1.0, 0.5));
		move(MoverType.SELF, getDeltaMovement());
		if (!onGround()) setDeltaMovement(getDeltaMovement().scale(0.95));
	}

	/** {dx, dz, raised} of each end of the rail. */
	private static int[][] exits(RailShape shape) {
		return switch (shape) {
			case NORTH_SOUTH -> new int[][] {{0, -1, 0}, {0, 1, 0}};
			case EAST_WEST -> new int[][] {{-1, 0, 0}, {1, 0, 0}};
			case ASCENDING_EAST -> new int[][] {{-1, 0, 0}, {1, 0, 1}};
			case ASCENDING_WEST -> new int[][] {{1, 0, 0}, {-1, 0, 1}};
			case ASCENDING_NORTH -> new int[][] {{0, 1, 0}, {0, -1, 1}};
			case ASCENDING_SOUTH -> new int[][] {{0, -1, 0}, {0, 1, 1}};
			case SOUTH_EAST -> new int[][] {{0, 1, 0}, {1, 0, 0}};
			case SOUTH_WEST -> new int[][] {{0, 1, 0}, {-1, 0, 0}};
			case NORTH_WEST -> new int[][] {{0, -1, 0}, {-1, 0, 0}};
			case NORTH_EAST -> new int[][] {{0, -1, 0}, {1, 0, 0}};
		};
	}

	/**
	 * Keeps the cart on the line between the midpoints of the rail's two ends: its horizontal speed
	 * is turned along that line, slopes pull it down, speed is capped by getMaxSpeed, and it slows
	 * a little each tick.
	 */
	private void moveAlongTrack(BlockPos pos, RailShape shape) {
		int[][] e = exits(shape);
		double x0 = pos.getX() + 0.5 + e[0][0] * 0.5, z0 = pos.getZ() + 0.5 + e[0][1] * 0.5;
		double dx = (e[1][0] - e[0][0]) * 0.5, dz = (e[1][1] - e[0][1]) * 0.5;
		double len = Math.sqrt(dx * dx + dz * dz);
		dx /= len;
		dz /= len;
		Vec3 v = getDeltaMovement();
		double along = v.x * dx + v.z * dz;
		double speed = Math.copySign(Math.sqrt(v.x * v.x + v.z * v.z), along);
		// Only the slope pushes here; powered rails and a rider's input add no speed as they do in
		// Minecraft.
		if (e[1][2] == 1) speed -= 0.0078125;
		double max = maxSpeed();
		speed = Math.max(-max, Math.min(max, speed));
		double t = (getX() - x0) * dx + (getZ() - z0) * dz + speed;
		double y = pos.getY();
		if (e[1][2] == 1) y += Math.max(0.0, Math.min(1.0, t / len));
		setPos(x0 + dx * t, y, z0 + dz * t);
		setOnGround(true);
		fallDistance = 0;
		double f = isVehicle() ? 0.997 : 0.96;
		setDeltaMovement(dx * speed * f, 0.0, dz * speed * f);
	}

	/**
	 * Nothing is written here, unlike Minecraft, which stores a minecart's custom display block.
	 */
	@Override
	protected void addAdditionalSaveData(ValueOutput output) {}

	@Override
	protected void readAdditionalSaveData(ValueInput input) {}
}
