package technologies.next.bots.client;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import technologies.next.bots.VectorBots;

/**
 * Reflection bridge to VECTOR HUD's HUD state, a soft dependency:
 *   - probed ONLY when {@code isModLoaded("vectorhud")} — Bots runs fine without it;
 *   - ONE reflective {@code isOnline()} lookup, captured as a {@link MethodHandle} at init
 *     — per-call cost is one invoke;
 *   - ANY failure marks the bridge dead, after which {@link #online()} returns false —
 *     never a crash.
 *
 * THE CONTRACT (VECTOR HUD → Bots):
 *   {@code technologies.next.client.SuperiorHud#isOnline()}, public static, returning boolean
 *   (MethodHandles.publicLookup needs PUBLIC).
 *
 * The provider can be redirected via {@link #init(String, String)}.
 */
public final class VectorHudLink {

    private static final String MOD_ID = "vectorhud";
    private static final String CLASS  = "technologies.next.client.SuperiorHud";

    private VectorHudLink() {}

    private static MethodHandle isOnline;
    private static boolean dead = true; // until init() wires a live provider

    static void init() { init(CLASS, "isOnline"); }

    // Looks up the given static boolean no-arg method on the given class.
    static void init(String cls, String method) {
        // Reset before probing, so a failed re-init can never leave an older handle live.
        isOnline = null;
        dead = true;
        // Without the mod, the bridge stays dead and nothing is logged.
        if (!net.fabricmc.loader.api.FabricLoader.getInstance().isModLoaded(MOD_ID)) return;
        try {
            // With initialize=false the class is loaded without running its static initializer.
            Class<?> c = Class.forName(cls, false, VectorHudLink.class.getClassLoader());
            // publicLookup only resolves public members of public classes. The signature must be
            // exactly ()boolean.
            isOnline = MethodHandles.publicLookup().findStatic(
                    c, method, MethodType.methodType(boolean.class));
            dead = false;
        } catch (Throwable t) {
            // A failed probe leaves the bridge dead rather than crashing.
            VectorBots.LOGGER.info("VECTOR HUD is installed but its HUD state could not be read ({}); "
                    + "the visor hologram will follow the jacket HUD only", t.getClass().getSimpleName());
        }
    }

    /** Is VECTOR HUD installed AND online right now? False if absent or degraded. */
    public static boolean online() {
        if (dead) return false;
        try {
            // invokeExact needs the (boolean) cast to match the handle type exactly. A mismatch
            // throws, lands in the catch and kills the bridge.
            return (boolean) isOnline.invokeExact();
        } catch (Throwable t) {
            // After one failure there are no further invokes until init() runs again.
            dead = true;
            VectorBots.LOGGER.info("VECTOR HUD state read failed ({}); bridge disabled for this session",
                    t.getClass().getSimpleName());
            return false;
        }
    }
}
