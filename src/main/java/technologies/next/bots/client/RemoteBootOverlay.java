package technologies.next.bots.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;

import org.jetbrains.annotations.Nullable;

import technologies.next.bots.ControlPodBlockEntity;
import technologies.next.bots.CradleEntity;
import technologies.next.bots.RemoteLinks;
import technologies.next.bots.SpiderQuadMortarEntity;
import technologies.next.bots.TerminalFeed;

/**
 * Screen overlays for the remote link: the boot reveal (connect, self test,
 * signal lock, then the frame opens), the live HUD, the signal-lost alert,
 * the unit roster and the naming popup. Pure render-state.
 */
public final class RemoteBootOverlay {

    /** Length of the boot reveal. */
    public static final float BOOT_SECONDS = 2.5f;

    /** Length of the uplink-lost alert. */
    public static final float LOST_SECONDS = 0.8f;

    /** Stage boundaries as fractions of the window, for other effects to sync to. */
    static final float F_DIAG = 0.24f;
    /**
     * These fractions must stay strictly increasing and below 1. Stage progress in render divides
     * by the gaps between them.
     */
    static final float F_SIGNAL = 0.64f;
    static final float F_FEED = 0.88f;

    // Stage start times in seconds.
    private static final float T_DIAG = BOOT_SECONDS * F_DIAG;
    /**
     * With 2.5 s of boot: self test starts at 0.6 s, signal at 1.6 s and the shutters at 2.2 s,
     * fully open at 2.5 s.
     */
    private static final float T_SIGNAL = BOOT_SECONDS * F_SIGNAL;
    private static final float T_FEED = BOOT_SECONDS * F_FEED;

    private static final int BLACK = 0x05080B;
    private static final int RED = 0xFF4A3C;
    /** Pale ink for the alert text on the red band. */
    static final int ALERT_INK = 0xFFD8D0;
    private static final int INSET = 10;

    // List overflow measured by the last renderList, used by scrolled().
    private static int maxScroll;
    private static final int SCROLL_STEP = 2;
    /**
     * Panel height shared by nameField and renderName.
     */
    private static final int NAME_H = 98;

    private RemoteBootOverlay() {}

    // ---- boot: connect/diagnostics/signal, then the shutters open ----

    /** @param unitKind the unit id (shown in the header and picks the self-test items). */
    public static void render(GuiGraphics ctx, int w, int h, float seconds, String unitName, String unitKind) {
        float t = Math.max(0f, seconds);
        int ice = HoloTheme.themeIce();
        int ink1 = HoloTheme.themeInk1(), ink2 = HoloTheme.themeInk2();
        int cx = w / 2;
        int cy = h / 2;

        // Black until T_FEED, then it splits into two shutters that slide open.
        float open = t < T_FEED ? 0f : smooth((t - T_FEED) / (BOOT_SECONDS - T_FEED));
        if (open <= 0f) {
            ctx.fill(0, 0, w, h, c(0xFF, BLACK));
        } else {
            // Height of each shutter. It shrinks from half the screen to zero as open reaches 1.
            int half = Math.round((h / 2f) * (1f - open));
            ctx.fill(0, 0, w, half, c(0xFF, BLACK));
            ctx.fill(0, h - half, w, h, c(0xFF, BLACK));
            hline(ctx, 0, w - 1, half, c(0xC8, ice));
            hline(ctx, 0, w - 1, h - half - 1, c(0xC8, ice));
        }
        int bx0 = w * 22 / 100;
        int bx1 = w * 78 / 100;
        int by0 = h * 30 / 100;
        int by1 = h * 70 / 100;
        // The frame starts as the centre box (22-78% wide, 30-70% high) and moves out to the
        // screen inset as open goes 0 to 1.
        int fx0 = lerp(bx0, INSET, open), fx1 = lerp(bx1, w - 1 - INSET, open);
        int fy0 = lerp(by0, INSET, open), fy1 = lerp(by1, h - 1 - INSET, open);
        // Corner frame growing in at the start, then widening to the screen inset as it opens.
        corners(ctx, fx0, fy0, fx1, fy1, Math.round(4 + 10f * smooth(t / 0.25f)), c(0xDC, ice));

        // Header text fades out in step with the shutters opening.
        int ha = Math.round(255f * (1f - open));
        // Skips the header once it has faded, since c() would still draw it faintly at alpha 4.
        if (ha > 8) {
            text(ctx, "REMOTE LINK", 18, 16, c(ha * 3 / 4, ink2));
            text(ctx, clip(unitName, w / 2 - INSET - 16), 18, 27, c(ha, ink1));
            text(ctx, label(unitKind), 18, 38, c(ha * 3 / 4, ink2));
            textR(ctx, stage(t), w - INSET - 8, 16, c(ha, ice));
            textR(ctx, "T+" + tenths(t), w - INSET - 8, 27, c(ha * 3 / 4, ink2));
        }

        if (t < T_DIAG) {
            // Each stage gets its own 0..1 progress across its slice of the boot.
            connect(ctx, bx0, bx1, cx, cy, t / T_DIAG, ice, ink1, ink2);
        } else if (t < T_SIGNAL) {
            diag(ctx, bx0, bx1, cx, cy, (t - T_DIAG) / (T_SIGNAL - T_DIAG), t, unitKind, ice, ink1, ink2);
        } else if (t < T_FEED) {
            signal(ctx, bx0, by0, bx1, by1, cx, cy, (t - T_SIGNAL) / (T_FEED - T_SIGNAL), t, ice, ink1, ink2);
        } else {
            int la = Math.round(255f * (1f - open));
            if (la > 8) {
                textC(ctx, "LIVE", cx, cy - 4, c(la, ice));
            }
        }
    }

    private static void connect(GuiGraphics ctx, int bx0, int bx1, int cx, int cy, float p,
                                int ice, int ink1, int ink2) {
        textC(ctx, "ESTABLISHING UPLINK", cx, cy - 24, c(230, ink1));
        // Scaled by 1.2 so the bars are full by p = 0.83, before the label switches to ACK at
        // 0.92.
        bars(ctx, cx - 11, cy + 6, Math.min(1f, p * 1.2f), ice, ice);
        int reachL = lerp(bx0, cx - 20, smooth(p));
        int reachR = lerp(bx1, cx + 20, smooth(p));
        dashes(ctx, bx0, reachL, cy + 16, c(0xBE, ice));
        dashes(ctx, reachR, bx1, cy + 16, c(0xBE, ice));
        vline(ctx, bx0, cy + 13, cy + 19, c(0xDC, ice));
        vline(ctx, bx1, cy + 13, cy + 19, c(0xDC, ice));
        textC(ctx, p < 0.92f ? "HANDSHAKE" : "ACK", cx, cy + 24, c(200, p < 0.92f ? ink2 : ice));
    }

    private static void diag(GuiGraphics ctx, int bx0, int bx1, int cx, int cy, float p, float t, String kind,
                             int ice, int ink1, int ink2) {
        Font tr = tr();
        String[] rows = checks(kind);
        int x0 = bx0 + 12, x1 = bx1 - 12;
        textC(ctx, "SELF TEST", cx, cy - 42, c(200, ink2));
        for (int k = 0; k < rows.length; k++) {
            // Row k appears at p = k * 0.2 and turns OK 0.14 later. With four rows the last
            // appears at 0.6 and is OK at 0.74.
            float at = k * 0.2f;
            if (p < at) {
                break;
            }
            int y = cy - 26 + k * 13;
            text(ctx, rows[k], x0, y, c(235, ink1));
            for (int x = x0 + tr.width(rows[k]) + 5; x < x1 - 24; x += 3) {
                ctx.fill(x, y + 7, x + 1, y + 8, c(0x5A, ink2));
            }
            boolean ok = p >= at + 0.14f;
            // The cast binds before %, so the dot count cycles 1, 2, 3 twelve times a second.
            String st = ok ? "OK" : ".".repeat(1 + (int) (t * 12) % 3);
            textR(ctx, st, x1, y, c(ok ? 240 : 170, ok ? ice : ink2));
        }
        int yb = cy + 28;
        hline(ctx, x0, x1, yb, c(0x3C, ink2));
        hline(ctx, x0, lerp(x0, x1, p), yb, c(230, ice));
    }

    private static void signal(GuiGraphics ctx, int bx0, int by0, int bx1, int by1, int cx, int cy, float p,
                               float t, int ice, int ink1, int ink2) {
        // Noise and scan lines change 30 times a second.
        int frame = (int) (t * 30);
        // Static density falls from 0.47 at the start of the stage to 0.05 at its end.
        noise(ctx, bx0 + 1, by0 + 1, bx1, by1, 0.42f * (1f - p) + 0.05f, frame, ink1);
        for (int k = 0; k < 3; k++) {
            // floorMod keeps a negative hash inside the box, and max(1, ...) avoids a zero modulus
            // on a very short box.
            int hy = by0 + 2 + Math.floorMod(hash(k, frame, 7), Math.max(1, by1 - by0 - 4));
            hline(ctx, bx0 + 1, bx1 - 1, hy, c(0x6E, ice));
        }
        String s = "SIGNAL ACQUIRED";
        int sw = tr().width(s);
        ctx.fill(cx - sw / 2 - 6, cy - 8, cx + sw / 2 + 6, cy + 18, c(0xDC, BLACK));
        // The title is fully faded in by halfway through the stage.
        textC(ctx, s, cx, cy - 4, c(Math.round(255f * smooth(p * 2f)), ice));
        textC(ctx, "FEED " + Math.round(p * 100f) + "%", cx, cy + 7, c(180, ink2));
    }

    // ---- live: clean corner-frame HUD ----------------------------------------

    /**
     * @param hud the frame's live telemetry, or null before the first sync.
     */
    public static void renderLive(GuiGraphics ctx, int w, int h, float seconds, String unitName,
                                  String unitKind, @Nullable RemoteHud hud) {
        if (hud == null) {
            // Placeholder telemetry so the HUD can be drawn before the first sync.
            hud = new RemoteHud(0f, Float.NaN, -1, -1, -1f, -1f, false, false, false, false, false, 1f, false, 0, 0, -1, false);
        }
        Font tr = tr();
        int ice = HoloTheme.themeIce();
        int ink1 = HoloTheme.themeInk1(), ink2 = HoloTheme.themeInk2();
        int hot = HoloTheme.themeHot();
        int cx = w / 2;
        int cy = h / 2;
        int l = INSET + 8, r = w - INSET - 8, b = h - INSET - 8;

        // Weak signal: static creeps in. Pilot under attack: the frame bleeds red.
        if (hud.signal() < 0.3f) {
            // Density rises from 0 at signal 0.3 to 0.12 at signal 0.
            noise(ctx, 0, 0, w, h, (0.3f - hud.signal()) * 0.4f, (int) (seconds * 24), ink1);
        }
        if (hud.pilotHurt()) {
            ctx.fillGradient(0, 0, w, 26, c(0x6E, RED), c(0x00, RED));
            ctx.fillGradient(0, h - 26, w, h, c(0x00, RED), c(0x6E, RED));
        }
        // Minimal frame: the four corners, plus short ticks at top and bottom centre.
        corners(ctx, INSET, INSET, w - 1 - INSET, h - 1 - INSET, 14, c(0xAA, ice));
        hline(ctx, cx - 12, cx + 12, INSET, c(0x5A, ice));
        hline(ctx, cx - 12, cx + 12, h - 1 - INSET, c(0x5A, ice));
        text(ctx, label(unitKind), l, 16, c(190, ink2));
        text(ctx, clip(unitName, w / 2 - l - 30), l, 27, c(240, ink1));
        text(ctx, "REMOTE  T+" + mmss(seconds), l, 38, c(0x96, ink2));

        // Top right: signal bars, then range against leash
        bars(ctx, r - 23, 26, hud.signal(), ice, hot);
        textR(ctx, "SIG", r - 27, 18, c(0x96, ink2));
        // The range turns hot beyond 85% of the leash. A maxRange of 0 or less never does.
        boolean far = hud.maxRange() > 0 && hud.distance() > hud.maxRange() * 0.85f;
        textR(ctx, hud.distance() + " / " + hud.maxRange() + " M", r, 32, c(200, far ? hot : ink2));

        // Reticle at the centre: the cradle draws its own, the artillery view none.
        if (RemoteClient.unit() instanceof CradleEntity cradle) {
            CradleAim.hud(ctx, cradle);
        } else if (!hud.arty()) {
            // Tighter gap while aiming.
            int gap = hud.aiming() ? 3 : 5;
            int rc = hud.firing() ? c(255, ink1) : c(hud.fireMode() == 1 ? 0x64 : 0xDC, ice);
            hline(ctx, cx - gap - 4, cx - gap - 1, cy, rc);
            hline(ctx, cx + gap + 1, cx + gap + 4, cy, rc);
            vline(ctx, cx, cy - gap - 4, cy - gap - 1, rc);
            vline(ctx, cx, cy + gap + 1, cy + gap + 4, rc);
            ctx.fill(cx, cy, cx + 1, cy + 1, rc);
        }
        // Targeting: the artillery view's own readout, or the lock box and
        // HOLD FIRE line for a direct-fire gun.
        if (hud.arty()) {
            ArtyView.hud(ctx, w, h);
        } else if (hud.locked()) {
            corners(ctx, cx - 12, cy - 12, cx + 12, cy + 12, 4, c(240, hot));
            textC(ctx, "LOCK", cx, cy + 16, c(230, hot));
        } else if (hud.holdFire()) {
            textC(ctx, "HOLD FIRE", cx, cy + 16, c(200, ink2));
        }

        // Bottom right: reload state, ammo count over magazine, or heat %.
        String big = null, sub = "";
        boolean empty = false;
        if (hud.reloading()) {
            big = "RELOAD";
            // While reloading, only the magazine size is shown under RELOAD.
            sub = hud.ammoMax() > 0 ? "/" + hud.ammoMax() : "";
        } else if (hud.ammoMax() > 0) {
            // A negative count shows as 0, and any count of 0 or less is drawn red.
            big = Integer.toString(Math.max(0, hud.ammo()));
            sub = "/" + hud.ammoMax();
            empty = hud.ammo() <= 0;
        } else if (hud.heat() >= 0f) {
            big = Math.round(clamp01(hud.heat()) * 100f) + "%";
            sub = "HEAT";
        }
        if (big != null) {
            // The big text is drawn at scale 2, so its width counts double for right alignment.
            int sw = tr.width(sub), bw = tr.width(big) * 2;
            int bx = r - sw - 4 - bw;
            scaled(ctx, big, bx, b - 16, 2f, c(240, empty ? RED : hud.reloading() ? ink2 : ink1));
            text(ctx, sub, r - sw, b - 7, c(170, ink2));
            hline(ctx, bx, r, b + 3, c(100, ice));
        }

        // Bottom-left gauges stacked upward: hull, heat when the corner shows
        // ammo instead, then fuel.
        int gy = b - 7;
        gy = gauge(ctx, l, gy, "HULL", hud.health(), 0.35f, 0.15f, ice, hot, ink2);
        // Heat gets a bar only when the corner is showing ammo or a reload; otherwise the corner
        // already shows heat as a percentage.
        if (hud.heat() >= 0f && hud.ammoMax() > 0) {
            gy = gaugeHigh(ctx, l, gy, "HEAT", hud.heat(), ice, hot, ink2);
        }
        if (hud.fuel() >= 0f) {
            // A crit of -1 means fuel never turns red, only hot below 20%.
            gauge(ctx, l, gy, "FUEL", hud.fuel(), 0.2f, -1f, ice, hot, ink2);
        }

        // Bottom middle: the pilot's own health, with the disconnect hint above
        // it, bright for the first seconds and faint after.
        int py = b - 7;
        text(ctx, "PILOT", cx - 34, py, c(170, hud.pilotHurt() ? RED : ink2));
        float ph = clamp01(hud.pilotHealth());
        hline(ctx, cx - 2, cx + 34, py + 4, c(0x3C, ink2));
        hline(ctx, cx - 2, lerp(cx - 2, cx + 34, ph), py + 4, c(230, ph < 0.35f ? RED : ice));
        // The hint is bright for the first 6 seconds, then dims.
        textC(ctx, "L-ALT  DISCONNECT", cx, py - 12, c(seconds < 6f ? 170 : 70, ink2));
        // Z toggles the fire mode where the unit has one, else the mortar's view.
        if (hud.fireMode() >= 0) {
            textC(ctx, hud.fireMode() == 1 ? "Z  AUTO" : "Z  MANUAL", cx, py - 24,
                    c(hud.fireMode() == 1 ? 230 : 190, hud.fireMode() == 1 ? hot : ink2));
        } else if (RemoteClient.unit() instanceof SpiderQuadMortarEntity) {
            textC(ctx, hud.arty() ? "Z  FIRST PERSON" : "Z  ARTY VIEW", cx, py - 24, c(0xBE, ink2));
        }
        if (hud.pilotHurt()) {
            textC(ctx, "PILOT UNDER ATTACK", cx, 26, c(255, RED));
        } else if (hud.signal() < 0.3f) {
            textC(ctx, "WEAK SIGNAL", cx, 26, c(230, hot));
        }
    }

    // ---- lost: the red alert strip -------------------------------------------

    public static void renderLost(GuiGraphics ctx, int w, int h, float seconds, String unitName,
                                  String reason) {
        float p = clamp01(seconds / LOST_SECONDS);
        int ink1 = HoloTheme.themeInk1(), ink2 = HoloTheme.themeInk2();
        int cx = w / 2, cy = h / 2;

        // A black cover fades out while the static clears.
        int ba = Math.round(255f * (1f - smooth(p)));
        if (ba > 4) {
            ctx.fill(0, 0, w, h, c(ba, BLACK));
        }
        if (p < 0.7f) {
            noise(ctx, 0, 0, w, h, 0.3f * (1f - p / 0.7f), (int) (seconds * 30), ink1);
        }

        // The strip holds full alpha until p = 0.7 (0.56 s) and fades to nothing by LOST_SECONDS.
        // After that the method draws nothing.
        int a = p < 0.7f ? 235 : Math.round(235 * (1f - (p - 0.7f) / 0.3f));
        if (a <= 4) {
            return;
        }
        int y0 = cy - 20, y1 = cy + 20;
        ctx.fill(0, y0, w, y1, c(a * 4 / 5, BLACK));
        hline(ctx, 0, w - 1, y0, c(a, RED));
        hline(ctx, 0, w - 1, y1 - 1, c(a, RED));
        String s = "SIGNAL LOST";
        // At scale 1.5 the half-width is width * 0.75, which centres the text on cx.
        scaled(ctx, s, cx - Math.round(tr().width(s) * 0.75f), y0 + 7, 1.5f, c(a, RED));
        textC(ctx, clip(reason, w - 40), cx, y0 + 24, c(a, ink1));
        // The unit name is clipped to the space left of the centred title.
        text(ctx, clip(unitName, cx - Math.round(tr().width(s) * 0.75f) - 30), INSET + 8, y0 + 7, c(a * 4 / 5, ink2));
    }

    // ---- unit select: the roster list ----------------------------------------

    /** One list line: a unit row, a section header or an extra row. */
    private record Line(@Nullable String head, int row, @Nullable TerminalFeed.ExtraRow extra) {}

    /** Scroll-step the list clamped to the overflow {@link #renderList} measured. */
    static int scrolled(int scroll, double amount) {
        // Each wheel event moves exactly SCROLL_STEP lines, whatever its magnitude; a positive
        // amount (wheel up) lowers the offset. The clamp uses maxScroll from the most recent
        // renderList, so call this after the list it scrolls has been drawn; before any list is
        // drawn maxScroll is 0 and the result is 0.
        int s = scroll - (int) Math.signum(amount) * SCROLL_STEP;
        return Math.max(0, Math.min(s, maxScroll));
    }

    /** The nearby-units roster, returning the hovered row (-1 for none). */
    public static int renderRoster(GuiGraphics ctx, int w, int h, float seconds,
                                   List<ControlPodBlockEntity.RosterEntry> rows, int mouseX, int mouseY, int scroll) {
        return renderList(ctx, w, h, seconds, "CONTROL POD", "UNITS IN RANGE",
                rows, null, List.of(), null, null, mouseX, mouseY, scroll,
                "CLICK  CONNECT", "SCROLL   SHIFT  STAND UP");
    }

    // Group headers (UNNAMED for ungrouped units) appear only when some unit
    // is grouped or extra rows follow - otherwise the list stays unsectioned.
    private static List<Line> lines(List<ControlPodBlockEntity.RosterEntry> rows,
                                    List<TerminalFeed.ExtraRow> extra) {
        // Headers are on if there are extra rows or any unit has a non-empty group.
        boolean heads = !extra.isEmpty();
        for (int i = 0; !heads && i < rows.size(); i++) {
            heads = !RemoteLinks.groupOf(rows.get(i).kind(), rows.get(i).name()).isEmpty();
        }
        List<Line> out = new ArrayList<>(rows.size() + extra.size() + 8);
        String last = null;
        for (int i = 0; i < rows.size(); i++) {
            String g = RemoteLinks.groupOf(rows.get(i).kind(), rows.get(i).name());
            // A header is added whenever the group changes, so rows must arrive with each group
            // adjacent or that group's header repeats. last starts null, so the first row always
            // gets a header.
            if (heads && !g.equals(last)) {
                out.add(new Line(g.isEmpty() ? "UNNAMED" : g, -1, null));
            }
            last = g;
            out.add(new Line(null, i, null));
        }
        // Extra rows follow the units, each run under its own section header.
        last = null;
        for (TerminalFeed.ExtraRow x : extra) {
            if (!x.section().equals(last)) {
                out.add(new Line(x.section(), -1, null));
            }
            last = x.section();
            out.add(new Line(null, -1, x));
        }
        return out;
    }

    /**
     * The shared terminal list renderer. Returns the hovered unit row, or -1.
     *
     * @param rows      the unit rows, or empty for a pure listing.
     * @param alert     red crisis banner, or null.
     * @param extra     content rows after the units.
     * @param picked    the unit to keep highlighted, or null.
     * @param detail    four strings for a two-line footer (left and right of
     *                  each line), or null.
     * @param footL     footer text under the left rail.
     * @param footR     footer text under the right rail.
     */
    static int renderList(GuiGraphics ctx, int w, int h, float seconds, String title, String sub,
                          List<ControlPodBlockEntity.RosterEntry> rows, @Nullable String alert,
                          List<TerminalFeed.ExtraRow> extra, @Nullable ControlPodBlockEntity.RosterEntry picked,
                          @Nullable String[] detail, int mouseX, int mouseY, int scroll,
                          String footL, String footR) {
        Font tr = tr();
        int ice = HoloTheme.themeIce();
        int ink1 = HoloTheme.themeInk1(), ink2 = HoloTheme.themeInk2();
        int hot = HoloTheme.themeHot();

        // Panel width is capped at 300, the same as the naming popup.
        int pw = Math.min(w - 40, 300);
        int x0 = (w - pw) / 2;
        int x1 = x0 + pw;
        int rh = 14;
        int bandH = alert != null ? 15 : 0;
        int detailH = detail != null ? 26 : 0;
        // Scroll window sized to the height, so a long list pages instead
        // of running off the bottom edge.
        List<Line> all = lines(rows, extra);
        // Visible lines fit the height left after the fixed chrome, and at least one line is
        // always shown. Example: h = 240 with no alert or detail gives (240 - 96) / 14 = 10 lines.
        int n = Math.min(all.size(), Math.max(1, (h - 96 - bandH - detailH) / rh));
        maxScroll = Math.max(0, all.size() - n);
        // Re-clamps the caller's stored scroll, which may be stale if the list shrank since the
        // last scroll.
        int first = Math.max(0, Math.min(scroll, maxScroll));
        // At least one row tall so an empty list still leaves room for the NO UNITS IN RANGE line.
        int listH = Math.max(1, n) * rh;
        int total = 30 + bandH + listH + detailH + 24;
        int y0 = Math.max(18, (h - total) / 2);
        int yEnd = y0 + total;
        ctx.fillGradient(x0 - 14, y0 - 10, x1 + 14, yEnd, c(0xA5, BLACK), c(0xCD, BLACK));
        float in = smooth(seconds / 0.2f);
        corners(ctx, x0 - 14, y0 - 10, x1 + 13, yEnd - 1, Math.round(4 + 6 * in), c(0xD2, ice));

        // Header: label + subtitle left, unit count big on the right.
        text(ctx, title, x0, y0, c(240, ink1));
        text(ctx, sub, x0, y0 + 11, c(0xAA, ink2));
        String cnt = Integer.toString(rows.size());
        // The count is drawn at scale 2, so its width is doubled to right-align it.
        scaled(ctx, cnt, x1 - tr.width(cnt) * 2, y0, 2f, c(240, rows.isEmpty() ? ink2 : ice));
        hline(ctx, x0, x1, y0 + 24, c(0x6E, alert != null ? RED : ice));

        // Alert banner: a tinted band carrying the crisis message.
        if (alert != null) {
            ctx.fill(x0, y0 + 27, x1, y0 + 39, c(0x46, RED));
            text(ctx, clip(alert, pw - 8), x0 + 4, y0 + 29, c(255, ALERT_INK));
        }

        // Fixed columns so labels, distances and hull bars line up row to row.
        int colName = x0 + 30, colDist = x1 - 72, colHull = x1 - 64, colHullEnd = x1 - 40;
        int ly = y0 + 30 + bandH;
        int hovered = -1;
        for (int i = 0; i < n; i++) {
            // In bounds because first <= all.size() - n.
            Line line = all.get(first + i);
            int ry = ly + i * rh;
            // One shared cascade clock down the list: each line lands 35ms after the one above.
            float app = smooth((seconds - i * 0.035f) / 0.18f);
            if (line.head() != null) {
                if (app > 0f) {
                    int al = Math.round(255f * app);
                    text(ctx, line.head(), x0, ry, c(al * 3 / 4, ink2));
                    hline(ctx, x0 + tr.width(line.head()) + 6, x1, ry + 4, c(al / 3, ice));
                }
                continue;
            }
            if (line.extra() != null) {
                // Extra rows: dimmer and not hoverable.
                if (app > 0f) {
                    int al = Math.round(190f * app);
                    TerminalFeed.ExtraRow x = line.extra();
                    text(ctx, x.code(), x0, ry, c(al, ink2));
                    text(ctx, tr.plainSubstrByWidth(x.name(), colDist - 34 - colName), colName, ry, c(al, ink2));
                    textR(ctx, x.right(), x1, ry, c(al, ink2));
                }
                continue;
            }
            ControlPodBlockEntity.RosterEntry e = rows.get(line.row());
            // The click row spans the whole line, not just the label.
            boolean over = mouseX >= x0 - 6 && mouseX < x1 + 6 && mouseY >= ry - 3 && mouseY < ry + rh - 3;
            if (over) {
                // Returns the index into rows, not into the line list, so headers and extra rows
                // never count.
                hovered = line.row();
            }
            if (app <= 0f) {
                continue; // cascading in: not on screen yet
            }
            int al = Math.round(255f * app);
            int dx = Math.round((1f - app) * 8); // slides in from the left
            boolean busy = e.busy();
            // Highlight for the hovered row and the picked unit, dimmer when busy.
            if (over || (picked != null && e.sameUnit(picked))) {
                ctx.fill(x0 - 4, ry - 3, x1 + 4, ry + rh - 3, c(busy ? 24 : 0x34, busy ? ink2 : ice));
                ctx.fill(x0 - 6, ry - 3, x0 - 4, ry + rh - 3, c(240, busy ? ink2 : ice));
            }
            // Empty id for a missing kind, because code() cannot switch on null.
            String id = e.kind() == null ? "" : e.kind().id;
            text(ctx, code(id), x0 + dx, ry, c(busy ? al * 3 / 5 : al, ice));
            text(ctx, tr.plainSubstrByWidth(e.name() == null ? "" : e.name(), colDist - 34 - colName), colName + dx, ry, c(al, busy ? ink2 : ink1));
            textR(ctx, e.distance() + " M", colDist + dx, ry, c(al * 5 / 6, ink2));
            // Hull bar, or "--" when the health is unknown.
            float hv = e.health();
            // Unknown health shows "--" instead of a bar.
            if (Float.isNaN(hv)) {
                text(ctx, "--", colHull + dx, ry, c(al * 2 / 3, ink2));
            } else {
                hv = clamp01(hv);
                hline(ctx, colHull + dx, colHullEnd + dx, ry + 4, c(al / 4, ink2));
                hline(ctx, colHull + dx, lerp(colHull, colHullEnd, hv) + dx, ry + 4,
                        c(al, hv < 0.15f ? RED : hv < 0.35f ? hot : ice));
            }
            textR(ctx, busy ? "BUSY" : e.crewed() ? "CREWED" : "READY", x1 + dx, ry, c(al, busy ? hot : ice));
        }
        if (all.isEmpty()) {
            textC(ctx, "NO UNITS IN RANGE", (x0 + x1) / 2, ly + 2, c(200, ink2));
        }
        // Scroll bar right of the list when it overflows.
        if (maxScroll > 0) {
            // The thumb is proportional to the visible share, with a minimum of 8 px. Example: 10
            // of 25 lines gives trackH 140 and thumbH 56.
            int bx = x1 + 8, trackH = n * rh, thumbH = Math.max(8, trackH * n / all.size());
            vline(ctx, bx, ly - 3, ly - 3 + trackH, c(0x46, ink2));
            // maxScroll > 0 is guaranteed here, so the division is safe; first = maxScroll puts
            // the thumb at the bottom of the track.
            int ty = ly - 3 + (trackH - thumbH) * first / maxScroll;
            vline(ctx, bx, ty, ty + thumbH, c(240, ice));
        }

        if (detail != null) {
            // The detail footer sits below the full list window, even when fewer lines fill it.
            int dy = ly + listH;
            hline(ctx, x0, x1, dy - 2, c(0x3C, ice));
            text(ctx, detail[0], x0, dy + 2, c(230, ink1));
            textR(ctx, detail[1], x1, dy + 2, c(0xD2, ink2));
            text(ctx, detail[2], x0, dy + 13, c(190, ink2));
            textR(ctx, detail[3], x1, dy + 13, c(190, ink2));
        }

        int fy = yEnd - 16;
        hline(ctx, x0, x1, fy - 6, c(0x50, ice));
        text(ctx, footL, x0, fy, c(0xB4, ink2));
        textR(ctx, footR, x1, fy, c(0xB4, ink2));
        return hovered;
    }

    // ---- device naming -------------------------------------------------------

    /** The name field as {x, y, width, height}. */
    static int[] nameField(int w, int h) {
        int pw = Math.min(w - 40, 300);
        // The field sits 28 px below the panel top. renderName reads the same rectangle, so
        // drawing and input share one geometry.
        return new int[] {(w - pw) / 2, (h - NAME_H) / 2 + 28, pw, 18};
    }

    static void renderName(GuiGraphics ctx, int w, int h, float seconds, String kind,
                           String info, int length, String group) {
        int ice = HoloTheme.themeIce();
        int ink1 = HoloTheme.themeInk1(), ink2 = HoloTheme.themeInk2();
        int[] f = nameField(w, h);
        int x0 = f[0], x1 = x0 + f[2];
        int y0 = (h - NAME_H) / 2, yEnd = y0 + NAME_H;
        ctx.fillGradient(x0 - 14, y0 - 10, x1 + 14, yEnd, c(0xA5, BLACK), c(0xCD, BLACK));
        corners(ctx, x0 - 14, y0 - 10, x1 + 13, yEnd - 1, Math.round(4 + 6 * smooth(seconds / 0.2f)), c(0xD2, ice));
        text(ctx, "NAME DEVICE", x0, y0, c(240, ink1));
        textR(ctx, kind, x1, y0, c(235, ice));
        text(ctx, info, x0, y0 + 11, c(0xBE, ink2));
        // Field box.
        ctx.fill(x0, f[1], x1, f[1] + f[3], c(0xAA, BLACK));
        hline(ctx, x0, x1, f[1], c(240, ice));
        hline(ctx, x0, x1, f[1] + f[3] - 1, c(240, ice));
        vline(ctx, x0, f[1], f[1] + f[3] - 1, c(240, ice));
        vline(ctx, x1, f[1], f[1] + f[3] - 1, c(240, ice));
        // Group line: a live preview of where the device lands in the roster.
        text(ctx, "TEXT BEFORE - GROUPS THE LIST", x0, f[1] + f[3] + 4, c(0xBE, ink2));
        textR(ctx, length + " / 24", x1, f[1] + f[3] + 4, c(0xBE, ink2));
        text(ctx, clip(group, f[2]), x0, f[1] + f[3] + 15, c(225, ice));
        int fy = yEnd - 16;
        hline(ctx, x0, x1, fy - 6, c(80, ice));
        text(ctx, "ENTER  SAVE", x0, fy, c(220, ink1));
        textC(ctx, "EMPTY = DEFAULT NAME", (x0 + x1) / 2, fy, c(170, ink2));
        textR(ctx, "ESC  CANCEL", x1, fy, c(220, ink1));
    }

    // ---- shared pieces --------------------------------------------------------

    // Labelled bar gauge: hot below low, red below crit. Returns the y for the next gauge up.
    private static int gauge(GuiGraphics ctx, int x, int y, String name, float v, float low, float crit,
                             int ice, int hot, int ink2) {
        text(ctx, name, x, y, c(160, ink2));
        int b0 = x + 30, b1 = x + 94;
        // Unknown values (NaN) show "--" instead of a bar.
        if (Float.isNaN(v)) {
            text(ctx, "--", b0, y, c(150, ink2));
        } else {
            float u = clamp01(v);
            hline(ctx, b0, b1, y + 4, c(0x3C, ink2));
            // crit is checked before low, so it must be the smaller threshold or the bar never
            // shows hot.
            hline(ctx, b0, b0 + Math.round((b1 - b0) * u), y + 4, c(230, u < crit ? RED : u < low ? hot : ice));
        }
        return y - 11;
    }

    // The full-is-bad gauge: hot above 80%.
    private static int gaugeHigh(GuiGraphics ctx, int x, int y, String name, float v, int ice, int hot, int ink2) {
        text(ctx, name, x, y, c(160, ink2));
        int b0 = x + 30, b1 = x + 94;
        float u = clamp01(v);
        hline(ctx, b0, b1, y + 4, c(0x3C, ink2));
        hline(ctx, b0, b0 + Math.round((b1 - b0) * u), y + 4, c(230, u > 0.8f ? hot : ice));
        return y - 11;
    }

    private static void bars(GuiGraphics ctx, int x, int yBase, float v, int col, int warn) {
        // Lit bars run 0 to 5, and two or fewer use the warning colour. Example: v 0.4 gives 2
        // bars (warn); v 0.5 rounds up to 3 (normal).
        int lit = Math.round(clamp01(v) * 5);
        int use = lit <= 2 ? warn : col;
        for (int k = 0; k < 5; k++) {
            int bh = 3 + k * 2;
            // Bars are 3, 5, 7, 9 and 11 px tall on a 5 px pitch, bottoms aligned at yBase.
            ctx.fill(x + k * 5, yBase - bh, x + k * 5 + 3, yBase, c(k < lit ? 230 : 0x32, k < lit ? use : col));
        }
    }

    // Reticle and panel corners.
    private static void corners(GuiGraphics ctx, int x0, int y0, int x1, int y1, int len, int col) {
        hline(ctx, x0, x0 + len, y0, col); vline(ctx, x0, y0, y0 + len, col);
        hline(ctx, x1 - len, x1, y0, col); vline(ctx, x1, y0, y0 + len, col);
        hline(ctx, x0, x0 + len, y1, col); vline(ctx, x0, y1 - len, y1, col);
        hline(ctx, x1 - len, x1, y1, col); vline(ctx, x1, y1 - len, y1, col);
    }

    private static void hline(GuiGraphics ctx, int xa, int xb, int y, int col) {
        // Both ends are inclusive, hence the +1, and either order of xa/xb works.
        ctx.fill(Math.min(xa, xb), y, Math.max(xa, xb) + 1, y + 1, col);
    }

    private static void vline(GuiGraphics ctx, int x, int ya, int yb, int col) {
        ctx.fill(x, Math.min(ya, yb), x + 1, Math.max(ya, yb) + 1, col);
    }

    private static void dashes(GuiGraphics ctx, int xa, int xb, int y, int col) {
        for (int x = Math.min(xa, xb); x < Math.max(xa, xb); x += 6) {
            // Dashes are 4 px on with a 2 px gap, and the last dash is cut at the end point.
            ctx.fill(x, y, Math.min(x + 4, Math.max(xa, xb)), y + 1, col);
        }
    }

    // Hashed static over the rect: d is the fraction of cells lit this frame.
    private static void noise(GuiGraphics ctx, int x0, int y0, int x1, int y1, float d, int frame, int col) {
        // d becomes a threshold out of 1024, tested against the hash's low 10 bits. The next 7
        // bits vary alpha from 40 to 167. Cells are 4x1 px on every second row.
        int th = Math.round(clamp01(d) * 1024);
        if (th <= 0) {
            return;
        }
        for (int y = y0; y < y1; y += 2) {
            for (int x = x0; x < x1; x += 4) {
                int hs = hash(x, y, frame);
                if ((hs & 1023) < th) {
                    ctx.fill(x, y, Math.min(x + 4, x1), Math.min(y + 1, y1), c(40 + ((hs >>> 10) & 127), col));
                }
            }
        }
    }

    private static int hash(int x, int y, int f) {
        // Integer overflow wraps in Java; the mixing relies on that.
        int h = x * 374761393 + y * 668265263 + f * 1274126177;
        h = (h ^ (h >>> 13)) * 1103515245;
        return h ^ (h >>> 16);
    }

    private static Font tr() {
        return Minecraft.getInstance().font;
    }

    private static void text(GuiGraphics ctx, String s, int x, int y, int col) {
        ctx.drawString(tr(), s, x, y, col, false);
    }

    private static void textR(GuiGraphics ctx, String s, int xRight, int y, int col) {
        text(ctx, s, xRight - tr().width(s), y, col);
    }

    private static void textC(GuiGraphics ctx, String s, int xc, int y, int col) {
        text(ctx, s, xc - tr().width(s) / 2, y, col);
    }

    private static void scaled(GuiGraphics ctx, String s, int x, int y, float k, int col) {
        // Push and pop keep the translate and scale from leaking into later draws.
        ctx.pose().pushPose();
        ctx.pose().translate(x, y, 0);
        ctx.pose().scale(k, k, 1f);
        ctx.drawString(tr(), s, 0, 0, col, false);
        ctx.pose().popPose();
    }

    private static String clip(String s, int width) {
        // Null text draws as empty, and a negative width is treated as 0.
        return s == null ? "" : tr().plainSubstrByWidth(s, Math.max(0, width));
    }

    /** 0xAARRGGBB from the alpha and a 0xRRGGBB colour, floored so it never fully vanishes. */
    private static int c(int a, int rgb) {
        // Because alpha is floored at 4, no colour made here is ever fully transparent, so fades
        // that must disappear check their alpha and skip drawing instead.
        return (Math.max(4, Math.min(255, a)) << 24) | (rgb & 0xFFFFFF);
    }

    private static int lerp(int a, int b, float t) {
        // Rounds to the nearest pixel. A t outside 0..1 extrapolates, so callers clamp first.
        return a + Math.round((b - a) * t);
    }

    private static float clamp01(float v) {
        return v < 0f ? 0f : v > 1f ? 1f : v;
    }

    private static float smooth(float t) {
        t = clamp01(t);
        // Smoothstep: zero slope at 0 and 1, so motion eases in and out.
        return t * t * (3f - 2f * t);
    }

    private static String stage(float t) {
        return t < T_DIAG ? "CONNECT" : t < T_SIGNAL ? "SELF TEST" : t < T_FEED ? "SIGNAL" : "OPEN";
    }

    private static String tenths(float t) {
        // Rounding happens before the split, so 1.96 s reads "2.0" and not "1.10". t is never
        // negative here because render clamps it.
        int d = Math.round(t * 10f);
        return (d / 10) + "." + (d % 10);
    }

    private static String mmss(float t) {
        int s = (int) t;
        // Whole seconds only. Minutes widen past two digits after 99:59.
        return String.format("%02d:%02d", s / 60, s % 60);
    }

    private static String label(String id) {
        // Locale.ROOT keeps the upper-casing the same in every locale.
        return id == null ? "" : id.replace('_', ' ').toUpperCase(Locale.ROOT);
    }

    /** Three-letter class code for the roster. */
    static String code(String id) {
        // A switch on a null String throws, so callers pass "" when there is no kind.
        return switch (id) {
            case "cradle" -> "CRD";
            case "cradle_vanguard" -> "VGD";
            case "nightjar" -> "NJR";
            case "spider_quad" -> "SQD";
            case "spider_quad_mortar" -> "SQM";
            case "sentry_turret" -> "STR";
            case "missile_battery" -> "MSL";
            default -> "---";
        };
    }

    /** Mechanical self-test line items per class. */
    private static String[] checks(String id) {
        // Null is mapped to "" so the switch cannot throw; unknown ids get the generic list.
        return switch (id == null ? "" : id) {
            case "spider_quad" -> new String[] {"POWER", "LEG SERVOS", "OPTICS", "WEAPONS"};
            case "spider_quad_mortar" -> new String[] {"POWER", "LEG SERVOS", "OPTICS", "MORTAR"};
            case "sentry_turret" -> new String[] {"POWER", "SLEW DRIVE", "OPTICS", "WEAPONS"};
            case "missile_battery" -> new String[] {"POWER", "SLEW DRIVE", "SEEKERS", "MISSILES"};
            default -> new String[] {"POWER", "ACTUATORS", "OPTICS", "WEAPONS"};
        };
    }
}
