/*
 * Plays voice alerts on state changes rather than every frame. tick compares the current magazine
 * and power with the previous tick's values and uses timestamps to space out repeats. reset clears
 * the previous-tick values.
 */
package technologies.next.bots.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Util;

import technologies.next.bots.VectorBots;
import technologies.next.bots.exo.ExoItems;

/**
 * Low-frequency, event-gated ExoVoice alerts for conditions the HUD already shows. Never per-frame audio.
 */
final class ExoVoice {
    private ExoVoice() {
    }

    private static int prevMag = -1;
    private static boolean prevLow;

    /**
     * Starting far in the past lets the first alert pass the gap checks.
     */
    private static long lastBatteryMs = -1_000_000L;

    private static long lastMagMs = -1_000_000L;

    static volatile String last = "";
    static volatile int count;

    static final long BATTERY_REPEAT_MS = 45_000L;
    static final long MAG_GAP_MS = 6_000L;

    static void reset() { prevMag = -1; prevLow = false; }

    static void tick(Minecraft mc, LocalPlayer p) {
        if (p.isSpectator()) return;
        long now = Util.getMillis();
        int mag = ExoClient.mag;
        // Fires only on the tick the magazine drops from above zero to zero or less, not in
        // instabuild mode, and at most once per 6 s; it plays reload if clips remain, otherwise
        // empty.
        if (prevMag > 0 && mag <= 0 && !p.getAbilities().instabuild && now - lastMagMs > MAG_GAP_MS) {
            lastMagMs = now;
            play(mc, ExoItems.clips(p) > 0 ? VectorBots.EXO_VOICE_RELOAD : VectorBots.EXO_VOICE_EMPTY, ExoItems.clips(p) > 0 ? "reload" : "empty");
        }
        prevMag = mag;

        boolean low = ExoHud.power() < 0.10f && !ExoClient.dead();
        // Plays on entering low power (below 10%) and then every 45 s while power stays low.
        if (low && (!prevLow || now - lastBatteryMs > BATTERY_REPEAT_MS)) {
            lastBatteryMs = now;
            play(mc, VectorBots.EXO_VOICE_BATTERY, "battery");
        }
        prevLow = low;
    }

    private static void play(Minecraft mc, net.minecraft.sounds.SoundEvent ev, String name) {
        last = name;
        count++;
        mc.getSoundManager().play(net.minecraft.client.resources.sounds.SimpleSoundInstance.forUI(ev, 1.0f, 0.9f));
    }
}
