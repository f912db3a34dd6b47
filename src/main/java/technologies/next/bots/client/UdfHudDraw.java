package technologies.next.bots.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.util.Mth;

import org.joml.Matrix3x2fStack;

/**
 * The drawing toolbox the avionics HUD is built from: scaled text, wireframe boxes, arrowhead pointers,
 * the two scrolling tapes, the ammunition grids, the battery gauge, the pitch ladder and the target marks.
 *
 * <p>All coordinates are expressed in the space of a 1280x542 reference gauge and rescaled at draw time
 * by the current gui size.
 */
public final class UdfHudDraw {

    // Palette (0xAARRGGBB is composed from these RGB values with a computed alpha).
    public static final int HI = 0xB8FF74;     // bright yellow-green
    public static final int MID = 0x9BDD84;    // legend / dim green
    public static final int LO = 0x45A646;     // dark green for spent slots and minor ticks
    public static final int SHADE = 0x061206;  // dark backing under lines
    private static final int WHITE = 0xE8ECEF;     // target mark color

    /** One acquired-target bracket, already projected onto the current screen. */
    public static final class Mark {
        public float x0;
        public float y0;
        public float x1;
        public float y1;
        public int dist;
        public int state; // 0 = dim, above 0 = bright, 2 = bright with thick lines
    }

    /** Everything the gauge shows for one frame. */
    public static final class Data {
        // discrete flags
        public boolean auto = true;     // AUTO vs MAN
        public boolean raised;          // brightens the ARMED panels and the aim box, switches SAFETY to OFF
        public boolean rig;             // unused by the drawing
        public boolean primary = true;  // PRIMARY vs SECONDARY
        public boolean creative;

        // stats
        public int leftCount;
        public int leftCap = 16;
        public String rightNum = "0";
        /** Leftover shots in the right-hand grid (drawn as the partially filled grid). */
        public int rightLit;
        /** Full capacity of that grid (4 shots per cell). */
        public int rightCap = 40;
        public float power;
        public String msg;
        public float speed;
        public float alt;
        public float pitchUp;            // degrees; positive aims up at the sky
        public final List<Mark> marks = new ArrayList<>();
        public float aimX = Float.NaN;   // aim box position in screen pixels (NaN = default spot near the center)
        public float aimY = Float.NaN;
        public float boot = 1f;          // 0..1 power-on reveal top-to-bottom
        public long clockMs;
    }

    /**
     * These are set at the start of every render call and read by all helpers, so the helpers only
     * work inside render.
     */
    private static GuiGraphicsExtractor gfx;
    private static Font uiFont;

    private static float scaleY, scaleX;
    private static float alpha;
    private static int lineW;

    private UdfHudDraw() {
    }

    /**
     * The requested alpha is multiplied by the frame-wide alpha and clamped, so values above 1
     * saturate; a = 0.5 with alpha 1 gives 127 in the top byte.
     */
    private static int argb(int rgb, float a) {
        int al = (int) (Mth.clamp(a * alpha, 0f, 1f) * 255f);
        return (al << 24) | (rgb & 0xFFFFFF);
    }

    /**
     * Corners may come in any order. After rounding, a zero-size span is widened to 1 px so thin
     * lines never vanish. The 1 px down-right shade is filled first so the colored fill lands on
     * top of it.
     */
    private static void rect(float x0, float y0, float x1, float y1, int rgb, float a) {
        int ix0 = Math.round(Math.min(x0, x1));
        int iy0 = Math.round(Math.min(y0, y1));
        int ix1 = Math.round(Math.max(x0, x1));
        int iy1 = Math.round(Math.max(y0, y1));
        if (ix1 <= ix0) ix1 = ix0 + 1;
        if (iy1 <= iy0) iy1 = iy0 + 1;
        gfx.fill(ix0 + 1, iy0 + 1, ix1 + 1, iy1 + 1, argb(SHADE, 0.5f * a));
        gfx.fill(ix0, iy0, ix1, iy1, argb(rgb, a));
    }

    private static void hline(float x0, float x1, float y, int rgb, float a) {
        rect(x0, y, x1, y + lineW, rgb, a);
    }

    private static void vline(float x, float y0, float y1, int rgb, float a) {
        rect(x, y0, x + lineW, y1, rgb, a);
    }

    private static void frame(float x0, float y0, float x1, float y1, int rgb, float a) {
        hline(x0, x1, y0, rgb, a);
        // Extended by lineW because the right vline covers x1 to x1 + lineW; without it the
        // bottom-right corner pixel block stays open.
        hline(x0, x1 + lineW, y1, rgb, a);
        vline(x0, y0, y1, rgb, a);
        vline(x1, y0, y1, rgb, a);
    }

    /** dir: 0 points right, 1 left, 2 down, otherwise up. Built from 1px strips. */
    private static void tri(float cx, float cy, float s, int dir, int rgb, float a) {
        // The shape is stacked 1 px strips whose half-height shrinks linearly from s/2 toward 0,
        // starting 0.4 s behind the center. For s = 9: 9 strips, the first 9 px tall. At least 2
        // strips are drawn even for tiny sizes.
        int n = Math.max(2, Math.round(s));
        for (int i = 0; i < n; i++) {
            float k = (float) i / n;
            float half = s * 0.5f * (1f - k);
            switch (dir) {
                case 0 -> rect(cx - s * 0.4f + i, cy - half, cx - s * 0.4f + i + 1, cy + half, rgb, a);
                case 1 -> rect(cx + s * 0.4f - i - 1, cy - half, cx + s * 0.4f - i, cy + half, rgb, a);
                case 2 -> rect(cx - half, cy - s * 0.4f + i, cx + half, cy - s * 0.4f + i + 1, rgb, a);
                default -> rect(cx - half, cy + s * 0.4f - i - 1, cx + half, cy + s * 0.4f - i, rgb, a);
            }
        }
    }

    private static void diag(float x0, float y0, float x1, float y1, int rgb, float a) {
        // Steps equal the longer axis length, so consecutive dots are at most 1 px apart. The
        // minimum of 1 avoids dividing by zero when both ends coincide.
        int n = Math.max(1, Math.round(Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0))));
        for (int i = 0; i <= n; i++) {
            float x = Mth.lerp((float) i / n, x0, x1);
            float y = Mth.lerp((float) i / n, y0, y1);
            rect(x, y, x + lineW, y + lineW, rgb, a);
        }
    }

    /** Text scale giving a cap height of about capFilm reference pixels, for 7px tall glyphs. */
    private static float scaleFor(float capFilm) {
        // For a 542 px tall area, scaleY is 1 and capFilm 11 gives about 1.57. The 0.5 floor keeps
        // text legible in very small windows.
        return Math.max(0.5f, capFilm * scaleY / 7.0f);
    }

    private static float tw(String s, float sc) {
        return uiFont.width(s) * sc;
    }

    private static void text(String s, float x, float y, float sc, int rgb, float a) {
        Matrix3x2fStack ms = gfx.pose();
        ms.pushMatrix();
        ms.translate(x, y);
        ms.scale(sc, sc);
        // The shade offset of 1 is in scaled glyph units, so it grows with the text. The pose
        // push/pop keeps the translate and scale from leaking into later draws.
        gfx.text(uiFont, s, 1, 1, argb(SHADE, 0.6f * a), false);
        gfx.text(uiFont, s, 0, 0, argb(rgb, a), false);
        ms.popMatrix();
    }

    private static float X(float filmX) {
        return filmX * scaleX;
    }

    private static float Y(float filmY) {
        return filmY * scaleY;
    }

    /** Draws the whole gauge into a W x H area. */
    public static void render(GuiGraphicsExtractor ctx, Font font, int W, int H, Data d) {
        gfx = ctx;
        uiFont = font;
        scaleY = H / 542f;
        scaleX = W / 1280f;
        // Line weight grows with the window height.
        lineW = Math.max(1, Math.round(H / 400f));
        alpha = 1f;

        // Power-on reveal: top-down wipe. Everything above the sweep is drawn, with a brighter
        // leading baseline so the motion reads.
        float boot = Mth.clamp(d.boot, 0f, 1f);
        // Returns before the scissor is enabled, so there is never an unmatched disable.
        if (boot <= 0f) return;
        int cut = Math.round(H * boot);
        boolean wipe = boot < 1f;
        if (wipe) {
            ctx.enableScissor(0, 0, W, cut);
        }

        modes(d);
        armed(d);
        message(d);
        tape(X(37f), true, d.speed);
        tape(X(1237f), false, d.alt);
        grids(d);
        battery(d);
        pitch(d);
        cross(W, H, d);
        marks(d);

        if (wipe) {
            ctx.disableScissor();
            // The baseline sits just above the cut, marking the leading edge of the revealed band.
            rect(0, cut - lineW, W, cut, HI, 0.85f);
        }
    }

    // ------------------------------------------------------------------
    // panels
    // ------------------------------------------------------------------

    /** The two-state vertical buttons on the left (AUTO / MAN) and right (PRIMARY / SECONDARY). */
    private static void modes(Data d) {
        float sc = scaleFor(11.0f);
        pair("AUTO", "MAN", X(3f), Y(10f), d.auto, sc, false);
        pair("PRIMARY", "SECONDARY", X(1208f), Y(13f), d.primary, sc, true);
    }

    private static void pair(String a, String b, float x, float y, boolean first, float sc, boolean right) {
        float wa = tw(a, sc);
        float wb = tw(b, sc);
        float w = Math.max(wa, wb);
        float pad = 3 * scaleY;
        float lineH = 7 * sc + 2 * pad + 2 * scaleY;
        if (right) {
            // Keeps the right-hand button box, including its padding and frame, inside the gauge's
            // right edge.
            x = Math.min(x, X(1280f) - w - 2 * pad - 2 * lineW);
        }
        float y2 = y + lineH;
        text(a, x + pad, y + pad, sc, first ? HI : MID, first ? 1f : 0.85f);
        text(b, x + pad, y2 + pad, sc, first ? MID : HI, first ? 0.85f : 1f);
        float by = first ? y : y2;
        float bw = (first ? wa : wb) + 2 * pad;
        // The frame surrounds only the active word, sized to that word's width.
        frame(x - lineW, by - lineW, x + bw, by + 7 * sc + 2 * pad, HI, 1f);
    }

    /** "ARMED LEFT" and "ARMED RIGHT" counters; the arrow marks the active side. */
    private static void armed(Data d) {
        float sc = scaleFor(10f);
        float big = scaleFor(12f);
        float dim = d.raised ? 1.0f : 0.55f;

        // left
        text("ARMED LEFT", X(99f), Y(20f), sc, MID, dim);
        String l = String.valueOf(d.leftCount);
        frame(X(95f), Y(37f), X(152f), Y(60f), MID, dim);
        text(l, X(148f) - tw(l, big), Y(43f), big, HI, dim);
        // The arrow points at the left counter in SECONDARY and at the right one in PRIMARY.
        if (!d.primary) {
            tri(X(162f), Y(48.5f), 7f * scaleY, 1, HI, dim);
        }

        // right
        text("ARMED RIGHT", X(1078f), Y(22f), sc, MID, dim);
        frame(X(1127f), Y(40f), X(1182f), Y(63f), MID, dim);
        text(d.rightNum, X(1178f) - tw(d.rightNum, big), Y(46f), big, HI, dim);
        if (d.primary) {
            tri(X(1116f), Y(51.5f), 7f * scaleY, 0, HI, dim);
        }
    }

    /** Status message frame; the text blinks, hidden in every third 400 ms slot. */
    private static void message(Data d) {
        frame(X(98f), Y(76f), X(312f), Y(99f), MID, 0.95f);
        // The text is shown for 800 ms and hidden for 400 ms of every 1200 ms cycle.
        if (d.msg != null && !d.msg.isEmpty() && d.clockMs / 400 % 3 != 2) {
            float sc = scaleFor(11f);
            float w = tw(d.msg, sc);
            float room = X(312f) - X(98f) - 8 * scaleY;
            if (w > room) {
                sc *= room / w; // long text scales down to fit
            }
            text(d.msg, X(104f), Y(82f), sc, MID, 1f);
        }
    }

    // ------------------------------------------------------------------
    // scrolling tapes (speed = left, altitude = right)
    // ------------------------------------------------------------------

    private static void tape(float x, boolean left, float value) {
        // Four steps span the distance from the top to zero. The tape reaches five steps below
        // zero, so it reads 400 at the top and 500 at the bottom.
        float top = Y(99f), zero = Y(281f), step = (zero - top) / 4f;
        float bottom = zero + step * 5f;
        float sc = scaleFor(7f);
        float gap = 6f * scaleX;
        float lineA = left ? x : x + gap;
        float lineB = left ? x + gap : x;
        vline(lineA, top, bottom, MID, 0.95f);
        vline(lineB, top, bottom, MID, 0.95f);

        for (int i = -4; i <= 5; i++) { // one major tick per 100, labelled by magnitude
            float y = zero + i * step;
            float tick = 6f * scaleX;
            if (left) {
                hline(lineA - tick, lineA, y, MID, 0.95f);
            } else {
                // Starts past the line's own width so the tick begins on the outer side of the
                // right line.
                hline(lineA + lineW, lineA + tick, y, MID, 0.95f);
            }

            // The last major tick is at the bottom end, so no half tick follows it.
            if (i < 5) {
                float yh = y + step * 0.5f;
                float sh = 3.5f * scaleX;
                if (left) {
                    hline(lineA - sh, lineA, yh, LO, 0.95f);
                } else {
                    hline(lineA + lineW, lineA + sh, yh, LO, 0.95f);
                }
            }

            String lab = i == 0 ? "000" : String.valueOf(Math.abs(i) * 100);
            float lw = tw(lab, sc);
            float lx = left ? lineA - tick - 3 * scaleX - lw : lineA + tick + 3 * scaleX;
            text(lab, lx, y - 3.5f * sc, sc, HI, 0.95f);
        }

        float v = Mth.clamp(value, -500f, 400f);
        // Positive values move the pointer up. The clamp pins it to the tape ends: 400 lands on
        // top and −500 on bottom.
        float py = zero - (v / 100f) * step;
        float s = 9f * scaleY;
        if (left) {
            tri(lineB + lineW + s * 0.7f, py, s, 1, HI, 1f);
        } else {
            tri(lineB - s * 0.7f, py, s, 0, HI, 1f);
        }
    }

    // ------------------------------------------------------------------
    // bottom grids and tags
    // ------------------------------------------------------------------

    private static void grids(Data d) {
        // left: leftCap slots in rows of 4
        int cols = 4;
        int rows = Math.max(1, (d.leftCap + cols - 1) / cols);
        float gx = X(85f), gy = Y(357f);
        float pw = 22.7f * scaleY, ph = 20f * scaleY, s = 14f * scaleY;
        // Spent slots are drawn first as outlines, then the remaining slots filled. Counts outside
        // 0..leftCap are clamped.
        int spent = d.leftCap - Mth.clamp(d.leftCount, 0, d.leftCap);
        for (int i = 0; i < rows * cols && i < d.leftCap; i++) {
            float x = gx + (i % cols) * pw, y = gy + (i / cols) * ph;
            if (i < spent) {
                frame(x, y, x + s, y + s, LO, 0.9f);
            } else {
                rect(x, y, x + s, y + s, HI, 0.92f);
            }
        }
        // The two arrows mark the column and row of the next slot to be used. For example, leftCap
        // 16 and leftCount 5 give 11 spent, so the arrows point at column 3, row 2. No arrows are
        // drawn once everything is spent.
        if (spent < d.leftCap) {
            int nx = spent % cols, ny = spent / cols;
            tri(gx + nx * pw + s * 0.5f, gy - 7f * scaleY, 6f * scaleY, 2, HI, 1f);
            tri(gx - 7f * scaleY, gy + ny * ph + s * 0.5f, 6f * scaleY, 0, HI, 1f);
        }
        tagBox("DC554", X(182f), Y(439f), X(245f), Y(463f), Y(478f), d.raised);

        // right: 10 bays of 2x2 cells, 4 shots per bay, spent starting from the first bay
        float rx = X(1147f), ry = Y(378f);
        float rpw = 28f * scaleY, rph = 25f * scaleY, rs = 22f * scaleY;
        float sub = (rs - 2 * scaleY) * 0.5f;
        int cap = d.rightCap, lit = Mth.clamp(d.rightLit, 0, cap), rspent = cap - lit;
        // Exactly 10 bays are drawn. For example, rightCap 40 and rightLit 30 give 10 spent: bays
        // 0 and 1 are outlines, and bay 2 has 2 of 4 cells spent.
        for (int cell = 0; cell < 10; cell++) {
            float x = rx + (cell % 2) * rpw, y = ry + (cell / 2) * rph;
            int used = Mth.clamp(rspent - cell * 4, 0, 4); // how many of this bay's 4 are gone
            if (used >= 4) {
                frame(x, y, x + rs, y + rs, LO, 0.9f);         // spent bay: empty outline
                continue;
            }
            for (int q = 0; q < 4; q++) {                       // other bays: show which cells are left
                float qx = x + (q % 2) * (sub + 2 * scaleY), qy = y + (q / 2) * (sub + 2 * scaleY);
                if (q < used) {
                    frame(qx, qy, qx + sub, qy + sub, LO, 0.8f);
                } else {
                    rect(qx, qy, qx + sub, qy + sub, HI, 0.92f);
                }
            }
        }
        if (rspent < cap) {
            int cell = rspent / 4;
            tri(rx + (cell % 2) * rpw + rs * 0.5f, ry - 6f * scaleY, 5f * scaleY, 2, HI, 1f);
            tri(rx - 6f * scaleY, ry + (cell / 2) * rph + rs * 0.5f, 5f * scaleY, 0, HI, 1f);
        }
        tagBox("AF230", X(1069f), Y(443f), X(1138f), Y(468f), Y(482f), d.raised);
    }

    /**
     * When off is true, OFF is highlighted and boxed; otherwise ON. Word positions are measured
     * with their trailing space.
     */
    private static void tagBox(String code, float x0, float y0, float x1, float y1, float ys, boolean off) {
        frame(x0, y0, x1, y1, MID, 0.9f);
        float sc = scaleFor(12f);
        text(code, (x0 + x1) * 0.5f - tw(code, sc) * 0.5f, (y0 + y1) * 0.5f - 3.5f * sc, sc, HI, 1f);
        float ss = scaleFor(6f);
        // SAFETY ON OFF with a box around the active word
        float x = x0;
        text("SAFETY", x, ys, ss, MID, 0.9f);
        x += tw("SAFETY ", ss);
        float onX = x;
        text("ON", x, ys, ss, off ? MID : HI, 0.9f);
        x += tw("ON ", ss);
        float offX = x;
        text("OFF", x, ys, ss, off ? HI : MID, 0.9f);
        float bx = off ? offX : onX;
        float bw = tw(off ? "OFF" : "ON", ss);
        frame(bx - 1.5f * scaleY, ys - 1.5f * scaleY, bx + bw + 1f * scaleY, ys + 7f * ss + 0.5f * scaleY, HI, 0.9f);
    }

    // ------------------------------------------------------------------
    // battery
    // ------------------------------------------------------------------

    private static void battery(Data d) {
        float x0 = X(1057f), x1 = X(1152f);
        float y0 = Y(520f), y1 = Y(537f);
        float k = Mth.clamp(d.power, 0f, 1f);
        float r = (y1 - y0) * 0.5f;
        // rounded left end, traced column by column
        for (int i = 0; i <= Math.round(r); i++) {
            // Half-height of a circle of radius r at column i, tracing the rounded left end from
            // its tip to full height.
            float dy = (float) Math.sqrt(Math.max(0f, r * r - (r - i) * (r - i)));
            rect(x0 + i, y0 + r - dy, x0 + i + lineW, y0 + r - dy + lineW, MID, 0.95f);
            rect(x0 + i, y0 + r + dy - lineW, x0 + i + lineW, y0 + r + dy, MID, 0.95f);
        }
        hline(x0 + r, x1, y0, MID, 0.95f);
        hline(x0 + r, x1 + lineW, y1 - lineW, MID, 0.95f);
        vline(x1, y0, y1, MID, 0.95f);

        // ten segments, lit up to the power level rounded up
        int seg = 10;
        float ix0 = x0 + 3 * scaleY, ix1 = x1 - 2 * scaleY;
        float segW = (ix1 - ix0) / seg;

        // The small epsilon stops float error from lighting an extra segment: 0.3 gives 3
        // segments, 0.31 gives 4, and 0 gives none.
        int full = (int) Math.ceil((k * seg) - 0.0001f);
        for (int i = 0; i < seg; i++) {
            if (i < full) {
                // Below 10% the lit segments switch to the dimmer color.
                rect(ix0 + i * segW, y0 + 3 * scaleY, ix0 + (i + 1) * segW - 1.5f * scaleY, y1 - 3 * scaleY, k < 0.1f ? MID : HI, 0.92f);
            }
        }

        String pct = Math.round(k * 100f) + "%";
        frame(X(1156f), Y(523f), X(1203f), Y(540f), MID, 0.95f);
        float sc = scaleFor(10f);
        text(pct, X(1199f) - tw(pct, sc), Y(526f), sc, HI, 1f);
    }

    // ------------------------------------------------------------------
    // pitch ladder
    // ------------------------------------------------------------------

    private static void pitch(Data d) {
        float k = 2.2f * scaleY; // px per degree
        float up = Mth.clamp(d.pitchUp, -85f, 85f);
        // The rung is the next multiple of 5 above the pitch. A pitch of exactly 10 shows the 15
        // rung, and 12 also shows 15.
        float rung = 5f * (float) Math.ceil((up + 0.01f) / 5f);
        if (Math.abs(rung) < 0.5f) rung = 5f; // level: show the 5 degree rung
        // For pitch 12 and rung 15, (15 − 12 − 5)·−2.2 puts the rung 4.4 reference px below 70.
        // The clamp keeps it between 52 and 92.
        float y = Y(70f) + (rung - up - 5f) * -k;
        y = Mth.clamp(y, Y(52f), Y(92f));
        // a tick in the left span and one in the right, flanking the center gap
        float l0 = X(528f), l1 = X(598f), r0 = X(662f), r1 = X(730f);
        hline(l0, l1, y, MID, 0.95f);
        hline(r0, r1, y, MID, 0.95f);
        // The end ticks hang down for positive rungs and rise for negative ones. The label shows
        // the magnitude only.
        float tip = 5f * scaleY * (rung > 0 ? 1f : -1f);
        vline(l0, Math.min(y, y + tip), Math.max(y, y + tip), MID, 0.95f);
        vline(r1, Math.min(y, y + tip), Math.max(y, y + tip), MID, 0.95f);
        String lab = String.valueOf(Math.round(Math.abs(rung)));
        float sc = scaleFor(9f);
        text(lab, l0 + 4 * scaleY, y + 6 * scaleY, sc, MID, 0.95f);
        text(lab, r1 - 4 * scaleY - tw(lab, sc), y + 6 * scaleY, sc, MID, 0.95f);

        // small chevron reference above the ladder
        float cx = X(640f);
        diag(cx - 9 * scaleY, Y(42f), cx, Y(26f), HI, 1f);
        diag(cx, Y(26f), cx + 9 * scaleY, Y(42f), HI, 1f);
    }

    // ------------------------------------------------------------------
    // crosshair + target marks
    // ------------------------------------------------------------------

    private static void cross(int W, int H, Data d) {
        float cx = W * 0.5f, cy = H * 0.5f;
        float a = 9f * scaleY;
        hline(cx - a, cx + a, cy, HI, 1f);
        vline(cx, cy - a, cy + a, HI, 1f);
        // Without an explicit position the aim box sits slightly left of and below the crosshair
        // center.
        float bx = Float.isNaN(d.aimX) ? cx - 7f * scaleY : d.aimX;
        float by = Float.isNaN(d.aimY) ? cy + 9f * scaleY : d.aimY;
        float s = 5.5f * scaleY;
        frame(bx - s, by - s, bx + s, by + s, d.raised ? HI : MID, d.raised ? 1f : 0.6f);
    }

    private static void marks(Data d) {
        int thin = lineW;
        for (Mark m : d.marks) {
            // Brackets are padded 2 px beyond the target and never smaller than 6 px half-size, so
            // distant targets stay visible.
            float hx = Math.max((m.x1 - m.x0) * 0.5f + 2 * scaleY, 6f * scaleY);
            float hy = Math.max((m.y1 - m.y0) * 0.5f + 2 * scaleY, 6f * scaleY);
            float cx = (m.x0 + m.x1) * 0.5f, cy = (m.y0 + m.y1) * 0.5f;
            float x0 = cx - hx, x1 = cx + hx, y0 = cy - hy, y1 = cy + hy;
            // The arm length is 56% of the smaller half-size, kept between 4 and 12 reference px.
            float len = Mth.clamp(Math.min(hx, hy) * 0.56f, 4f * scaleY, 12f * scaleY);
            float a = m.state > 0 ? 1f : 0.85f;
            // corner reads the shared lineW, so it is doubled here for state 2 and must be
            // restored before the next mark.
            lineW = m.state == 2 ? thin * 2 : thin;
            corner(x0, y0, len, 1, 1, a);
            corner(x1, y0, len, -1, 1, a);
            corner(x0, y1, len, 1, -1, a);
            corner(x1, y1, len, -1, -1, a);
            lineW = thin;
            String dist = m.dist + "M"; // distance label under the bracket
            float sc = scaleFor(8f);
            text(dist, cx - tw(dist, sc) * 0.5f, y1 + 2 * scaleY, sc, WHITE, a);
        }
    }

    private static void corner(float x, float y, float len, float dx, float dy, float a) {
        hline(dx > 0 ? x : x - len, dx > 0 ? x + len : x, dy > 0 ? y : y - lineW, WHITE, a);
        // The signs dx and dy point the arms inward from the corner. The vertical arm starts one
        // line width past the horizontal one so the two arms do not overlap.
        vline(dx > 0 ? x : x - lineW, dy > 0 ? y + lineW : y - len, dy > 0 ? y + len : y - lineW, WHITE, a);
    }
}
