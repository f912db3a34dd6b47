package technologies.next.bots;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;

/**
 * The remote platforms, each with a spawn id, a display label and whether it is a block.
 */
public enum RemoteKind {
    /**
     * byOrdinal decodes stored and wire values by position, so reordering or inserting constants
     * changes what existing values mean.
     */
    CRADLE("cradle", "CRADLE", false),
    CRADLE_VANGUARD("cradle_vanguard", "CRADLE VANGUARD", false),
    NIGHTJAR("nightjar", "NIGHTJAR", false),
    SPIDER_QUAD("spider_quad", "SPIDER QUAD", false),
    SPIDER_QUAD_MORTAR("spider_quad_mortar", "SPIDER QUAD MORTAR", false),
    SENTRY_TURRET("sentry_turret", "SENTRY TURRET", true),
    MISSILE_BATTERY("missile_battery", "MISSILE BATTERY", true);

    public final String id;
    public final String label;
    /** True for platforms that are blocks rather than entities. */
    public final boolean block;

    RemoteKind(String id, String label, boolean block) {
        this.id = id;
        this.label = label;
        this.block = block;
    }

    /** The kind for a stored/wire ordinal, or null if out of range. */
    public static RemoteKind byOrdinal(int i) {
        RemoteKind[] v = values();
        // Negative or too-large ordinals give null rather than throwing.
        return i >= 0 && i < v.length ? v[i] : null;
    }

    /** The registered kind for a spawn id, or null for an unknown id. */
    public static RemoteKind byId(String id) {
        // The match is exact and case-sensitive; an unknown id returns null.
        for (RemoteKind k : values()) if (k.id.equals(id)) return k;
        return null;
    }

    /** The entity's custom name if it has one, else this kind's label. */
    public Component nameOf(Entity e) {
        return e.hasCustomName() ? e.getCustomName()
                : Component.literal(label);
    }
}
