/*
 * Defines the recon cradle variant by plugging its attributes, rider eye, muzzle tier, aim table
 * and recall item into CradleEntity. It has no hatch and keeps the inherited speed and gait
 * methods. The built-in gun is installed in finalizeSpawn and again on any server tick that finds
 * it missing.
 */
package technologies.next.bots;

import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;

import org.jetbrains.annotations.Nullable;

/**
 * CradleH -- the mountable recon chassis.
 *   - Health 200, armor 12.
 *   - A built-in gun is installed at spawn (and re-installed if missing).
 */
public class CradleHEntity extends CradleEntity {

    // approximate silhouette
    public static final float WIDTH = 3.4f;
    public static final float HEIGHT = 5.4f;

    // rider eye
    public static final float EYE_Y = 77.17f;
    /**
     * EYE_Y equals CradleRig.RIDER_EYE_Y. These values feed riderEyeY and riderZ below.
     */
    public static final float EYE_Z = -3.12f;

    public CradleHEntity(EntityType<? extends CradleHEntity> type, Level world) {
        super(type, world);
    }

    /**
     * Knockback resistance 1.0 is full resistance, and a step height of 1.5 lets it walk up ledges
     * as high as 1.5 blocks.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 200.0D)
                .add(Attributes.ARMOR, 12.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.020864378660917282D)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0D)
                .add(Attributes.FOLLOW_RANGE, 48.0D)
                .add(Attributes.STEP_HEIGHT, 1.5D);
    }

    @Override
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor world, DifficultyInstance difficulty,
                                        EntitySpawnReason reason, @Nullable SpawnGroupData entityData) {
        SpawnGroupData spawnData = super.finalizeSpawn(world, difficulty, reason, entityData);
        // Skipped when a gun is already present, so a second gun is not installed.
        if (!hasGun()) installBuiltInGun();
        return spawnData;
    }

    @Override
    public void tick() {
        // Server-only, so the client never installs a gun of its own. The check runs every tick,
        // before the parent tick.
        if (!level().isClientSide() && !hasGun()) installBuiltInGun();
        super.tick();
    }

    @Override
    protected ItemStack recallItem() {
        return new ItemStack(VectorBots.CRADLE_H_ITEM);
    }

    @Override
    protected boolean builtInGun() { return true; }

    @Override
    protected boolean knifeAllowed() { return false; }

    @Override
    protected int muzzleTier() { return 2; }

    @Override
    protected float riderEyeY() { return CradleHEntity.EYE_Y; }

    @Override
    protected float riderZ() { return CradleHEntity.EYE_Z; }

    @Override
    public CradleAimTable aimTable() { return CradleAimTable.H; }
}
