/*
 * Loads the model once, lazily, from two bundled little-endian resources: model.bin holds the
 * counts, per-part geometry, anchors and joint names, and anim.bin holds named clip strips. Both
 * buffers are read strictly in sequence, so the order of reads in the constructor must match the
 * file layout exactly, and each file skips a 4-byte header. Callers index the flat arrays by
 * stride: face at (part*6+face)*15, rect at (part*6+face)*4, anchor at a*6, and a joint's matrix
 * at joint*12 within a clip frame. A missing resource reaches callers of get as
 * IllegalStateException.
 */
package technologies.next.bots.client;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/** Loaded CRADLE-H model: part geometry, anchors, joint names and clip strips, read from the
 * bundled little-endian model.bin and anim.bin. */
final class CradleHModel {
    /**
     * Bit values tested against flags.
     */
    static final int FPV = 1;
    static final int HATCH = 2;
    // Anchor indices.
    static final int MUZZLE_L = 0, MUZZLE_R = 1, NOZZLE_L = 2, NOZZLE_R = 3, EYE = 4,
            RECOIL_L = 5, RECOIL_R = 6, SHOULDER = 7;

    final int joints, parts, atlasW, atlasH;
    final int[] joint;       // joint per part
    final int[] glow;        // glow rgb, negative = shaded
    final int[] flags;       // FPV | HATCH bits
    final float[] alpha;     // alpha per part
    final float[] face;      // 15 floats/face: normal, then 4 corners
    final int[] rect;        // 4 ints/face, atlas texels
    final int[] anchorJoint; // owning joint per anchor
    final float[] anchor;    // 6 floats/anchor: origin, direction
    final Map<String, Integer> jointIndex = new HashMap<>();
    final Map<String, float[][]> clips = new HashMap<>(); // clip strips, 12 floats/joint per frame

    private static CradleHModel instance;

    /**
     * If the constructor throws, instance stays null, so the next call tries to load again.
     */
    static CradleHModel get() {
        if (instance == null) {
            try { instance = new CradleHModel(); }
            catch (IOException ex) { throw new IllegalStateException("CRADLE-H model tables are missing", ex); }
        }
        return instance;
    }

    private static ByteBuffer read(String path) throws IOException {
        try (InputStream s = CradleHModel.class.getResourceAsStream(path)) {
            // getResourceAsStream gives null for a missing path, which becomes an IOException
            // whose message is the path.
            if (s == null) throw new IOException(path);
            return ByteBuffer.wrap(new DataInputStream(s).readAllBytes()).order(ByteOrder.LITTLE_ENDIAN);
        }
    }

    /**
     * Length-prefixed string: a 4-byte little-endian byte count, then that many UTF-8 bytes.
     */
    private static String readString(ByteBuffer b) {
        int n = b.getInt();
        byte[] s = new byte[n];
        b.get(s);
        return new String(s, StandardCharsets.UTF_8);
    }

    private CradleHModel() throws IOException {
        ByteBuffer m = read("/assets/vectorbots/cradle_h/model.bin");
        // The first 4 bytes are skipped without being read.
        m.position(4);
        joints = m.getInt();
        parts = m.getInt();
        atlasW = m.getInt();
        atlasH = m.getInt();
        joint = new int[parts];
        glow = new int[parts];
        flags = new int[parts];
        alpha = new float[parts];
        face = new float[parts * 6 * 15];
        rect = new int[parts * 6 * 4];
        for (int k = 0; k < parts; k++) {
            joint[k] = m.getInt();
            glow[k] = m.getInt();
            flags[k] = m.getInt();
            alpha[k] = m.getFloat();
            for (int f = 0; f < 6; f++) {
                // 15 floats per face: a 3-float normal, then 4 corners of 3 floats each (3 + 12).
                for (int i = 0; i < 15; i++) face[(k * 6 + f) * 15 + i] = m.getFloat();
                for (int i = 0; i < 4; i++) rect[(k * 6 + f) * 4 + i] = m.getInt();
            }
        }
        ZFix.bin(face, ZFixData.CRADLE_H);
        int anchors = m.getInt();
        anchorJoint = new int[anchors];
        anchor = new float[anchors * 6];
        for (int a = 0; a < anchors; a++) {
            anchorJoint[a] = m.getInt();
            for (int i = 0; i < 6; i++) anchor[a * 6 + i] = m.getFloat();
        }
        // Joint names arrive in index order; if a name repeats, the later index wins.
        for (int j = 0; j < joints; j++) jointIndex.put(readString(m), j);

        ByteBuffer an = read("/assets/vectorbots/cradle_h/anim.bin");
        an.position(4);
        // J comes from anim.bin and sizes each frame on its own terms; it is never checked against
        // joints from model.bin.
        int J = an.getInt(), nClips = an.getInt();
        for (int c = 0; c < nClips; c++) {
            String name = readString(an);
            // Each clip carries its own frame count, so strips can differ in length.
            float[][] clip = new float[an.getInt()][J * 12];
            for (float[] fr : clip)
                for (int i = 0; i < J * 12; i++) fr[i] = an.getFloat();
            // A repeated clip name replaces the earlier strip.
            clips.put(name, clip);
        }
    }

    /**
     * Returns -1 for an unknown name, so callers must check the result before using it as an
     * index.
     */
    int j(String name) {
        Integer i = jointIndex.get(name);
        return i == null ? -1 : i;
    }
}
