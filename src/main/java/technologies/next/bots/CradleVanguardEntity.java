/*
 * Rideable Cradle variant that turns operator input into two exclusive actions on the server:
 * holding aim raises a front shield, and holding fire runs a swing cycle that plays a sound at
 * tick 7 and strikes a rectangle ahead at tick 10. Input comes from a player, a remote drive or an
 * NPC rider. hurtServer cuts incoming damage when the shield is up and the source lies within 60°
 * of facing. Each swing bumps the synced SWINGS counter, which the client watches to restart
 * swingAge, while shieldAmt eases toward the synced shield flag for animation.
 */
package technologies.next.bots;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Cradle / VANGUARD——狙えば正面に大盾を構え、撃てば前方を横一文字に薙ぐ機体。
 */
public class CradleVanguardEntity extends CradleEntity {
    /** 横薙ぎの周期（Tick） */
    public static final int SWING_TICKS = 20;
    /**
     * Both this and the hit tick are matched against swingT, which counts up from 0 after a swing
     * starts, so they must stay below SWING_TICKS or they never trigger.
     */
    public static final int SWING_STRIKE_TICK = 7;  // 振り音を鳴らすTick

    /**
     * The blade check runs exactly once per cycle, at this tick.
     */
    public static final int SWING_HIT_TICK = 10;
    public static final double SWING_RANGE = 6.5;   // 横一文字の奥行き
    public static final double SWING_HALF_WIDTH = 3.6; // 横一文字の半幅

    /**
     * Passed to each target's hurtServer; knockback and sparks follow only when that call reports
     * damage taken.
     */
    public static final float SWING_DAMAGE = 22.0f;
    public static final double SWING_KNOCKBACK = 1.5;

    /** 受け手：正面120°=半角60°内に嵌まる入射を削る */
    public static final double SHIELD_HALF_ANGLE = 60.0;
    /**
     * Covered hits are multiplied by 1 - 0.8 = 0.2, so a 22-point hit becomes 4.4.
     */
    public static final float SHIELD_CUT = 0.8f;    // 80%遮断
    public static final float SHIELD_WALK_K = 0.65f; // 大盾を構えた歩み＝踏ん張り
    public static final double SHIELD_PUSH = 0.5;    // 受け弾き＝軽く押しのける

    /**
     * Written only on the server; clients read it through isShielded for speed, bracing and the
     * shield blend.
     */
    private static final EntityDataAccessor<Boolean> SHIELD =
            SynchedEntityData.defineId(CradleVanguardEntity.class, EntityDataSerializers.BOOLEAN);
    /** 横薙ぎの世代カウンタ——発動ごとに+1 */
    private static final EntityDataAccessor<Integer> SWINGS =
            SynchedEntityData.defineId(CradleVanguardEntity.class, EntityDataSerializers.INT);

    /**
     * The player path sets these in input; the server tick overwrites them from a remote drive or
     * NPC rider, or clears them when nobody operates.
     */
    private boolean vFire, vAim;
    /**
     * -1 means idle; otherwise the number of ticks since the current swing began.
     */
    private int swingT = -1;
    /**
     * Starting at -100 lets the first swing begin at once, since tickCount - (-100) is at least
     * 20.
     */
    private int lastSwing = -100;
    /**
     * -1 means SWINGS has not been read yet, so the first value becomes the baseline instead of
     * counting as a new swing.
     */
    private int lastSwings = -1;
    /**
     * Client-side ticks since the last seen swing, capped at 100; starting at 100 means no swing
     * shows on spawn.
     */
    public int swingAge = 100;

    /**
     * prevShieldAmt keeps last tick's value so rendering can interpolate between the two.
     */
    public float shieldAmt, prevShieldAmt; // 構えのブレンド（クライアント）

    public CradleVanguardEntity(EntityType<? extends CradleVanguardEntity> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
        super.defineSynchedData(b);
        b.define(SHIELD, false);
        b.define(SWINGS, 0);
    }

    public boolean isShielded() {
        return entityData.get(SHIELD);
    }

    @Override
    protected ItemStack recallItem() {
        return new ItemStack(VectorBots.CRADLE_VANGUARD_ITEM);
    }

    /** VANGUARDにはナイフなし */
    @Override
    protected boolean knifeAllowed() {
        return false;
    }

    /** 横薙ぎの届く距離 */
    @Override
    protected double npcMeleeReach() {
        return SWING_RANGE;
    }

    /** NPC騎乗時も大盾を構えられる */
    @Override
    protected boolean npcShieldCapable() {
        return true;
    }

    /**
     * 長槌／長刀を主手に持った右クリックは機体では扱わない。
     */
    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        ItemStack held = player.getItemInHand(hand);
        // A main-hand longhammer or longknife returns PASS before the parent's interaction runs.
        if (hand == InteractionHand.MAIN_HAND
                && (held.is(VectorBots.LONGHAMMER) || held.is(VectorBots.LONGKNIFE))) {
            return InteractionResult.PASS;
        }
        return super.mobInteract(player, hand);
    }

    @Override
    void input(Player p, boolean fire, boolean aim, boolean reload, int jump, boolean crouch) {
        // The parent handles input first; only fire and aim are copied here for the swing and
        // shield logic.
        super.input(p, fire, aim, reload, jump, crouch);
        vFire = fire;
        vAim = aim;
    }

    /** 大盾を構えての歩みは踏ん張り */
    @Override
    protected float speedFor(boolean sprint, float fwd) {
        // While shielded, sprint and forward input are ignored and a fixed speed is used.
        return isShielded() ? 0.013561846f : super.speedFor(sprint, fwd);
    }

    @Override
    protected boolean braced() {
        return isShielded() || super.braced();
    }

    @Override
    public RemoteKind remoteKind() {
        return RemoteKind.CRADLE_VANGUARD;
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide()) vanguardClientTick();
        else vanguardServerTick();
    }

    private void vanguardServerTick() {
        Player p = operator();
        RemoteDrive rd = remoteDrive();
        // NPC騎乗時はNPC側の判断で構えと横薙ぎが来る
        LivingEntity npcRiding = p == null ? npcRider() : null;
        LivingEntity who = p != null ? p : npcRiding;
        if (who == null) {
            vFire = false;
            vAim = false;
        } else if (rd != null) {
            vFire = rd.live && rd.held(RemoteDrive.FIRE);
            vAim = rd.live && rd.held(RemoteDrive.USE);
        } else if (npcRiding != null) {
            vFire = npcFire();
            vAim = npcAim();
        }

        // 狙い＝大盾を構える
        boolean up = who != null && vAim;
        // Written only on change so the value is not resent every tick.
        if (entityData.get(SHIELD) != up) entityData.set(SHIELD, up);

        // Advance runs before the start check, so swingT stays 0 on the starting tick; a swing
        // begun at tick T sounds at T+7, hits at T+10 and resets at T+20.
        if (swingT >= 0) {
            swingT++;
            if (swingT == SWING_STRIKE_TICK)
                level().playSound(null, getX(), getY() + 4.0, getZ(),
                        SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.NEUTRAL, 1.4f, 0.4f);
            if (swingT == SWING_HIT_TICK) bladeHit(who);
            if (swingT >= SWING_TICKS) swingT = -1;
        }
        // 横薙ぎ＝20Tick周期、盾を構えている間は振らない
        if (swingT < 0 && who != null && vFire && !up && tickCount - lastSwing >= SWING_TICKS) {
            swingT = 0;
            lastSwing = tickCount;
            // The incremented counter is how clients learn a swing started.
            entityData.set(SWINGS, entityData.get(SWINGS) + 1);
        }
    }

    /** 操縦者の前方（プレイヤーなら視線、それ以外は機体の向き）を横一文字に薙ぐ */
    private void bladeHit(LivingEntity who) {
        if (who == null || !(level() instanceof ServerLevel sl)) return;
        // A player operator aims by their own yaw; an NPC rider uses the machine's yaw.
        double yr = Math.toRadians(who instanceof Player p ? p.getYRot() : getYRot());
        // Yaw 0 gives forward (0, 1), i.e. +Z; the lateral vector is perpendicular to it.
        double fx = -Math.sin(yr), fz = Math.cos(yr); // 前方
        double lx = Math.cos(yr), lz = Math.sin(yr); // 横
        // 判定箱は広めに取り、前後・横の距離で絞る
        double reach = 8.0;
        AABB zone = new AABB(getX() - reach, getY() - 1, getZ() - reach,
                getX() + reach, getY() + 7, getZ() + reach);
        DamageSource src = who instanceof Player pl ? sl.damageSources().playerAttack(pl)
                : sl.damageSources().mobAttack(who);
        boolean any = false;
        for (LivingEntity le : sl.getEntitiesOfClass(LivingEntity.class, zone,
                e -> e != who && isCradleTarget(this, e))) {
            double dx = le.getX() - getX(), dz = le.getZ() - getZ();
            double rad = le.getBbWidth() * 0.5; // 相手の体幅ぶん許容
            double fwd = dx * fx + dz * fz;
            double lat = Math.abs(dx * lx + dz * lz);
            // Example: a target 0.6 wide gives rad 0.3, so it is hit when fwd is between -0.5 and
            // 6.8 and lat is at most 3.9.
            if (fwd < -0.5 || fwd > SWING_RANGE + rad || lat > SWING_HALF_WIDTH + rad)
                continue;
            if (le.hurtServer((ServerLevel) le.level(), src, SWING_DAMAGE)) {
                // Minecraft knockback pushes opposite the given vector, so -fx, -fz sends the
                // target forward along the swing.
                le.knockback(SWING_KNOCKBACK, -fx, -fz, le.damageSources().generic(), 1.0f);
                sl.sendParticles(ParticleTypes.ELECTRIC_SPARK, le.getX(), le.getY(0.6), le.getZ(),
                        14, 0.3, 0.35, 0.3, 0.3);
                any = true;
            }
        }
        // One impact sound per swing, 3.5 blocks ahead, only if at least one target took damage.
        if (any)
            sl.playSound(null, getX() + fx * 3.5, getY() + 1.5, getZ() + fz * 3.5,
                    SoundEvents.ANVIL_LAND, SoundSource.NEUTRAL, 0.7f, 1.4f);
    }

    /** 前方120°の受け——80%を削る。盾を貫く種類のダメージは素通し */
    @Override
    public boolean hurtServer(ServerLevel sl, DamageSource source, float amount) {
        // The cut happens before the parent sees the amount; zero-damage hits skip the shield
        // effects.
        if (!level().isClientSide() && amount > 0 && isShielded() && shieldCovers(source)) {
            shieldImpact(source);
            amount *= (1.0f - SHIELD_CUT);
        }
        return super.hurtServer(sl, source, amount);
    }

    private boolean shieldCovers(DamageSource source) {
        if (source.is(DamageTypeTags.BYPASSES_SHIELD)) return false; // 盾を貫く種類は素通し
        // Falls back from the source position to the direct entity, then to the causing entity.
        Vec3 from = source.getSourcePosition();
        if (from == null && source.getDirectEntity() != null) from = source.getDirectEntity().position();
        if (from == null && source.getEntity() != null) from = source.getEntity().position();
        // With no position at all the hit counts as uncovered and lands in full.
        if (from == null) return false;
        Player p = operator();
        // Unlike bladeHit, an NPC rider's yaw is never used here; only a player operator's yaw
        // replaces the machine's.
        double yr = Math.toRadians(p != null ? p.getYRot() : getYRot());
        double dx = from.x - getX(), dz = from.z - getZ();
        double len = Math.sqrt(dx * dx + dz * dz);
        // Sources within 0.01 blocks horizontally are always treated as covered.
        if (len < 0.01) return true; // 足元の入射＝受けるべくして受ける
        // Cosine of the angle between facing and source direction: a source straight to the side
        // gives 0 → 90°, outside the 60° cone; one at 45° is covered.
        double cos = (dx * (-Math.sin(yr)) + dz * Math.cos(yr)) / len; // 1＝正面
        // The clamp keeps rounding beyond ±1 from making acos return NaN.
        return Math.toDegrees(Math.acos(Mth.clamp(cos, -1.0, 1.0))) <= SHIELD_HALF_ANGLE;
    }

    /** 受けた時の音と火花。8ブロック未満から直接攻撃してきた者だけを軽く押しのける */
    private void shieldImpact(DamageSource source) {
        if (!(level() instanceof ServerLevel sl)) return;
        Player p = operator();
        double yr = Math.toRadians(p != null ? p.getYRot() : getYRot());
        double fx = -Math.sin(yr), fz = Math.cos(yr);
        sl.playSound(null, getX() + fx * 2.5, getY() + 3.0, getZ() + fz * 2.5,
                SoundEvents.SHIELD_BLOCK, SoundSource.NEUTRAL, 1.2f, 0.6f);
        sl.sendParticles(ParticleTypes.CRIT, getX() + fx * 2.5, getY() + 3.0, getZ() + fz * 2.5,
                6, 0.4, 0.5, 0.4, 0.2);
        Entity atk = source.getEntity();
        // Only a living attacker that is also the direct entity, so not a projectile shooter,
        // closer than 8 blocks is pushed.
        if (atk instanceof LivingEntity le && source.getDirectEntity() == atk
                && le.distanceTo(this) < 8.0f) {
            double dx = le.getX() - getX(), dz = le.getZ() - getZ();
            // Passing -dx, -dz makes knockback push the attacker away from the machine.
            le.knockback(SHIELD_PUSH, -dx, -dz, le.damageSources().generic(), 1.0f);
        }
    }

    private void vanguardClientTick() {
        int s = entityData.get(SWINGS);
        // The first read only sets the baseline.
        if (lastSwings < 0) lastSwings = s;
        // Several increments between client ticks still restart the animation only once.
        if (s != lastSwings) {
            lastSwings = s;
            swingAge = 0;
        } else if (swingAge < 100) {
            swingAge++;
        }
        prevShieldAmt = shieldAmt;
        // Moves at most 0.2 per tick, so raising from 0 reaches 1.0 in five ticks.
        shieldAmt += Mth.clamp((isShielded() ? 1f : 0f) - shieldAmt, -0.2f, 0.2f);
    }
}
