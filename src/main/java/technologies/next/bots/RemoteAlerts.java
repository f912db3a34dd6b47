package technologies.next.bots;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

import org.jetbrains.annotations.Nullable;

/**
 * A per-owner ring of recent alerts. Nothing is persisted: alerts are short-lived
 * facts that expire on their own.
 */
public final class RemoteAlerts {
    private RemoteAlerts() {}

    public enum Kind { BOOSTER_HIT, BOOSTER_LOST, UNIT_HIT, PROXIMITY, SIREN }

    public record Alert(Kind kind, BlockPos at, String text, long time) {}

    /**
     * Keyed by owner UUID; an owner's entry is removed only when recent() finds every alert
     * expired.
     */
    private static final Map<UUID, Deque<Alert>> BY_OWNER = new HashMap<>();
    private static final int KEEP = 8;
    /** Alert lifetime in ticks (60 s). */
    private static final int TTL = 1200;

    /** Raise an alert for {@code owner}, keeping only the newest KEEP. */
    public static void raise(ServerLevel w, @Nullable UUID owner, Kind k, BlockPos at, String text) {
        if (owner == null) return;
        Deque<Alert> q = BY_OWNER.computeIfAbsent(owner, id -> new ArrayDeque<>());
        // The newest alert goes in front and the oldest are trimmed from the back.
        q.addFirst(new Alert(k, at.immutable(), text, w.getGameTime()));
        while (q.size() > KEEP) q.removeLast();
    }

    /** The owner's fresh alerts, newest first, expiring stale ones in place.
     *  Returns a copy. */
    public static List<Alert> recent(UUID owner, long now) {
        Deque<Alert> q = BY_OWNER.get(owner);
        if (q == null) return List.of();
        // Alerts stamped later than now are dropped as well as those older than TTL.
        q.removeIf(a -> now - a.time() > TTL || now < a.time());
        // Empty queues are removed so idle owners don't linger in the map.
        if (q.isEmpty()) { BY_OWNER.remove(owner); return List.of(); }
        return new ArrayList<>(q);
    }
}
