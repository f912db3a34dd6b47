package technologies.next.bots.client;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Loads the nightjar_mk2 model and animation tables.
 *
 * <p>Little-endian from {@code /assets/vectorbots/nightjar_mk2/model.bin}: after a 4-byte
 * header {@code int joints, parts, atlasW, atlasH}; per part {@code int joint, glow, flags,
 * f32 alpha}, then per face 15 floats and 4 ints of atlas rect; then {@code int na} and per
 * anchor {@code int joint, 6 floats}; then the joint names. {@code anim.bin}: after a 4-byte
 * header {@code int joints, clips}, then per clip a name, {@code int frames} and
 * joints×12 floats per frame.
 */
final class NightjarMk2Model {

    static final int EYE = 4;
    static final int RECOIL_GL = 5;
    static final int AA_PIVOT = 8;

    final int joints, parts, atlasW, atlasH;

    // per-part data
    final int[] joint, glow, flags;
    final float[] alpha;
    /** Local AABB, xyz min then max, per part. */
    final float[] box;
    /** per part, per face: nx ny nz, then 4 corners xyz (15 floats) */
    final float[] face;
    /** per part, per face: 4 ints of atlas rect */
    final int[] rect;

    // anchors
    final int[] anchorJoint;
    final float[] anchor;               // 6 floats per anchor

    /** joint name → index */
    final Map<String, Integer> jointIndex = new HashMap<>();
    /** clip name → frames */
    final Map<String, float[][]> clips = new HashMap<>();    // frame → joints×12

    private static NightjarMk2Model inst;

    static NightjarMk2Model get() {
        if (inst == null) {
            // Loaded on first call. A failed load leaves inst null, so the next call tries again.
            try { inst = new NightjarMk2Model(); }
            catch (IOException e) {
                throw new IllegalStateException("NIGHTJAR MK2 model tables are missing", e);
            }
        }
        return inst;
    }

    private static ByteBuffer read(String path) throws IOException {
        try (InputStream in = NightjarMk2Model.class.getResourceAsStream(path)) {
            // A missing resource becomes an IOException naming the path, which get() wraps.
            if (in == null) throw new IOException(path);
            return ByteBuffer.wrap(new DataInputStream(in).readAllBytes()).order(ByteOrder.LITTLE_ENDIAN);
        }
    }

    private static String readString(ByteBuffer b) {
        // Each string is an int byte length followed by that many UTF-8 bytes.
        int n = b.getInt();
        byte[] s = new byte[n];
        b.get(s);
        return new String(s, StandardCharsets.UTF_8);
    }

    private NightjarMk2Model() throws IOException {
        ByteBuffer m = read("/assets/vectorbots/nightjar_mk2/model.bin");
        // Skips the 4-byte header.
        m.position(4);
        joints = m.getInt(); parts = m.getInt(); atlasW = m.getInt(); atlasH = m.getInt();

        joint = new int[parts]; glow = new int[parts]; flags = new int[parts]; alpha = new float[parts];
        box = new float[parts * 6];    // min xyz, max xyz — derived, not stored in the bin
        // Each part has 6 faces of 15 floats: a normal, then 4 corners starting at float 3.
        face = new float[parts * 6 * 15];
        rect = new int[parts * 6 * 4];
        for (int k = 0; k < parts; k++) {
            joint[k] = m.getInt(); glow[k] = m.getInt(); flags[k] = m.getInt(); alpha[k] = m.getFloat();
            for (int f = 0; f < 6; f++) {
                for (int i = 0; i < 15; i++) face[(k * 6 + f) * 15 + i] = m.getFloat();
                for (int c = 0; c < 4; c++) for (int ax = 0; ax < 3; ax++) {
                    float v = face[(k * 6 + f) * 15 + 3 + c * 3 + ax];
                    // The first corner of face 0 seeds both min and max.
                    boolean first = (f == 0) && (c == 0);
                    box[k * 6 + ax] = first ? v : Math.min(box[k * 6 + ax], v);
                    box[k * 6 + 3 + ax] = first ? v : Math.max(box[k * 6 + 3 + ax], v);
                }
                for (int i = 0; i < 4; i++) rect[(k * 6 + f) * 4 + i] = m.getInt();
            }
        }
        // apply the MK2 face corrections
        ZFix.bin(face, ZFixData.MK2);

        int na = m.getInt();
        anchorJoint = new int[na]; anchor = new float[na * 6];
        for (int a = 0; a < na; a++) {
            anchorJoint[a] = m.getInt();
            for (int i = 0; i < 6; i++) anchor[a * 6 + i] = m.getFloat();
        }

        // Names are stored in joint-index order. If a name repeats, the later index wins.
        for (int j = 0; j < joints; j++) jointIndex.put(readString(m), j);

        ByteBuffer t = read("/assets/vectorbots/nightjar_mk2/anim.bin");
        t.position(4);
        // The frame width follows anim.bin's own joint count, nj.
        int nj = t.getInt(), nc = t.getInt();
        // floats per joint per frame
        final int COLS = 12;
        for (int c = 0; c < nc; c++) {
            String name = readString(t);
            int nf = t.getInt();
            float[][] fr = new float[nf][nj * COLS];
            for (int f = 0; f < nf; f++) for (int i = 0; i < nj * COLS; i++) fr[f][i] = t.getFloat();
            // A repeated clip name replaces the earlier clip.
            clips.put(name, fr);
        }
    }

    /**
     * Returns -1 when the name is unknown.
     */
    int j(String n) { Integer i = jointIndex.get(n); return i == null ? -1 : i; }

    /** name by joint index, "" when unknown */
    String name(int j) {
        // This is a linear scan. An index whose name was overwritten by a later duplicate returns
        // "".
        for (var e : jointIndex.entrySet()) if (e.getValue() == j) return e.getKey();
        return "";
    }
}
