/*
 * An armor-stand entity holds the exoskeleton jacket item in its chest slot. place spawns it
 * facing the placer. A main-hand interaction either retrieves the item (sneaking) or toggles the
 * synced DEPLOYED flag. While deployed, the server tick moves the item onto the first eligible
 * player standing inside its footprint and removes the entity. It takes damage only from falling
 * out of the world or a generic kill, and it saves DEPLOYED under "VbDeployed".
 */
package technologies.next.bots.exo;

import net.fabricmc.fabric.api.object.builder.v1.entity.FabricDefaultAttributeRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Prediction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

/**
 * 設置された外骨格ジャケット。
 * スニーク操作で回収、通常操作でアームを展開/格納し、展開中に重なったプレイヤーへ装着される。
 */
public class PlacedJacketEntity extends ArmorStand {

    /**
     * Synced to clients and false by default; interact toggles it, tick reads it, and the save
     * methods persist it.
     */
    private static final EntityDataAccessor<Boolean> DEPLOYED =
            SynchedEntityData.defineId(PlacedJacketEntity.class,
                    EntityDataSerializers.BOOLEAN);

    /**
     * Registered in the static initializer, so registration happens when this class is first
     * loaded.
     */
    public static final EntityType<PlacedJacketEntity> TYPE =
            Registry.register(BuiltInRegistries.ENTITY_TYPE,
                    Identifier.fromNamespaceAndPath("vectorbots", "placed_jacket"),
                    EntityType.Builder.of(PlacedJacketEntity::new, MobCategory.MISC)
                            .sized(0.6f, 1.975f)
                            .clientTrackingRange(10)
                            .build(ResourceKey.create(
                                    Registries.ENTITY_TYPE,
                                    Identifier.fromNamespaceAndPath("vectorbots", "placed_jacket"))));

    public PlacedJacketEntity(EntityType<? extends ArmorStand> type, Level world) {
            super((EntityType) type, world);
    }

    /**
     * Gives this type the ArmorStand attribute set, which the living-entity base needs before any
     * instance is created.
     */
    public static void init() {
        FabricDefaultAttributeRegistry.register(TYPE,
                ArmorStand.createAttributes());
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
        super.defineSynchedData(b);
        b.define(DEPLOYED, false);
    }

    public boolean deployed() {
        return this.entityData.get(DEPLOYED);
    }

    public ItemStack jacket() {
        return this.getItemBySlot(EquipmentSlot.CHEST);
    }

    /**
     * The yaw is the placer's yaw plus 180 so the jacket faces them (yaw 90 gives 270), or 0
     * without a placer. On a collision it returns false and spawns nothing. Only a one-item copy
     * is stored, and the passed stack is never shrunk here.
     */
    public static boolean place(Level w, Player by, Vec3 at, ItemStack stack) {
        PlacedJacketEntity e = new PlacedJacketEntity(TYPE, w);
        float yaw = by == null ? 0f : by.getYRot() + 180f;
        e.snapTo(at.x, at.y, at.z, yaw, 0f);
        e.setYRot(yaw);
        e.setYBodyRot(yaw);
        e.setYHeadRot(yaw);
        if (!w.noCollision(e)) {
            return false;
        }
        e.setItemSlot(EquipmentSlot.CHEST, stack.copyWithCount(1));
        w.addFreshEntity(e);
        w.playSound(null, e.blockPosition(), SoundEvents.ARMOR_EQUIP_IRON.value(),
                SoundSource.PLAYERS, 0.8f, 0.8f);
        return true;
    }

    /**
     * Off-hand use is consumed without effect. The client reports success with no change, and all
     * state changes happen on the server.
     */
    public InteractionResult interact(Player p, InteractionHand hand, Vec3 hit) {
        if (hand != InteractionHand.MAIN_HAND) {
            return InteractionResult.CONSUME;
        }
        if (level().isClientSide()) {
            return InteractionResult.SUCCESS;
        }
        if (p.isShiftKeyDown()) {
            // The stack is copied before the slot is cleared; if the inventory has no room, the
            // copy is dropped at the player.
            ItemStack st = jacket().copy();
            setItemSlot(EquipmentSlot.CHEST, ItemStack.EMPTY);
            if (!st.isEmpty() && !p.getInventory().add(st)) {
                p.drop(st, false, Prediction.SERVER_ONLY);
            }
            level().playSound(null, blockPosition(),
                    SoundEvents.ARMOR_EQUIP_IRON.value(), SoundSource.PLAYERS,
                    0.8f, 1.2f);
            discard();
            return InteractionResult.SUCCESS;
        }
        // Flips the flag and plays the deploy or retract cue 1.2 blocks above the entity's feet.
        boolean on = !deployed();
        this.entityData.set(DEPLOYED, on);
        ExoSounds.arms(level(), position().add(0, 1.2, 0), on);
        return InteractionResult.SUCCESS;
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide()) {
            return;
        }
        // An emptied chest slot, however it happened, removes the entity.
        if (jacket().isEmpty()) {
            discard();
            return;
        }
        if (!deployed()) {
            return;
        }
        // Players overlapping the bounding box are only candidates; the next check requires a
        // tighter position.
        java.util.List<Player> nearby = level().getEntitiesOfClass(
                Player.class, getBoundingBox(),
                p -> !p.isSpectator() && p.isAlive());
        for (Player p : nearby) {
            double dx = p.getX() - getX();
            double dz = p.getZ() - getZ();
            // Horizontal distance must be within 0.35 (squared 0.1225), and height within 0.6; dx
            // 0.2 and dz 0.25 give 0.04 + 0.0625 = 0.1025, which passes.
            if (dx * dx + dz * dz <= 0.35 * 0.35
                    && Math.abs(p.getY() - getY()) <= 0.6) {
                if (!p.getItemBySlot(EquipmentSlot.CHEST).isEmpty()) {
                    // The warning is sent only once every 20 ticks, not every tick.
                    if (this.tickCount % 20 == 0) {
                        p.sendOverlayMessage(Component.translatableWithFallback(
                                "vectorbots.exo.chest_full",
                                "胸の防具を外してから乗り込んでください"));
                    }
                    continue;
                }
                // The item is copied to the player before the slot is cleared, and the return
                // means only one player can receive it.
                p.setItemSlot(EquipmentSlot.CHEST, jacket().copy());
                setItemSlot(EquipmentSlot.CHEST, ItemStack.EMPTY);
                // The boarding player is turned to face the way the jacket faces.
                p.setYRot(getYRot());
                level().playSound(null, blockPosition(),
                        SoundEvents.IRON_TRAPDOOR_CLOSE, SoundSource.PLAYERS,
                        0.9f, 0.7f);
                discard();
                return;
            }
        }
    }

    @Override
    public boolean hurtServer(ServerLevel lv, DamageSource source, float amount) {
        // Only these two damage types reach the normal damage path; every other source is ignored
        // and returns false.
        if (source.is(DamageTypes.FELL_OUT_OF_WORLD)
                || source.is(DamageTypes.GENERIC_KILL)) {
            return super.hurtServer(lv, source, amount);
        }
        return false;
    }

    public boolean ignoreExplosion(Explosion explosion) {
        return true;
    }

    public boolean isPushable() {
        return false;
    }

    @Override
    public boolean isPickable() {
        return true;
    }

    @Override
    public boolean fireImmune() {
        return true;
    }

    /**
     * Returns a copy of the held jacket, which is empty if the slot is empty.
     */
    public ItemStack getPickResult() {
        return jacket().copy();
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput out) {
        super.addAdditionalSaveData(out);
        out.putBoolean("VbDeployed", deployed());
    }

    @Override
    protected void readAdditionalSaveData(ValueInput in) {
        super.readAdditionalSaveData(in);
        // A missing key reads as false, so the entity loads retracted.
        this.entityData.set(DEPLOYED,
                in.getBooleanOr("VbDeployed", false));
    }
}
