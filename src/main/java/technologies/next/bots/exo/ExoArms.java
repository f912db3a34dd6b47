package technologies.next.bots.exo;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * Weapon systems: the cannon and rifle stats a pilot fires, chosen by the fitted weapon module.
 */
public final class ExoArms {

    /** {@code dmg} = damage per round; {@code gap} = ticks between bursts; {@code heat} = heat
     *  per round; {@code power} = power per round; {@code rounds} = rounds per burst. */
    public record Cannon(float dmg, int gap, double heat, int power, int rounds, double range,
                         double spread, String tag) {}

    /** {@code dmg} = per round; {@code gap} = ticks between shots; {@code spread} = yaw scatter. */
    public record Rifle(float dmg, int gap, double range, double spread, int pellets, String tag) {}

    /** The stock autocannon. */
    public static final Cannon CANNON_BASE = new Cannon(32f, 8, 0.07, 3, 3, 64, 0.12, "CANNON");
    /** Autocannon MK2: weaker shots, slower heat build-up. */
    public static final Cannon CANNON_MK2 = new Cannon(6.5f, 8, 0.05833333333333334, 3, 3, 64, 0.12, "AC MK2");
    /** Heavy-calibre: heavy rounds, wide spread, slow cycle. */
    public static final Cannon HEAVY_2 = new Cannon(96f / 8, 12, 0.10, 6, 3, 80, 0.40, "HEAVY");
    /** Heavy-calibre MK II: the heaviest rounds and longest range. */
    public static final Cannon HEAVY_3 = new Cannon(144f / 8, 12, 0.07, 8, 3, 96, 0.30, "HEAVY3");
    /** The stock rifle. */
    public static final Rifle RIFLE_BASE = new Rifle(5.5f, 2, 40, 1.2, 1, "RIFLE");
    /** Scatter module: 6 pellets, wide spread, short range. */
    public static final Rifle SCATTER = new Rifle(2.5f, 14, 18, 7.0, 6, "SCATTER");
    /** Marksman module: a single heavy shot with long range and tight spread. */
    public static final Rifle MARKSMAN = new Rifle(11f, 16, 96, 0.10, 1, "MARKSMN");

    private ExoArms() {}

    /** The weapon module fitted in the jacket's weapon slot, or null (stock cannon). */
    public static ExoMods.Mod weapon(ItemStack jacket) {
        for (int id : ExoMods.ids(jacket)) {
            var m = ExoMods.Mod.of(id);
            // The first slot-0 module found wins; fit keeps at most one per slot.
            if (m != null && m.slot == 0) return m;
        }
        return null;
    }

    /**
     * Null or not wearing the suit gives null, so cannon and rifle fall back to stock.
     */
    public static ExoMods.Mod weapon(net.minecraft.world.entity.LivingEntity e) {
        return e != null && ExoItems.wornBy(e) ? weapon(e.getItemBySlot(EquipmentSlot.CHEST)) : null;
    }

    /** The cannon a pilot fires: its fitted weapon module enhances it. */
    public static Cannon cannon(net.minecraft.world.entity.LivingEntity e) {
        var m = weapon(e);
        if (m == null) return CANNON_BASE;
        // Weapon modules without a cannon variant, such as the rifle modules, leave the stock
        // cannon.
        return switch (m) {
            case AUTOCANNON_2 -> CANNON_MK2;
            case HEAVY_2 -> HEAVY_2;
            case HEAVY_3 -> HEAVY_3;
            default -> CANNON_BASE;
        };
    }

    /** The rifle a pilot fires. */
    public static Rifle rifle(net.minecraft.world.entity.LivingEntity e) {
        var m = weapon(e);
        if (m == null) return RIFLE_BASE;
        // Cannon modules leave the stock rifle.
        return switch (m) {
            case SCATTER -> SCATTER;
            case MARKSMAN -> MARKSMAN;
            default -> RIFLE_BASE;
        };
    }

    /**
     * True when {@code target}'s centre (or, without a target, {@code p}'s look direction) lies
     * more than 35 degrees above level, measured from 1.9 blocks above {@code p}'s feet.
     */
    public static boolean aboveMount(net.minecraft.world.entity.LivingEntity p,
                                     net.minecraft.world.entity.LivingEntity target) {
        double pitch; // negative = pointing up (vanilla pitch: -90 is straight up)
        if (target != null) {
            // Uses a fixed 1.9-block height, not the mob's own eye height.
            Vec3 eye = p.position().add(0, 1.9, 0);
            Vec3 d = target.getBoundingBox().getCenter().subtract(eye);
            // Elevation is negated to match vanilla pitch: a target 3 up and 3 across is 45
            // degrees up, pitch -45, so true.
            pitch = -Math.toDegrees(Math.atan2(d.y, Math.hypot(d.x, d.z)));
        } else {
            pitch = p.getXRot();
        }
        // Exactly -35 does not count as above.
        return pitch < -35;
    }

    /** The weapon look id: 0 stock, 1 autocannon MK2, 2 heavy, 3 heavy MK II, 4 scatter, 5 marksman. */
    public static int look(ItemStack jacket) {
        var m = weapon(jacket);
        if (m == null) return 0;
        return switch (m) {
            case AUTOCANNON_2 -> 1;
            case HEAVY_2 -> 2;
            case HEAVY_3 -> 3;
            case SCATTER -> 4;
            case MARKSMAN -> 5;
            default -> 0;
        };
    }
}
