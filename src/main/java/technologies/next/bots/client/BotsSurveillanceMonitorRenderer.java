/*
 * Draws a translucent glass screen in front of each surveillance monitor block, showing a camera
 * image with status text. On each frame, render refreshes the monitor's camera link at most every
 * SCAN_EVERY ticks and caches it in a static map keyed by monitor position; the map is emptied
 * when the level changes. It then sets up a transform onto the block face and draws the glass,
 * then the content. content reads the same cached Link to choose between a live frame, a dimmed
 * held frame and placeholder text, then adds the channel label and status line. Geometry goes
 * through begin/end batches that switch blending, culling and depth writes, while text goes
 * through the buffer source at full brightness.
 */
package technologies.next.bots.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.AttachFace;

import org.joml.Matrix4f;
import org.joml.Vector3f;

import technologies.next.bots.CamSource;
import technologies.next.bots.SurveillanceMonitorBlock;
import technologies.next.bots.SurveillanceMonitorBlockEntity;
import technologies.next.bots.VectorBots;

public class BotsSurveillanceMonitorRenderer extends LegacyBER<SurveillanceMonitorBlockEntity> {

    /**
     * Screen size in block units; all panel geometry is centred on the local origin, so the half
     * extents are 0.675 by 0.375.
     */
    private static final float SW = 1.35F, SH = 0.75F;
    private static final float HT = 0.012F;
    /**
     * Layer depths in front of the face grow from glass (0.0135) through image (0.016) and rules
     * (0.019) to text (0.023), so later layers sit in front of earlier ones.
     */
    private static final float Z_GLASS = HT + 0.0015F;
    private static final float Z_IMG   = HT + 0.0040F;
    private static final float Z_RULE  = HT + 0.0070F;
    private static final float Z_TEXT  = HT + 0.0110F;
    private static final float MARGIN = 0.04F;

    /**
     * Default text scale per font pixel (0.0052); LINE is the row advance in unscaled font units.
     */
    private static final float TXT = 0.26F / 50f;
    private static final float LINE = 11f;
    private static final int RANGE = 40;
    /** radius in which a monitor looks for cameras */
    private static final int LINK_R = 24;
    /** ticks between re-picks of the linked camera */
    private static final int SCAN_EVERY = 10;

    /** cached per-monitor link: the picked camera, when it was last picked, and the last
     *  camera linked (its frame is held for 60 ticks after a pinned camera is lost) */
    private static final class Link {
        /** the camera currently linked — {@code null} = none */
        private BlockPos cam;
        /**
         * Game time of the last rescan; scanned stays false until the first scan, which forces a
         * scan on first render.
         */
        private long scanAt;
        private boolean scanned;
        /** the last camera linked; its frame is shown while the signal is lost */
        private BlockPos lastCam;
        /** cameras within link range — AUTO cycles through them */
        private List<BlockPos> cams = List.of();
        /**
         * Game time when the pinned camera was first found missing; lostPin stays true for the
         * whole loss so lostAt is set only once.
         */
        private long lostAt;
        private boolean lostPin;
    }
    /**
     * Keyed by the monitor's BlockPos.asLong.
     */
    private static final Map<Long, Link> LINKS = new HashMap<>();
    /** reset when the level changes — the map must not point at another world */
    private static WeakReference<Level> linkWorld = new WeakReference<>(null);

    /**
     * Returns the monitor's Link, creating an empty one on first use. Once the map holds more than
     * 64 entries, entries last scanned over 1200 ticks ago are dropped; entries never scanned are
     * kept.
     */
    private static Link link(Level w, BlockPos at) {
        if (linkWorld.get() != w) { LINKS.clear(); linkWorld = new WeakReference<>(w); }
        if (LINKS.size() > 64) {                     // drop entries not scanned for a while
            long now = w.getGameTime();
            LINKS.entrySet().removeIf(e -> e.getValue().scanned && now - e.getValue().scanAt > 1200);
        }
        return LINKS.computeIfAbsent(at.asLong(), k -> new Link());
    }

    /** Offset from the block centre to just in front of the monitor's face. */
    private static float cz(AttachFace face) {
        // frontZ is treated as a pixel depth: for example a frontZ of 1 gives (8 - 0.8) / 16 =
        // 0.45 blocks from the centre.
        return (8f - (SurveillanceMonitorBlock.frontZ(face) - 0.2f)) / 16f;
    }

    @Override
    public void render(SurveillanceMonitorBlockEntity be, float tickDelta, PoseStack ms, MultiBufferSource vcp, int light, int overlay) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer pl = mc.player;
        Level w = be.getLevel();
        if (pl == null || w == null) return;
        BlockPos at = be.getBlockPos();
        // Skips monitors more than 40 blocks from the player (squared distance above 1600).
        if (pl.blockPosition().distSqr(at) > 40 * 40) return;

        // resolve the link first — content() names what we are actually looking through
        Link lk = link(w, at);
        long now = w.getGameTime();
        // Between rescans lk.cam keeps its previous value, so link changes show up with up to
        // SCAN_EVERY ticks of delay.
        if (!lk.scanned || now - lk.scanAt >= SCAN_EVERY) {
            lk.scanned = true; lk.scanAt = now;
            lk.cams = CamSource.within(w, at, LINK_R);
            BlockPos pin = be.pinned();
            if (be.auto() && !lk.cams.isEmpty()) {
                // cycle through the cameras in range, one every 160 ticks
                lk.lostPin = false;
                // floorMod keeps the index in range even for negative time. If AUTO_TICKS were
                // 160, tick 500 with 3 cameras gives 500 / 160 = 3 and 3 mod 3 = 0, the first
                // camera. With auto on but no camera in range, the pin rules below apply instead.
                lk.cam = lk.cams.get(Math.floorMod(now / SurveillanceMonitorBlockEntity.AUTO_TICKS, lk.cams.size()));
            } else if (pin != null && CamSource.at(w, pin) != null) {
                lk.lostPin = false; lk.cam = pin;            // the pinned camera owns the screen
            } else if (pin != null) {
                // pinned camera is gone: hold for 60 ticks, then fall back to the nearest camera
                if (!lk.lostPin) { lk.lostPin = true; lk.lostAt = now; lk.lastCam = pin; }
                // During the hold window cam is null, so content falls back to the held lastCam
                // frame; after it, the nearest camera from the scanned list is linked.
                lk.cam = now - lk.lostAt < SurveillanceMonitorBlockEntity.LOST_FALLBACK_TICKS ? null : CamSource.nearest(lk.cams, at);
            } else {
                // nothing pinned: link the nearest camera
                lk.lostPin = false;
                // Uses a fresh nearest-camera search rather than the scanned list.
                lk.cam = BotsCamFeed.nearestCamera(w, at, LINK_R);
            }
        }
        // remember the last link so its frame can be held when the signal drops
        if (lk.cam != null) {
            // lastCam always follows a live link, so a later loss can still show this camera's
            // frame.
            lk.lastCam = lk.cam;
            // The flag is static, so only the first link made by any monitor is logged.
            if (!linkLogOnce) { linkLogOnce = true;
                VectorBots.LOGGER.info("[CAM] monitor {} linked camera {}",
                    at.toShortString(), lk.cam.toShortString()); }
        }

        BlockState st = be.getBlockState();
        Direction dir = st.getValue(SurveillanceMonitorBlock.FACING);
        AttachFace face = st.getValue(SurveillanceMonitorBlock.FACE);
        // Animation clock in player ticks plus the partial tick.
        float clock = pl.tickCount + tickDelta;

        // Moves to the block centre, turns to the facing, then pushes out along the turned z axis,
        // so z = 0 lies just in front of the face. Swapping the rotate and the last translate
        // would push along the world axis instead.
        ms.pushPose();
        ms.translate(0.5, 0.5, 0.5);
        ms.mulPose(Axis.YP.rotationDegrees(-dir.toYRot()));
        ms.translate(0, 0, cz(face));

        // The glass is drawn first so the image and text blend over it.
        glass(ms, clock, at);
        content(ms, vcp, mc, w, at, clock, lk, be);

        ms.popPose();
    }

    /**
     * Draws the glass plate, four border rules 0.008 thick, and a thin moving scanline.
     */
    private void glass(PoseStack ms, float clock, BlockPos at) {
        BufferBuilder b = begin();
        Matrix4f m = ms.last().pose();
        float hw = SW / 2f, hh = SH / 2f;
        glassPlate(b, m, hw, hh, Z_GLASS, Z_GLASS);

        float[] ic = toF(HoloTheme.themeIce());
        float bw = 0.008f;
        quad(b, m, -hw, hh - bw, hw, hh, Z_RULE, ic[0], ic[1], ic[2], 0.55f);
        quad(b, m, -hw, -hh, hw, -hh + bw, Z_RULE, ic[0], ic[1], ic[2], 0.55f);
        quad(b, m, -hw, -hh, -hw + bw, hh, Z_RULE, ic[0], ic[1], ic[2], 0.55f);
        quad(b, m, hw - bw, -hh, hw, hh, Z_RULE, ic[0], ic[1], ic[2], 0.55f);

        // Per-monitor phase from the position hash plus 0.0021 per tick, so one sweep takes about
        // 476 ticks; t = 0.5 puts the line at sy = 0, mid-screen.
        float t = ((clock * 0.0021f) + hash01(at, 790263747)) % 1f;
        float sy = hh - t * SH;
        quad(b, m, -hw, sy - 0.0022f, hw, sy + 0.0022f, Z_RULE, ic[0], ic[1], ic[2], 0.20f);
        end(b);
    }

    private void content(PoseStack ms, MultiBufferSource vcp, Minecraft mc, Level w, BlockPos at, float clock, Link lk, SurveillanceMonitorBlockEntity be) {
        float hw = SW / 2f, hh = SH / 2f;
        // Text starts at the top-left inside the margin, at (-0.635, 0.335), with a wrap width of
        // 1.27.
        float x = -hw + MARGIN, y = hh - MARGIN;
        float wrap = SW - 2 * MARGIN;

        text(ms, vcp, mc.font, x, y, Z_TEXT, 0.003744f, wrap,
            new String[][]{{"SURVEILLANCE", "ice"}});

        CamSource cam = CamSource.at(w, lk.cam);
        // rec is true only when the linked camera resolves and reports recording.
        boolean rec = cam != null && cam.recording();

        // Falls back to the last linked camera so a held frame can still be found.
        BlockPos source = lk.cam != null ? lk.cam : lk.lastCam;
        int[] pix = null; boolean lost = false;
        if (rec) {
            pix = BotsCamFeed.frame(w, lk.cam);
            if (pix == null) {
                long age = BotsCamFeed.frameAge(w, lk.cam);
                // Frame age is in ticks and is divided by 20 for seconds; a negative age means no
                // frame was ever captured.
                text(ms, vcp, mc.font, x, 0.02f, Z_TEXT, TXT, wrap,
                    new String[][]{{"AWAITING FRAME", "hot"}, {age < 0 ? "SCAN NEVER RAN" : "LAST " + (age / 20) + "s AGO", "ink"}});
            }
        } else if (cam == null && source != null) {
            // camera gone: show its last captured frame, dimmed, as "SIGNAL LOST"
            pix = BotsCamFeed.frame(w, source);
            // The lost state needs an actual held frame; without one the placeholder texts below
            // apply.
            lost = pix != null;
        }

        int cells = 0; boolean tex = false;
        if (pix != null) {
            Matrix4f m = ms.last().pose();
            // The image is inset 0.016 from the panel edges and kept symmetric, with ix1 = -ix0
            // and iy1 = -iy0.
            float ix0 = -hw + 0.016f, ix1 = -ix0, iy0 = -hh + 0.016f, iy1 = -iy0;
            // A held frame is dimmed to alpha 0.48 against 0.85 for a live one.
            float ia = lost ? 0.48f : 0.85f;
            float ig = BotsCamFeed.screenGain(w, at);
            // Tries the textured path first, using source; if that fails, coloured quads are built
            // from pix, and their count is shown in the status line.
            tex = BotsCamFeed.imageTextured(m, ix0, iy0, ix1, iy1, Z_IMG, w, source, ia, ig);
            BufferBuilder b = begin();
            if (!tex) cells = BotsCamFeed.image(b, m, ix0, iy0, ix1, iy1, Z_IMG, pix, ia, ig);
            // Dark bands across the top (0.06) and bottom (0.03) of the image, raised slightly so
            // they draw over it.
            quad(b, m, ix0, iy1 - 0.060f, ix1, iy1, Z_IMG + 0.001f, 0.03f, 0.05f, 0.07f, 0.40f);
            quad(b, m, ix0, iy0, ix1, iy0 + 0.030f, Z_IMG + 0.001f, 0.03f, 0.05f, 0.07f, 0.45f);
            // scanline over the image
            float[] ic = toF(HoloTheme.themeIce());
            // Uses the same phase as the glass scanline so the two lines stay aligned.
            float t = ((clock * 0.0021f) + hash01(at, 790263747)) % 1f;
            float sy = hh - t * SH;
            quad(b, m, ix0, sy - 0.0022f, ix1, sy + 0.0022f, Z_IMG + 0.001f, ic[0], ic[1], ic[2], 0.16f);
            if (rec) {                                // blinking REC marker
                float s = 0.016f;
                float rx = ix1 - 0.008f, ry = iy1 - 0.008f;
                // The marker is bright for 22 of every 40 ticks.
                quad(b, m, rx - s, ry - s, rx, ry, Z_IMG + 0.002f, 1f, 0.16f, 0.13f, clock % 40 < 22 ? 0.95f : 0.20f);
            }
            end(b);
        }
        String[][] lines;
        if (lost) {
            // The countdown rounds up to whole seconds over a 60-tick window: 25 ticks elapsed
            // gives (35 + 19) / 20 = 2, shown as 2s, and it never drops below 1.
            lines = lk.lostPin && lk.cam == null && w.getGameTime() - lk.lostAt < SurveillanceMonitorBlockEntity.LOST_FALLBACK_TICKS
                ? new String[][]{{"SIGNAL LOST", "hot"}, {"LAST FRAME HELD", "ink"},
                    {"FALLBACK TO NEAREST IN " + Math.max(1, (60 - (w.getGameTime() - lk.lostAt) + 19) / 20) + "s", "ink"}}
                : new String[][]{{"SIGNAL LOST", "hot"}, {"LAST FRAME HELD", "ink"}};
        } else if (lk.cam == null) {
            lines = new String[][]{{"NO CAMERA", "ink"}, {"PLACE A CAMERA WITHIN 24m", "ink"}};
        } else if (cam != null) {
            // Only non-negative yaws get a "+"; negative ones keep the sign from the int cast. A
            // yaw of -92.4 shows "PAN -92° E".
            float yaw = cam.camWorldYaw(1f);
            lines = rec
                ? new String[][]{{"REC", "hot"}, {"PAN " + (yaw >= 0 ? "+" : "") + (int) yaw + "\u00b0 " + compass(yaw), "white"}}
                : new String[][]{{"STANDBY", "ink"}, {"PAN " + (yaw >= 0 ? "+" : "") + (int) yaw + "\u00b0 " + compass(yaw), "white"},
                    {"NO SIGNAL", "ink"}, {"SNEAK+USE ON CAMERA", "ink"}};
        } else {
            // Reached when a camera is linked but does not resolve and no held frame was found.
            lines = new String[][]{{"SIGNAL LOST", "hot"}, {"LOST", "ink"}};
        }
        text(ms, vcp, mc.font, x, 0.26f, Z_TEXT, TXT, wrap, lines);

        // channel index and camera label, top right
        BlockPos shown = lk.cam != null ? lk.cam : lk.lastCam;
        // Channel index within the scanned list, or -1 when the shown camera is not in range.
        int chI = shown == null ? -1 : lk.cams.indexOf(shown);
        if (chI >= 0 || be.auto()) {
            StringBuilder ch = new StringBuilder(be.auto() ? "AUTO  " : "");
            if (chI >= 0) {
                ch.append("CH ").append(chI + 1).append('/').append(lk.cams.size());
                CamSource named = CamSource.at(w, shown);
                if (named != null && named.camLabel() != null) ch.append("  ").append(named.camLabel());
            }
            String chs = ch.toString();
            // The label is right-aligned by subtracting its clamped width from the right margin;
            // text() shrinks it to fit within 0.648.
            float chScale = 0.004472f, maxW = 0.36f * 1.8f;
            float wch = Math.min(widthOf(mc.font, chs, chScale), maxW);
            text(ms, vcp, mc.font, hw - MARGIN - wch, hh - MARGIN, Z_TEXT, chScale, maxW,
                new String[][]{{chs, "white"}});
        }

        // blinking "SIGNAL LOST" headline, centred
        if (lost) {
            String s = "SIGNAL LOST";
            // Headline scale is 0.0078; its maxW is unbounded so it never shrinks, and it is
            // centred by shifting left by half its width.
            float sc = 0.39f / 50f;
            float wl = widthOf(mc.font, s, sc);
            // Shows the "hot" colour for 18 of every 30 ticks.
            text(ms, vcp, mc.font, -wl / 2f, 0.030f, Z_TEXT, sc, Float.MAX_VALUE,
                new String[][]{{s, clock % 30 < 18 ? "hot" : "ink"}});
        }

        String status;
        String key;
        // Without a current or last camera, the status only reports the scan radius.
        if (source == null) {
            status = "NO CAM \u00b7 SCAN 24m";
            key = "ink";
        } else {
            // status line names the feed source and its state
            StringBuilder sb = new StringBuilder("CAM ").append(source.getX()).append(',').append(source.getY()).append(',').append(source.getZ());
            sb.append(rec ? " \u00b7 REC" : cam == null ? " \u00b7 LOST" : " \u00b7 STANDBY");
            // Reports the frame size and which drawing path was used, textured or a number of
            // quads.
            if (pix != null) {
                sb.append(" \u00b7 ").append(pix.length).append("px");
                sb.append(tex ? " \u00b7 TEX" : " \u00b7 QUAD " + cells + "q");
            } else if (rec) {
                long age = BotsCamFeed.frameAge(w, source);
                sb.append(age < 0 ? " \u00b7 NO FRAME EVER" : " \u00b7 NO FRAME " + (age / 20) + "s");
            }
            status = sb.toString();
            // The status is coloured "ice" only when a frame is on screen.
            key = pix != null ? "ice" : "hot";
        }
        text(ms, vcp, mc.font, x, -0.339f, Z_TEXT, 0.002912f, wrap,
            new String[][]{{status, key}});
    }

    private static boolean linkLogOnce;

    /**
     * The panel is 1.35 blocks wide, wider than the block, so it must not be culled by the block's
     * bounding box.
     */
    @Override public boolean rendersOutsideBoundingBox(SurveillanceMonitorBlockEntity be) { return true; }

    /**
     * Turns blending on, turns culling off so both faces show, and stops depth writes so
     * translucent layers do not hide each other. Each call must be paired with end, which flushes
     * and restores this state.
     */
    private static BufferBuilder begin() {
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableCull();
        RenderSystem.depthMask(false);
        return Tesselator.getInstance().begin(PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION_COLOR);
    }

    /**
     * Draws the batch, then turns depth writes and culling back on and blending off.
     */
    private static void end(BufferBuilder b) {
        b.flush();
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
    }

    /**
     * Axis-aligned rectangle at one depth; culling is off while batches are open, so vertex
     * winding does not matter.
     */
    private static void quad(BufferBuilder b, Matrix4f m, float x0, float y0, float x1, float y1, float z,
                             float r, float g, float bl, float a) {
        b.addVertex(m, x0, y0, z).setColor(r, g, bl, a);
        b.addVertex(m, x1, y0, z).setColor(r, g, bl, a);
        b.addVertex(m, x1, y1, z).setColor(r, g, bl, a);
        b.addVertex(m, x0, y1, z).setColor(r, g, bl, a);
    }

    /**
     * A strip joining two panel points and spanning depth -d to d, used for the glass's side
     * thickness.
     */
    private static void edge(BufferBuilder b, Matrix4f m, float x0, float y0, float x1, float y1, float d,
                             float r, float g, float bl, float a) {
        b.addVertex(m, x0, y0, -d).setColor(r, g, bl, a);
        b.addVertex(m, x1, y1, -d).setColor(r, g, bl, a);
        b.addVertex(m, x1, y1, d).setColor(r, g, bl, a);
        b.addVertex(m, x0, y0, d).setColor(r, g, bl, a);
    }

    /**
     * Front and back plates sit at plus and minus zFront, and the edge strips use ht for their
     * depth. The squared fresnel term strengthens the edges and sheen as the view becomes more
     * edge-on.
     */
    private static void glassPlate(BufferBuilder b, Matrix4f m, float hw, float hh, float ht, float zFront) {
        final float[] ic = toF(HoloTheme.themeIce());
        float f = fresnel(m);
        f = f * f;

        float bodyA = 0.10f;
        plate(b, m, hw, hh, zFront, 0.04f, 0.07f, 0.09f, bodyA);
        plate(b, m, hw, hh, -zFront, 0.03f, 0.055f, 0.075f, bodyA * 0.70f);

        // Gradient band width: 0.26 × min(0.675, 0.375) = 0.0975 for this screen.
        float d = Math.min(hw, hh) * 0.26f;
        float z = zFront + 0.0002f;
        // Each band darkens toward its own panel edge and fades to nothing inward; the top band is
        // the darkest at 0.15.
        gradY(b, m, -hw, hh - d, hw, hh, z, 0f, 0.15f);
        gradY(b, m, -hw, -hh, hw, -hh + d, z, 0.07f, 0f);
        gradX(b, m, -hw, -hh, -hw + d, hh, z, 0.09f, 0f);
        gradX(b, m, hw - d, -hh, hw, hh, z, 0f, 0.09f);

        // The lift factor ranges from 1 to 1.85, and each edge alpha is capped at 1.
        float lift = 1f + 0.85f * f;
        edge(b, m, -hw, hh, hw, hh, ht, ic[0], ic[1], ic[2], Math.min(1f, 0.50f * lift));
        edge(b, m, -hw, -hh, hw, -hh, ht, ic[0] * 0.7f, ic[1] * 0.7f, ic[2] * 0.7f, Math.min(1f, 0.38f * lift));
        edge(b, m, -hw, -hh, -hw, hh, ht, ic[0] * 0.8f, ic[1] * 0.8f, ic[2] * 0.8f, Math.min(1f, 0.34f * lift));
        edge(b, m, hw, -hh, hw, hh, ht, ic[0] * 0.8f, ic[1] * 0.8f, ic[2] * 0.8f, Math.min(1f, 0.34f * lift));

        float sh = 0.15f * f;
        // The sheen is skipped when nearly head-on, where its alpha would fall below 0.002; the
        // four vertices form a slanted streak.
        if (sh > 0.002f) {
            float zs = zFront + 0.0005f;
            b.addVertex(m, -hw, hh, zs).setColor(1f, 1f, 1f, sh);
            b.addVertex(m, -hw * 0.10f, hh, zs).setColor(1f, 1f, 1f, sh * 0.22f);
            b.addVertex(m, hw * 0.36f, -hh, zs).setColor(1f, 1f, 1f, 0f);
            b.addVertex(m, -hw * 0.54f, -hh, zs).setColor(1f, 1f, 1f, sh * 0.36f);
        }
    }

    private static void plate(BufferBuilder b, Matrix4f m, float hw, float hh, float z,
                              float r, float g, float bl, float a) {
        // Small per-corner alpha changes give the plate a slight uneven tint.
        b.addVertex(m, -hw, -hh, z).setColor(r, g, bl, a * 0.94f);
        b.addVertex(m, hw, -hh, z).setColor(r, g, bl, a * 1.05f);
        b.addVertex(m, hw, hh, z).setColor(r, g, bl, a * 0.92f);
        b.addVertex(m, -hw, hh, z).setColor(r, g, bl, a * 1.08f);
    }

    /**
     * Alpha goes from a0 at y0 to a1 at y1; gradX does the same along x.
     */
    private static void gradY(BufferBuilder b, Matrix4f m, float x0, float y0, float x1, float y1, float z, float a0, float a1) {
        b.addVertex(m, x0, y0, z).setColor(0.05f, 0.08f, 0.11f, a0);
        b.addVertex(m, x1, y0, z).setColor(0.05f, 0.08f, 0.11f, a0);
        b.addVertex(m, x1, y1, z).setColor(0.05f, 0.08f, 0.11f, a1);
        b.addVertex(m, x0, y1, z).setColor(0.05f, 0.08f, 0.11f, a1);
    }

    private static void gradX(BufferBuilder b, Matrix4f m, float x0, float y0, float x1, float y1, float z, float a0, float a1) {
        b.addVertex(m, x0, y0, z).setColor(0.05f, 0.08f, 0.11f, a0);
        b.addVertex(m, x1, y0, z).setColor(0.05f, 0.08f, 0.11f, a1);
        b.addVertex(m, x1, y1, z).setColor(0.05f, 0.08f, 0.11f, a1);
        b.addVertex(m, x0, y1, z).setColor(0.05f, 0.08f, 0.11f, a0);
    }

    /**
     * Transforms the local origin and the point one unit along local z. Their difference is the
     * panel normal, and the origin is taken as the viewer-to-panel vector. Returns 1 - |cos|: 0
     * when facing the viewer, near 1 when edge-on, and 0 for degenerate lengths.
     */
    private static float fresnel(Matrix4f m) {
        Vector3f o = m.transformPosition(new Vector3f(0, 0, 0));
        Vector3f f = m.transformPosition(new Vector3f(0, 0, 1));
        float nx = f.x() - o.x(), ny = f.y() - o.y(), nz = f.z() - o.z();
        float nl = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
        float vl = (float) Math.sqrt(o.x() * o.x() + o.y() * o.y() + o.z() * o.z());
        if (nl < 1e-5f || vl < 1e-5f) return 0f;
        float cos = (nx * -o.x() + ny * -o.y() + nz * -o.z()) / (nl * vl);
        return Mth.clamp(1f - Math.abs(cos), 0f, 1f);
    }

    /**
     * Packs an alpha byte onto the theme colour: "ice" uses 0xF0, "hot" and "white" are opaque,
     * and "ink" and any unknown key use 0xD0.
     */
    private static int colOf(String key) {
        return switch (key) {
            case "ice" -> 0xF0000000 | HoloTheme.themeIce();
            case "hot" -> 0xFF000000 | HoloTheme.themeHot();
            case "white" -> 0xFF000000 | HoloTheme.themeInk1();
            default -> 0xD0000000 | HoloTheme.themeInk2();
        };
    }

    private static void text(PoseStack ms, MultiBufferSource vcp, Font tr, float x, float y, float z,
                             float scale, float maxW, String[][] rows) {
        // Draws rows LINE apart going down the panel. The scale is reduced so the widest row fits
        // maxW; widest starts at 1 to avoid dividing by zero on empty text. The negative y scale
        // turns the font's downward y into the panel's upward y.
        if (rows.length == 0) return;
        int widest = 1;
        for (String[] r : rows) widest = Math.max(widest, tr.width(r[0]));
        float fit = Math.min(scale, maxW / widest);
        ms.pushPose();
        ms.translate(x, y, z);
        ms.scale(fit, -fit, fit);
        Matrix4f tm = ms.last().pose();
        float yy = 0f;
        for (String[] r : rows) {
            // Full-bright light keeps the text readable regardless of block lighting.
            Draw.text(tr, r[0], 0, yy, colOf(r[1]), false, tm, vcp, Font.DisplayMode.NORMAL, 0, LightTexture.FULL_BRIGHT);
            yy += LINE;
        }
        ms.popPose();
    }

    /**
     * Width in panel units at the given scale.
     */
    private static float widthOf(Font tr, String s, float scale) {
        return tr.width(s) * scale;
    }

    private static String compass(float yaw) {
        // 45° sectors starting at S for yaw 0 and turning toward W: yaw 90 gives round(2) = 2,
        // "W"; floorMod maps negative yaws into 0..7.
        int i = Math.floorMod(Math.round(yaw / 45f), 8);
        return new String[]{"S", "SW", "W", "NW", "N", "NE", "E", "SE"}[i];
    }

    private static float[] toF(int rgb) {
        // Splits 0xRRGGBB into 0..1 floats; the alpha byte is ignored.
        return new float[]{((rgb >> 16) & 0xFF) / 255f, ((rgb >> 8) & 0xFF) / 255f, (rgb & 0xFF) / 255f};
    }

    /**
     * Mixes the coordinates and the salt with wrapping integer multiplies and shifts, then maps
     * the low 16 bits into [0, 1).
     */
    private static float hash01(BlockPos p, int salt) {
        int h = p.getX() * 374761393 + p.getY() * 668265263 + p.getZ() * 1274126177 + salt;
        h = (h ^ (h >>> 13)) * -2048144789;
        h ^= h >>> 16;
        return (h & 0xFFFF) / 65536f;
    }
}
