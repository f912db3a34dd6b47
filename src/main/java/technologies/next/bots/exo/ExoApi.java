package technologies.next.bots.exo;

import java.util.List;

import net.fabricmc.fabric.api.networking.v1.PlayerLookup;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import technologies.next.bots.AutocannonRoundEntity;

/**
 * Public hooks for dressing any {@link net.minecraft.world.entity.LivingEntity} in the exo suit,
 * fitting modules and sending the weapon effects to tracking clients.
 */
public final class ExoApi {

    /** API version. */
    public static final int VERSION = 2;

    private ExoApi() {
    }

    /**
     * Full outfit: the exo suit plus optional rig and helmet, defined in one call. The jacket is
     * returned so the caller can still stamp further components on it.
     */
    public static ItemStack dress(LivingEntity e, boolean rig, boolean helmet) {
        // Any other item in the chest slot is overwritten by the new jacket; this method neither
        // drops nor returns it.
        ItemStack j = e.getItemBySlot(EquipmentSlot.CHEST);
        if (!j.is(ExoItems.COMBAT_JACKET)) {
            j = new ItemStack(ExoItems.COMBAT_JACKET);
            e.setItemSlot(EquipmentSlot.CHEST, j);
        }
        // Removing the rig when rig is false lets a second dress call strip a rig fitted earlier.
        if (rig) j.set(ExoItems.RIG, true); else j.remove(ExoItems.RIG);
        // A helmet is only added to an empty head slot, so existing headgear is kept.
        if (helmet && e.getItemBySlot(EquipmentSlot.HEAD).isEmpty())
            e.setItemSlot(EquipmentSlot.HEAD, new ItemStack(ExoItems.UDF_HELMET));
        return j;
    }


    /**
     * Fit a named module onto an exo-dressed mob. Module names are the {@link ExoMods.Mod#name}
     * values. Fitting another module in the same slot replaces it. Returns false (fits nothing)
     * on the client, when the mob is not wearing the exo suit or the name matches no module.
     */
    public static boolean fit(LivingEntity e, String module) {
        if (e == null || e.level().isClientSide() || !ExoItems.wornBy(e)) return false;
        for (ExoMods.Mod m : ExoMods.Mod.values()) {
            if (m.name.equals(module)) {
                ItemStack j = e.getItemBySlot(EquipmentSlot.CHEST);
                // Works on a copy of the fitted ids and writes the whole list back with
                // ExoMods.set.
                var l = new java.util.ArrayList<>(ExoMods.ids(j));
                // Drops every module sharing the new one's slot, so each slot holds at most one
                // module; ids that match no module are kept.
                l.removeIf(id -> ExoMods.Mod.of(id) != null && ExoMods.Mod.of(id).slot == m.slot);
                l.add(m.id());
                ExoMods.set(j, l);
                e.setItemSlot(EquipmentSlot.CHEST, j);
                return true;
            }
        }
        return false;
    }

    /** Names of the modules currently fitted on an exo mob (empty when not wearing the suit). */
    public static List<String> modules(LivingEntity e) {
        List<String> out = new java.util.ArrayList<>();
        if (e == null || !ExoItems.wornBy(e)) return out;
        for (int id : ExoMods.ids(e.getItemBySlot(EquipmentSlot.CHEST))) {
            var m = ExoMods.Mod.of(id);
            // Ids that match no module are skipped, so the result can be shorter than the stored
            // list.
            if (m != null) out.add(m.name);
        }
        return out;
    }

    // ---- weapon stats, as fitted: [damage, gapTicks, range, spread, rounds] ----

    public static double[] cannonStats(LivingEntity e) {
        // Order is fixed by the heading above, with ints widened to double; the stock cannon gives
        // [32, 8, 64, 0.12, 3].
        var c = ExoArms.cannon(e);
        return new double[]{c.dmg(), c.gap(), c.range(), c.spread(), c.rounds()};
    }

    public static double[] rifleStats(LivingEntity e) {
        var r = ExoArms.rifle(e);
        return new double[]{r.dmg(), r.gap(), r.range(), r.spread(), r.pellets()};
    }

    /**
     * Tell tracking clients a rifle shot left for {@code hit}: sends the shot effects and plays
     * the rifle's report at the muzzle. Server-side only; quiet for {@code hit == null}.
     */
    public static void firedRifle(LivingEntity e, Vec3 hit) {
        if (e == null || !(e.level() instanceof ServerLevel sw) || hit == null) return;
        // The rifle muzzle uses its own shoulder offset, not cannonMuzzle.
        Vec3 mz = ExoLogic.shoulder(e, -1, 0.5, -0.45);
        Vec3 d = hit.subtract(mz);
        // A hit within 1e-4 of the muzzle gives a zero direction instead of dividing by zero.
        double len = d.length(), s = len < 1e-4 ? 0 : 1 / len;
        Vec3 dir = d.scale(s);
        send(e, fx(e, 0, hit, Vec3.ZERO));
        // Kind 8 carries the direction scaled by 4 here; the cannon sends it scaled by 6.
        send(e, fx(e, 8, hit, dir.scale(4)));
        ExoSounds.rifle(sw, mz);
    }

    /** Dodge: {@code dir} >= 0 sends 1, otherwise -1. Server-side. */
    public static void dodge(LivingEntity e, int dir) {
        if (e == null || e.level().isClientSide()) return;
        // Any dir of 0 or more is sent as 1.
        send(e, new ExoNet.MotionS2C(e.getId(), ExoNet.M_DODGE, dir >= 0 ? 1 : -1));
    }

    /** True when the mob is wearing the exo suit. */
    public static boolean wearing(LivingEntity e) {
        return ExoItems.wornBy(e);
    }

    /** True when the exo suit is wearing the combat rig. */
    public static boolean rigged(LivingEntity e) {
        return ExoItems.rigged(e);
    }

    /** Cannon muzzle position on the mob's shoulder. */
    public static Vec3 cannonMuzzle(LivingEntity e) {
        return ExoLogic.shoulder(e, -1, 0.62, 0.36);
    }

    /** Raise or lower the cannon to aim overhead. Server-side. */
    public static void raise(net.minecraft.world.entity.LivingEntity e, boolean up) {
        if (e == null || e.level().isClientSide()) return;
        send(e, new ExoNet.MotionS2C(e.getId(), up ? ExoNet.M_RAISE : ExoNet.M_STOW, 0));
    }

    /**
     * A cannon burst left for {@code hit}: spawns a visual-only autocannon round flying toward
     * the hit, sends the burst effects to tracking clients and plays the cannon sound. Quiet for
     * {@code hit == null}.
     */
    public static void fired(LivingEntity e, Vec3 hit) {
        if (e == null || !(e.level() instanceof ServerLevel sw) || hit == null) return;
        Vec3 mz = cannonMuzzle(e);
        Vec3 d = hit.subtract(mz);
        double len = d.length(), s = len < 1e-4 ? 0 : 1 / len;
        Vec3 dir = d.scale(s);
        // Hits within 0.3 blocks of the muzzle get the effects but no flying round.
        if (len > 0.3) {
            AutocannonRoundEntity round = new AutocannonRoundEntity(sw, mz.x, mz.y, mz.z);
            round.visualOnly = true;                        // FX-only round
            round.setOwner(e);
            round.shoot(dir.x, dir.y, dir.z, 12f, 0f);
            // Zero damage and the visualOnly flag together keep this round purely cosmetic.
            round.setBaseDamage(0.0);
            sw.addFreshEntity(round);
        }
        send(e, fx(e, 7, mz, dir));
        send(e, fx(e, 1, hit, Vec3.ZERO));
        send(e, fx(e, 8, hit, dir.scale(6)));
        ExoSounds.cannon(sw, mz);
    }

    private static ExoNet.FxS2C fx(LivingEntity e, int kind, Vec3 at, Vec3 v) {
        // Positions and vectors are narrowed to float for the packet.
        return new ExoNet.FxS2C(e.getId(), kind,
            (float) at.x, (float) at.y, (float) at.z, (float) v.x, (float) v.y, (float) v.z);
    }

    private static void send(LivingEntity e, net.minecraft.network.protocol.common.custom.CustomPacketPayload pk) {
        // Only players tracking the mob are sent to, and only those whose client can receive this
        // payload type.
        for (var o : PlayerLookup.tracking(e))
            if (ServerPlayNetworking.canSend(o, pk.type())) ServerPlayNetworking.send(o, pk);
    }
}
