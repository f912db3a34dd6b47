/*
 * Defines the heavier mounted cradle variant by supplying its attributes, speeds, gait limit,
 * rider eye, aim table and recall item to the CradleEntity base, and adds a synced hatch flag. The
 * built-in gun is installed in finalizeSpawn and again on any server tick that finds it missing.
 * Every hatch change goes through setHatch, which syncs the flag and plays a sound only when the
 * state really changes. hatchTimer counts server ticks down and closes the hatch when it reaches
 * zero. mobInteract opens the hatch on an empty-hand click, a mount arms the short close delay,
 * and removePassenger opens the hatch with the longer hold.
 */
package technologies.next.bots;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;

import org.jetbrains.annotations.Nullable;

/**
 * CradleFA -- mounted heavy assault chassis.
 *   - Health 240, armor 18, its own walk and dash speeds.
 *   - A built-in gun is installed at spawn (and re-installed if missing).
 *   - A hatch opens on an empty-hand click or when a rider leaves, and closes
 *     again after a short delay.
 */
public class CradleFaEntity extends CradleEntity {

    // approximate silhouette
    public static final float WIDTH = 3.9f;
    public static final float HEIGHT = 6.4f;

    // neutral rider eye
    public static final float EYE_Y = 93.07f;
    public static final float EYE_Z = 0.34f;

    /**
     * Ticks between a mount and the hatch closing: mobInteract sets 8, and tick counts 8, 7 … 1,
     * 0, so the hatch closes on the eighth server tick after the mount.
     */
    static final int CLOSE_DELAY = 8;
    /**
     * Ticks the hatch stays open after a rider leaves; removePassenger sets it.
     */
    static final int REOPEN_HOLD = 60;

    /**
     * Synced so clients can read hatchOpen; it is only written on the server, through setHatch.
     */
    private static final EntityDataAccessor<Boolean> HATCH =
            SynchedEntityData.defineId(CradleFaEntity.class, EntityDataSerializers.BOOLEAN);

    /**
     * Server-side countdown. Zero means no close is pending, so a hatch opened by a click, which
     * clears the timer, stays open.
     */
    private int hatchTimer;

    /** steady-state walk speed */
    public static final float FA_WALK_SPEED = 0.056751113f;

    /** ticks the dash is held */
    static final int FA_DASH_HOLD = 6;

    /** sprinting forward while standing uses the dash speed, everything else walks */
    @Override
    protected float speedFor(boolean sprint, float fwd) {
        // Example: sprint true, standing, fwd 0.5 gives 0.13301042. Sprint with fwd 0 or negative,
        // or sprint while crouched, falls back to FA_WALK_SPEED.
        return sprint && !isCrouched() && fwd > 0 ? 0.13301042f : FA_WALK_SPEED;
    }

    /**
     * Evaluates to 0.16.
     */
    @Override
    protected double maxGaitRate() { return 16 / 100.0; }

    @Override
    protected boolean dashAirBrake() { return true; }

    @Override
    protected int dashHoldTicks() { return FA_DASH_HOLD; }

    public CradleFaEntity(EntityType<? extends CradleFaEntity> type, Level world) {
        super(type, world);
    }

    /**
     * MOVEMENT_SPEED equals FA_WALK_SPEED to float precision. Knockback resistance 1.0 is full
     * resistance.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 240.0D)
                .add(Attributes.ARMOR, 18.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.05675111338496208D)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0D)
                .add(Attributes.FOLLOW_RANGE, 48.0D)
                .add(Attributes.STEP_HEIGHT, 1.5D);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // Defined false so a new cradle starts with the hatch shut.
        builder.define(HATCH, false);
    }

    public boolean hatchOpen() {
        return entityData.get(HATCH);
    }

    private void setHatch(boolean open) {
        // The change check keeps redundant calls silent, such as opening a hatch that is already
        // open.
        if (entityData.get(HATCH) != open) {
            entityData.set(HATCH, open);
            // A null player sends the sound to all nearby players. It plays 4.5 above the feet, at
            // pitch 0.7 when opening and 0.6 when closing.
            level().playSound(null, getX(), getY() + 4.5, getZ(),
                    open ? SoundEvents.PISTON_EXTEND : SoundEvents.PISTON_CONTRACT,
                    SoundSource.NEUTRAL, 0.9f, open ? 0.7f : 0.6f);
        }
    }

    @Override
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor world, DifficultyInstance difficulty,
                                        EntitySpawnReason reason, @Nullable SpawnGroupData entityData) {
        SpawnGroupData spawnData = super.finalizeSpawn(world, difficulty, reason, entityData);
        // Runs after the parent finalizeSpawn and is skipped if a gun is already present.
        if (!hasGun()) installBuiltInGun();
        return spawnData;
    }

    @Override
    public void tick() {
        // Only the server installs guns and runs the countdown; clients see the result through the
        // synced flag.
        if (!level().isClientSide()) {
            if (!hasGun()) installBuiltInGun();
            // The && keeps a zero timer from being decremented, so the close fires once, on the
            // tick the timer goes from 1 to 0.
            if (hatchTimer > 0 && --hatchTimer == 0) setHatch(false);
        }
        super.tick();
    }

    @Override
    protected ItemStack recallItem() {
        return new ItemStack(VectorBots.CRADLE_FA_ITEM);
    }

    @Override
    protected boolean builtInGun() { return true; }

    @Override
    protected boolean knifeAllowed() { return false; }

    @Override
    protected int muzzleTier() { return 3; }

    @Override
    protected float riderEyeY() { return CradleFaEntity.EYE_Y; }

    @Override
    protected float riderZ() { return CradleFaEntity.EYE_Z; }

    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        // The item pass-through is checked first, so a main-hand click with either tool never
        // reaches the hatch branch.
        ItemStack held = player.getItemInHand(hand);
        // leave longhammer and longknife clicks to the items themselves
        if (hand == InteractionHand.MAIN_HAND
                && (held.is(VectorBots.LONGHAMMER) || held.is(VectorBots.LONGKNIFE))) {
            return InteractionResult.PASS;
        }
        if (hand == InteractionHand.MAIN_HAND && held.isEmpty()
                && !player.isShiftKeyDown() && !isVehicle() && !hatchOpen()) {
            // remote owner lock — only the owner may open the hatch
            if (remoteOwner() != null && !remoteOwner().equals(player.getUUID())) {
                return InteractionResult.PASS;
            }
            // The client returns SUCCESS without touching the synced flag; the server opens the
            // hatch and clears any pending close.
            if (!level().isClientSide()) {
                setHatch(true);
                hatchTimer = 0;
            }
            return InteractionResult.SUCCESS;
        }
        InteractionResult result = super.mobInteract(player, hand);
        // If the cradle has a passenger once the parent has handled the click, the hatch is set to
        // close CLOSE_DELAY ticks later.
        if (!level().isClientSide() && isVehicle()) hatchTimer = CLOSE_DELAY;
        return result;
    }

    @Override
    protected void removePassenger(Entity passenger) {
        super.removePassenger(passenger);
        if (!level().isClientSide()) {
            // Runs after the parent removes the rider; tick closes the hatch once the REOPEN_HOLD
            // countdown ends.
            setHatch(true);
            hatchTimer = REOPEN_HOLD;
        }
    }

    @Override
    public CradleAimTable aimTable() { return CradleAimTable.FA; }
}
