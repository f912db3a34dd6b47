package technologies.next.bots.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;

import technologies.next.bots.NightjarEntity;
import technologies.next.bots.NightjarMk2Entity;

/**
 * Short-lived camera shake from a nearby stomp: amplitude falls off
 * linearly with distance to any in-range Nightjar that stomped this
 * tick. Only ever raised, then decays as A*e^(-t/T); apply() rotates
 * the given pose.
 */
public final class NightjarShake {
    private NightjarShake() {}

    private static final float DECAY = 2.5f;  // time constant, ticks
    private static final float END = 12f;     // ticks until the shake stops
    public static final double RADIUS = 20;  // radius, blocks
    public static final float MAX_DEG = 0.6f; // peak amplitude, degrees

    private static float amp;
    /**
     * Starts past END, so there is no shake until the first kick.
     */
    private static int age = 100;            // ticks since kick

    /** Client tick: age forward, pick up new stomps. */
    public static void tick(ClientLevel w) {
        // Capped so the counter never overflows; anything past END is silent anyway.
        if (age < 1000) age++;
        LocalPlayer p = Minecraft.getInstance().player;
        if (p == null || p.level() != w) return;
        // The shake still playing; a new stomp takes over only if stronger.
        float now = age < END ? amp * (float) Math.exp(-age / DECAY) : 0f;
        List<Entity> all = new ArrayList<>();
        for (NightjarEntity e : w.getEntitiesOfClass(
                NightjarEntity.class, p.getBoundingBox().inflate(RADIUS),
                x -> x.stompAge == x.tickCount)) all.add(e);
        for (NightjarMk2Entity e : w.getEntitiesOfClass(
                NightjarMk2Entity.class, p.getBoundingBox().inflate(RADIUS),
                x -> x.stompAge == x.tickCount)) all.add(e);
        for (Entity e : all) {
            double d = Math.sqrt(p.distanceToSqr(
                e.getX(), e.getY(), e.getZ()));
            // Linear falloff: at 5 blocks k is 0.75, giving 0.45°. Cube corners beyond RADIUS give
            // k ≤ 0 and are skipped.
            float k = (float)(1 - d / RADIUS);
            if (k > 0 && MAX_DEG * k > now) {
                amp = MAX_DEG * k;
                now = amp;
                age = 0;
            }
        }
    }

    /** Raise amplitude (never lower) and restart the decay. */
    public static void kick(float deg) {
        float now = age < END ? amp * (float) Math.exp(-age / DECAY) : 0f;
        if (deg > now) {
            amp = deg;
            age = 0;
        }
    }

    /** Applies the decaying shake rotation to the pose. */
    public static void apply(PoseStack ms, float td) {
        float t = age + td;
        // At age 12 the envelope is about e^-4.8, under 1% of amp, so the cutoff is not visible.
        if (age >= END || amp <= 0) return;
        float env = amp * (float) Math.exp(-t / DECAY);
        // Pitch and roll use different rates, 2.4 and 3.1 rad per tick, with roll at 35% of the
        // amplitude.
        ms.rotate(Axis.XP.rotationDegrees(
            env * Mth.cos(t * 2.4f)));
        ms.rotate(Axis.ZP.rotationDegrees(
            env * 0.35f * Mth.sin(t * 3.1f)));
    }
}
