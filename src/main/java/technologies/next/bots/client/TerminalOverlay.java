/*
 * Draws the held terminal as a small board in world space. `renderInHand` rotates and scales the
 * pose into a 128-unit board grid, takes the feed for the given stack, and hands both to two
 * passes. `frame` lays coloured quads for the board, grips, base and antenna; `lines` then draws
 * scaled text on top of them. The two passes share the layout constants here, so a moved edge must
 * be changed in both. When the feed has alerts, `frame` adds a red band and `lines` adds one text
 * row, pushing the unit rows down by one `LINE`.
 */
package technologies.next.bots.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;

import technologies.next.bots.ControlPodBlockEntity;
import technologies.next.bots.TerminalFeed;

/**
 * 手に持ったターミナルの板。{@link TerminalClient} が組んだ {@link TerminalFeed.Feed} を毎フレーム描く
 * ——板、左右のグリップ、下端のベース、アンテナ、ヘッダと個体一覧。
 */
public final class TerminalOverlay {

    /**
     * Packed light value for the parts that glow; grips, ribs, base and mast use the caller's
     * `light` instead, so they darken with their surroundings.
     */
    private static final int FULL_BRIGHT = 0xF000F0;
    /** 板の地色（半透明の暗色）。 */
    private static final int BOARD = 0xB20C1A24;
    /** 左右グリップの色。 */
    private static final int GRIP = 0xFF202226;
    /** グリップのリブの色。 */
    private static final int RIB = 0xFF2E3036;
    /** 下端ベースの色。 */
    private static final int BASE = 0xFF2C2E34;
    /** アンテナの支柱色・先端灯の色。 */
    private static final int MAST = 0xFF5C6068;
    private static final int TIP = 0xFFFFAE3C;
    /** 注意行の帯。半透明の赤。 */
    private static final int ALERT_BAND = 0x46FF4A3C;

    // --- 板ローカル座標（1 単位 = 1/128） ---
    private static final float TOP = -5f, BOTTOM = 119f;
    /**
     * The alert band in `frame` is exactly one `LINE` tall, matching the extra row in `lines`.
     */
    private static final float LINE = 8.5f;                 // 行ピッチ
    /**
     * Left and right text margins, also used to size the header rule and alert band.
     */
    private static final float LEFT = 3f, RIGHT = 125f;
    /** 名前カラムの起点。 */
    private static final float COL_NAME = 20f;
    /** 本文の縮小率。 */
    private static final float TEXT_K = 0.75f;

    /**
     * Static helpers only; never instantiated.
     */
    private TerminalOverlay() {}

    public static void renderInHand(PoseStack m, MultiBufferSource v, int light, ItemStack stack) {
        // 板の向きを手持ち用に返す。
        m.rotate(Axis.YP.rotationDegrees(180f));
        // The two half-turns about Y and Z together turn the board to face the holder.
        m.rotate(Axis.ZP.rotationDegrees(180f));
        // 縮小し、中心を原点へ寄せてから 1/128 単位の板座標へ。
        m.scale(0.38f, 0.38f, 0.38f);
        // The translate is applied after the 0.38 scale, and the 1/128 scale comes after it, so
        // board point 64,64 lands on the scaled origin and the board is centred there.
        m.translate(-0.5f, -0.5f, 0);
        m.scale(1f / 128f, 1f / 128f, 1f / 128f);

        TerminalFeed.Feed feed = TerminalClient.feed(stack);
        // Only whether alerts exist matters here; `lines` shows just the first one.
        boolean alert = !feed.alerts().isEmpty();
        frame(m, v, light, alert);
        lines(m, v, feed, alert);
    }

    // ---- 板フレーム ----

    private static void frame(PoseStack m, MultiBufferSource v, int light, boolean alert) {
        Matrix4f mat = m.last().pose();
        VertexConsumer vc = v.getBuffer(RenderTypes.debugQuads());
        // Forces full alpha onto the theme colour, which is combined with the 0xFF000000 alpha
        // bits.
        int ice = 0xFF000000 | HoloTheme.themeIce();

        // The board quad runs from `TOP` to `BOTTOM`, that is -5 to 119, at depth 0; the other
        // parts sit in front of it at negative z.
        fill(mat, vc, 0, TOP, 128, BOTTOM, 0.0f, BOARD, FULL_BRIGHT);
        // 左右のグリップ。板より少し手前へ浮かす（共面はチラつく）。
        final float z = -0.1f;
        // The grips stand 7 units out on each side and run from -7 to 135, overlapping the board's
        // top and bottom.
        fill(mat, vc, -7, -7, 0, 135, z, GRIP, light);
        fill(mat, vc, 128, -7, 135, 135, z, GRIP, light);

        // グリップのリブ。
        for (float y = 0; y < 116; y += 13) {
            // `y` takes the values 0, 13, …, 104, giving nine ribs per side, each 4.5 tall and 0.1
            // in front of its grip.
            fill(mat, vc, -6, y, -1, y + 4.5f, z - 0.1f, RIB, light);
            fill(mat, vc, 129, y, 134, y + 4.5f, z - 0.1f, RIB, light);
        }

        // 下端のベースと発光線。
        fill(mat, vc, 0, BOTTOM, 128, 135, z, BASE, light);
        // The glow strip lies inside the base (122 to 123.5) and is full bright, so it reads as
        // lit in the dark.
        fill(mat, vc, 10, 122, 118, 123.5f, z - 0.1f, ice, FULL_BRIGHT);
        // アンテナの支柱と先端灯。
        fill(mat, vc, 104, -24, 107, TOP, z, MAST, light);
        // The tip is 0.5 wider than the mast on each side and sits directly above it, from -28 to
        // -24.
        fill(mat, vc, 103.5f, -28, 107.5f, -24, z, TIP, FULL_BRIGHT);

        // ヘッダ下の区切り線。
        float rule = 3.5f;
        // The header rule lies just under the header text, whose row starts at y = -4.
        fill(mat, vc, LEFT - 1, rule, RIGHT + 1, rule + 0.6f, z - 0.1f, ice, FULL_BRIGHT);
        if (alert) { // 「要注意」色の帯
            // The band spans y 5 to 13.5, covering the alert row that `lines` draws at y 6.
            fill(mat, vc, LEFT - 2, rule + 1.5f, RIGHT + 2, rule + 1.5f + LINE, z - 0.1f, ALERT_BAND, FULL_BRIGHT);
        }
    }

    // ---- 行（ヘッダ・本体。すべて縮小テキスト） ----

    private static void lines(PoseStack m, MultiBufferSource v, TerminalFeed.Feed feed, boolean alert) {
        Font tr = Minecraft.getInstance().font;
        int ice = 0xFF000000 | HoloTheme.themeIce();
        int ink1 = 0xFF000000 | HoloTheme.themeInk1();
        int ink2 = 0xFF000000 | HoloTheme.themeInk2();

        List<ControlPodBlockEntity.RosterEntry> rows = feed.rows();
        // The header row sits above the rule at 3.5; the next row starts 10 lower, at 6.
        float y = -4f;
        text(m, v, tr, "NETWORK", LEFT, y, ink1, 60);
        // Counts every row in the feed, including those later folded into "+N MORE".
        textR(m, v, tr, rows.size() + " UNITS", RIGHT, y, ice);

        y += 10f;
        if (alert) {
            // Only the first alert is shown, clipped to the full text width.
            text(m, v, tr, feed.alerts().get(0).text(), LEFT, y, 0xFFFFD8D0, RIGHT - LEFT);
            y += LINE;
        }

        // 本体：板の下端一杯まで個体を詰め、溢れは「+N MORE」で示す。
        int room = Math.max(1, (int) ((BOTTOM - y) / LINE));
        if (rows.isEmpty()) {
            text(m, v, tr, "NO UNITS IN RANGE", LEFT, y, ink2, RIGHT - LEFT);
            return;
        }
        boolean more = rows.size() > room;
        // On overflow the last slot is kept for the summary. With 20 rows and room for 13, 12 rows
        // are drawn, then "+8 MORE".
        int n = more ? room - 1 : rows.size();
        for (int i = 0; i < n; i++) {
            var e = rows.get(i);
            String id = e.kind() == null ? "" : e.kind().id;
            // The kind code column is 16 units wide; a missing kind gives an empty id.
            text(m, v, tr, RemoteBootOverlay.code(id), LEFT, y, ice, 16);
            // Busy units use the dimmer ink; names are clipped to 83 units, leaving space for the
            // distance on the right.
            text(m, v, tr, e.name() == null ? "" : e.name(), COL_NAME, y, e.busy() ? ink2 : ink1, 83);
            textR(m, v, tr, e.distance() + "M", RIGHT, y, ink2);
            y += LINE;
        }
        if (more) text(m, v, tr, "+" + (rows.size() - n) + " MORE", COL_NAME, y, ink2, RIGHT - COL_NAME);
    }

    /** 0.75 倍の 1 行。幅に収まらない分は切る。 */
    private static void text(PoseStack m, MultiBufferSource v, Font tr, String s, float x, float y,
                             int argb, float maxAdvance) {
        // `maxAdvance` is in board units, but the font measures before the 0.75 scale, so the
        // limit is divided by `TEXT_K`: 16 board units allow about 21 font pixels.
        String cut = tr.plainSubstrByWidth(s, (int) (maxAdvance / TEXT_K));
        m.pushPose();
        // Text sits at z -0.5, in front of every quad, whose depths run from 0 to -0.3.
        m.translate(x, y, -0.5f);
        m.scale(TEXT_K, TEXT_K, 1f);
        Draw.text(tr, cut, 0, 0, argb, false, m.last().pose(), v,
                Font.DisplayMode.NORMAL, 0, FULL_BRIGHT);
        m.popPose();
    }

    /** 0.75 倍の 1 行の右端を {@code right} に合わせ込む。 */
    private static void textR(PoseStack m, MultiBufferSource v, Font tr, String s,
                              float right, float y, int argb) {
        float w = tr.width(s) * TEXT_K;
        // One unit of slack keeps the right-aligned string from being trimmed by rounding in the
        // width cut.
        text(m, v, tr, s, right - w, y, argb, w + 1);
    }

    // ---- 幾何 ----

    private static void fill(Matrix4f mat, VertexConsumer vc, float x0, float y0, float x1, float y1,
                             float z, int argb, int light) {
        // Corners go bottom-left, bottom-right, top-right, top-left, one quad per call, all with
        // the same colour and light.
        vc.addVertex(mat, x0, y1, z).setColor(argb).setLight(light);
        vc.addVertex(mat, x1, y1, z).setColor(argb).setLight(light);
        vc.addVertex(mat, x1, y0, z).setColor(argb).setLight(light);
        vc.addVertex(mat, x0, y0, z).setColor(argb).setLight(light);
    }

}
