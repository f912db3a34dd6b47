/*
 * Draws an additive flame that points along -Y from the pose origin. `render` derives a flickering
 * length and radius, an alpha factor and a sideways sway from time plus seed, then calls `ribbon`
 * once for each of three angles. `ribbon` fills two static row buffers with `row`, one
 * cross-section at a time, and joins each pair with `quad`. `quad` emits every patch twice, once
 * per facing, through `vert`. The row buffers are shared by all calls and overwritten for each
 * ribbon.
 */
package technologies.next.bots.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;

/**
 * 推進炎。{@code lightning()} 型の加算ポリゴンで、リボンを **3本**、半周を3等分する角度ずつ
 * ずらして重ねる。各リボンは5頂点の横断面を {@link #SEGS} 段つないだ帯で、根元から先へ細り、
 * 色が移り、薄れていく。
 */
public final class ThrusterFlame {
    private ThrusterFlame() {}

    /** 炎の縦の段数。 */
    private static final int SEGS = 7;
    /** 重ねるリボンの本数（半周を等分してずらす）。 */
    private static final int RIBBONS = 3;

    /**
     * Same as the seeded form with seed 0, so every nozzle drawn this way flickers in step.
     */
    public static void render(PoseStack ms, MultiBufferSource vcp, int light,
                              float length, float radius, float intensity, float time) {
        render(ms, vcp, light, length, radius, intensity, time, 0f);
    }

    /**
     * 1ノズル分の描画。{@code seed} で揺らぎの位相をずらす。強度・長さ・半径がほぼ 0 なら何も描かない。
     */
    public static void render(PoseStack ms, MultiBufferSource vcp, int light,
                              float length, float radius, float intensity, float time, float seed) {
        // The limits are checked on the raw arguments, before the flicker factors are applied.
        if (intensity <= 0.01f || length <= 0.001f || radius <= 0.001f) return;
        Matrix4f m = ms.last().pose();
        VertexConsumer vc = vcp.getBuffer(RenderTypes.lightning());

        float t = time + seed;
        // Three sines with amplitudes 0.10, 0.07 and 0.05 keep the length factor between 0.78 and
        // 1.22; the radius factor, below, stays between 0.85 and 1.15.
        float fl = 1f + 0.10f * Mth.sin(t * 2.9f) + 0.07f * Mth.sin(t * 6.1f + 1.7f)
                + 0.05f * Mth.sin(t * 11.3f + 0.4f);
        float fr = 1f + 0.09f * Mth.sin(t * 4.3f + 0.9f) + 0.06f * Mth.sin(t * 9.7f + 2.2f);
        float len = length * fl;
        float rad = radius * fr;
        // 強度に応じた α の倍率。
        float as = Math.min(1.2f, 0.3f + 0.7f * intensity);
        // The sway is up to 0.35 of the radius and is scaled by t² in `row`, so the root stays put
        // and the tip drifts most.
        float sx = Mth.sin(t * 7.1f + 0.6f) * 0.35f * rad;
        float sz = Mth.cos(t * 5.3f + 2.0f) * 0.35f * rad;

        for (int rb = 0; rb < RIBBONS; rb++) {
            // Each ribbon is a strip through the axis, spanning both sides, so offsets of 0°, 60°
            // and 120° cover the full circle; all three share a wobble of ±0.15 rad.
            float ang = rb * (Mth.PI / RIBBONS) + 0.15f * Mth.sin(t * 3.0f);
            ribbon(vc, m, ang, len, rad, as, sx, sz);
        }
    }

    /**
     * Offsets across the ribbon's width, from one edge through the centre to the other.
     */
    private static final float[] U = {-1.0f, -0.5f, 0f, 0.5f, 1.0f};
    /** 横断面5頂点ぶんの α（中心が最も濃い）。 */
    private static final float[] COL_A = {0f, 0.5f, 1.0f, 0.5f, 0f};
    /**
     * Each pair is a {root colour, tip colour} in RGB for the centre, inner and edge vertices.
     */
    private static final float[][] CORE = {{1f, 0.97f, 0.88f}, {1f, 0.62f, 0.18f}};
    private static final float[][] MID  = {{1f, 0.80f, 0.35f}, {1f, 0.40f, 0.08f}};
    private static final float[][] EDGE = {{1f, 0.45f, 0.10f}, {1f, 0.25f, 0.04f}};

    /** 1頂点ぶんの float 数 (x,y,z,r,g,b,a)。 */
    private static final int V = 7;
    /**
     * Shared scratch rows, so drawing is single-threaded and a ribbon's rows are dropped once it
     * is emitted.
     */
    private static final float[] ROW0 = new float[5 * V]; // 直前の段と今の段の頂点 ×5
    private static final float[] ROW1 = new float[5 * V];

    private static void ribbon(VertexConsumer vc, Matrix4f m, float ang,
                               float len, float rad, float as, float sx, float sz) {
        // The ribbon's width axis in the XZ plane.
        float dx = Mth.cos(ang);
        float dz = Mth.sin(ang);
        float[] a = ROW0, b = ROW1;
        // Row t = 0 is the nozzle mouth, at the pose origin.
        row(a, 0f, len, rad, as, dx, dz, sx, sz);
        for (int i = 1; i <= SEGS; i++) {
            row(b, i / (float) SEGS, len, rad, as, dx, dz, sx, sz);
            // Four patches join the two rows. With `SEGS` = 7, that is 28 patches per ribbon;
            // swapping the buffers afterwards turns the current row into the next segment's start.
            for (int j = 0; j < U.length - 1; j++) quad(vc, m, a, j, b);
            float[] tmp = a; a = b; b = tmp;
        }
    }

    private static void row(float[] r, float t, float len, float rad, float as,
                            float dx, float dz, float sx, float sz) {
        // Rises from 0 to 1 over the first fifth of the length.
        float ramp = Math.min(1f, t / 0.2f);
        // At t = 0 the width is half the radius, at t = 0.2 it is about 0.84 of the radius, and at
        // t = 1 it is 0, a point.
        float w = rad * (float) Math.pow(1f - t, 0.8) * (0.5f + 0.5f * ramp); // ノズル口で絞って体へ開く
        float fade = (float) Math.pow(1f - t, 1.15);
        // The colour reaches its tip value at t = 0.8 and stays there.
        float k = Math.min(1f, t * 1.25f);
        float t2 = t * t;
        for (int j = 0; j < U.length; j++) {
            int o = j * V;
            // Index 2 is the centre, indices 1 and 3 are the inner vertices, and 0 and 4 are the
            // edges.
            float[][] c = (j == 2) ? CORE : ((j == 1 || j == 3) ? MID : EDGE);
            r[o]     = dx * U[j] * w + sx * t2;
            r[o + 1] = -len * t;              // 原点(top)→下流へ (MC: 吐出方向=-Y)
            r[o + 2] = dz * U[j] * w + sz * t2;
            r[o + 3] = Mth.lerp(k, c[0][0], c[1][0]);
            r[o + 4] = Mth.lerp(k, c[0][1], c[1][1]);
            r[o + 5] = Mth.lerp(k, c[0][2], c[1][2]);
            // Edge alpha is always 0, so each ribbon fades to nothing at its sides; the clamp
            // keeps alpha at most 1 when `as` exceeds 1.
            r[o + 6] = Math.min(1f, COL_A[j] * as * fade);
        }
    }

    private static void quad(VertexConsumer vc, Matrix4f m, float[] a, int j, float[] b) {
        // Offsets of the patch's left and right vertices within each row.
        int p0 = j * V, p1 = (j + 1) * V;
        // 両面 quad。表裏どちらからも見えるよう往復頂点。
        vert(vc, m, a, p0); vert(vc, m, a, p1); vert(vc, m, b, p1); vert(vc, m, b, p0);
        // The same four corners again in reverse order, giving the opposite winding.
        vert(vc, m, b, p0); vert(vc, m, b, p1); vert(vc, m, a, p1); vert(vc, m, a, p0);
    }

    private static void vert(VertexConsumer vc, Matrix4f m, float[] r, int o) {
        // Only position and colour are set; the `light` passed to `render` is not applied to
        // vertices.
        vc.addVertex(m, r[o], r[o + 1], r[o + 2]).setColor(r[o + 3], r[o + 4], r[o + 5], r[o + 6]);
    }
}
