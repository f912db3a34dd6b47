/*
 * Draw gathers coloured or textured quad vertices into growable parallel arrays and transforms
 * each position by a JOML matrix, usually the top of a Mats stack, as it is added. On submit, a
 * buffer copies its complete quads into fresh arrays and hands a lambda to
 * SubmitNodeCollector.submitCustomGeometry, which replays them into a VertexConsumer later.
 * Submitting also clears the buffer's count, so one Geo or Tex can be refilled for each draw. The
 * text helpers turn a String or Component into a FormattedCharSequence, draw it through a
 * PoseStack seeded from the given matrix, and return the x position just past the text.
 */
package technologies.next.bots.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Small drawing helpers that buffer quads and hand them to a {@link SubmitNodeCollector}.
 */
public final class Draw {
    public static final int FULL_BRIGHT = 0xF000F0;

    private Draw() {}

    /**
     * Each channel is clamped to 0..1, scaled by 255 and truncated, then packed with alpha in the
     * top byte; for example r=0.5 gives 127 (0x7F), and a=1.2 is clamped to 255.
     */
    public static int argb(float r, float g, float b, float a) {
        int ai = (int)(Math.min(1.0F, Math.max(0.0F, a)) * 255.0F);
        int ri = (int)(Math.min(1.0F, Math.max(0.0F, r)) * 255.0F);
        int gi = (int)(Math.min(1.0F, Math.max(0.0F, g)) * 255.0F);
        int bi = (int)(Math.min(1.0F, Math.max(0.0F, b)) * 255.0F);

        return ai << 24 | ri << 16 | gi << 8 | bi;
    }

    /**
     * A reusable matrix stack with a fixed depth of 16.
     */
    public static final class Mats {
        /**
         * All 16 matrices are allocated up front and reused; there are no bounds checks, so a 16th
         * nested push or a pop below slot 0 fails with an array index exception on the next
         * access.
         */
        private final Matrix4f[] stack = new Matrix4f[16];
        private int top;

        public Mats() {
            for(int i = 0; i < this.stack.length; i++) {
                this.stack[i] = new Matrix4f();
            }
        }

        /**
         * Slot 0 is set back to identity and top returns to it, so earlier pushes are dropped;
         * returning this allows chaining, as in mats.reset().translate(...).
         */
        public Mats reset() {
            this.top = 0;
            this.stack[0].identity();
            return this;
        }

        public Matrix4f m() {
            return this.stack[this.top];
        }

        /**
         * The current matrix is copied into the next slot so later transforms change only the
         * copy; pop just steps back to the untouched previous matrix.
         */
        public void push() {
            this.stack[this.top + 1].set(this.stack[this.top]);
            ++this.top;
        }

        public void pop() {
            --this.top;
        }

        public void translate(float x, float y, float z) {
            this.stack[this.top].translate(x, y, z);
        }

        public void scale(float s) {
            this.stack[this.top].scale(s);
        }

        /**
         * A zero angle skips the rotation call; the angle is in degrees and is converted to
         * radians.
         */
        public void rotX(float deg) {
            if(deg != 0.0F) {
                this.stack[this.top].rotateX((float)Math.toRadians(deg));
            }
        }

        public void rotY(float deg) {
            if(deg != 0.0F) {
                this.stack[this.top].rotateY((float)Math.toRadians(deg));
            }
        }

        public void rotZ(float deg) {
            if(deg != 0.0F) {
                this.stack[this.top].rotateZ((float)Math.toRadians(deg));
            }
        }

        /**
         * transformDirection ignores translation, and normalizing undoes any scale, so the result
         * is a unit direction written into dest and returned.
         */
        public Vector3f normal(float x, float y, float z, Vector3f dest) {
            dest.set(x, y, z);
            this.stack[this.top].transformDirection(dest);
            return dest.normalize();
        }
    }

    /** Buffers untextured, colored quads; an incomplete trailing quad is dropped on submit. */
    public static final class Geo {
        /**
         * Capacity is counted in vertices and equals col.length (128); xyz holds three floats for
         * each vertex at index n*3.
         */
        private float[] xyz = new float[384];
        private int[] col = new int[128];
        private int n;
        private final Vector3f tmp = new Vector3f();

        /**
         * Growth is max(double, needed), and only the first n entries are copied; adding the 129th
         * vertex grows both arrays to 256 vertices.
         */
        private void ensure(int more) {
            if(this.n + more > this.col.length) {
                int cap = Math.max(this.col.length * 2, this.n + more);
                int[] newCol = new int[cap];
                float[] newXyz = new float[cap * 3];
                System.arraycopy(this.col, 0, newCol, 0, this.n);
                System.arraycopy(this.xyz, 0, newXyz, 0, this.n * 3);
                this.col = newCol;
                this.xyz = newXyz;
            }
        }

        public Geo vertex(float x, float y, float z, int argb) {
            this.ensure(1);
            this.xyz[this.n * 3] = x;
            this.xyz[this.n * 3 + 1] = y;
            this.xyz[this.n * 3 + 2] = z;
            this.col[this.n] = argb;
            ++this.n;
            return this;
        }

        /**
         * The position is transformed by m before it is stored; tmp is a single scratch vector
         * that each call overwrites.
         */
        public Geo vertex(Matrix4f m, float x, float y, float z, int argb) {
            this.tmp.set(x, y, z);
            m.transformPosition(this.tmp);
            return this.vertex(this.tmp.x, this.tmp.y, this.tmp.z, argb);
        }

        public Geo vertex(Matrix4f m, float x, float y, float z, float r, float g, float b, float a) {
            return this.vertex(m, x, y, z, Draw.argb(r, g, b, a));
        }

        public boolean isEmpty() {
            return this.n == 0;
        }

        /**
         * Only whole quads are kept: with n=10, quads=2 and 8 vertices are sent while the last 2
         * are discarded. n is cleared before the empty check, so even a partial quad is thrown
         * away. The copies matter because the lambda runs later, after this buffer's arrays may
         * already hold new vertices.
         */
        public void submit(SubmitNodeCollector collector, PoseStack pose, RenderType type) {
            int quads = this.n / 4;
            this.n = 0;
            if(quads == 0) {
                return;
            }

            int v = quads * 4;
            float[] p = new float[v * 3];
            int[] c = new int[v];
            System.arraycopy(this.xyz, 0, p, 0, v * 3);
            System.arraycopy(this.col, 0, c, 0, v);
            collector.submitCustomGeometry(pose, type, (poseSnapshot, vc) -> Draw.emit(poseSnapshot, vc, p, c));
        }
    }

    /**
     * Positions stored here were already transformed when buffered and are transformed again by
     * the pose snapshot's matrix.
     */
    private static void emit(PoseStack.Pose pose, VertexConsumer vc, float[] xyz, int[] col) {
        for(int i = 0; i < col.length; i++) {
            vc.addVertex(pose.pose(), xyz[i * 3], xyz[i * 3 + 1], xyz[i * 3 + 2]).setColor(col[i]);
        }
    }

    /** Buffers textured, lit quads with normals; an incomplete trailing quad is dropped on submit. */
    public static final class Tex {
        /**
         * Initial capacity is 512 vertices, with two uv floats and three normal floats for each
         * vertex at the same index as col and lig.
         */
        private float[] xyz = new float[1536];
        private float[] uv = new float[1024];
        private float[] nrm = new float[1536];
        private int[] col = new int[512];
        private int[] lig = new int[512];
        private int n;
        private final Vector3f tmp = new Vector3f();

        private void ensure(int more) {
            if(this.n + more > this.col.length) {
                int cap = Math.max(this.col.length * 2, this.n + more);
                int[] newCol = new int[cap];
                int[] newLig = new int[cap];
                float[] newXyz = new float[cap * 3];
                float[] newUv = new float[cap * 2];
                float[] newNrm = new float[cap * 3];
                System.arraycopy(this.col, 0, newCol, 0, this.n);
                System.arraycopy(this.lig, 0, newLig, 0, this.n);
                System.arraycopy(this.xyz, 0, newXyz, 0, this.n * 3);
                System.arraycopy(this.uv, 0, newUv, 0, this.n * 2);
                System.arraycopy(this.nrm, 0, newNrm, 0, this.n * 3);
                this.col = newCol;
                this.lig = newLig;
                this.xyz = newXyz;
                this.uv = newUv;
                this.nrm = newNrm;
            }
        }

        /**
         * Only the position goes through m; the normal is stored exactly as passed, so callers
         * supply it already oriented, for example from Mats.normal.
         */
        public Tex vertex(Matrix4f m, float x, float y, float z, float u, float v, float r, float g, float b, float a, float nx, float ny, float nz, int light) {
            this.ensure(1);
            this.tmp.set(x, y, z);
            m.transformPosition(this.tmp);
            this.xyz[this.n * 3] = this.tmp.x;
            this.xyz[this.n * 3 + 1] = this.tmp.y;
            this.xyz[this.n * 3 + 2] = this.tmp.z;
            this.uv[this.n * 2] = u;
            this.uv[this.n * 2 + 1] = v;
            this.nrm[this.n * 3] = nx;
            this.nrm[this.n * 3 + 1] = ny;
            this.nrm[this.n * 3 + 2] = nz;
            this.col[this.n] = Draw.argb(r, g, b, a);
            this.lig[this.n] = light;
            ++this.n;
            return this;
        }

        public boolean isEmpty() {
            return this.n == 0;
        }

        /**
         * This works like Geo.submit, truncating to whole quads and clearing n, but each replayed
         * vertex also gets its uv, NO_OVERLAY, its stored light, and a normal passed through
         * setNormal with the pose snapshot.
         */
        public void submit(SubmitNodeCollector collector, PoseStack pose, RenderType type) {
            int quads = this.n / 4;
            this.n = 0;
            if(quads == 0) {
                return;
            }

            int v = quads * 4;
            float[] p = new float[v * 3];
            float[] u = new float[v * 2];
            float[] nr = new float[v * 3];
            int[] c = new int[v];
            int[] li = new int[v];
            System.arraycopy(this.xyz, 0, p, 0, v * 3);
            System.arraycopy(this.uv, 0, u, 0, v * 2);
            System.arraycopy(this.nrm, 0, nr, 0, v * 3);
            System.arraycopy(this.col, 0, c, 0, v);
            System.arraycopy(this.lig, 0, li, 0, v);
            collector.submitCustomGeometry(pose, type, (poseSnapshot, vc) -> {
                for(int i = 0; i < c.length; i++) {
                    vc.addVertex(poseSnapshot.pose(), p[i * 3], p[i * 3 + 1], p[i * 3 + 2]).setColor(c[i]).setUv(u[i * 2], u[i * 2 + 1]).setOverlay(OverlayTexture.NO_OVERLAY).setLight(li[i]).setNormal(poseSnapshot, nr[i * 3], nr[i * 3 + 1], nr[i * 3 + 2]);
                }
            });
        }
    }

    /**
     * The raw string becomes a literal Component, so it takes no translation or formatting.
     */
    public static int text(Font tr, String s, float x, float y, int color, boolean shadow, Matrix4f m, MultiBufferSource vcp, Font.DisplayMode mode, int bg, int light) {
        return text(tr, Component.literal(s).getVisualOrderText(), x, y, color, shadow, m, vcp, mode, bg, light);
    }

    public static int text(Font tr, Component s, float x, float y, int color, boolean shadow, Matrix4f m, MultiBufferSource vcp, Font.DisplayMode mode, int bg, int light) {
        return text(tr, s.getVisualOrderText(), x, y, color, shadow, m, vcp, mode, bg, light);
    }

    public static int text(Font tr, FormattedCharSequence s, float x, float y, int color, boolean shadow, Matrix4f m, MultiBufferSource vcp, Font.DisplayMode mode, int bg, int light) {
        // With a null vcp nothing is drawn, but the width is still measured, so callers can use
        // this for layout alone.
        if(vcp != null) {
            PoseStack ps = new PoseStack();
            // A fresh PoseStack has its top pose replaced by m, so the text is placed by the
            // caller's matrix instead of a shared stack.
            ps.last().pose().set(m);
            // A color with (almost) no alpha bits is drawn fully opaque.
            vcp.text(ps, x, y, s, shadow, mode, light, (color & -67108864) == 0 ? color | -16777216 : color, bg);
        }

        // x is truncated before the width is added: x=10.7 with a width of 20 returns 30.
        return (int)x + tr.width(s);
    }
}
