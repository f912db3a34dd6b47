/*
 * Collects server players near an entity or a point by comparing squared distances against a
 * squared radius, which avoids square roots. Both methods build and return a new list on each
 * call.
 */
package technologies.next.bots.exo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Player lookup helpers by distance.
 */
public final class PlayerLookup {

    private PlayerLookup() {
    }

    /** Players within view distance of {@code e}, capped at 128 blocks. */
    public static Collection<ServerPlayer> tracking(Entity e) {
        List<ServerPlayer> out = new ArrayList<>();
        // An entity whose level is not a ServerLevel yields an empty list.
        if (e.m_9236_() instanceof ServerLevel w) {
            // The radius is the m_11312_ value times 16, capped at 128. For example, a value of 6
            // gives 96, and a value of 10 gives 160, which is cut to 128.
            double r = Math.min(128.0, w.m_7654_().m_6846_().m_11312_() * 16.0);
            for (ServerPlayer p : w.m_6907_()) {
                if (p.m_20280_(e) <= r * r) {
                    out.add(p);
                }
            }
        }
        return out;
    }

    /** Players within {@code radius} of a position. */
    public static Collection<ServerPlayer> around(ServerLevel w, Vec3 pos, double radius) {
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer p : w.m_6907_()) {
            if (p.m_20238_(pos) <= radius * radius) {
                out.add(p);
            }
        }
        return out;
    }
}
