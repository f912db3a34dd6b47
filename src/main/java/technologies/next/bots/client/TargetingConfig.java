/*
 * Keeps one boolean in static state: enabled() reads it lazily from a JSON file in the loader's
 * config directory, and toggle() flips it and rewrites that file. Both methods share the loaded
 * flag and the cached value.
 */
package technologies.next.bots.client;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

import technologies.next.bots.VectorBots;

/**
 * The single HUD setting: whether targeting is on. Stored in {@code config/vector-bots-hud.json}
 * and written whenever it is toggled.
 */
final class TargetingConfig {
    private static final String FILE = "vector-bots-hud.json";
    private static final String KEY = "targeting";

    private TargetingConfig() {}

    private static boolean loaded;
    /**
     * Defaults to on, and stays on when the file is absent or cannot be parsed.
     */
    private static boolean on = true;

    private static Path path() {
        return FabricLoader.getInstance().getConfigDir().resolve(FILE);
    }

    static boolean enabled() {
        if (!loaded) {
            // Set before the read, so a failed read is never retried.
            loaded = true;
            try {
                Path file = path();
                if (Files.exists(file)) {
                    JsonObject obj = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
                    if (obj.has(KEY) && obj.get(KEY).isJsonPrimitive()) on = obj.get(KEY).getAsBoolean();
                }
            } catch (Exception e) {
                on = true;
            }
        }
        return on;
    }

    static boolean toggle() {
        // Going through enabled() loads the saved value first, so a first toggle flips the stored
        // setting rather than the default.
        on = !enabled();
        Path file = path();
        try {
            JsonObject obj;
            try {
                // Other properties already in the file are kept. An unparseable file is replaced
                // with a fresh object.
                obj = Files.exists(file)
                        ? JsonParser.parseString(Files.readString(file)).getAsJsonObject()
                        : new JsonObject();
            } catch (Exception broken) {
                obj = new JsonObject();
            }
            obj.addProperty(KEY, on);
            Files.createDirectories(file.getParent());
            Files.writeString(file, obj.toString());
        } catch (Exception e) {
            // The in-memory value has already flipped, so the toggle still holds for this session.
            VectorBots.LOGGER.warn("{} could not be saved; the setting lasts until the game closes", FILE, e);
        }
        return on;
    }
}
