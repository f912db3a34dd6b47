/*
 * Reads two little-endian binary resources into flat arrays and maps, and keeps one lazily built
 * instance behind get(). The model table gives the joint and part counts and the atlas size. Each
 * part then has its joint, glow, flags, alpha, and six faces of 15 floats plus 4 rect ints.
 * Anchors and the joint names follow in index order. The face floats go through ZFix.bin before
 * the anchors are read. The animation table gives its own joint count, then named clips of frames
 * holding 12 floats per joint.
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

/**
 * Parsed CRADLE-FA model: per-part faces and atlas rects bound to joints, anchor points, joint names
 * ({@code model.bin}) and the animation clips ({@code anim.bin}). Loaded once and shared read-only.
 */
final class CradleFaModel {
    /** Part flag bits. */
    static final int FPV = 1, HATCH = 2;
    /** Named slot indices. */
    static final int
            MUZZLE_L = 0, MUZZLE_R = 1, NOZZLE_L = 2, NOZZLE_R = 3,
            EYE = 4, RECOIL_L = 5, RECOIL_R = 6, SHOULDER = 7;

    final int joints;
    final int parts;
    final int atlasW, atlasH;
    // per part
    final int[] joint;
    final int[] glow;
    final int[] flags; // bit 0 fpvHidden, bit 1 hatch
    final float[] alpha; // per-part opacity
    final float[] face;      // [part][6 faces][15]
    final int[] rect;        // [part][6 faces][4]
    // Anchor points: owning joint per anchor.
    final int[] anchorJoint;
    final float[] anchor;    // [anchor][6]

    // Joint name -> index, and clip name -> frames of 12 floats per joint.
    final Map<String, Integer> jointIndex = new HashMap<>();
    final Map<String, float[][]> clips = new HashMap<>();

    private static CradleFaModel inst;

    /**
     * Builds the instance on the first call and returns it afterwards; a missing resource becomes
     * an IllegalStateException, so callers never handle IOException.
     */
    static CradleFaModel get() {
        if (inst == null) {
            try {
                inst = new CradleFaModel();
            } catch (IOException e) {
                throw new IllegalStateException("CRADLE-FA model tables are missing", e);
            }
        }
        return inst;
    }

    private static ByteBuffer read(String path) throws IOException {
        try (InputStream in = CradleFaModel.class.getResourceAsStream(path)) {
            if (in == null) {
                throw new IOException(path);
            }
            // Setting little-endian order here makes every later getInt and getFloat on this
            // buffer read in that byte order.
            return ByteBuffer.wrap(new DataInputStream(in).readAllBytes()).order(ByteOrder.LITTLE_ENDIAN);
        }
    }

    /**
     * A string is a 4-byte length followed by that many UTF-8 bytes; a length of 3 consumes the
     * next 3 bytes.
     */
    private static String str(ByteBuffer b) {
        int len = b.getInt();
        byte[] s = new byte[len];
        b.get(s);
        return new String(s, StandardCharsets.UTF_8);
    }

    private CradleFaModel() throws IOException {
        ByteBuffer b = read("/assets/vectorbots/cradle_fa/model.bin");
        b.position(4); // skip the header
        joints = b.getInt();
        parts = b.getInt();
        atlasW = b.getInt();
        atlasH = b.getInt();
        joint = new int[parts];
        glow = new int[parts];
        flags = new int[parts];
        alpha = new float[parts];
        face = new float[parts * 6 * 15];
        rect = new int[parts * 6 * 4];
        for (int p = 0; p < parts; p++) {
            joint[p] = b.getInt();
            glow[p] = b.getInt();
            flags[p] = b.getInt();
            alpha[p] = b.getFloat();
            for (int f = 0; f < 6; f++) {
                for (int v = 0; v < 15; v++) {
                    // Flat index for part p, face f, value v: part 2, face 3, value 5 gives
                    // (2*6+3)*15+5 = 230.
                    face[(p * 6 + f) * 15 + v] = b.getFloat();
                }
                for (int r = 0; r < 4; r++) {
                    // Part 1, face 0 starts at (1*6+0)*4 = 24, with its four ints in slots 24 to
                    // 27.
                    rect[(p * 6 + f) * 4 + r] = b.getInt();
                }
            }
        }
        // Correct the face data with the CRADLE-FA table.
        ZFix.bin(face, ZFixData.CRADLE_FA);
        // The anchor count sits right after the last part's rects, so the reads above must match
        // the file layout exactly or everything after shifts.
        int nAnchors = b.getInt();
        anchorJoint = new int[nAnchors];
        anchor = new float[nAnchors * 6];
        for (int p = 0; p < nAnchors; p++) {
            anchorJoint[p] = b.getInt();
            for (int k = 0; k < 6; k++) {
                anchor[p * 6 + k] = b.getFloat();
            }
        }
        for (int j = 0; j < joints; j++) {
            // The put order gives each name its position in the file; if a name repeats, the later
            // index replaces the earlier one.
            jointIndex.put(str(b), j); // name -> index
        }

        ByteBuffer a = read("/assets/vectorbots/cradle_fa/anim.bin");
        a.position(4);
        // This joint count comes from the animation file, not the model, and it alone sizes each
        // frame at aj * 12 floats.
        int aj = a.getInt();
        int nc = a.getInt();
        for (int c = 0; c < nc; c++) {
            String name = str(a);
            int nf = a.getInt();
            float[][] frames = new float[nf][aj * 12];
            for (int f = 0; f < nf; f++) {
                for (int v = 0; v < aj * 12; v++) {
                    frames[f][v] = a.getFloat();
                }
            }
            clips.put(name, frames);
        }
    }

    int j(String name) {
        // Unknown names map to -1 instead of throwing.
        Integer i = jointIndex.get(name);
        return i == null ? -1 : i;
    }
}
