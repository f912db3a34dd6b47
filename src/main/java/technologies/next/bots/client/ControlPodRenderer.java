/*
 * Draws a seat-style machine block as textured boxes read from a static model table, then overlays
 * translucent full-bright hologram panes. Each frame, render eases a seat value (occupancy) and a
 * mast value (link progress) and stores them in a static map keyed by block position. It poses
 * jointed pieces from those values and chooses glow colours, and box emits each piece's six faces.
 * Once the seat is mostly filled, pane draws each hologram through hq. Renderer fields carry state
 * between these calls: render sets the shading amplitude, alpha scale and hologram colour before
 * drawing, pane sets the clip range before its hq calls, and box fills the corner arrays that dist
 * reads.
 */
package technologies.next.bots.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Util;
import net.minecraft.world.level.Level;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

import technologies.next.bots.ControlPodBlockEntity;

// Renders the Control Pod from ControlPodModelData on the machine_v2.png atlas, with
// arm/mast/lens animation driven by seat occupancy and link progress, plus hologram panes.
public class ControlPodRenderer extends LegacyBER<ControlPodBlockEntity> {
    /**
     * Both the solid boxes and the hologram quads sample this one texture; boxes select a material
     * row of it, while holograms always use one fixed strip.
     */
    private static final Identifier TEX =
            Identifier.fromNamespaceAndPath("vectorbots", "textures/block/machine_v2.png");

    // Atlas geometry: V2_MAT_N material rows, TILE_TEX pixels per tile.
    private static final int V2_MAT_N = 20;
    /**
     * Box UVs map pixels to the atlas as u = px / 16 and v = (tile + px / 16) / 20. For example,
     * tile 11 with a full 16-pixel height spans v from 0.55 to 0.6.
     */
    private static final int TILE_TEX = 16;
    private static final int FLAT_TILE = 11;   // flat row for glowing lamps
    private static final int GLASS_TILE = 12;  // row for the unlit status lens
    private static final int DARK_TILE = 1;    // dark row for the unlit power lamp
    /**
     * box splits this packed RGB into channels and multiplies each by glow: red 255/255 = 1.0,
     * green 174/255 ≈ 0.68, blue 60/255 ≈ 0.24.
     */
    private static final int AMBER = 0xFFAE3C;

    // How far the themed colour is blended toward white for the status lens.
    private static final float LENS_WHITE = 0.45f;

    // Easing duration in seconds.
    private static final float EASE_SECONDS = 0.4f;

    // Link phases, as fractions of the total boot duration.
    private static final float F_DIAG = 0.24f;
    /**
     * With boot length B, connect runs over [0, 0.24B), diagnostics over [0.24B, 0.64B), signal
     * over [0.64B, 0.88B), and live from 0.88B onward.
     */
    private static final float F_SIGNAL = 0.64f;
    private static final float F_FEED = 0.88f;

    // Face shading: base level plus a directional term.
    private static final float LUM_MID = 0.8f;
    /**
     * Face light is LUM_MID plus the amplitude times the dot product with LIGHT. The top face
     * gives 0.8 + 0.2 × 0.86 = 0.972, and the bottom face gives 0.628.
     */
    private static final float LUM_AMP = 0.2f;          // pack ? 0.1 : 0.2
    private static final float LUM_AMP_PACK = 0.1f;

    // Light direction dotted against the transformed face normal.
    private static final float[] LIGHT = {0.32f, 0.86f, 0.4f};

    // Minimum hologram alpha, and the alpha scale used under a shader pack.
    private static final float HOLO_MIN = 0.12f;
    /**
     * hq multiplies every hologram alpha by this factor and then floors the result at HOLO_MIN.
     */
    private static final float HOLO_K_PACK = 0.85f;

    // Seat progress at which the main and side holograms start to appear.
    private static final float RISE_MAIN = 0.35f;
    /**
     * Visibility is smooth((seat − rise) / (1 − rise)). At seat 0.675 the main pane is at 0.5, and
     * the side panes reach 0.5 only at seat 0.8.
     */
    private static final float RISE_SIDE = 0.60f;

    // Corner indices per face; corners are bit-coded (x hi = 4, y hi = 2, z hi = 1).
    private static final int[][] FACES = {
            {2, 6, 7, 3}, // top // n = 0,  1,  0
            {1, 5, 4, 0}, // bot // n = 0, -1,  0
            {6, 2, 0, 4}, // S   // n = 0,  0, -1
            {3, 7, 5, 1}, // N   // n = 0,  0,  1
            {7, 6, 4, 5}, // E   // n = 1,  0,  0
            {2, 3, 1, 0}, // W   // n =-1,  0,  0
    };
    // Outward normal per face.
    private static final float[][] FACE_N = {
            {0, 1, 0}, {0, -1, 0}, {0, 0, -1}, {0, 0, 1}, {1, 0, 0}, {-1, 0, 0}};

    // Hologram stages.
    private static final int ST_ROSTER = 0;
    private static final int ST_CONNECT = 1;
    private static final int ST_DIAG = 2;
    private static final int ST_SIGNAL = 3;
    /**
     * Only these five values are ever assigned to a stage; pane draws ST_LIVE through its default
     * branch.
     */
    private static final int ST_LIVE = 4;

    // Per-position animation state; client-only. lastMs drives the dt-based easing.
    private static final class Anim {
        /**
         * Eased occupancy from 0 (empty) to 1 (seated), moved by approach at 1 / EASE_SECONDS per
         * second.
         */
        float seat;
        /**
         * Mast extension from 0 to 1. It only ever rises while linked and eases back down once
         * unlinked.
         */
        float mast;
        /**
         * The −1 sentinel makes the first frame use dt = 1 s, a step of 2.5, so a new or reset
         * entry snaps straight to its goal.
         */
        long lastMs = -1L;
    }

    /**
     * Static, so all renderer instances share it, keyed by BlockPos.asLong.
     */
    private static final Map<Long, Anim> ANIM = new HashMap<>();

    // Per-box scratch (reused across boxes; render is single-threaded).
    private final float[] cx = new float[8];
    private final float[] cy = new float[8];
    private final float[] cz = new float[8];
    private final Vector3f nrm = new Vector3f();

    /**
     * Set at the start of every render call and read by box.
     */
    private float lumAmp = LUM_AMP;
    /**
     * Hologram colour channels, set only when holograms are drawn; hq reads them for every vertex.
     */
    private float hr, hg, hb;
    private float holoK = 1.0f;
    /**
     * The vertical slice currently revealed. pane sets it before its first hq call, and clipped
     * quads are trimmed to it.
     */
    private float clipLo, clipHi;

    /**
     * Order matters here: the renderer-wide fields are set before box and pane run, and every
     * pushPose is matched by a popPose so the caller's stack comes back unchanged.
     */
    @Override
    public void render(ControlPodBlockEntity be, float tickDelta, PoseStack ms,
                       MultiBufferSource bufferSource, int light, int overlay) {
        Level w = be.getLevel();
        // Without a level there is no game time to measure link progress against, so nothing is
        // drawn.
        if (w == null) return;

        // --- Shade inputs: weaker shading and hologram alpha under a shader pack. ---
        boolean pack = ShaderPackProbe.shaderPackInUse();
        this.lumAmp = pack ? LUM_AMP_PACK : LUM_AMP;
        this.holoK = pack ? HOLO_K_PACK : 1.0f;

        // --- Per-position animation state. ---
        if (ANIM.size() > 64) ANIM.clear();
        Anim an = ANIM.computeIfAbsent(be.getBlockPos().asLong(), k -> new Anim());
        long now = Util.getMillis();
        // dt is capped at 0.25 s, so after a stall one frame moves an eased value by at most 0.25
        // / 0.4 = 0.625.
        float dt = an.lastMs < 0 ? 1f : Math.min(0.25f, (now - an.lastMs) / 1000f);
        an.lastMs = now;

        boolean occupied = be.occupied();
        boolean linked = be.linkedKind() != null;

        // A full swing from 0 to 1 takes 0.4 s. At 60 frames per second, each step is about 0.017
        // / 0.4 ≈ 0.042.
        an.seat = approach(an.seat, occupied ? 1f : 0f, dt / EASE_SECONDS);

        // Mast rises over the first link phase and holds while linked.
        float boot = RemoteBootOverlay.BOOT_SECONDS; // link boot duration in seconds
        // Stays −1 when unlinked or when the start time is negative; the phase logic below reads
        // any negative value as not started.
        float linkElapsed = -1f;
        if (linked && be.linkStartTime() >= 0) {
            // Converts game ticks to seconds at 20 ticks per second, with tickDelta adding the
            // partial tick. The floor at 0 covers a start time ahead of the current game time.
            linkElapsed = Math.max(0f, (w.getGameTime() - be.linkStartTime() + tickDelta) / 20f);
        }
        float phaseStart = boot * F_DIAG; // end of the first link phase
        // The goal reaches 1 at 0.2 s past the first phase. If the boot lasted 5 s, for example,
        // the first phase ends at 1.2 s and the mast is full at 1.4 s.
        float mastGoal = linked ? clamp01(linkElapsed / (phaseStart + 0.2f)) : 0f;
        // While linked, max keeps the mast from sinking if the goal drops, for example when
        // linkElapsed falls back to −1.
        an.mast = linked ? Math.max(an.mast, mastGoal)
                : approach(an.mast, 0f, dt / EASE_SECONDS);

        // The arm reaches full travel at 60% seat progress. Seat 0.3 gives 0.5, which smooth
        // leaves at 0.5.
        float maxOff = 0.6f;
        float tArm = smooth(clamp01(an.seat / maxOff));
        float tMast = smooth(an.mast);
        float tLens = smooth(an.seat);
        // Unlike the eased values, the power lamp switches on and off instantly with occupancy.
        float tLamp = occupied ? 1f : 0f;

        int theme = HoloTheme.themeIce();
        // Lifts each channel 45% of the way toward 255, giving a paler version of the theme colour
        // for the lens.
        int lensRgb = whiten(theme, LENS_WHITE);

        // --- Rotate to the block's facing and scale from model pixels. ---
        ms.pushPose();
        ms.translate(0.5, 0.0, 0.5);
        ms.rotate(Axis.YP.rotationDegrees(180f - be.facing().toYRot()));
        ms.translate(-0.5, 0.0, -0.5);
        ms.scale(0.0625f, 0.0625f, 0.0625f);

        // Cutout pass for the solid model; holograms use a separate translucent buffer further
        // down.
        VertexConsumer vc = bufferSource.getBuffer(RenderTypes.entityCutout(TEX));
        float[][] pc = ControlPodModelData.PIECE;
        // PIECE, JOINT, TILE, GLOW and FIX are parallel arrays indexed by the piece number i.
        for (int i = 0; i < pc.length; i++) {
            int j = ControlPodModelData.JOINT[i];
            // Joints 1 and 2 follow the arm, joint 3 follows the mast, and any other joint is held
            // at its fully on pose.
            float s = switch (j) {
                case 1, 2 -> tArm;
                case 3 -> tMast;
                default -> 1f;
            };
            // Each piece gets its own push and pop, so joint and piece transforms never carry over
            // to the next piece.
            ms.pushPose();
            joint(ms, j, s);
            float[] p = pc[i];
            piece(ms, p);

            int tile = ControlPodModelData.TILE[i];
            int tint;
            float glow;
            if (ControlPodModelData.GLOW[i]) {
                // The piece at this index is treated as the power lamp; every other glowing piece
                // takes the status-lens branch.
                if (i == 113) {
                    // Power lamp: dark when the seat is empty, amber when occupied.
                    glow = tLamp > 0.01f ? tLamp : -1f;
                    tint = glow >= 0f ? AMBER : 0xFFFFFF;
                    if (glow < 0f) tile = DARK_TILE;
                } else {
                    // Status lens: plain glass when the seat is empty, themed glow as it fills.
                    if (tLens > 0.01f) {
                        // Glow ramps from 0.35 to 1 as the lens fills; for example, tLens 0.5
                        // gives 0.675.
                        glow = 0.35f + 0.65f * tLens;
                        tint = lensRgb;
                    } else {
                        glow = -1f;
                        tint = 0xFFFFFF;
                        tile = GLASS_TILE;
                    }
                }
            } else {
                glow = -1f;
                tint = 0xFFFFFF;
            }
            // Unlit boxes get the texture scatter, except FIX trims.
            boolean scatter = glow < 0f && !ControlPodModelData.FIX[i];
            // Any lit box is drawn on FLAT_TILE whatever tile was chosen above, so the DARK_TILE
            // and GLASS_TILE swaps only take effect for unlit lamps.
            box(vc, ms.last(), i, p, glow >= 0f ? FLAT_TILE : tile, scatter, tint, glow, light);
            ms.popPose();
        }

        // --- Holograms appear once the seat is mostly filled; the stage follows link progress. ---
        if (an.seat >= 0.35f) {
            // Stays ST_ROSTER with p = 0 when unlinked or when no link start time is known.
            int stage = ST_ROSTER;
            float p = 0f;
            if (linked && linkElapsed >= 0f) {
                if (linkElapsed < phaseStart) {
                    stage = ST_CONNECT;
                    // p is the fraction of the current phase already elapsed. At 0.44B, for
                    // example, diagnostics is (0.44 − 0.24) / 0.40 = 0.5 complete.
                    p = linkElapsed / phaseStart;
                } else if (linkElapsed < boot * F_SIGNAL) {
                    stage = ST_DIAG;
                    p = (linkElapsed - boot * F_DIAG) / (boot * (F_SIGNAL - F_DIAG));
                } else if (linkElapsed < boot * F_FEED) {
                    stage = ST_SIGNAL;
                    p = (linkElapsed - boot * F_SIGNAL) / (boot * (F_FEED - F_SIGNAL));
                } else {
                    stage = ST_LIVE;
                    p = 1f;
                }
            }
            // Wall-clock seconds within the day, for looping animations.
            float clock = (now % 86_400_000L) / 1000f;

            // Unpacks the theme colour into the fields that hq applies to each vertex.
            hr = ((theme >> 16) & 0xFF) / 255f;
            hg = ((theme >> 8) & 0xFF) / 255f;
            hb = (theme & 0xFF) / 255f;

            VertexConsumer hv = bufferSource.getBuffer(RenderTypes.entityTranslucentEmissive(TEX));
            float visMain = smooth((an.seat - RISE_MAIN) / (1f - RISE_MAIN));
            float visSide = smooth((an.seat - RISE_SIDE) / (1f - RISE_SIDE));

            float[][] holo = ControlPodModelData.HOLO;
            // Each entry stores position in [0..2], width and height in [3..4], yaw in [5] and
            // pitch in [6]; role 0 is the main pane.
            for (int k = 0; k < holo.length; k++) {
                int role = ControlPodModelData.HOLO_ROLE[k];
                float vis = role == 0 ? visMain : visSide;
                // Panes that are almost invisible are skipped entirely.
                if (vis < 0.02f) continue;
                float[] h = holo[k];
                ms.pushPose();
                ms.translate(h[0], h[1], h[2]);
                ms.rotate(Axis.YP.rotationDegrees(h[5]));
                ms.rotate(Axis.XP.rotationDegrees(h[6]));
                pane(hv, ms.last(), h[3], h[4], vis, role, stage, p, clock, be.rosterSize());
                ms.popPose();
            }
        }

        ms.popPose();
    }

    // =====================================================================
    // Holograms (full-bright, themed colour). Role 0 is the main pane,
    // roles 1 and 2 are the side panes.
    // =====================================================================

    private void pane(VertexConsumer vc, PoseStack.Pose pose, float w, float h, float vis,
                      int role, int stage, float p, float clock, int roster) {
        // Draws in the pane's local plane, centred on the origin, in pixels. The frame and border
        // quads are drawn first; detailed content for the main or side role follows only when the
        // pane is nearly fully shown.
        float hw = w / 2f, hh = h / 2f;
        // The pane is revealed from the bottom up as vis grows.
        clipLo = -hh;
        // For example, with h = 6 and vis = 0.5 the revealed slice is [−3, 0].
        clipHi = -hh + h * vis;
        // Fill alpha. On the main pane it ramps from 0.12 to 0.24 during signal, and it is 0.15
        // while live.
        float mul = 0.12f;
        if (stage == ST_SIGNAL && role == 0) mul = 0.12f + 0.12f * p;
        else if (stage == ST_LIVE) mul = 0.15f;

        // fill + header band
        hq(vc, pose, -hw, clipLo, hw, clipHi, 0, mul, true);   // fill
        // Tracks clipHi, so the header band rides at the top edge of the rising pane.
        hq(vc, pose, -hw, clipHi - 0.9f, hw, clipHi, 1, 0.18f, true); // header
        // inner border
        float t = 0.12f;
        hq(vc, pose, -hw, clipHi - t, hw, clipHi, 2, 0.85f, true);       // top
        hq(vc, pose, -hw, clipLo, hw, clipLo + t, 2, 0.55f, true);       // bottom
        hq(vc, pose, -hw, clipLo, -hw + t, clipHi, 2, 0.45f, true);       // left
        hq(vc, pose, hw - t, clipLo, hw, clipHi, 2, 0.45f, true);       // right

        if (vis < 0.98f) return; // detail only once the pane is nearly fully shown

        if (role == 0) {
            // corner brackets just outside the pane
            float bf = 0.4f, bt = 0.14f, bl = 1.8f;
            // Brackets pass clip = false, so they sit outside the pane edges without being
            // trimmed.
            hq(vc, pose, -hw - bf, hh + bf - bt, -hw - bf + bl, hh + bf, 2, 0.95f, false);
            hq(vc, pose, -hw - bf, hh + bf - bl, -hw - bf + bt, hh + bf, 2, 0.95f, false);
            hq(vc, pose, hw + bf - bl, -hh - bf, hw + bf, -hh - bf + bt, 2, 0.95f, false);
            hq(vc, pose, hw + bf - bt, -hh - bf, hw + bf, -hh - bf + bl, 2, 0.95f, false);
            // scan line moving down the pane
            float sy = hh - frac(clock / 2.4f) * h;
            hq(vc, pose, -hw, sy - 0.07f, hw, sy + 0.07f, 3, 0.28f, true);
            switch (stage) {
                case ST_ROSTER -> {
                    // At most six roster rows are drawn. With none, five dashes spanning x from
                    // −3.25 to 2.75 stand in for the list.
                    int rows = Math.min(roster, 6);
                    if (rows == 0) {
                        for (int k = 0; k < 5; k++) {
                            float x = -3.25f + k * 1.3f;
                            hq(vc, pose, x, -0.07f, x + 0.8f, 0.07f, 3, 0.50f, true);
                        }
                    }
                    for (int i = 0; i < rows; i++) {
                        float v = hh - 1.7f - i * 1.1f;
                        float a = i == 0 ? 0.85f : 0.50f;
                        hq(vc, pose, -hw + 0.8f, v - 0.25f, -hw + 1.3f, v + 0.25f, 3, a, true);
                        hq(vc, pose, -hw + 1.9f, v - 0.14f,
                                -hw + 1.9f + (0.3f + 0.25f * hash(i, 7)) * w, v + 0.14f, 3, a, true);
                        hq(vc, pose, hw - 2.0f, v - 0.07f, hw - 1.0f, v + 0.07f, 3, 0.40f, true);
                        if (i == 0) hq(vc, pose, -hw + 0.35f, v - 0.45f, -hw + 0.49f, v + 0.45f, 3, 0.95f, true);
                    }
                }
                case ST_CONNECT -> {
                    for (int k = 0; k < 4; k++) {
                        float x = -2.3f + k * 1.3f;
                        // Bar k lights once p passes (k + 0.5) / 4, so the first bar lights at
                        // 0.125 and the last at 0.875. Each bar is 0.85 taller than the one
                        // before.
                        boolean lit = p > (k + 0.5f) / 4f;
                        hq(vc, pose, x, -1.6f, x + 0.75f, -1.6f + (k + 1) * 0.85f, 3, lit ? 0.85f : 0.18f, true);
                    }
                    hq(vc, pose, -hw + 1.0f, -hh + 0.8f, -hw + 1.0f + (w - 2f) * p, -hh + 0.95f, 3, 0.70f, true);
                }
                case ST_DIAG -> {
                    for (int i = 0; i < 4; i++) {
                        float v = hh - 2.0f - i * 1.5f;
                        // Each of the four rows fills during its own quarter of p; row 1, for
                        // example, fills as p goes from 0.25 to 0.5.
                        float fp = clamp01(p * 4f - i);
                        hq(vc, pose, -hw + 0.8f, v - 0.25f, -hw + 1.3f, v + 0.25f, 3, 0.70f, true);
                        hq(vc, pose, -hw + 1.9f, v - 0.12f, -hw + 1.9f + w * 0.55f, v + 0.12f, 3, 0.15f, true);
                        if (fp > 0) hq(vc, pose, -hw + 1.9f, v - 0.12f, -hw + 1.9f + w * 0.55f * fp, v + 0.12f, 4, 0.75f, true);
                        if (fp >= 1) hq(vc, pose, hw - 2.2f, v - 0.25f, hw - 1.7f, v + 0.25f, 3, 0.90f, true);
                    }
                    float by = hh - p * h;
                    hq(vc, pose, -hw, by - 0.5f, hw, by + 0.5f, 4, 0.22f, true); // sweep
                }
                case ST_SIGNAL -> {
                    // The frame counter advances 12 times per second and reseeds the noise
                    // pattern.
                    int fr = (int) (clock * 12f);
                    float cw = (w - 1.2f) / 8f, ch = (h - 1.2f) / 5f;
                    for (int gx = 0; gx < 8; gx++) {
                        for (int gy = 0; gy < 5; gy++) {
                            // A cell shows when its hash falls below 0.55 × (1 − p). At p = 0.5
                            // the threshold is 0.275, and the noise clears completely as p reaches
                            // 1.
                            if (hash(gx * 7 + gy * 131 + fr * 977, 3) < 0.55f * (1f - p)) {
                                float x = -hw + 0.6f + gx * cw, y = -hh + 0.6f + gy * ch;
                                hq(vc, pose, x, y, x + cw * 0.8f, y + ch * 0.6f, 3, 0.35f, true);
                            }
                        }
                    }
                }
                default -> {
                    hq(vc, pose, 0.6f, -0.07f, 1.6f, 0.07f, 3, 0.90f, true);
                    hq(vc, pose, -1.6f, -0.07f, -0.6f, 0.07f, 3, 0.90f, true);
                    hq(vc, pose, -0.07f, 0.6f, 0.07f, 1.6f, 3, 0.90f, true);
                    hq(vc, pose, -0.07f, -1.6f, 0.07f, -0.6f, 3, 0.90f, true);
                    for (int sx = -1; sx <= 1; sx += 2) {
                        for (int sv = -1; sv <= 1; sv += 2) {
                            float bx = sx * 3f, bv = sv * 2f;
                            // min and max keep each bracket edge ordered when sx or sv is
                            // negative.
                            hq(vc, pose, Math.min(bx, bx - sx), bv - 0.07f, Math.max(bx, bx - sx), bv + 0.07f, 3, 0.70f, true);
                            hq(vc, pose, bx - 0.07f, Math.min(bv, bv - sv), bx + 0.07f, Math.max(bv, bv - sv), 3, 0.70f, true);
                        }
                        hq(vc, pose, sx > 0 ? 1.9f : -5.6f, -0.05f, sx > 0 ? 5.6f : -1.9f, 0.05f, 3, 0.45f, true);
                    }
                    for (int k = -1; k <= 1; k++) {
                        float v = k * 1.5f;
                        hq(vc, pose, -hw + 1.0f, v - 0.06f, -hw + 1.8f, v + 0.06f, 3, 0.50f, true);
                    }
                    hq(vc, pose, -hw + 1.0f, -hh + 0.75f, hw - 1.0f, -hh + 0.85f, 3, 0.30f, true);
                    // The dot crosses the track once every 1.6 s.
                    float dot = -hw + 1.0f + frac(clock / 1.6f) * (w - 2f);
                    hq(vc, pose, dot - 0.2f, -hh + 0.6f, dot + 0.2f, -hh + 1.0f, 4, 0.95f, true);
                }
            }
        } else {
            // side panes: a rail with ticks on the inner edge, plus a status block once linking
            float rail = role == 1 ? -hw + 0.8f : hw - 0.8f;
            float sgn = role == 1 ? 1f : -1f;
            hq(vc, pose, rail - 0.07f, -hh + 0.8f, rail + 0.07f, hh - 0.8f, 3, 0.40f, true);
            // Ticks are drawn at v = −2.4, −0.8, 0.8 and 2.4.
            for (float v = -2.4f; v < 2.5f; v += 1.6f) {
                float a0 = Math.min(rail, rail + sgn * 1.2f), a1 = Math.max(rail, rail + sgn * 1.2f);
                hq(vc, pose, a0, v - 0.06f, a1, v + 0.06f, 3, 0.35f, true);
            }
            if (stage != ST_ROSTER) {
                float c = role == 1 ? hw - 1.0f : -hw + 1.0f;
                hq(vc, pose, c - 0.3f, hh - 1.3f, c + 0.3f, hh - 0.7f, 3, stage == ST_LIVE ? 0.9f : 0.4f, true);
            }
        }
    }

    // Single hologram quad. layer lifts z so later layers sit in front.
    // clip limits the quad to the revealed slice [clipLo..clipHi].
    private void hq(VertexConsumer vc, PoseStack.Pose pose, float u0, float v0, float u1, float v1,
                    int layer, float alpha, boolean clip) {
        // Only the vertical extent is clipped, matching the bottom-up reveal; a quad that ends up
        // thinner than 0.001 is dropped.
        if (clip) {
            v0 = Math.max(v0, clipLo);
            v1 = Math.min(v1, clipHi);
            if (v1 - v0 < 0.001f) return;
        }
        // Alpha is floored at 0.12 and capped at 1. Under a shader pack, an alpha of 0.5 becomes
        // 0.425.
        float a = alpha <= HOLO_MIN
                ? HOLO_MIN
                : Math.max(HOLO_MIN, Math.min(1f, alpha * holoK));
        // Each layer lifts the quad 0.03 toward +z so overlapping details do not z-fight.
        float z = layer * 0.03f;
        Matrix4f m = pose.pose();
        // Every hologram quad samples the same strip: u from 4/16 to 12/16 and v from 9/16 to
        // 9.4/16.
        float tv0 = 9.0f / 16f, tv1 = 9.4f / 16f;
        int lv = 15728880; // full-bright
        vc.addVertex(m, u0, v1, z).setColor(hr, hg, hb, a).setUv(4f / 16f, tv0)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(lv).setNormal(pose, 0f, 0f, 1f);
        vc.addVertex(m, u1, v1, z).setColor(hr, hg, hb, a).setUv(12f / 16f, tv0)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(lv).setNormal(pose, 0f, 0f, 1f);
        vc.addVertex(m, u1, v0, z).setColor(hr, hg, hb, a).setUv(12f / 16f, tv1)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(lv).setNormal(pose, 0f, 0f, 1f);
        vc.addVertex(m, u0, v0, z).setColor(hr, hg, hb, a).setUv(4f / 16f, tv1)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(lv).setNormal(pose, 0f, 0f, 1f);
    }

    // =====================================================================
    // Joint and piece transforms.
    // =====================================================================
    private static void joint(PoseStack ms, int j, float s) {
        // Axis 0 leaves the piece in place, axis 2 translates it along Y, axis 1 rotates it about
        // X and any other value rotates it about Z.
        int axis = ControlPodModelData.AXIS[j];
        if (axis == 0) return;
        // The value interpolates from OFF to ON by s. For example, OFF 0, ON 30 and s = 0.5 give
        // 15.
        float v = ControlPodModelData.OFF[j]
                + (ControlPodModelData.ON[j] - ControlPodModelData.OFF[j]) * s;
        if (axis == 2) {
            ms.translate(0f, v, 0f);
        } else {
            float[] piv = ControlPodModelData.PIVOT[j];
            // Rotations pivot around PIVOT[j] by translating there, rotating and translating back.
            ms.translate(piv[0], piv[1], piv[2]);
            ms.rotate((axis == 1 ? Axis.XP : Axis.ZP).rotationDegrees(v));
            ms.translate(-piv[0], -piv[1], -piv[2]);
        }
    }

    private static void piece(PoseStack ms, float[] p) {
        // Pieces store box minimum and maximum in [0..5], a pivot in [6..8] and XYZ degrees in
        // [9..11]. Pieces with no rotation skip the transform.
        if (p[9] == 0f && p[10] == 0f && p[11] == 0f) return;
        ms.translate(p[6], p[7], p[8]);
        // Pose rotations are applied to vertices in reverse order of these calls, so vertices turn
        // about X first, then Y, then Z.
        if (p[11] != 0f) ms.rotate(Axis.ZP.rotationDegrees(p[11]));
        if (p[10] != 0f) ms.rotate(Axis.YP.rotationDegrees(p[10]));
        if (p[9] != 0f) ms.rotate(Axis.XP.rotationDegrees(p[9]));
        ms.translate(-p[6], -p[7], -p[8]);
    }

    // =====================================================================
    // Box pass. Scattered boxes take a pseudo-random, pixel-snapped
    // sub-region of their tile; the sub-region size follows the box size.
    // =====================================================================
    private void box(VertexConsumer vc, PoseStack.Pose pose, int idx, float[] p, int tile,
                     boolean scatter, int tint, float glow, int light) {
        for (int k = 0; k < 8; k++) {
            // Each bit of k picks the minimum or maximum on one axis, which builds all eight
            // corners.
            cx[k] = (k & 4) != 0 ? p[3] : p[0];
            cy[k] = (k & 2) != 0 ? p[4] : p[1];
            cz[k] = (k & 1) != 0 ? p[5] : p[2];
        }
        Matrix4f m = pose.pose();
        Matrix3f nm = pose.normal();
        boolean lit = glow >= 0f;
        // Glowing boxes are drawn full-bright.
        int lv = lit ? 15728880 : light;

        for (int f = 0; f < 6; f++) {
            int[] q = FACES[f];
            float[] n = FACE_N[f];

            float r, g, b;
            if (lit) {
                r = ((tint >> 16) & 0xFF) / 255f * glow;
                g = ((tint >> 8) & 0xFF) / 255f * glow;
                b = (tint & 0xFF) / 255f * glow;
            } else {
                // Shade by the transformed face normal, with a small per-face mottle.
                nrm.set(n[0], n[1], n[2]);
                nm.transform(nrm).normalize();
                float l = LUM_MID + lumAmp * (nrm.x * LIGHT[0] + nrm.y * LIGHT[1] + nrm.z * LIGHT[2]);
                // The mottle scales brightness by up to ±4% per piece and face; the clamp below
                // keeps the result within [0, 1].
                l *= 1f + mottle(idx, f);
                l = l < 0f ? 0f : (l > 1f ? 1f : l);
                // Slight cool tint, stronger on darker faces.
                float lift = 0.05f * (1f - l);
                r = l;
                g = l;
                b = Math.min(1f, l + lift);
            }

            int i0 = q[0], i1 = q[1], i2 = q[2], i3 = q[3];
            // Edge lengths in model pixels become the UV size, capped at one 16-pixel tile.
            float wt = Math.min(16f, dist(i0, i1));
            float ht = Math.min(16f, dist(i0, i3));
            // The floor keeps the offset whole-pixel, within 0 to 16 − wt, so the sub-region stays
            // inside its tile. For a width of 4, ut ranges from 0 to 11.
            float ut = scatter ? (float) Math.floor(frac(cx[i0] * 0.37f + cz[i0] * 0.21f + f * 0.13f)
                    * Math.max(0f, 16f - wt)) : 0f;
            float vt = scatter ? (float) Math.floor(frac(cy[i0] * 0.29f + cx[i0] * 0.11f + f * 0.17f)
                    * Math.max(0f, 16f - ht)) : 0f;

            float u0 = ut / TILE_TEX, u1 = (ut + wt) / TILE_TEX;
            // For example, tile 12 with vt 2 and ht 4 gives v from 12.125/20 to 12.375/20.
            float v0 = (tile + vt / TILE_TEX) / V2_MAT_N;
            float v1 = (tile + (vt + ht) / TILE_TEX) / V2_MAT_N;

            // Corners are emitted in the FACES order, matching u0/u1 and v0/v1 to the face's
            // edges.
            vc.addVertex(m, cx[i0], cy[i0], cz[i0]).setColor(r, g, b, 1f)
                    .setUv(u0, v0).setOverlay(OverlayTexture.NO_OVERLAY).setLight(lv)
                    .setNormal(pose, n[0], n[1], n[2]);
            vc.addVertex(m, cx[i1], cy[i1], cz[i1]).setColor(r, g, b, 1f)
                    .setUv(u1, v0).setOverlay(OverlayTexture.NO_OVERLAY).setLight(lv)
                    .setNormal(pose, n[0], n[1], n[2]);
            vc.addVertex(m, cx[i2], cy[i2], cz[i2]).setColor(r, g, b, 1f)
                    .setUv(u1, v1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(lv)
                    .setNormal(pose, n[0], n[1], n[2]);
            vc.addVertex(m, cx[i3], cy[i3], cz[i3]).setColor(r, g, b, 1f)
                    .setUv(u0, v1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(lv)
                    .setNormal(pose, n[0], n[1], n[2]);
        }
    }

    // Per-face luminance mottle in [-0.04, 0.04].
    private static float mottle(int idx, int f) {
        // Mixes the piece index and face number so each face keeps a fixed, repeatable mottle
        // across frames.
        int h = (idx * 73856093) ^ (f * 19349663);
        h ^= h >>> 13;
        h *= 1540483477;
        h ^= h >>> 15;
        float t = (h & 0xFF) / 255f;
        return (t - 0.5f) * 0.08f;
    }

    // Integer hash mapped to [0, 1].
    private static float hash(int i, int salt) {
        // Only the low 16 bits are kept and divided by 65535, so the result lies in [0, 1].
        int h = i * 374761393 + salt * 668265263;
        h = (h ^ (h >>> 13)) * 1274126177;
        return ((h ^ (h >>> 16)) & 0xFFFF) / 65535f;
    }

    private static int whiten(int rgb, float k) {
        int r = (rgb >> 16) & 0xFF, g = (rgb >> 8) & 0xFF, b = rgb & 0xFF;
        // For example, a channel value of 100 with k = 0.45 gives 100 + round(69.75) = 170.
        r += Math.round((255 - r) * k);
        g += Math.round((255 - g) * k);
        b += Math.round((255 - b) * k);
        return (r << 16) | (g << 8) | b;
    }

    private float dist(int a, int b) {
        // Reads the scratch corner arrays, so it is only meaningful after box has filled them.
        float dx = cx[b] - cx[a], dy = cy[b] - cy[a], dz = cz[b] - cz[a];
        return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    private static float frac(float v) {
        float r = v - (float) Math.floor(v);
        return r < 0f ? r + 1f : r;
    }

    private static float approach(float v, float goal, float maxStep) {
        // Moves toward the goal by at most maxStep and never overshoots it.
        return v < goal ? Math.min(goal, v + maxStep) : Math.max(goal, v - maxStep);
    }

    private static float clamp01(float v) {
        return v < 0f ? 0f : (v > 1f ? 1f : v);
    }

    private static float smooth(float t) {
        t = clamp01(t);
        // Smoothstep: 0.25 maps to 0.15625, and the ends 0 and 1 stay fixed.
        return t * t * (3f - 2f * t);
    }

    @Override
    public boolean rendersOutsideBoundingBox(ControlPodBlockEntity be) {
        return true; // supports arm reach, mast rise, hologram sweeps
    }
}
