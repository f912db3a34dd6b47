package technologies.next.bots.exo;

/** Exo config ({@code config/vectorbots-exo.json}), read once on the first {@link #load()}. */
public final class ExoConfig {
    private ExoConfig() {}

    /** Whether player exo pilots drain like other wearers. */
    public static boolean drainPlayers = true;
    /** Whether these hits count against players. Off by default. */
    public static boolean mineHitsPlayers = false;

    private static boolean loaded;

    public static void load() {
        // The flag is set before reading, so a failed or missing read is never retried and later
        // file edits are ignored.
        if (loaded) return;
        loaded = true;
        // A missing file, malformed JSON or a non-boolean value leaves the defaults; keys already
        // applied before an error stay.
        try {
            var f = net.fabricmc.loader.api.FabricLoader.getInstance().getConfigDir()
                .resolve("vectorbots-exo.json");
            if (!java.nio.file.Files.exists(f)) return;
            var o = com.google.gson.JsonParser.parseString(java.nio.file.Files.readString(f)).getAsJsonObject();
            if (o.has("drainPlayers")) drainPlayers = o.get("drainPlayers").getAsBoolean();
            if (o.has("mineHitsPlayers")) mineHitsPlayers = o.get("mineHitsPlayers").getAsBoolean();
        } catch (Exception ignored) {}
    }
}
