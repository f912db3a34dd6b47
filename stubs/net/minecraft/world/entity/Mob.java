// Stand-in for Minecraft's Mob: plain, only what the mod calls (goals, target goals, navigation, move control, melee).
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.BodyRotationControl;
import net.minecraft.world.entity.ai.control.JumpControl;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

public abstract class Mob extends LivingEntity {
	protected final GoalSelector goalSelector;
	protected final GoalSelector targetSelector;
	protected LookControl lookControl;
	protected MoveControl moveControl;
	protected JumpControl jumpControl;
	private final BodyRotationControl bodyRotationControl;
	protected PathNavigation navigation;
	protected int xpReward;
	@Nullable private LivingEntity target;
	private boolean persistenceRequired, noAi;
	private BlockPos homePosition = BlockPos.ZERO;
	private int homeRadius = -1;
	private final Map<PathType, Float> pathfindingMalus = new EnumMap<>(PathType.class);

	protected Mob(EntityType<? extends Mob> type, Level level) {
		super(type, level);
		goalSelector = new GoalSelector();
		targetSelector = new GoalSelector();
		lookControl = new LookControl(this);
		moveControl = new MoveControl(this);
		jumpControl = new JumpControl(this);
		bodyRotationControl = createBodyControl();
		navigation = createNavigation(level);
		if (level != null && !level.isClientSide()) registerGoals();
	}

	public static AttributeSupplier.Builder createMobAttributes() {
		return LivingEntity.createLivingAttributes().add(Attributes.FOLLOW_RANGE, 16.0);
	}

	protected void registerGoals() {}

	protected BodyRotationControl createBodyControl() { return new BodyRotationControl(this); }

	protected PathNavigation createNavigation(Level level) { return new GroundPathNavigation(this, level); }

	public PathNavigation getNavigation() { return navigation; }

	public MoveControl getMoveControl() { return moveControl; }

	public LookControl getLookControl() { return lookControl; }

	public JumpControl getJumpControl() { return jumpControl; }

	@Nullable
	public LivingEntity getTarget() { return target; }

	public void setTarget(@Nullable LivingEntity target) { this.target = target; }

	public boolean isNoAi() { return noAi; }

	public void setPersistenceRequired() { persistenceRequired = true; }

	public boolean removeWhenFarAway(double distSq) { return true; }

	public void setPathfindingMalus(PathType type, float malus) { pathfindingMalus.put(type, malus); }

	public float getPathfindingMalus(PathType type) { return pathfindingMalus.getOrDefault(type, 0.0F); }

	public void setHomeTo(BlockPos pos, int radius) {
		homePosition = pos;
		homeRadius = radius;
	}

	public BlockPos getHomePosition() { return homePosition; }

	public int getHomeRadius() { return homeRadius; }

	public boolean hasHome() { return homeRadius != -1; }

	public boolean isWithinHome(BlockPos pos) {
		return !hasHome() || homePosition.distSqr(pos) < (double) (homeRadius * homeRadius);
	}

	@Nullable
	public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty, EntitySpawnReason reason,
			@Nullable SpawnGroupData groupData) {
		return groupData;
	}

	// ---- interaction ----

	@Override
	public InteractionResult interact(Player player, InteractionHand hand, Vec3 location) {
		if (!isAlive()) return InteractionResult.PASS;
		return mobInteract(player, hand);
	}

	protected InteractionResult mobInteract(Player player, InteractionHand hand) { return InteractionResult.PASS; }

	// ---- AI ----

	@Override
	protected void serverAiStep() {
		if (noAi) return;
		targetSelector.tick();
		goalSelector.tick();
		navigation.tick();
		moveControl.tick();
		lookControl.tick();
		jumpControl.tick();
	}

	@Override
	protected void tickHeadTurn() {
		bodyRotationControl.clientTick();
	}

	/** Melee hit with ATTACK_DAMAGE as a mob attack (the hit itself knocks the target back). */
	public boolean doHurtTarget(ServerLevel level, Entity target) {
		return target.hurtServer(level, damageSources().mobAttack(this), (float) getAttributeValue(Attributes.ATTACK_DAMAGE));
	}

	public boolean isWithinMeleeAttackRange(LivingEntity target) {
		// Here the reach is a circle, with 0.5 of vertical slack. The game instead widens the
		// attacker's box by 0.828 sideways and tests it against the target's hitbox.
		double reach = getBbWidth() * 0.5 + target.getBbWidth() * 0.5 + 0.828;
		double dx = target.getX() - getX(), dz = target.getZ() - getZ();
		return dx * dx + dz * dz <= reach * reach && target.getBoundingBox().maxY > getBoundingBox().minY - 0.5
				&& target.getBoundingBox().minY < getBoundingBox().maxY + 0.5;
	}

	// ---- saving ----

	@Override
	protected void addAdditionalSaveData(ValueOutput output) {
		super.addAdditionalSaveData(output);
		output.putBoolean("PersistenceRequired", persistenceRequired);
		if (noAi) output.putBoolean("NoAI", true);
		if (hasHome()) {
			output.putLong("home_pos", homePosition.asLong());
			output.putInt("home_radius", homeRadius);
		}
	}

	@Override
	protected void readAdditionalSaveData(ValueInput input) {
		super.readAdditionalSaveData(input);
		persistenceRequired = input.getBooleanOr("PersistenceRequired", false);
		noAi = input.getBooleanOr("NoAI", false);
		homeRadius = input.getIntOr("home_radius", -1);
		homePosition = homeRadius == -1 ? BlockPos.ZERO : BlockPos.of(input.getLongOr("home_pos", 0L));
	}
}
