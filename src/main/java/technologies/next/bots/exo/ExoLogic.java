/*
 * Server-side state for a powered suit: each wearer gets an Info entry keyed by UUID holding
 * power, heat, loaded rounds, cooldown timestamps and mount aim, and init registers the tick,
 * attack, disconnect, damage and tracking hooks that drive it. Client requests enter through
 * onMove, onFire, onSafety and onReload. These check game-time stamps, spend power and ammunition,
 * run hitscans or queue grenade shells, and relay motion and effect packets to the wearer and to
 * tracking players. Each server tick, tick() drains power while walking, swaps in a charged cell
 * when power runs out, cools heat, completes reloads, resolves punches and rams, and can fire the
 * cannon on its own, then persists power and sends a status packet. Entries are created lazily by
 * info(), which most helpers call first, and are dropped by forget() or on disconnect after
 * charge, rounds and grenades are written back.
 */
package technologies.next.bots.exo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.networking.v1.EntityTrackingEvents;
import net.fabricmc.fabric.api.networking.v1.PlayerLookup;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.util.Prediction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.golem.IronGolem;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.monster.ElderGuardian;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.entity.npc.villager.AbstractVillager;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import technologies.next.bots.AutocannonRoundEntity;
import technologies.next.bots.SentryTurretBlockEntity;

public final class ExoLogic {
    public static final float RIFLE_DMG = 5.5F;
    public static final float CANNON_DMG = 32F;
    /**
     * GRENADE_DMG hits the entity a shell strikes directly; BLAST_DMG is the full splash amount
     * that burst scales down with distance.
     */
    public static final float GRENADE_DMG = 7F;
    public static final float BLAST_DMG = 4F;

    public static final double RIFLE_RANGE = 40;
    public static final double CANNON_RANGE = 64;
    public static final double RIFLE_SPREAD = 1.2;
    public static final double CANNON_SPREAD = 0.12;
    public static final double BLAST_R = 2;

    public static final int RIFLE_GAP = 2;
    /**
     * Only GRENADE_GAP is read here; fireGrenade compares against GRENADE_GAP - 1, so a launch at
     * tick 100 allows the next one at tick 129.
     */
    public static final int CANNON_GAP = 8;
    public static final int GRENADE_GAP = 30;
    /**
     * Arm magazine size; onReload only starts a reload while mag is below it, and autoReload only
     * when mag reaches zero.
     */
    public static final int MAG = 90;
    /**
     * Reload length in ticks; tick() calls finishReload once game time reaches reloadUntil.
     */
    public static final int RELOAD = 24;
    public static final int GL_MAX = 16;
    public static final int CANNON_MAG = 10;
    public static final int CANNON_RPS = 3;
    /**
     * Rounds spent per cannon shot: finishReload turns a clip into shots at this ratio, and forget
     * and the disconnect hook refund cmag times this as rounds.
     */
    public static final int CANNON_ROUNDS = 3;
    public static final int CANNON_POWER = 3;
    /**
     * Power costs of a grenade launch, a slide and a dodge, taken in fireGrenade and onMove.
     */
    public static final int GRENADE_POWER = 10;
    public static final int SLIDE_POWER = 40;
    public static final int DODGE_POWER = 30;
    public static final int SLIDE_CD = 30;
    public static final int DODGE_CD = 20;

    /**
     * Length of a cell swap; while swapUntil is set, onFire and onReload refuse and tick() skips
     * its power-out check.
     */
    public static final int SWAP_TICKS = 40;
    /**
     * Overheat lockout in ticks, after which heat restarts at 0.6 rather than zero.
     */
    public static final int OVERHEAT_TICKS = 60;

    /**
     * The damage hook guards for SLIDE_TICKS + 14 ticks after a slide, and prePunch accepts
     * attacks up to SLIDE_TICKS + PUNCH_AFTER, both 34 ticks.
     */
    public static final int SLIDE_TICKS = 20;

    public static final double HEAT_PER_SHOT = 0.07;
    /**
     * Heat falls by COOL_PER_TICK once 10 ticks pass after a cannon shot, so 1.0 cools in 80 ticks
     * and the post-overheat 0.6 in 48.
     */
    public static final double COOL_PER_TICK = 0.0125;
    /**
     * Taken every tick the player moves between 0.02 and 4 blocks horizontally, which is 0.5 power
     * per second at 20 ticks.
     */
    public static final double WALK_DRAIN = 0.025;

    public static final int FALL_IGNORE = 0;
    /**
     * The fall hook charges ceil(amount * 4) power: a 10-point fall costs 40 and, with FALL_IGNORE
     * at 0, still deals 5 after halving.
     */
    public static final int FALL_POWER_PER_BLOCK = 4;

    public static final int LEAP_POWER = 60;
    public static final int LEAP_CD = 40;
    /**
     * Leap and dive costs checked and spent in onMove.
     */
    public static final int DIVE_POWER = 50;
    /**
     * Shell speed in blocks per tick; each tick tickShells multiplies velocity by SHELL_DRAG and
     * then subtracts SHELL_G vertically, and fireGrenade raises the launch by SHELL_LIFT_DEG.
     */
    public static final double SHELL_SPEED = 1.5;
    public static final double SHELL_LIFT_DEG = 8;
    public static final double SHELL_G = 0.05;
    public static final double SHELL_DRAG = 0.99;
    /**
     * prePunch adds PUNCH_PER_SPEED times the speed (capped at 0.6) as flat attack damage, at most
     * 14.4; below PUNCH_MIN_SPEED there is no punch and no ram.
     */
    public static final double PUNCH_PER_SPEED = 24;
    public static final double PUNCH_MIN_SPEED = 0.12;
    /**
     * launch divides speed by FULL_SLIDE_SPEED to scale knockback, so 0.55 per tick counts as a
     * full-strength hit.
     */
    public static final double FULL_SLIDE_SPEED = 0.55;
    public static final int PUNCH_AFTER = 14;
    public static final int PUNCH_POWER = 20;

    /**
     * Ticks after a punch or ram during which close melee damage is cancelled; the damage hook
     * uses 20.25, the square of GUARD_REACH.
     */
    public static final int GUARD_AFTER = 12;
    public static final double GUARD_REACH = 4.5;
    /**
     * Fraction the damage hook removes from non-fall damage: 8 incoming becomes 6.
     */
    public static final float RESIST = 0.25F;
    public static final float RESIST_H = 0.35F;

    private ExoLogic() {}

    /**
     * Marks the temporary attack bonus that prePunch adds and postPunch removes next tick.
     */
    private static final Identifier PUNCH_ID =
            Identifier.fromNamespaceAndPath("vectorbots", "exo_slide_punch");
    /**
     * Marks the movement and jump penalty slow() applies while power is out.
     */
    private static final Identifier SLOW_ID =
            Identifier.fromNamespaceAndPath("vectorbots", "exo_dead_slow");
    /**
     * Damage type for every hitscan and shell hit, resolved in source().
     */
    private static final ResourceKey<DamageType> AUTOCANNON = ResourceKey.create(Registries.DAMAGE_TYPE,
            Identifier.fromNamespaceAndPath("vectorbots", "autocannon"));

    /**
     * Per-player mutable state. Times are game ticks; -1 means inactive for reloadUntil, swapUntil
     * and guardUntil, and the large negative defaults on last* fields let the first use pass every
     * cooldown check.
     */
    static final class Info {
        /**
         * Negative means not yet loaded; info() treats that as the first call and reads charge
         * into it.
         */
        double power = -1;
        double heat;
        boolean raised;
        boolean overheated;
        boolean dead;
        long overheatUntil;
        long reloadUntil = -1;
        long swapUntil = -1;
        /**
         * Rounds in the arm magazine, grenades in the launcher, and cannon shots in the pod.
         */
        int mag, gl, cmag;
        /**
         * The chest stack this power belongs to; info() compares it by reference to detect a
         * different jacket stack.
         */
        ItemStack wornStack = ItemStack.EMPTY;
        long guardUntil = -1;
        long lastEmptyMsg = -1000;
        boolean hud;
        /**
         * Mount yaw relative to the body and mount pitch, eased by stepAim; want* hold the
         * unclamped direction cannonReady compares against.
         */
        float aimYaw, aimPitch;
        float wantYaw, wantPitch;
        long raisedAt = -1000;
        /**
         * Last tick cannon() was called for trackId; stepAim keeps following that target for 10
         * ticks after it.
         */
        long trackT = -1000;
        long lastDive = -1000;
        int trackId = -1;
        boolean jet;
        /**
         * Jet ticks used since last on ground or in water; the jet cuts out past the ExoMods
         * budget plus 4.
         */
        int jetUsed;

        long lastRifle = -1000, lastCannon = -1000, lastGl = -1000;
        long lastSlide = -1000, lastDodge = -1000, lastLeap = -1000;

        /**
         * NaN until the first tick so no distance is measured against a missing sample.
         */
        double lastX = Double.NaN, lastZ;
        /**
         * Last values sent in a status packet, compared by sendStatus to skip unchanged ones; -1
         * forces the next send. savedPower is the last value written through ExoItems.setPower.
         */
        int sentPower = -1, sentHeat = -1, sentFlags = -1, sentMag = -1, sentGl = -1, savedPower = -1;
        /**
         * Horizontal distance moved on the last tick and the two before; punch and ram use the
         * largest, so one slow tick does not cancel them.
         */
        double speed;
        double spd1, spd2;
        /**
         * Last tick's horizontal movement, giving the punch and ram push direction.
         */
        double mvx, mvz;

        /**
         * The lastSlide value whose slide already punched, so each slide lands at most one punch.
         */
        long punchedSlide = -2000;
        int punchTarget = -1;
        /**
         * Direction, speed and target health saved by prePunch so postPunch can measure the hit a
         * tick later.
         */
        double punchV, punchDx, punchDz;
        float punchHp;

        /**
         * Slide or dodge mark the rammed set belongs to; ram() clears the set when the mark
         * changes.
         */
        long rammedSlide = -3000;
        final Set<Integer> rammed = new HashSet<>();
    }

    /**
     * Entries are added by info() and removed by forget() or the disconnect hook.
     */
    private static final Map<UUID, Info> INFOS = new HashMap<>();
    /**
     * Non-player wearers already drained; this private set is only ever added to, so each gives
     * power once.
     */
    private static final Set<UUID> DRAINED = new HashSet<>();
    /**
     * Power a non-player wearer yields, capped by what the drainer lacks of 3000.
     */
    public static final int DRAIN_SHARE = 1800;
    /**
     * Squared drain reach, 5 blocks.
     */
    public static final double DRAIN_REACH_SQ = 25;

    /**
     * Loads or refreshes the entry. On the first call, or when the chest holds a COMBAT_JACKET
     * stack other than the recorded one, the old stack gets power written back as CHARGE clamped
     * to 0–3000. Power then comes from the new stack's CHARGE, else on first load from the POWER
     * attachment, else 3000. The swap timer is cancelled, dead is recomputed and the new value is
     * stored with ExoItems.setPower.
     */
    static Info info(ServerPlayer p) {
        Info in = INFOS.computeIfAbsent(p.getUUID(), k -> new Info());
        ItemStack chest = p.getItemBySlot(EquipmentSlot.CHEST);
        // Stack identity, not contents, decides a change, so the same worn stack never reloads.
        if (in.power < 0 || (chest != in.wornStack && chest.is(ExoItems.COMBAT_JACKET))) {
            if (in.power >= 0 && !in.wornStack.isEmpty())
                in.wornStack.set(ExoItems.CHARGE, (int) Math.round(Math.max(0, Math.min(3000.0, in.power))));
            boolean first = in.power < 0;
            Integer c = chest.get(ExoItems.CHARGE);
            // Parses as c != null ? c : (first and attached ? stored power : 3000).
            in.power = c != null ? c : first && p.hasAttached(ExoItems.POWER) ? ExoItems.power(p) : 3000.0;
            in.wornStack = chest;
            in.savedPower = (int) in.power;
            boolean wasDead = in.dead;
            in.dead = in.power <= 0;
            in.swapUntil = -1;
            ExoItems.setPower(p, (int) in.power);
            // On first load this relays only if dead flipped from its default false, meaning the
            // charge read was zero; any later jacket change always relays.
            if (wasDead != in.dead || !first) relay(p, ExoNet.M_DEAD, in.dead ? 1 : 0, true);
            // Forces the next sendStatus to transmit.
            in.sentPower = -1;
        }
        return in;
    }
    /**
     * Tears down an entry when the suit comes off: charge goes back to the stack, loaded arm
     * rounds plus cannon shots times CANNON_ROUNDS are refunded as rounds (mag 12 and cmag 2 give
     * 18), and loaded grenades return as items before the attachment and entry go.
     */
    private static void forget(ServerPlayer p, Info in) {
        if (in.power >= 0 && !in.wornStack.isEmpty())
            in.wornStack.set(ExoItems.CHARGE, (int) Math.round(Math.max(0, Math.min(3000.0, in.power))));
        if (in.mag > 0 || in.cmag > 0) ExoItems.giveRounds(p, in.mag + in.cmag * CANNON_ROUNDS);
        if (in.gl > 0) p.getInventory().placeItemBackInInventory(new ItemStack(ExoItems.EXO_GRENADE, in.gl), Prediction.SERVER_ONLY);
        p.removeAttached(ExoItems.POWER);
        INFOS.remove(p.getUUID());
    }

    /**
     * A grenade in flight, not an entity: tickShells moves pos by vel each tick and drops it after
     * 80 ticks or when its owner is removed.
     */
    static final class Shell {
        final ServerLevel w;
        final ServerPlayer owner;
        Vec3 pos, vel;
        int age;
        Shell(ServerLevel w, ServerPlayer owner, Vec3 pos, Vec3 vel) {
            this.w = w; this.owner = owner; this.pos = pos; this.vel = vel;
        }
    }
    private static final List<Shell> SHELLS = new ArrayList<>();

    // Re-entry guards for the damage hooks, which hurt the player again with reduced amounts.
    private static boolean refall;
    private static boolean resisting;
    /**
     * Game time of the last melee hit the guard cancelled.
     */
    public static volatile long lastGuarded = -1;

    /**
     * Registers every hook; each call adds another listener, so it belongs at startup once.
     */
    public static void init() {
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            // Every online player is ticked, wearing or not, so tick() can tear down entries of
            // players who took the suit off.
            for (ServerPlayer p : server.getPlayerList().getPlayers()) tick(p);
            tickShells();
            ExoSounds.tick();
        });
        // Fires before vanilla attack damage, so prePunch's temporary attack bonus applies to this
        // very hit; PASS lets the attack continue.
        AttackEntityCallback.EVENT.register((player, world, hand, entity, hit) -> {
            if (!world.isClientSide() && player instanceof ServerPlayer sp && entity instanceof LivingEntity le)
                prePunch(sp, le);
            return InteractionResult.PASS;
        });
        // Removes the entry first, then stores power, refunds loaded rounds and grenades and
        // writes charge to the worn stack, so nothing loaded is lost across a logout.
        ServerPlayConnectionEvents.DISCONNECT.register((h, server) -> {
            Info in = INFOS.remove(h.player.getUUID());
            if (in != null && in.power >= 0) {
                ExoItems.setPower(h.player, (int) Math.round(in.power));
                if (in.mag > 0 || in.cmag > 0) ExoItems.giveRounds(h.player, in.mag + in.cmag * CANNON_ROUNDS);
                if (in.gl > 0) h.player.getInventory().placeItemBackInInventory(new ItemStack(ExoItems.EXO_GRENADE, in.gl), Prediction.SERVER_ONLY);
                if (!in.wornStack.isEmpty())
                    in.wornStack.set(ExoItems.CHARGE, (int) Math.round(Math.max(0, Math.min(3000.0, in.power))));
            }
        });

        // Armor hook for non-fall damage. Inside the slide window or a post-punch guard, melee
        // from another living attacker within 4.5 blocks is cancelled outright. Otherwise the
        // event is cancelled and the player is hurt again at 75 percent: 8 damage lands as one
        // 6-point hit.
        ServerLivingEntityEvents.ALLOW_DAMAGE.register((entity, source, amount) -> {
            // The re-entrant hurt call fires this hook again; these flags let that inner call and
            // the fall hook's reduced hit pass unchanged.
            if (resisting || refall) return true;
            if (!(entity instanceof ServerPlayer p) || !ExoItems.worn(p) || source.is(DamageTypeTags.IS_FALL)
                    || source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return true;
            // Uses INFOS.get rather than info(), so a wearer without an entry yet takes full
            // damage.
            Info in = INFOS.get(p.getUUID());
            if (in == null || in.dead) return true;
            long now = p.level().getGameTime();
            // Negative after a dive, which sets lastSlide 6 ticks ahead; the sS >= 0 test keeps
            // that span from guarding.
            long sS = now - in.lastSlide;
            boolean guard = (sS >= 0 && sS <= SLIDE_TICKS + 14) || now <= in.guardUntil;
            if (guard) {
                Entity attacker = source.getEntity();
                if (attacker instanceof LivingEntity at && at != p
                        && at.distanceToSqr(p) <= 20.25
                        && !source.is(DamageTypeTags.IS_PROJECTILE) && !source.is(DamageTypeTags.IS_EXPLOSION)) {
                    lastGuarded = now;
                    return false;
                }
            }
            float k = RESIST;
            resisting = true;
            // finally resets the flag even if hurt throws, so later damage is not waved through.
            try { p.hurt(source, amount * (1f - k)); } finally { resisting = false; }
            return false;
        });
        // Relays only reach players already tracking, so a newcomer is sent the visor state of a
        // wearer who has it on.
        EntityTrackingEvents.START_TRACKING.register((target, viewer) -> {
            if (!(target instanceof ServerPlayer sp)) return;
            Info ti = INFOS.get(sp.getUUID());
            if (ti != null && ti.hud && ServerPlayNetworking.canSend(viewer, ExoNet.MotionS2C.ID))
                ServerPlayNetworking.send(viewer, new ExoNet.MotionS2C(sp.getId(), ExoNet.M_HUD, 1));
        });

        // Fall hook: with power above zero it charges ceil(amount * FALL_POWER_PER_BLOCK), plays
        // the landing sound and re-applies half the damage under refall; at zero power vanilla
        // fall damage goes through.
        ServerLivingEntityEvents.ALLOW_DAMAGE.register((entity, source, amount) -> {
            if (refall || !(entity instanceof ServerPlayer p) || !source.is(DamageTypeTags.IS_FALL)
                    || !ExoItems.worn(p)) return true;
            Info in = info(p);
            if (in.power <= 0) return true;
            float blocks = amount;
            int cost = (int) Math.ceil(blocks * FALL_POWER_PER_BLOCK);
            // Clamped so a heavy landing leaves power at zero, which tick() then handles as
            // power-out.
            in.power = Math.max(0, in.power - cost);
            float reduced = Math.max(0, blocks - FALL_IGNORE) * 0.5f;
            ExoSounds.land(p.level(), p.position(), blocks);
            if (reduced > 0) {
                refall = true;
                try { p.hurt(source, reduced); } finally { refall = false; }
            }
            return false;
        });
    }
    /**
     * Per-tick driver. A non-wearer with an entry loses the modifiers, has the mount stowed, power
     * saved and the entry dropped. For wearers, postPunch runs first so last tick's punch is
     * measured after vanilla damage, and ram uses movement samples from earlier ticks before they
     * are refreshed. Power-out and cell swap, overheat, reload completion, jet upkeep and
     * automatic cannon fire follow, then a throttled save and status.
     */
    private static void tick(ServerPlayer p) {
        boolean worn = ExoItems.worn(p);
        Info in = INFOS.get(p.getUUID());
        if (!worn) {
            if (in != null) {
                slow(p, false);
                body(p, false);
                if (in.raised) { in.raised = false; relay(p, ExoNet.M_STOW, 0, false); }
                save(p, in, true);
                forget(p, in);
            }
            return;
        }

        in = info(p);
        long now = p.level().getGameTime();
        boolean creative = false;

        postPunch(p, in);
        stepAim(p, in, now);
        ram(p, in, now);
        if (!Double.isNaN(in.lastX)) {
            // A move of 4 blocks or more counts as a teleport: no drain, and speed is recorded as
            // zero.
            double d = Math.hypot(p.getX() - in.lastX, p.getZ() - in.lastZ);
            if (d > 0.02 && d < 4) in.power -= WALK_DRAIN;
            // Shifts the three-sample speed history.
            in.spd2 = in.spd1; in.spd1 = in.speed; in.speed = d < 4 ? d : 0;
            in.mvx = p.getX() - in.lastX; in.mvz = p.getZ() - in.lastZ;
        }
        in.lastX = p.getX(); in.lastZ = p.getZ();

        // Power out: the best charged cell is swapped in, and only if none exists does the suit go
        // dead; swapUntil < 0 stops this from rerunning during a swap.
        if (in.power <= 0 && in.swapUntil < 0) {
            in.power = 0;
            if (!swapCell(p, in, now) && !in.dead) {
                in.dead = true;
                if (in.raised) in.raised = false;
                relay(p, ExoNet.M_DEAD, 1, true);
                p.level().playSound(null, p.blockPosition(), SoundEvents.BEACON_DEACTIVATE, SoundSource.PLAYERS, 0.8f, 0.7f);
                p.displayClientMessage(Component.translatable("vectorbots.exo.dead"), true);
            }
        }
        if (in.swapUntil >= 0 && now >= in.swapUntil) {
            in.swapUntil = -1;
            p.level().playSound(null, p.blockPosition(), SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 0.5f, 1.4f);
        }
        // Power can return without a swap, from drain, setPower or a fresh jacket in info(), so
        // dead is cleared here too.
        if (in.dead && in.power > 0) {
            in.dead = false;
            relay(p, ExoNet.M_DEAD, 0, true);
        }

        // Both only add or remove a modifier when its presence differs, so calling them every tick
        // changes nothing once settled.
        slow(p, in.dead);
        body(p, !in.dead);
        if (in.overheated && now >= in.overheatUntil) {
            in.overheated = false;
            in.heat = 0.6;
        }
        // Cooling waits 10 ticks after the last cannon shot and pauses while overheated.
        if (!in.overheated && now - in.lastCannon > 10 && in.heat > 0)
            in.heat = Math.max(0, in.heat - COOL_PER_TICK);
        if (in.reloadUntil >= 0 && now >= in.reloadUntil) {
            in.reloadUntil = -1;
            finishReload(p, in, creative);
        }
        // Losing the rig while raised forces a stow.
        if (!ExoItems.rigged(p) && in.raised) {
            in.raised = false;
            relay(p, ExoNet.M_STOW, 0, true);
        }

        if (p.onGround() || p.isInWater()) in.jetUsed = 0;
        if (in.jet) {
            int budget = ExoMods.jetTicks(p);
            // Each jet tick costs JET_POWER and clears fall distance; the jet cuts out when dead,
            // short of power, past the budget plus 4 ticks, or after 2 ticks spent on the ground.
            if (!in.dead && in.power >= ExoMods.JET_POWER && in.jetUsed <= budget + 4 && !(p.onGround() && in.jetUsed > 2)) {
                in.jetUsed++;
                in.power -= ExoMods.JET_POWER;
                p.fallDistance = 0;
            } else jetOff(p, in);
        }

        // Automatic fire once ExoMods.tier(p, 3) reaches 2: whenever gap, heat, power and swap
        // allow, the raised rigged mount shoots the nearest visible foe. cannon() still waits for
        // the mount to align, so early calls only set and track the target.
        if (ExoMods.tier(p, 3) >= 2 && in.raised && ExoItems.rigged(p) && !in.dead && in.swapUntil < 0
                && now - in.lastCannon >= ExoArms.cannon(p).gap() && !in.overheated && in.power >= ExoArms.cannon(p).power()) {
            LivingEntity t = nearestFoe(p);
            if (t != null) {
                cannon(p, in, now, t, creative);
                sendStatus(p, in, true);
            }
        }

        save(p, in, false);
        sendStatus(p, in, false);
    }

    /**
     * Writes power through ExoItems.setPower only after it moved by 5 or more, unless forced: 2998
     * after 3000 is skipped, 2994 is written.
     */
    private static void save(ServerPlayer p, Info in, boolean force) {
        int v = (int) Math.round(Math.max(0, in.power));
        if (force || Math.abs(v - in.savedPower) >= 5) {
            ExoItems.setPower(p, v);
            in.savedPower = v;
        }
    }
    /**
     * Dead-suit penalty as multiply-total modifiers: movement speed times 0.4 and jump strength
     * times zero.
     */
    private static void slow(ServerPlayer p, boolean on) {
        Object[][] dead = {{Attributes.MOVEMENT_SPEED, -0.6}, {Attributes.JUMP_STRENGTH, -1.0}};
        for (Object[] d : dead) {
            AttributeInstance a = p.getAttribute((Holder<Attribute>) d[0]);
            if (a == null) continue;
            if (on && !a.hasModifier(SLOW_ID))
                a.addTransientModifier(new AttributeModifier(SLOW_ID, (double) d[1], AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
            else if (!on && a.hasModifier(SLOW_ID)) a.removeModifier(SLOW_ID);
        }
    }

    private static final Identifier BODY_ID =
            Identifier.fromNamespaceAndPath("vectorbots", "exo_body");

    /**
     * Bonuses while powered; all share BODY_ID so body() adds or strips them as a set.
     */
    private static final Object[][] BODY = {
        {Attributes.MOVEMENT_SPEED, 0.2, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL},
        {Attributes.JUMP_STRENGTH, 0.15, AttributeModifier.Operation.ADD_VALUE},
        {Attributes.ATTACK_DAMAGE, 3.0, AttributeModifier.Operation.ADD_VALUE},
        {Attributes.KNOCKBACK_RESISTANCE, 0.5, AttributeModifier.Operation.ADD_VALUE},
        {Attributes.STEP_HEIGHT, 0.5, AttributeModifier.Operation.ADD_VALUE},
        {Attributes.SAFE_FALL_DISTANCE, 6.0, AttributeModifier.Operation.ADD_VALUE},
        {Attributes.SNEAKING_SPEED, 0.2, AttributeModifier.Operation.ADD_VALUE},
        {Attributes.ARMOR, 4.0, AttributeModifier.Operation.ADD_VALUE},
        {Attributes.ARMOR_TOUGHNESS, 2.0, AttributeModifier.Operation.ADD_VALUE},
    };

    private static void body(ServerPlayer p, boolean on) {
        for (Object[] b : BODY) {
            AttributeInstance a = p.getAttribute((Holder<Attribute>) b[0]);
            if (a == null) continue;
            if (on && !a.hasModifier(BODY_ID))
                a.addTransientModifier(new AttributeModifier(BODY_ID, (double) b[1], (AttributeModifier.Operation) b[2]));
            else if (!on && a.hasModifier(BODY_ID)) a.removeModifier(BODY_ID);
        }
    }

    /**
     * Picks the JACKET_CELL with the most charge anywhere in the container, keeping the earliest
     * slot on ties and skipping empty cells. The cell keeps its stack but its charge drops to 0,
     * its charge becomes power and a SWAP_TICKS swap begins. Returns false when no charged cell
     * exists so tick() can mark the suit dead.
     */
    private static boolean swapCell(ServerPlayer p, Info in, long now) {
        int best = -1, bestCharge = 0;
        var inv = p.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack st = inv.getItem(i);
            if (st.is(ExoItems.JACKET_CELL) && ExoItems.charge(st) > bestCharge) {
                best = i;
                bestCharge = ExoItems.charge(st);
            }
        }
        if (best < 0) return false;
        inv.getItem(best).set(ExoItems.CHARGE, 0);
        in.power = bestCharge;
        in.swapUntil = now + SWAP_TICKS;
        if (in.dead) { in.dead = false; relay(p, ExoNet.M_DEAD, 0, true); }
        relay(p, ExoNet.M_SWAP, 0, true);
        p.level().playSound(null, p.blockPosition(), SoundEvents.IRON_TRAPDOOR_OPEN, SoundSource.PLAYERS, 0.8f, 0.7f);
        return true;
    }

    /**
     * Removes up to want of item across main inventory slots and returns how many it took: want 5
     * with stacks of 3 then 4 takes 3 and then 2.
     */
    private static int take(ServerPlayer p, Item item, int want) {
        int got = 0;
        Inventory inv = p.getInventory();
        for (int i = 0; i < inv.items.size() && got < want; i++) {
            ItemStack st = inv.items.get(i);
            if (st.is(item)) {
                int k = Math.min(want - got, st.getCount());
                st.shrink(k);
                got += k;
            }
        }
        return got;
    }
    /**
     * Raise or stow request. Raising is refused unless rigged and powered, but status is still
     * resent so the client drops its own view. raisedAt starts the deploy delay that cannonReady
     * checks.
     */
    static void onSafety(ServerPlayer p, boolean raised) {
        if (!ExoItems.worn(p)) return;
        Info in = info(p);
        if (raised && (!ExoItems.rigged(p) || in.dead)) {
            sendStatus(p, in, true);
            return;
        }
        if (in.raised != raised) {
            in.raised = raised;
            if (raised) in.raisedAt = p.level().getGameTime();
            relay(p, raised ? ExoNet.M_RAISE : ExoNet.M_STOW, 0, false);
            ExoSounds.arms(p.level(), p.position().add(0, 1.6, 0), raised);
        }
        sendStatus(p, in, true);
    }

    // kind: 0 slide, 1 dodge, 2 leap, 3 dive, 4 drain, 5 visor, 6 jet
    static void onMove(ServerPlayer p, int kind, int dir) {
        // For a drain, dir carries the target entity id.
        if (kind == 4 && ExoItems.worn(p)) {
            drain(p, info(p), dir);
            return;
        }
        if (kind == 6) {
            if (!ExoItems.worn(p)) return;
            Info ji = info(p);
            // The jet starts only with a jet budget, some of it unused, and at least one tick's
            // JET_POWER; dir 0 later releases it.
            if (dir != 0 && !ji.jet && !ji.dead && ExoMods.jetTicks(p) > 0 && ji.jetUsed < ExoMods.jetTicks(p) && ji.power >= ExoMods.JET_POWER) {
                ji.jet = true;
                relay(p, ExoNet.M_JET, 1, false);
                p.level().playSound(null, p.blockPosition(), SoundEvents.BLAZE_SHOOT, SoundSource.PLAYERS, 0.5f, 1.6f);
            } else if (dir == 0 && ji.jet) jetOff(p, ji);
            return;
        }
        if (kind == 5) {
            // The visor is on only when requested and ExoItems.visor(p) holds.
            boolean on = dir != 0 && ExoItems.visor(p);
            // A visor helmet worn without the jacket loads no entry; its state is only relayed.
            if (!ExoItems.worn(p)) {
                relay(p, ExoNet.M_HUD, on ? 1 : 0, true);
                return;
            }
            Info hi = info(p);
            if (hi.hud != on) {
                hi.hud = on;
                relay(p, ExoNet.M_HUD, on ? 1 : 0, true);
            }
            return;
        }
        // The remaining kinds are movement abilities, refused while riding or spectating.
        if (!ExoItems.worn(p) || p.isPassenger() || p.isSpectator()) return;
        Info in = info(p);
        long now = p.level().getGameTime();

        if (kind == 2) {
            // Leap cooldown is 38 ticks; a refused request still resends status.
            if (in.dead || now - in.lastLeap < 38 || in.power < LEAP_POWER) {
                sendStatus(p, in, true);
                return;
            }
            in.lastLeap = now;
            in.power -= LEAP_POWER;
            relay(p, ExoNet.M_LEAP, 0, false);
            ExoSounds.dodge(p.level(), p.position());
            sendStatus(p, in, true);
            return;
        }
        if (kind == 3) {
            // A dive shares the slide cooldown and sets lastSlide 6 ticks ahead, so the next slide
            // waits 34 ticks; ram() recognises the dive through lastDive >= lastSlide - 6.
            if (in.dead || now - in.lastSlide < 28 || in.power < DIVE_POWER) {
                sendStatus(p, in, true);
                return;
            }
            in.lastSlide = now + 6;
            in.lastDive = now;
            in.power -= DIVE_POWER;
            relay(p, ExoNet.M_DIVE, 0, false);
            ExoSounds.slide(p.level(), p.position());
            sendStatus(p, in, true);
            return;
        }
        if (kind == 0) {
            // Slide cooldown is 28 ticks; dir 1 is relayed as a flag to the clients.
            if (now - in.lastSlide < 28 || in.power < SLIDE_POWER) {
                sendStatus(p, in, true);
                return;
            }
            in.lastSlide = now;
            in.power -= SLIDE_POWER;
            relay(p, ExoNet.M_SLIDE, dir == 1 ? 1 : 0, false);
            ExoSounds.slide(p.level(), p.position());
        } else {
            // Any other kind, including 1, is a dodge with an 18-tick cooldown; the sign of dir
            // picks the side.
            if (now - in.lastDodge < 18 || in.power < DODGE_POWER) {
                sendStatus(p, in, true);
                return;
            }
            in.lastDodge = now;
            in.power -= DODGE_POWER;
            relay(p, ExoNet.M_DODGE, dir >= 0 ? 1 : -1, false);
            ExoSounds.dodge(p.level(), p.position());
        }
        // A successful move clears fall distance so its landing costs nothing.
        p.fallDistance = 0;
        sendStatus(p, in, true);
    }

    // kind: 0 everything, 3 automatic cannon shot, 4 cannon, 5 arms, anything else grenade
    static void onFire(ServerPlayer p, int kind, int targetId) {
        // Spectators cannot fire.
        if (!ExoItems.worn(p) || p.isSpectator()) return;
        Info in = info(p);
        long now = p.level().getGameTime();
        boolean creative = false;

        // No weapon fires during a cell swap.
        if (in.swapUntil >= 0) return;

        boolean autoShot = kind == 3;
        // A client-sent automatic shot becomes a cannon shot only while the mount is raised and
        // rigged.
        if (autoShot) {
            if (!in.raised || !ExoItems.rigged(p)) return;
            kind = 4;
        }
        LivingEntity guided = null;
        // A client target id is used only if it is alive, visible and within 64 blocks.
        if (targetId >= 0 && p.level().getEntity(targetId) instanceof LivingEntity tl
                && tl.isAlive() && p.hasLineOfSight(tl) && p.distanceTo(tl) <= 64) guided = tl;
        // With the mount down, or for a grenade kind: cannon requests are dropped, grenade
        // requests go to fireGrenade, which itself needs the mount raised, and kinds 0 and 5 fire
        // the side -1 forearm rifle alone.
        if ((kind != 0 && kind != 4 && kind != 5) || !in.raised || !ExoItems.rigged(p)) {
            if (kind == 4) return;
            if (kind != 0 && kind != 5) fireGrenade(p, in, now, guided);
            else {
                ExoArms.Rifle rf = ExoArms.rifle(p);
                // gap() - 1 lets a request arriving a tick early through: with a gap of 3, a shot
                // at tick 10 allows the next at tick 12.
                if (now - in.lastRifle < rf.gap() - 1 || in.reloadUntil >= 0) return;
                if (in.mag <= 0) {
                    emptyMsg(p, in, now);
                    return;
                }
                in.lastRifle = now;
                in.mag--;
                Vec3 mz = forearm(p, -1);
                Vec3 dir0 = aim(p, mz, null, false);
                // The first pellet always gets a tracer; extra pellets up to rf.pellets() add
                // tracers only for the first three in total.
                Vec3 end = hitscan(p, mz, dir0, rf.range(), rf.spread(), rf.dmg(), 0.15);
                tracer(p, mz, end, 3);
                for (int k = 1; k < rf.pellets(); k++) {
                    Vec3 pe = hitscan(p, mz, dir0, rf.range(), rf.spread(), rf.dmg(), 0.15);
                    if (k < 3) tracer(p, mz, pe, 3);
                }
                ExoSounds.rifle(p.level(), mz);
                fx(p, 0, end, Vec3.ZERO);
                if (in.mag <= 0 && !creative) autoReload(p, in, now);
            }
            sendStatus(p, in, true);
            return;
        }

        // With the mount raised, kind 0 fires both arms, the grenade and the cannon together, 5
        // fires the arms only, and 4 the cannon only.
        if (kind == 0 || kind == 5) fireArms(p, in, now);
        if (kind == 0) fireGrenade(p, in, now, guided);
        if (kind == 0 || kind == 4) {
            ExoArms.Cannon cg = ExoArms.cannon(p);
            // The cannon fires unless ExoArms.aboveMount reports true, and only once gap, heat,
            // power and any reload allow it.
            if (!ExoArms.aboveMount(p, guided) && now - in.lastCannon >= cg.gap() - 1 && !in.overheated
                    && in.power >= cg.power() && in.reloadUntil < 0) {
                if (in.cmag <= 0 && !creative) emptyMsg(p, in, now);
                else cannon(p, in, now, guided, creative);
            }
        }
        sendStatus(p, in, true);
    }

    /**
     * Fires one round once the mount has swung onto its aim. A changed target id refreshes the
     * wanted direction without moving the mount, and trackT keeps stepAim following the target for
     * 10 ticks. Returns false while not ready or with an empty pod. A shot spends power, adds heat
     * (overheating at 1.0), hitscans from the side -1 shoulder and pushes the player 0.16 backward
     * horizontally.
     */
    private static boolean cannon(ServerPlayer p, Info in, long now, LivingEntity target, boolean creative) {
        if (in.trackId != (target != null ? target.getId() : -1)) {
            in.trackId = target != null ? target.getId() : -1;
            stepAim(p, in, -1);
        }
        in.trackT = now;
        if (!cannonReady(in, now)) return false;
        ExoArms.Cannon cg = ExoArms.cannon(p);
        if (!creative && in.cmag <= 0) { emptyMsg(p, in, now); return false; }
        in.lastCannon = now;
        if (!creative) in.cmag--;
        in.power -= cg.power();
        in.heat += cg.heat();
        // Heat is capped at 1 and locks the cannon for OVERHEAT_TICKS.
        if (in.heat >= 1) {
            in.heat = 1;
            in.overheated = true;
            in.overheatUntil = now + OVERHEAT_TICKS;
            ExoSounds.overheat(p.level(), p.position());
        }
        Vec3 mz = shoulder(p, -1, 0.62, 0.36);
        Vec3 cdir = cannonDir(p, in, mz, target);
        Vec3 end = hitscan(p, mz, cdir, cg.range(), cg.spread(), cg.dmg(), 0.6);
        tracer(p, mz, end, 2);
        ExoSounds.cannon(p.level(), mz);
        fx(p, 1, end, Vec3.ZERO);
        Vec3 kick = cdir.scale(-0.16);
        p.push(kick.x, 0, kick.z);
        // Marks velocity for resync so the recoil push reaches the client.
        p.hurtMarked = true;
        if (in.cmag <= 0 && !creative) autoReload(p, in, now);
        return true;
    }

    /**
     * Closest visible foe in a 64-block box by squared distance; starting at 4096, which is 64
     * squared, also drops box corners farther than 64 blocks.
     */
    private static LivingEntity nearestFoe(ServerPlayer p) {
        LivingEntity best = null;
        double bd = 4096;
        for (LivingEntity le : p.level().getEntitiesOfClass(LivingEntity.class, p.getBoundingBox().inflate(64),
                e -> e != p && SentryTurretBlockEntity.isFoe(e) && canShoot(p, e))) {
            double d = le.distanceToSqr(p);
            if (d < bd && p.hasLineOfSight(le)) {
                bd = d;
                best = le;
            }
        }
        return best;
    }

    /**
     * Relays only on an actual change from on to off.
     */
    private static void jetOff(ServerPlayer p, Info in) {
        if (in.jet) {
            in.jet = false;
            relay(p, ExoNet.M_JET, 0, false);
        }
    }

    public static boolean jetting(ServerPlayer p) {
        Info in = INFOS.get(p.getUUID());
        return in != null && in.jet;
    }

    /**
     * Pulls power from another wearer within 5 blocks, up to what is missing from 3000, rounded
     * down. Players lose real power when ExoConfig.drainPlayers is on; other wearers give
     * DRAIN_SHARE once per UUID. Example: at 1200 power, want is 1800, a non-player gives the full
     * share and the message shows 60 percent.
     */
    private static void drain(ServerPlayer p, Info in, int targetId) {
        Entity e = p.level().getEntity(targetId);
        int want = (int) Math.floor(3000.0 - in.power);
        if (!(e instanceof LivingEntity le) || le == p || !le.isAlive() || !ExoItems.wornBy(le)
                || p.distanceToSqr(le) > DRAIN_REACH_SQ || want <= 0) {
            sendStatus(p, in, true);
            return;
        }
        int got;
        if (le instanceof ServerPlayer op) {
            if (!ExoConfig.drainPlayers) {
                p.displayClientMessage(Component.translatable("vectorbots.exo.drain_off"), true);
                return;
            }
            Info oi = info(op);
            // Never takes more than the other wearer holds, nor below zero.
            got = (int) Math.min(Math.max(0, oi.power), want);
            oi.power -= got;
            sendStatus(op, oi, true);
            if (got > 0) op.displayClientMessage(Component.translatable("vectorbots.exo.drained"), true);
        } else {
            // a non-player wearer can be drained once
            got = DRAINED.contains(le.getUUID()) ? 0 : Math.min(DRAIN_SHARE, want);
            if (got > 0) DRAINED.add(le.getUUID());
        }
        if (got <= 0) {
            p.displayClientMessage(Component.translatable("vectorbots.exo.drain_empty"), true);
            sendStatus(p, in, true);
            return;
        }
        in.power += got;
        if (in.dead) { in.dead = false; relay(p, ExoNet.M_DEAD, 0, true); }
        p.level().playSound(null, p.blockPosition(), SoundEvents.IRON_TRAPDOOR_OPEN, SoundSource.PLAYERS, 0.8f, 0.7f);
        p.level().playSound(null, le.blockPosition(), SoundEvents.BEACON_DEACTIVATE, SoundSource.PLAYERS, 0.5f, 1.4f);
        p.displayClientMessage(Component.translatable("vectorbots.exo.drain_ok", Math.round(100f * got / 3000f)), true);
        lastDrain = got;
        sendStatus(p, in, true);
    }

    /**
     * Latest drain, punch and ram figures; each is written on those events and nothing in this
     * class reads them back.
     */
    public static volatile int lastDrain = -1;
    public static volatile double lastPunchV;
    public static volatile double lastPunchDmg;
    public static volatile double lastPunchVh;
    public static volatile double lastPunchVy;
    /**
     * Bosses take this fixed damage from a ram instead of being finished, and a punch on a boss
     * gets at least this much bonus.
     */
    public static final float BOSS_RAM_DMG = 30F;
    /**
     * Any living entity with this much max health counts as a boss in boss().
     */
    public static final float BOSS_HP = 150F;
    /**
     * Sideways widening of the ram box around the swept player box.
     */
    public static final double RAM_REACH = 0.5;
    public static volatile int ramHits;
    public static volatile double lastRamVh;
    /**
     * Mount yaw limit either side of the body and pitch range in degrees; negative pitch is
     * upward.
     */
    public static final int AIM_YAW = 50;
    public static final int AIM_PITCH_MIN = -30;
    public static final int AIM_PITCH_MAX = 45;
    public static final int DEPLOY_TICKS = 26;
    /**
     * Easing time constants in ticks: each tick closes 1 - exp(-1/tau) of the gap, about 28
     * percent at 3 and 57 percent at 1.2 while firing.
     */
    public static final float AIM_TAU = 3F;
    public static final float AIM_TAU_FIRING = 1.2F;
    /**
     * Largest angle in degrees between mount and wanted direction that still counts as ready.
     */
    public static final float AIM_TOL = 5F;
    public static final int FIRING_TICKS = 12;

    /**
     * Arms a slide punch when the wearer attacks within 34 ticks after a slide that has not
     * punched yet, with PUNCH_POWER available. Speed is the best of three samples capped at 0.6,
     * and the bonus is PUNCH_PER_SPEED times that, raised to BOSS_RAM_DMG on bosses: v 0.3 adds
     * 7.2. Push direction is last movement, or the facing yaw when nearly still.
     */
    private static void prePunch(ServerPlayer p, LivingEntity target) {
        if (!ExoItems.worn(p) || p.isSpectator()) return;
        Info in = info(p);
        long now = p.level().getGameTime();
        // A pending punchTarget means postPunch has not yet run for the previous hit.
        if (in.punchTarget >= 0 || in.punchedSlide == in.lastSlide || now - in.lastSlide > SLIDE_TICKS + PUNCH_AFTER) return;
        if (in.power < PUNCH_POWER) return;
        double v = Math.min(0.6, Math.max(in.speed, Math.max(in.spd1, in.spd2)));
        if (v < PUNCH_MIN_SPEED) return;
        AttributeInstance a = p.getAttribute(Attributes.ATTACK_DAMAGE);
        if (a == null) return;
        // An attribute rejects a second modifier with the same id, so any leftover bonus is
        // removed first.
        if (a.hasModifier(PUNCH_ID)) a.removeModifier(PUNCH_ID);
        double add = PUNCH_PER_SPEED * v;
        if (foe(target) && boss(target)) add = Math.max(add, BOSS_RAM_DMG);
        a.addTransientModifier(new AttributeModifier(PUNCH_ID, add, AttributeModifier.Operation.ADD_VALUE));
        double h = Math.hypot(in.mvx, in.mvz);
        in.punchDx = h > 1e-4 ? in.mvx / h : -Math.sin(Math.toRadians(p.getYRot()));
        in.punchDz = h > 1e-4 ? in.mvz / h : Math.cos(Math.toRadians(p.getYRot()));
        in.punchTarget = target.getId();
        in.punchV = v;
        in.punchHp = target.getHealth();

        in.punchedSlide = in.lastSlide;
    }

    /**
     * Runs one tick after prePunch. The bonus is removed, and if the target lost health or is
     * dying, PUNCH_POWER is charged, ordinary living foes are finished, the target joins the
     * rammed set so the same slide's ram skips it, a guard window opens and the target is
     * launched.
     */
    private static void postPunch(ServerPlayer p, Info in) {
        if (in.punchTarget < 0) return;
        AttributeInstance a = p.getAttribute(Attributes.ATTACK_DAMAGE);
        if (a != null && a.hasModifier(PUNCH_ID)) a.removeModifier(PUNCH_ID);
        int id = in.punchTarget;
        in.punchTarget = -1;
        if (!(p.level().getEntity(id) instanceof LivingEntity le) || !(p.level() instanceof ServerLevel)) return;

        float lost = in.punchHp - le.getHealth();
        // A blocked or missed attack costs nothing and launches nothing.
        if (lost <= 0 && !le.isDeadOrDying()) return;
        in.power = Math.max(0, in.power - PUNCH_POWER);
        if (foe(le) && !boss(le) && le.isAlive()) lost += finish(p, le);
        in.rammed.add(le.getId());
        in.guardUntil = p.level().getGameTime() + GUARD_AFTER;
        launch(p, in, le, in.punchDx, in.punchDz, in.punchV, lost);
    }

    /**
     * Knockback scaled by speed: k = v / 0.55, capped at 1.1 in both terms, times (1 - knockback
     * resistance) clamped to 0..1. Horizontal speed is 0.3 + 0.6k and upward at least 0.22 +
     * 0.13k, keeping a larger existing upward speed. Example: v 0.55 and no resistance give 0.9
     * sideways and 0.35 up.
     */
    private static void launch(ServerPlayer p, Info in, LivingEntity le, double dx, double dz, double v, float lost) {
        if (!(p.level() instanceof ServerLevel sw)) return;
        double k = v / FULL_SLIDE_SPEED;
        double res = Mth.clamp(1.0 - le.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE), 0.0, 1.0);
        double hv = (0.3 + 0.6 * Math.min(k, 1.1)) * res;
        le.setDeltaMovement(dx * hv, Math.max(le.getDeltaMovement().y, (0.22 + 0.13 * Math.min(k, 1.1)) * res),
                dz * hv);
        // Forces a velocity resync so the client sees the launch.
        le.hurtMarked = true;
        lastPunchV = v;
        lastPunchDmg = lost;
        lastPunchVh = Math.hypot(le.getDeltaMovement().x, le.getDeltaMovement().z);
        lastPunchVy = le.getDeltaMovement().y;
        Vec3 at = le.position().add(0, le.getBbHeight() * 0.55, 0);
        fx(p, 8, at, new Vec3(dx, 0, dz).scale(14));
        // Dust from the block under the target, skipped over air.
        BlockState ground = sw.getBlockState(le.blockPosition().below());
        if (!ground.isAir())
            sw.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, ground), le.getX(), le.getY() + 0.1,
                    le.getZ(), 18, 0.5, 0.1, 0.5, 0.2);
        ExoSounds.punch(sw, at, (float) k);
        fx(p, 4, at, new Vec3(v, lost, 0));
        sendStatus(p, in, true);
    }

    /**
     * The listed boss types, or any entity with max health of BOSS_HP or more.
     */
    static boolean boss(LivingEntity le) {
        return le instanceof WitherBoss
                || le instanceof EnderDragon
                || le instanceof Warden
                || le instanceof ElderGuardian
                || le.getMaxHealth() >= BOSS_HP;
    }

    /**
     * Enemies only, excluding tamed animals and players.
     */
    static boolean foe(LivingEntity le) {
        if (!(le instanceof Enemy)) return false;
        if (le instanceof TamableAnimal t && t.isTame()) return false;
        return !(le instanceof Player);
    }

    // Deals overwhelming damage so that ordinary foes die outright.
    private static float finish(ServerPlayer p, LivingEntity le) {
        // Hits for at least 1000, or 20 times max health plus absorption if larger; returns health
        // actually removed, 0 if the hit was blocked.
        float before = le.getHealth();
        le.hurt(p.damageSources().playerAttack(p),
                Math.max(1000, (le.getMaxHealth() + le.getAbsorptionAmount()) * 20));
        return Math.max(0, before - le.getHealth());
    }

    /**
     * Contact hits while fast during a slide (22 ticks), an airborne dive (40 ticks), or a dodge
     * (10 ticks). Foes in the player box swept along last tick's movement and widened by RAM_REACH
     * are hit once per slide or dodge. Bosses take BOSS_RAM_DMG, others are finished, and any that
     * lose health or die are launched.
     */
    private static void ram(ServerPlayer p, Info in, long now) {
        long sS = now - in.lastSlide;
        boolean sliding = sS >= 0 && sS <= 22;
        // lastDive >= lastSlide - 6 holds only while the latest slide mark is the dive's own,
        // which set lastSlide to lastDive + 6.
        boolean diving = now - in.lastDive <= 40 && !p.onGround() && in.lastDive >= in.lastSlide - 6;
        boolean dodging = now - in.lastDodge >= 0 && now - in.lastDodge <= 10;
        if ((!sliding && !diving && !dodging) || in.speed < PUNCH_MIN_SPEED || p.isSpectator()
                || !(p.level() instanceof ServerLevel sw)) return;
        // The newer of lastSlide and lastDodge identifies the move; a new move clears the set so
        // targets can be rammed again.
        long mark = Math.max(in.lastSlide, in.lastDodge);
        if (in.rammedSlide != mark) {
            in.rammedSlide = mark;
            in.rammed.clear();
        }
        double h = Math.hypot(in.mvx, in.mvz);
        if (h < 1e-4) return;
        double dx = in.mvx / h;
        double dz = in.mvz / h;
        AABB box = p.getBoundingBox().expandTowards(in.mvx, 0, in.mvz).inflate(RAM_REACH, 0.2, RAM_REACH);
        double v = Math.min(0.6, Math.max(in.speed, Math.max(in.spd1, in.spd2)));
        for (LivingEntity le : sw.getEntitiesOfClass(LivingEntity.class, box,
                e -> e != p && e.isAlive() && foe(e) && !in.rammed.contains(e.getId()))) {
            in.rammed.add(le.getId());
            float hp = le.getHealth();
            if (boss(le)) le.hurt(p.damageSources().playerAttack(p), BOSS_RAM_DMG);
            else finish(p, le);
            float lost = Math.max(0, hp - le.getHealth());
            // Unhurt living targets are not launched but stay in the set for this move.
            if (lost <= 0 && le.isAlive()) continue;
            in.guardUntil = now + GUARD_AFTER;
            launch(p, in, le, dx, dz, v, lost);
            ramHits++;
            lastRamVh = Math.hypot(le.getDeltaMovement().x, le.getDeltaMovement().z);
        }
    }

    /**
     * Starts a RELOAD-tick reload; the transfer happens in finishReload when tick() reaches the
     * deadline. A dead suit or one at 750 power or less takes a charged cell instead if one
     * exists. A reload starts only if something is below capacity with supply to fill it: clips
     * for arm or pod, grenade items for the launcher.
     */
    public static void onReload(ServerPlayer p) {
        if (!ExoItems.worn(p) || p.isSpectator()) return;
        Info in = info(p);
        long now = p.level().getGameTime();
        boolean creative = false;
        if (in.swapUntil >= 0 || in.reloadUntil >= 0) return;
        // a dead or low jacket takes a fresh cell before any reload
        if ((in.dead || in.power <= 750) && swapCell(p, in, now)) {
            sendStatus(p, in, true);
            return;
        }
        boolean rig = ExoItems.rigged(p);
        boolean wantArm = in.mag < MAG;
        boolean wantPod = rig && in.cmag < CANNON_MAG;
        boolean wantGl = rig && in.gl < GL_MAX && (creative || ExoItems.count(p, ExoItems.EXO_GRENADE) > 0);
        if (((wantArm || wantPod) && (creative || ExoItems.clips(p) > 0)) || wantGl) {
            in.reloadUntil = now + RELOAD;
            ExoSounds.reload(p.level(), p.position(), true);
            sendStatus(p, in, true);
        }
    }

    /**
     * Arm: a clip replaces the magazine and rounds still loaded are handed back. Pod: a second
     * clip is split into shots of CANNON_ROUNDS up to CANNON_MAG, refunding leftovers and the old
     * pod load as rounds; a 40-round clip with 2 shots loaded gives 10 shots and refunds 40 - 30 +
     * 6 = 16. The launcher tops up from grenade items.
     */
    private static void finishReload(ServerPlayer p, Info in, boolean creative) {
        boolean any = false;
        if (in.mag < MAG) {
            if (creative) {
                in.mag = MAG;
                any = true;
            } else {
                int n = ExoItems.takeClip(p);
                if (n > 0) {
                    if (in.mag > 0) ExoItems.giveRounds(p, in.mag);
                    in.mag = n;
                    any = true;
                }
            }
        }
        if (ExoItems.rigged(p) && in.cmag < CANNON_MAG) {
            if (creative) {
                in.cmag = CANNON_MAG;
                any = true;
            } else {
                int n = ExoItems.takeClip(p);
                if (n > 0) {
                    // each cannon shot uses three rounds; leftovers and the old pod load go back
                    int shots = Math.min(CANNON_MAG, n / CANNON_ROUNDS);
                    int rest = n - shots * CANNON_ROUNDS + in.cmag * CANNON_ROUNDS;
                    if (rest > 0) ExoItems.giveRounds(p, rest);
                    in.cmag = shots;
                    any = true;
                }
            }
        }
        if (ExoItems.rigged(p) && in.gl < GL_MAX) {
            // take() may return less than requested, so gl only grows by what was found.
            int got = creative ? GL_MAX - in.gl : take(p, ExoItems.EXO_GRENADE, GL_MAX - in.gl);
            in.gl += got;
            any |= got > 0;
        }
        if (any) ExoSounds.reload(p.level(), p.position(), false);
        sendStatus(p, in, true);
    }

    /**
     * The dry-fire click plays at most once per 20 ticks; the auto-reload attempt runs on every
     * call.
     */
    private static void emptyMsg(ServerPlayer p, Info in, long now) {
        if (now - in.lastEmptyMsg > 20) {
            in.lastEmptyMsg = now;
            p.level().playSound(null, p.blockPosition(), SoundEvents.DISPENSER_FAIL, SoundSource.PLAYERS, 0.5f, 1.6f);
        }
        autoReload(p, in, now);
    }

    /**
     * Starts a reload only when the arm is empty, or the raised rigged pod is empty, and clips
     * exist; mid-swap, mid-reload and dead suits are left alone.
     */
    private static void autoReload(ServerPlayer p, Info in, long now) {
        if (in.swapUntil >= 0 || in.reloadUntil >= 0 || in.dead) return;
        boolean creative = false;
        boolean armEmpty = in.mag <= 0;
        boolean podEmpty = in.raised && ExoItems.rigged(p) && in.cmag <= 0;
        if ((armEmpty || podEmpty) && (creative || ExoItems.clips(p) > 0)) {
            in.reloadUntil = now + RELOAD;
            ExoSounds.reload(p.level(), p.position(), true);
            sendStatus(p, in, true);
        }
    }

    /**
     * Horizontal unit vector the body faces, in Minecraft's yaw convention where 0 faces +z.
     */
    private static Vec3 fwd(LivingEntity p) {
        double y = Math.toRadians(p.yBodyRot);
        return new Vec3(-Math.sin(y), 0, Math.cos(y));
    }

    /**
     * Unit vector to the body's right: at yaw 0 facing +z it is -x.
     */
    private static Vec3 right(LivingEntity p) {
        double y = Math.toRadians(p.yBodyRot);
        return new Vec3(-Math.cos(y), 0, -Math.sin(y));
    }

    /**
     * Point 1.54 + up above the feet, 0.45 ahead and out to one side; side -1 lands on the right,
     * side 1 on the left.
     */
    static Vec3 shoulder(LivingEntity p, int side, double out, double up) {
        return p.position().add(0, 1.9 + up - 0.36, 0).add(right(p).scale(-side * out)).add(fwd(p).scale(0.45));
    }

    /**
     * Muzzle 0.44 to the side (side -1 is right), 0.32 below and 1.2 ahead of the eye, along the
     * view frame so it follows pitch.
     */
    private static Vec3 forearm(Player p, int side) {
        Vec3[] f = lookFrame(p);
        return p.getEyePosition().add(f[0].scale(-side * 0.44)).add(f[1].scale(-0.32)).add(f[2].scale(1.2));
    }

    // right, up and look vectors of the player's view
    private static Vec3[] lookFrame(Player p) {
        Vec3 look = p.getViewVector(1.0F);
        Vec3 r = look.cross(new Vec3(0, 1, 0));
        // Looking straight up or down makes the cross product vanish, so the body's right vector
        // is used instead.
        r = r.lengthSqr() < 1e-4 ? right(p) : r.normalize();
        Vec3 up = r.cross(look).normalize();
        return new Vec3[]{r, up, look};
    }

    /**
     * Uses info(), so calling it for a non-wearer creates an entry that tick() drops again on the
     * next tick.
     */
    public static String aimDebug(ServerPlayer p) {
        Info in = info(p);
        long now = p.level().getGameTime();
        return String.format(Locale.ROOT, "aim=%.1f/%.1f want=%.1f/%.1f body=%.1f head=%.1f ready=%s raisedFor=%d",
                in.aimYaw, in.aimPitch, in.wantYaw, in.wantPitch, p.yBodyRot, p.getYHeadRot(),
                cannonReady(in, now), now - in.raisedAt);
    }

    // returns clamped mount yaw and pitch, then the unclamped wanted yaw and pitch
    public static float[] aimWant(Vec3 from, Vec3 tgt, float headYaw, float pitch, float bodyYaw) {
        // Without a target the wanted direction is simply head yaw and view pitch.
        float wy = headYaw;
        float wp = pitch;
        if (tgt != null) {
            Vec3 d = tgt.subtract(from);
            // atan2(-dx, dz) gives Minecraft yaw, and pitch comes out negative when the target is
            // above.
            wy = (float) Math.toDegrees(Math.atan2(-d.x, d.z));
            wp = (float) -Math.toDegrees(Math.atan2(d.y, Math.hypot(d.x, d.z)));
        }
        // Yaw relative to the body, wrapped to -180..180, then clamped to the mount limits: a
        // target 70 degrees off gives mount yaw 50 and wanted 70.
        float raw = Mth.wrapDegrees(wy - bodyYaw);
        return new float[]{Mth.clamp(raw, -AIM_YAW, AIM_YAW), Mth.clamp(wp, AIM_PITCH_MIN, AIM_PITCH_MAX), raw, wp};
    }

    public static float aimStep(float dt, boolean firing) {
        // Exponential easing factor for a step of dt ticks, using the faster constant while
        // firing.
        return 1.0F - (float) Math.exp(-dt / (firing ? AIM_TAU_FIRING : AIM_TAU));
    }

    /**
     * Compares full 3D directions, not yaw and pitch separately: mount 48/10 against want 50/10 is
     * about 2 degrees apart and counts as ready.
     */
    public static boolean mountReady(float aimYaw, float aimPitch, float rawYaw, float rawPitch, boolean deployed) {
        if (!deployed) return false;
        Vec3 a = Vec3.directionFromRotation(aimPitch, aimYaw);
        Vec3 w = Vec3.directionFromRotation(rawPitch, rawYaw);
        return Math.toDegrees(Math.acos(Mth.clamp(a.dot(w), -1.0, 1.0))) <= AIM_TOL;
    }

    private static boolean cannonReady(Info in, long now) {
        // Deployed means raised for 27 ticks, 34 or more since a leap and 40 or more since a dive.
        boolean deployed = in.raised && now - in.raisedAt >= 27
                && now - in.lastLeap >= 34
                && now - in.lastDive >= 40;
        return mountReady(in.aimYaw, in.aimPitch, in.wantYaw, in.wantPitch, deployed);
    }

    // a negative now only refreshes the wanted direction without moving the mount
    private static void stepAim(ServerPlayer p, Info in, long now) {
        // The tracked target counts only if cannon() refreshed trackT in the last 10 ticks and it
        // is still alive.
        long t = p.level().getGameTime();
        Vec3 tgt = null;
        if (in.trackId >= 0 && t - in.trackT <= 10
                && p.level().getEntity(in.trackId) instanceof LivingEntity le && le.isAlive())
            tgt = le.getBoundingBox().getCenter();
        float[] w = aimWant(p.position().add(0, 1.9, 0), tgt,
                p.getYHeadRot(), p.getXRot(), p.yBodyRot);
        in.wantYaw = w[2];
        in.wantPitch = w[3];
        if (now < 0) return;
        // Faster easing for FIRING_TICKS after a cannon shot; swinging from 0 to 50 yaw at rest
        // moves about 14 degrees on the first tick.
        float a = aimStep(1.0F, t - in.lastCannon < FIRING_TICKS);
        in.aimYaw += (w[0] - in.aimYaw) * a;
        in.aimPitch += (w[1] - in.aimPitch) * a;
    }

    /**
     * Shoots along the mount unless the wanted direction, toward the target's centre from the
     * muzzle or else the crosshair aim, is within 10 degrees of it, in which case it snaps to the
     * wanted line.
     */
    private static Vec3 cannonDir(ServerPlayer p, Info in, Vec3 mz, LivingEntity target) {
        Vec3 mount = Vec3.directionFromRotation(in.aimPitch, p.yBodyRot + in.aimYaw);
        LivingEntity t = target;
        if (t == null && in.trackId >= 0 && p.level().getEntity(in.trackId) instanceof LivingEntity le && le.isAlive())
            t = le;
        Vec3 want = t != null ? t.getBoundingBox().getCenter().subtract(mz).normalize() : aim(p, mz, null, false);
        double off = Math.toDegrees(Math.acos(Mth.clamp(mount.dot(want), -1.0, 1.0)));
        return off <= 10 ? want : mount;
    }

    /**
     * Needs the mount raised and rigged, a grenade loaded, the gap passed, GRENADE_POWER and no
     * reload. The aim keeps its heading and gains SHELL_LIFT_DEG of elevation before scaling to
     * SHELL_SPEED; a guided target steers the aim only inside ExoMods.cone(p) of the body.
     */
    private static void fireGrenade(ServerPlayer p, Info in, long now, LivingEntity target) {
        if (!in.raised || !ExoItems.rigged(p) || in.gl <= 0 || now - in.lastGl < GRENADE_GAP - 1
                || in.power < GRENADE_POWER || in.reloadUntil >= 0) return;
        in.lastGl = now;
        in.gl--;
        in.power -= GRENADE_POWER;
        Vec3 mz = shoulder(p, 1, 0.62, 0.4);
        Vec3 dir = aim(p, mz, target, true);
        // This yaw is the math angle atan2(z, x), not Minecraft yaw, and the velocity below is
        // rebuilt in the same convention.
        double yaw = Math.atan2(dir.z, dir.x);
        double pitch = Math.asin(Mth.clamp(dir.y, -1.0, 1.0)) + Math.toRadians(SHELL_LIFT_DEG);
        Vec3 v = new Vec3(Math.cos(yaw) * Math.cos(pitch), Math.sin(pitch), Math.sin(yaw) * Math.cos(pitch))
                .scale(SHELL_SPEED);
        if (p.level() instanceof ServerLevel sw) SHELLS.add(new Shell(sw, p, mz, v));
        ExoSounds.rocket(p.level(), mz);
        fx(p, 2, mz, v);
    }

    /**
     * Fires side -1 with the upgraded rifle and side 1 with RIFLE_BASE, one round each under one
     * gap check; if the magazine runs dry before the second side, the click and reload run
     * instead. Effect kinds 0 and 5 tell the two sides apart.
     */
    private static void fireArms(ServerPlayer p, Info in, long now) {
        ExoArms.Rifle rf = ExoArms.rifle(p);
        if (in.reloadUntil >= 0 || now - in.lastRifle < rf.gap() - 1) return;
        for (int side = -1; side <= 1; side += 2) {
            if (in.mag <= 0) {
                emptyMsg(p, in, now);
                break;
            }
            ExoArms.Rifle r = side < 0 ? rf : ExoArms.RIFLE_BASE;
            in.lastRifle = now;
            in.mag--;
            Vec3 mz = forearm(p, side);
            Vec3 dir0 = aim(p, mz, null, false);
            Vec3 end = hitscan(p, mz, dir0, r.range(), r.spread(), r.dmg(), 0.15);
            tracer(p, mz, end, 3);
            for (int k = 1; k < r.pellets(); k++) {
                Vec3 pe = hitscan(p, mz, dir0, r.range(), r.spread(), r.dmg(), 0.15);
                if (k < 3) tracer(p, mz, pe, 3);
            }
            ExoSounds.rifle(p.level(), mz);
            fx(p, side < 0 ? 0 : 5, end, Vec3.ZERO);
        }
        if (in.mag <= 0) autoReload(p, in, now);
    }

    /**
     * Direction from a muzzle to the aimed point. With track and a target within ExoMods.cone(p)
     * degrees of the body yaw, it points straight at the target's centre. Otherwise it follows the
     * view ray up to 64 blocks to the first block or shootable entity, so offset muzzles converge
     * on the crosshair; a point almost at the muzzle falls back to the look vector.
     */
    private static Vec3 aim(ServerPlayer p, Vec3 from, LivingEntity target, boolean track) {
        if (track && target != null) {
            Vec3 want = target.getBoundingBox().getCenter().subtract(from);
            double rel = Mth.wrapDegrees(Math.toDegrees(Math.atan2(-want.x, want.z)) - p.yBodyRot);
            if (Math.abs(rel) <= ExoMods.cone(p)) return want.normalize();
        }
        Vec3 eye = p.getEyePosition();
        Vec3 look = p.getViewVector(1.0F);
        Vec3 far = eye.add(look.scale(64));
        BlockHitResult bh = p.level().clip(new ClipContext(eye, far, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
        Vec3 end = bh.getType() == HitResult.Type.MISS ? far : bh.getLocation();
        EntityHitResult eh = ProjectileUtil.getEntityHitResult(p, eye, end, new AABB(eye, end).inflate(1.0),
                e -> canShoot(p, e), eye.distanceToSqr(end));
        if (eh != null) end = eh.getLocation();
        Vec3 d = end.subtract(from);
        return d.lengthSqr() < 1e-4 ? look : d.normalize();
    }

    /**
     * Excludes dead, non-pickable and spectating entities, the shooter, the shooter's tamed
     * animals, villagers, player-built iron golems, and players the shooter may not harm.
     */
    private static boolean canShoot(ServerPlayer p, Entity e) {
        if (!(e instanceof LivingEntity le) || !le.isAlive() || e == p || e.isSpectator() || !e.isPickable()) return false;
        if (le instanceof TamableAnimal t && t.isOwnedBy(p)) return false;
        if (le instanceof AbstractVillager || (le instanceof IronGolem g && g.isPlayerCreated())) return false;
        return !(le instanceof Player op) || p.canHarmPlayer(op);
    }

    /**
     * Gaussian noise per axis with deviation half the spread in radians, then renormalised: 1.2
     * degrees gives about 0.0105 per axis on a unit vector.
     */
    private static Vec3 spread(Vec3 d, double deg, RandomSource r) {
        double s = Math.toRadians(deg);
        Vec3 v = d.add(r.nextGaussian() * s * 0.5, r.nextGaussian() * s * 0.5, r.nextGaussian() * s * 0.5);
        return v.normalize();
    }

    private static DamageSource source(ServerPlayer p) {
        // A new AUTOCANNON source with the player as both direct and causing entity.
        return new DamageSource(p.level().registryAccess().registryOrThrow(Registries.DAMAGE_TYPE)
                .getHolderOrThrow(AUTOCANNON), p, p);
    }

    private static Vec3 hitscan(ServerPlayer p, Vec3 from, Vec3 dir, double range, double spreadDeg, float dmg) {
        return hitscan(p, from, dir, range, spreadDeg, dmg, 0);
    }

    /**
     * One spread ray, cut at the first solid block; the nearest shootable entity on the remaining
     * segment takes dmg with invulnerability frames cleared, so pellets and rapid shots all land,
     * plus optional knockback. Returns the end point for the tracer.
     */
    private static Vec3 hitscan(ServerPlayer p, Vec3 from, Vec3 dir, double range, double spreadDeg, float dmg,
            double push) {
        Level w = p.level();
        Vec3 d = spread(dir, spreadDeg, p.getRandom());
        Vec3 to = from.add(d.scale(range));
        BlockHitResult bh = w.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
        Vec3 end = bh.getType() == HitResult.Type.MISS ? to : bh.getLocation();
        EntityHitResult eh = ProjectileUtil.getEntityHitResult(p, from, end, new AABB(from, end).inflate(1.0),
                e -> canShoot(p, e), from.distanceToSqr(end));
        if (!(w instanceof ServerLevel)) return end;
        if (eh != null && eh.getEntity() instanceof LivingEntity le) {
            end = eh.getLocation();
            le.hurt(source(p), dmg);
            le.invulnerableTime = 0;
            if (push > 0 && le.isAlive()) le.knockback(push, -d.x, -d.z);
            // Impact effect strength from damage, clamped 4 to 14: 5.5 damage gives 3 + 3 = 6.
            fx(p, 8, end, d.scale(Mth.clamp(3 + (int) (dmg * 0.6F), 4, 14)));
        } else if (bh.getType() == HitResult.Type.BLOCK) {
            fx(p, 8, end, d.scale(4));
        }
        return end;
    }

    // spawns a harmless visual round and the muzzle effect
    private static void tracer(ServerPlayer p, Vec3 from, Vec3 end, int flame) {
        // Segments under 0.3 blocks get no round; the round flies at 12 per tick with no
        // inaccuracy and zero damage, and flame 2 selects effect 7, anything else 6.
        if (!(p.level() instanceof ServerLevel sw)) return;
        Vec3 d = end.subtract(from);
        double len = d.length();
        if (len < 0.3) return;
        Vec3 dir = d.scale(1.0 / len);
        AutocannonRoundEntity round = new AutocannonRoundEntity(sw, from.x, from.y, from.z);
        round.visualOnly = true;
        round.setOwner(p);
        round.shoot(dir.x, dir.y, dir.z, 12.0F, 0.0F);
        round.setBaseDamage(0.0);
        sw.addFreshEntity(round);
        fx(p, flame == 2 ? 7 : 6, from, dir);
    }

    /**
     * Steps each shell once: a ray from pos to pos + vel against blocks, then entities within 0.3
     * of it. A miss moves the shell and applies drag then gravity; a hit damages a struck living
     * entity with GRENADE_DMG, bursts and removes the shell. Shells over 80 ticks old or with a
     * removed owner vanish without bursting.
     */
    private static void tickShells() {
        Iterator<Shell> it = SHELLS.iterator();
        while (it.hasNext()) {
            Shell s = it.next();
            s.age++;
            if (s.owner.isRemoved() || s.age > 80) {
                it.remove();
                continue;
            }
            Vec3 next = s.pos.add(s.vel);
            BlockHitResult bh = s.w.clip(new ClipContext(s.pos, next, ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, s.owner));
            Vec3 end = bh.getType() == HitResult.Type.MISS ? next : bh.getLocation();
            EntityHitResult eh = ProjectileUtil.getEntityHitResult(s.w, s.owner, s.pos, end,
                    new AABB(s.pos, end).inflate(0.3), e -> canShoot(s.owner, e));
            if (eh == null && bh.getType() == HitResult.Type.MISS) {
                s.pos = next;
                s.vel = s.vel.scale(SHELL_DRAG).add(0, -SHELL_G, 0);
                continue;
            }
            Vec3 at = eh != null ? eh.getLocation() : end;
            if (eh != null && eh.getEntity() instanceof LivingEntity le) le.hurt(source(s.owner), GRENADE_DMG);
            burst(s, at, eh == null ? null : eh.getEntity());
            it.remove();
        }
    }

    /**
     * Splash on foes near the impact, skipping the entity hit directly: BLAST_DMG falls linearly
     * to half at BLAST_R and stays there, cut off beyond 2.5 blocks; 1 block away takes 3.
     */
    private static void burst(Shell s, Vec3 at, Entity direct) {
        for (LivingEntity le : s.w.getEntitiesOfClass(LivingEntity.class, new AABB(at, at).inflate(BLAST_R),
                e -> e != direct && e.isAlive() && SentryTurretBlockEntity.isFoe(e))) {
            double d = Math.sqrt(le.distanceToSqr(at));
            if (d <= 2.5)
                le.hurt(source(s.owner), (float) (BLAST_DMG * (1.0 - 0.5 * Math.min(1.0, d / BLAST_R))));
        }
        s.w.playSound(null, at.x, at.y, at.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.BLOCKS, 1.8f, 0.8f);
        fx(s.owner, 3, at, Vec3.ZERO);
    }

    /**
     * self decides whether the acting player also gets the packet; tracking players always do.
     */
    private static void send(ServerPlayer p, CustomPacketPayload pk, boolean self) {
        if (self) ServerPlayNetworking.send(p, pk);
        for (ServerPlayer o : PlayerLookup.tracking(p))
            if (o != p) ServerPlayNetworking.send(o, pk);
    }

    private static void relay(ServerPlayer p, int kind, int arg, boolean self) {
        send(p, new ExoNet.MotionS2C(p.getId(), kind, arg), self);
    }

    /**
     * Effects always go to the acting player as well as trackers.
     */
    private static void fx(ServerPlayer p, int kind, Vec3 at, Vec3 v) {
        send(p, new ExoNet.FxS2C(p.getId(), kind, (float) at.x, (float) at.y, (float) at.z, (float) v.x, (float) v.y,
                (float) v.z), true);
    }

    // unchanged status is still resent once a second
    private static void sendStatus(ServerPlayer p, Info in, boolean force) {
        // Heat is sent in thousandths; flag bits are 1 raised, 2 overheated, 4 reloading, 8
        // swapping, 16 dead; grenades fill the low byte with cannon shots shifted 8 bits up, so 16
        // and 10 pack to 2576.
        int pw = (int) Math.round(Math.max(0, in.power));
        int ht = (int) Math.round(in.heat * 1000);
        int fl = (in.raised ? 1 : 0) | (in.overheated ? 2 : 0) | (in.reloadUntil >= 0 ? 4 : 0)
                | (in.swapUntil >= 0 ? 8 : 0) | (in.dead ? 16 : 0);
        int glc = in.gl | in.cmag << 8;
        // Heat shifts below 10 thousandths count as unchanged.
        boolean same = pw == in.sentPower && Math.abs(ht - in.sentHeat) < 10 && fl == in.sentFlags
                && in.mag == in.sentMag && glc == in.sentGl;
        // Unforced sends are skipped when nothing changed, except on ticks where game time is a
        // multiple of 20.
        if (!force && same && p.level().getGameTime() % 20 != 0) return;
        in.sentPower = pw;
        in.sentHeat = ht;
        in.sentFlags = fl;
        in.sentMag = in.mag;
        in.sentGl = glc;
        ServerPlayNetworking.send(p, new ExoNet.StatusS2C(pw, ht, fl, in.mag, glc));
    }

    public static int[] debug(ServerPlayer p) {
        // Reads without creating an entry, returning all -1 when none exists.
        Info in = INFOS.get(p.getUUID());
        return in == null ? new int[]{-1, -1, -1, -1, -1}
                : new int[]{in.mag, in.cmag, in.gl, (int) in.power, in.dead ? 1 : 0};
    }

    /** Full arm magazine, cannon pod and launcher, and full power (for scripted photos). */
    public static void debugFill(ServerPlayer p) {
        // info() first so the entry exists; setPower then clears dead, saves and pushes status.
        Info in = info(p);
        in.mag = MAG;
        in.cmag = CANNON_MAG;
        in.gl = GL_MAX;
        setPower(p, 3000);
    }

    /**
     * Clamps to 0..3000, revives a dead suit if power is now positive, and forces both the save
     * and the status send.
     */
    public static void setPower(ServerPlayer p, int v) {
        Info in = info(p);
        in.power = Math.max(0, Math.min(3000, v));
        if (in.dead && in.power > 0) { in.dead = false; relay(p, ExoNet.M_DEAD, 0, true); }
        save(p, in, true);
        sendStatus(p, in, true);
    }
}
