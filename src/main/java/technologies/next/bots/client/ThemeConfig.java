/*
 * Stores the chosen theme word in a JSON file in the Fabric config folder and keeps the last value
 * in memory. `rawTheme` looks at the file at most once per `TTL_MS` and parses it again only when
 * its modification time changes. `setTheme` updates the cached value and the check time straight
 * away, writes the file, then records the new modification time, so the next poll does not re-read
 * its own write. Both methods are synchronized over the same static fields.
 */
package technologies.next.bots.client;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

import technologies.next.bots.VectorBots;

/** テーマ選択を設定ファイル1枚（{@code vector-holo.json}）に外出しする。テーマ値は文字列。 */
public final class ThemeConfig {
    private static final String FILE = "vector-holo.json";
    private static final String DEFAULT = "ice";
    /**
     * Minimum gap between file checks; calls inside the gap return `cached` without touching the
     * disk.
     */
    private static final long TTL_MS = 1000; // ファイルを見直す間隔

    private ThemeConfig() {}

    /** 最後に読んだ（または設定した）テーマ。 */
    private static volatile String cached = DEFAULT;
    private static long checkedAt = Long.MIN_VALUE / 2; // half, so now - checkedAt cannot overflow
    /**
     * Modification time of the file as last read or written. `Long.MIN_VALUE` marks "no file
     * seen", so any real time differs from it.
     */
    private static long stamp = Long.MIN_VALUE;

    private static Path path() {
        return FabricLoader.getInstance().getConfigDir().resolve(FILE);
    }

    /** 生のテーマ語。ファイルが無ければ既定値、読めなければ前の値。 */
    public static synchronized String rawTheme() {
        long now = System.currentTimeMillis();
        if (now - checkedAt < TTL_MS) return cached; // 設定読みは1秒に1回
        checkedAt = now;
        try {
            var p = path();
            if (!Files.exists(p)) {
                cached = DEFAULT;
                // Resetting `stamp` makes sure a file created later is always parsed, whatever its
                // time.
                stamp = Long.MIN_VALUE;
                return cached;
            }
            long m = Files.getLastModifiedTime(p).toMillis();
            if (m == stamp) return cached; // 更新時刻が同じなら読み直さない
            // `stamp` is set before parsing, so a file that fails to parse is not tried again
            // until its modification time changes.
            stamp = m;
            JsonObject o = JsonParser.parseString(Files.readString(p)).getAsJsonObject();
            // A missing or non-primitive "theme" falls back to the default; a number or boolean is
            // taken as its string form.
            String t = o.has("theme") && o.get("theme").isJsonPrimitive()
                    ? o.get("theme").getAsString() : null;
            cached = (t == null || t.isEmpty()) ? DEFAULT : t;
        } catch (Exception ignored) {}
        return cached;
    }

    /** テーマを保存する（{@link #cached} へ即時反映）。ファイルの他のキーは残す。 */
    public static synchronized void setTheme(String next) {
        // Setting `cached` and `checkedAt` first means the next second of `rawTheme` calls returns
        // `next` even if the write below fails.
        cached = next;
        checkedAt = System.currentTimeMillis();
        var p = path();
        try {
            // The existing object is loaded and only "theme" is replaced, so other keys survive.
            JsonObject o = Files.exists(p)
                    ? JsonParser.parseString(Files.readString(p)).getAsJsonObject()
                    : new JsonObject();
            o.addProperty("theme", next);
            Files.createDirectories(p.getParent());
            Files.writeString(p, o.toString());
            // Recording the written file's time makes the next poll treat it as already read.
            stamp = Files.getLastModifiedTime(p).toMillis();
        } catch (Exception e) {
            // After a failed save, the value in `cached` stays in effect for this run only.
            VectorBots.LOGGER.warn("{} 保存失敗——今回の起動の間だけ効く", FILE, e);
        }
    }
}
