package technologies.next.bots.client;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.SectionPos;
import net.minecraft.world.phys.Vec3;

/**
 * A short light burst at a gun's muzzle that fades over a few ticks. Each gun keeps one
 * pooled source; every tick the live levels are recomputed, sections around a source whose
 * level changed are marked dirty, and a snapshot of the lit sources is published for
 * {@link #at} and {@link #any}.
 */
public final class MuzzleLight {
    private MuzzleLight() {}

    /** tier → {peak level, floor level, duration in ticks}; index 0 is unused. */
    private static final int[][] TABLE = { null, {8, 3, 2}, {9, 3, 3}, {11, 4, 3}, {13, 8, 4}, {14, 9, 6} };
    private static final int FALL  = 2;
    /** Maximum number of pooled sources; the oldest is dropped past it. */
    private static final int CAP = 32;
    /** Squared camera distance beyond which no burst is created. */
    private static final int FAR2 = 48 * 48;

    /** Set the system property {@code vectorbots.muzzlelight} to "off" to disable. */
    static final boolean ENABLED = !"off".equalsIgnoreCase(
        System.getProperty("vectorbots.muzzlelight", "on"));

    /** One gun's burst. */
    private static final class Src {
        /** gun identity */
        long key;
        int bx, by, bz, max, min, d;
        long t0;
        /** last level this source drew, -1 when not yet drawn */
        int last = -1;
    }

    /** Immutable snapshot of one lit burst. */
    private record Lit(int x, int y, int z, int level) {}

    /**
     * The array is replaced whole and never changed after being published, so readers always see a
     * complete snapshot.
     */
    private static volatile Lit[] ACTIVE = new Lit[0];
    private static final List<Src> SRC = new ArrayList<>();

    private static boolean hooked;

    /** Hook the END_CLIENT_TICK refresh once. */
    static void register() {
        if (!ENABLED || hooked) return;
        hooked = true;
        ClientTickEvents.END_CLIENT_TICK.register(mc -> refresh(mc));
    }

    /** Start (or restart) the burst of gun {@code gunKey}. A repeated key replaces that gun's
     *  burst, a new key adds a source. */
    static void fire(Minecraft mc, long gunKey, int tier, Vec3 muzzle, Vec3 dir, int badge) {
        ClientLevel world = mc.level;
        // Tiers outside 1..5 are ignored.
        if (!ENABLED || world == null || tier < 1 || tier > 5) return;
        // FAR2 is 2304, which is 48 blocks.
        if (mc.gameRenderer.mainCamera().position().distanceToSqr(muzzle) > FAR2) return;
        int[] r = TABLE[tier];
        // place the light a little ahead of the muzzle
        Vec3 tip = muzzle.add(dir.scale(0.4));
        Src s = null;
        for (Src o : SRC) if (o.key == gunKey) { s = o; break; }
        if (s == null) {
            // pool full: drop the oldest source and clear its light
            if (SRC.size() >= CAP) {
                Src old = SRC.remove(0);
                if (old.last > 0) rebuild(mc, old, old.last);
            }
            SRC.add(s = new Src());
        }
        // clear the previous burst's light at its old position before moving the source
        if (s.last > 0) rebuild(mc, s, s.last);
        s.key = gunKey;
        s.bx = (int) Math.floor(tip.x);
        s.by = (int) Math.floor(tip.y);
        s.bz = (int) Math.floor(tip.z);
        // peak shifted by badge and clamped to 1..15; floor never above the peak
        s.max = Math.max(1, Math.min(15, r[0] + badge));
        s.min = Math.min(r[1], s.max);
        s.d   = r[2];
        s.t0  = world.getGameTime();
        // Setting -1 forces a dirty mark on the refresh below, so the burst shows in the same tick
        // it is fired.
        s.last = -1;
        refresh(mc);
    }

    /** Level over the burst on a {@code 1 - f*f} curve from max down towards min; 0 outside it. */
    private static int level(Src s, long now) {
        long age = now - s.t0;
        // The level drops straight to 0 at age d rather than resting at min.
        if (age < 0 || age >= s.d) return 0;
        float f = (float) age / s.d;
        // With max 11, min 4 and d 3, ages 0, 1 and 2 give 11, 10 and 8.
        return Math.round(s.min + (s.max - s.min) * (1f - f * f));
    }

    /** Recompute every source's level, dirty the sections of those whose level changed,
     *  drop finished sources and publish the lit ones. */
    static void refresh(Minecraft mc) {
        ClientLevel world = mc.level;
        // With no level loaded, every source and the snapshot are cleared.
        if (world == null) { SRC.clear(); ACTIVE = new Lit[0]; return; }
        long now = world.getGameTime();
        ArrayList<Lit> live = new ArrayList<>();
        // The loop runs backwards so that remove(i) does not skip the next source.
        for (int i = SRC.size() - 1; i >= 0; i--) {
            Src s = SRC.get(i);
            int lvl = level(s, now);
            if (lvl != s.last) {
                // The larger of the old and new levels is used, so the dirty region also covers
                // the light's previous, wider reach. A source going from -1 to 0 is never rebuilt.
                int flx = Math.max(s.last, lvl);
                if (flx > 0) rebuild(mc, s, flx);
                s.last = lvl;
            }
            if (lvl > 0) {
                live.add(new Lit(s.bx, s.by, s.bz, lvl));
            } else if (now - s.t0 >= s.d) {
                SRC.remove(i);
            }
        }
        ACTIVE = live.toArray(new Lit[0]);
    }

    /** Mark dirty every section within the reach of a light of level {@code flx}. */
    private static void rebuild(Minecraft mc, Src s, int flx) {
        // reach of the 2-per-block falloff, rounded up
        int rad = (flx + FALL - 1) / FALL;
        int x0 = SectionPos.blockToSectionCoord(s.bx - rad);
        int x1 = SectionPos.blockToSectionCoord(s.bx + rad);
        int y0 = SectionPos.blockToSectionCoord(s.by - rad);
        int y1 = SectionPos.blockToSectionCoord(s.by + rad);
        int z0 = SectionPos.blockToSectionCoord(s.bz - rad);
        int z1 = SectionPos.blockToSectionCoord(s.bz + rad);
        mc.level.setSectionRangeDirty(x0, y0, z0, x1, y1, z1);
    }

    /** Brightest burst level at a block: each burst loses 2 per block of Manhattan distance. */
    public static int at(int x, int y, int z) {
        int best = 0;
        for (Lit l : ACTIVE) {
            // For example, a level-11 burst 3 blocks away gives 5.
            int v = l.level() - 2 * (Math.abs(x - l.x()) + Math.abs(y - l.y()) + Math.abs(z - l.z()));
            if (v > best) best = v;
        }
        return best;
    }

    /** Any burst live. */
    public static boolean any() {
        return ACTIVE.length != 0;
    }
}
