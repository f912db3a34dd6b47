package technologies.next.bots.client;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Colour themes for the holographic renderers. Each theme is a set of solid RGB colours.
 * The theme key is read from {@link ThemeConfig}; unknown values fall back to {@code ice}.
 */
public final class HoloTheme {

    private HoloTheme() {}

    /** Solid RGB colours for one theme (0..0xFFFFFF). */
    public record Def(String key, String label, String desc, int ice, int hot, int ink1, int ink2) {}

    /** All registered themes, insertion-ordered for cycling. */
    public static final Map<String, Def> REGISTRY = new LinkedHashMap<>();
    static {
        REGISTRY.put("ice",   new Def("ice",   "ICE BLUE", "Workshop default — cyan & amber",
                0x33A9F2, 0xFFAE3C, 0xD6EDF5, 0x8FB4C2));
        REGISTRY.put("amber", new Def("amber", "AMBER",    "Warm gold rig — vector orb tone",
                0xD8A24A, 0xE04A22, 0xF6ECD8, 0xC2A97E));
        REGISTRY.put("white", new Def("white", "WHITE",    "Drafting white — silver & amber",
                0xECF2F6, 0xFFB03C, 0xF6F8FA, 0xB9C6D0));
        REGISTRY.put("green", new Def("green", "GREEN",    "Lab bench — sulphur warnings",
                0x5CE096, 0xE8DE5E, 0xE2F8EA, 0x78AA8E));
        REGISTRY.put("red",   new Def("red",   "RED",      "Suit interior — red & gold",
                0xFF6A46, 0xFFC23C, 0xFFE8DC, 0xC89B62));
    }

    private static volatile Def cur;

    /** The active theme, re-resolved from the config on every call. */
    public static Def current() {
        // Every call re-reads the config, so a key changed elsewhere takes effect on the next
        // colour lookup without calling apply().
        Def d = resolve();
        cur = d;
        return d;
    }

    /** Looks up the configured theme key in {@link #REGISTRY}, defaulting to {@code ice}. */
    private static Def resolve() {
        // An unknown or missing key falls back to ice, so the result is never null while ice stays
        // registered.
        Def d = REGISTRY.get(ThemeConfig.rawTheme());
        return d != null ? d : REGISTRY.get("ice");
    }

    /** Refresh the cached theme from the live config. */
    public static void apply() {
        cur = resolve();
    }

    /** Cycle to the next registered theme, persist it, and apply immediately. Returns the new key. */
    public static String cycle() {
        // Keys come out in LinkedHashMap insertion order, so cycling goes ice, amber, white,
        // green, red, then back to ice.
        String[] keys = REGISTRY.keySet().toArray(new String[0]);
        String c = current().key();
        for (int i = 0; i < keys.length; i++) {
            if (keys[i].equals(c)) {
                // From the last key "red", (4+1)%5=0 wraps back to "ice".
                String next = keys[(i + 1) % keys.length]; // wrap-around
                ThemeConfig.setTheme(next);
                apply();
                return next;
            }
        }
        // Reached only if the current key is not registered, which resolve() prevents; the theme
        // is left unchanged.
        return c;
    }

    /* 0..0xFFFFFF accessors. */
    public static int themeIce()  { return current().ice(); }
    public static int themeHot()  { return current().hot(); }
    public static int themeInk1() { return current().ink1(); }
    public static int themeInk2() { return current().ink2(); }

    /** {r,g,b} 0..1 accessors for the ice/hot colours. */
    public static float[] iceF() { return toF(current().ice()); }
    public static float[] hotF() { return toF(current().hot()); }

    /**
     * Splits 0xRRGGBB into 0..1 channels; 0x33A9F2 gives about {0.20, 0.66, 0.95}.
     */
    private static float[] toF(int rgb) {
        return new float[] {
            ((rgb >> 16) & 0xFF) / 255f,
            ((rgb >> 8) & 0xFF) / 255f,
            (rgb & 0xFF) / 255f
        };
    }
}
