package technologies.next.bots.client;

/**
 * Z-fighting nudges driven by flat triple-encoded offset arrays.
 * <ul>
 *   <li>{@link #box}: triples {@code [index, component, delta]} → adds delta to
 *       {@code flat[index*stride + off + component]}.</li>
 *   <li>{@link #rows}: triples {@code [row, column, delta]} → adds delta to {@code rows[row][column]}.</li>
 *   <li>{@link #bin}: triples {@code [box, face, delta]} → moves every corner of the box's six
 *       faces that lies on the given face's plane by delta against that face's normal.
 *       Each face takes 15 floats: normal xyz, then four corners xyz; a box has 6 faces.</li>
 * </ul>
 */
final class ZFix {
    private ZFix() {}

    static void box(float[] flat, int stride, int off, float[] t) {
        // A trailing one or two values that do not form a full triple are ignored. For example, a
        // length of 7 gives two triples.
        for (int i = 0; i + 2 < t.length; i += 3)
            flat[(int) t[i] * stride + off + (int) t[i + 1]] += t[i + 2];
    }

    static void rows(float[][] rows, float[] t) {
        for (int i = 0; i + 2 < t.length; i += 3)
            rows[(int) t[i]][(int) t[i + 1]] += t[i + 2];
    }

    static void bin(float[] face, float[] t) {
        for (int i = 0; i + 2 < t.length; i += 3) {
            int k = (int) t[i], f = (int) t[i + 1];
            float d = t[i + 2];
            // 90 floats per box, since 6 faces × 15 floats. For example, k=2 and f=3 give an
            // offset of 180+45=225.
            int o = k * 90 + f * 15;
            float nx = face[o], ny = face[o + 1], nz = face[o + 2];
            // The plane offset is the normal dotted with the face's first corner.
            float plane = nx * face[o + 3] + ny * face[o + 4] + nz * face[o + 5];
            for (int ff = 0; ff < 6; ff++)
                for (int c = 0; c < 4; c++) {
                    int p = k * 90 + ff * 15 + 3 + c * 3;
                    // Corners of the neighbouring faces that lie on this plane move too, so the
                    // box stays closed. Normals are never changed.
                    if (Math.abs(nx * face[p] + ny * face[p + 1] + nz * face[p + 2] - plane) < 1e-4f) {
                        // A positive d moves the corners opposite to the normal.
                        face[p] -= d * nx;
                        face[p + 1] -= d * ny;
                        face[p + 2] -= d * nz;
                    }
                }
        }
    }
}
