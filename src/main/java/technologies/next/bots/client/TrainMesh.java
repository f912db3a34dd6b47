/*
 * Holds the train's baked quad data and draws it through the current pose. The first draw or glow
 * call parses a JSON resource into a map from car, to group, to one flat float array per group.
 * draw sends a range of a group's quads with world light and no tint. glow sends a whole group at
 * full brightness with an RGB tint. Both pass their quads to put, which turns pixel UVs into 0-1
 * UVs with the atlas reciprocals read at load time.
 */
package technologies.next.bots.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;

import org.joml.Matrix4f;

/** The train's baked models, loaded once from a JSON resource: per car, named groups of quads
 *  drawn through the current matrix pose. */
final class TrainMesh {

    private TrainMesh() {
    }

    static final Identifier SHEET =
            Identifier.fromNamespaceAndPath("vectorbots", "textures/entity/train_sheet.png");
    private static final Identifier MODEL =
            Identifier.fromNamespaceAndPath("vectorbots", "train/train_model.json");

    /** Floats per quad: normal xyz, then 4 verts of x,y,z,u,v. */
    static final int STRIDE = 23;

    static final int AMBER = 0xFFAE3C;
    static final int GREEN = 0x58E070;
    static final int WHITE = 0xFFF2D0;
    static final int RED = 0xFF3A2A;

    /** car -> group -> interleaved quads. */
    private static Map<String, Map<String, float[]>> cars;
    /** Atlas-extent reciprocals: converts the model's atlas-pixel coordinates into 0-1 UVs;
     *  read from the model on load. */
    private static float invU = 1f / 1024f, invV = 1f / 512f;

    /**
     * Synchronized so that concurrent first calls parse only once; every later call returns at the
     * null check.
     */
    static synchronized void ensure() {
        if (cars != null) {
            return;
        }
        Map<String, Map<String, float[]>> loaded = new HashMap<>();
        try {
            Resource res = Minecraft.getInstance().getResourceManager().getResourceOrThrow(MODEL);
            try (Reader reader = res.openAsReader()) {
                JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
                // atlas holds the texture sheet's width and height in pixels. With a width of
                // 1024, for example, a u of 512 becomes 0.5.
                JsonArray atlas = root.getAsJsonArray("atlas");
                invU = 1f / atlas.get(0).getAsFloat();
                invV = 1f / atlas.get(1).getAsFloat();
                for (Map.Entry<String, JsonElement> car : root.getAsJsonObject("cars").entrySet()) {
                    Map<String, float[]> groups = new HashMap<>();
                    for (Map.Entry<String, JsonElement> part : car.getValue().getAsJsonObject().entrySet()) {
                        JsonArray arr = part.getValue().getAsJsonArray();
                        // Each quad's JSON array gives STRIDE floats, and only the first STRIDE
                        // are read. A shorter array makes get throw, which the catch below turns
                        // into a load failure.
                        float[] out = new float[arr.size() * STRIDE];
                        for (int i = 0; i < arr.size(); i++) {
                            JsonArray v = arr.get(i).getAsJsonArray();
                            for (int j = 0; j < STRIDE; j++) {
                                out[i * STRIDE + j] = v.get(j).getAsFloat();
                            }
                        }
                        groups.put(part.getKey(), out);
                    }
                    loaded.put(car.getKey(), groups);
                }
            }
        } catch (Exception e) {
            // A missing resource, bad JSON or a wrong shape all end up here; cars stays null, so
            // the next call tries the load again.
            throw new IllegalStateException("train model unreadable: " + e, e);
        }
        // The map is published only after the whole parse succeeds, so a reader never sees a
        // half-filled model.
        cars = loaded;
    }

    /** Emit quads {@code [from, min(to, count))} of one group straight into the buffer,
     *  transformed by the current pose, untinted. */
    static void draw(VertexConsumer c, PoseStack pose, int light, int overlay,
                     String car, String group, int from, int to) {
        ensure();
        Map<String, float[]> groups = cars.get(car);
        float[] data = groups.get(group);
        // A group the model lacks simply draws nothing.
        if (data == null) {
            return;
        }
        // Only the upper bound is clamped to the group's quad count. For example, with 60 quads,
        // the cargo stow range 36 to 72 draws quads 36 to 59.
        int count = Math.min(to, data.length / STRIDE);
        put(c, pose, data, from, count, 1f, 1f, 1f, light, overlay);
    }

    static void draw(VertexConsumer c, PoseStack pose, int light, int overlay,
                     String car, String group) {
        // Integer.MAX_VALUE as the end clamps to the full quad count, so the whole group is drawn.
        draw(c, pose, light, overlay, car, group, 0, Integer.MAX_VALUE);
    }

    /** Draw a whole group fullbright and tinted — the lamp and weapon-state passes. */
    static void glow(VertexConsumer c, PoseStack pose, int overlay, String car, String group, int rgb) {
        ensure();
        Map<String, float[]> groups = cars.get(car);
        float[] data = groups.get(group);
        if (data == null) {
            return;
        }
        // Unpacks 0xRRGGBB into 0-1 channels. For AMBER 0xFFAE3C this gives r 1.0, g 174/255 ≈
        // 0.68 and b 60/255 ≈ 0.24.
        float r = ((rgb >> 16) & 255) / 255f;
        float g = ((rgb >> 8) & 255) / 255f;
        float b = (rgb & 255) / 255f;
        // 0xF000F0 is packed maximum block and sky light, so glowing groups ignore the world's
        // lighting.
        put(c, pose, data, 0, data.length / STRIDE, r, g, b, 0xF000F0, overlay);
    }

    private static void put(VertexConsumer c, PoseStack pose, float[] data, int from, int to,
                             float r, float g, float b, int light, int overlay) {
        // Positions are transformed by the pose matrix and normals by the pose entry, both taken
        // from the top of the stack at this moment.
        PoseStack.Pose pe = pose.last();
        Matrix4f pm = pe.pose();
        for (int t = from; t < to; t++) {
            int s = t * STRIDE;
            float nx = data[s], ny = data[s + 1], nz = data[s + 2];
            for (int k = 0; k < 4; k++) {
                // Layout per quad: the normal takes offsets 0-2, then vertex k takes 3+5k to 7+5k
                // as x, y, z, u, v. The last vertex, k=3, ends at offset 22, the final float of
                // the 23-float stride.
                int o = s + 3 + k * 5;
                c.addVertex(pm, data[o], data[o + 1], data[o + 2])
                        .setColor(r, g, b, 1f)
                        .setUv(data[o + 3] * invU, data[o + 4] * invV)
                        .setOverlay(overlay)
                        .setLight(light)
                        .setNormal(pe, nx, ny, nz);
            }
        }
    }
}
