package technologies.next.bots.client;

import com.mojang.blaze3d.platform.GlStateManager;

import java.nio.ByteBuffer;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;

import technologies.next.bots.VectorBots;

/**
 * One device's feed as a live GPU texture. The quad-grid CPU path remains the fallback.
 *
 * <p>Binds over plain GL11. The CPU upload copies `CAM_COLS*CAM_ROWS` texels whenever the feed's sequence number
 * changes. `glGenTextures` / `glTexImage2D` must run on the render thread.
 */
final class BotsCamTexture {
    /**
     * GL_RGBA8 sized internal format; alpha is forced opaque at upload.
     */
    private static final int FORMAT = GL11.GL_RGBA8;
    /** GL enums used below, as literals. */
    private static final int TEXTURE_2D = 3553;
    private static final int TEX_MIN_FILTER = 10241;
    private static final int TEX_MAG_FILTER = 10240;
    private static final int TEX_WRAP_S = 10242;
    private static final int TEX_WRAP_T = 10243;
    private static final int CLAMP_TO_EDGE = 33071;
    private static final int UNPACK_ALIGNMENT = 3317;

    /**
     * Dead after any texture/GL failure, for the session. The quad-grid fallback is fully correct, so one bad driver
     * never means a broken screen, just a slower one. Deliberately one-way: never flip back mid-session.
     */
    private static boolean supported = true;

    /**
     * One-shot per-session marker so the active texture path is logged once.
     */
    private static boolean loggedActive;

    /**
     * Current GL texture name, or 0 while unallocated.
     */
    private int tex;
    /**
     * Width the texture storage was allocated for. -1 while unallocated.
     */
    private int texW = -1;
    /**
     * Height the texture storage was allocated for. -1 while unallocated.
     */
    private int texH = -1;

    /**
     * Reused RGBA upload buffer. Reallocated only when dimensions change.
     */
    private ByteBuffer buf;
    /**
     * The sequence number currently on the GPU, so unchanged pixels are never re-uploaded.
     */
    private long uploaded = Long.MIN_VALUE;

    /**
     * True until texture creation or upload fails once this session.
     */
    static boolean enabled() {
        return supported;
    }

    /**
     * The one-way kill switch. The reason lands in the log.
     */
    static void markUnavailable(String why) {
        if (!supported) return;
        supported = false;
        VectorBots.LOGGER.warn("[CAM] texture path unavailable \u2192 quad grid fallback (reason={})", why);
    }

    /**
     * Live texture name once ensure has allocated storage. 0 before then.
     */
    int id() {
        return tex;
    }

    /**
     * One GPU texture, lazily allocated, re-uploaded only when the sequence number changes. Returns false unless the
     * GPU path is usable. The caller falls back to the grid for that frame.
     */
    boolean ensure(int[] pix, int cols, int rows, long seq) {
        // Bad input returns false without disabling the path, so the grid draws that frame and the
        // texture path is tried again next time.
        if (!supported || pix == null || cols <= 0 || rows <= 0 || pix.length < cols * rows) return false;
        // Returns without binding; the caller binds by id through setShaderTexture.
        if (tex != 0 && texW == cols && texH == rows && uploaded == seq) return true; // steady state: one reused texture, no upload
        try {
            // A size change deletes and re-creates the texture, because glTexSubImage2D cannot
            // grow the existing storage.
            boolean first = tex == 0 || texW != cols || texH != rows;
            if (first) {
                dispose();
                tex = GlStateManager._genTexture(); // render-thread-only when the texture is first requested
                if (tex == 0) {
                    markUnavailable("glGenTextures returned 0");
                    return false;
                }
                GlStateManager._bindTexture(tex);
                // LINEAR on both axes smooths the low-res feed when scaled up.
                // CLAMP_TO_EDGE on both axes: a camera feed has no wrapped edge to bleed across.
                GlStateManager._texParameter(TEXTURE_2D, TEX_MIN_FILTER, GL11.GL_LINEAR);
                GlStateManager._texParameter(TEXTURE_2D, TEX_MAG_FILTER, GL11.GL_LINEAR);
                GlStateManager._texParameter(TEXTURE_2D, TEX_WRAP_S, CLAMP_TO_EDGE);
                GlStateManager._texParameter(TEXTURE_2D, TEX_WRAP_T, CLAMP_TO_EDGE);
                // Four bytes per texel: 128 by 72 gives 36864 bytes.
                buf = BufferUtils.createByteBuffer(cols * rows * 4);
            } else {
                GlStateManager._bindTexture(tex);
            }
            fill(buf, pix, cols * rows);
            // Pin the unpack state explicitly so a stray pixelstore elsewhere in the pipeline can never skew rows.
            GL11.glPixelStorei(GL11.GL_UNPACK_ROW_LENGTH, 0);
            GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_ROWS, 0);
            GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_PIXELS, 0);
            // With four-byte RGBA texels every row is four-aligned, so alignment 4 never adds
            // padding.
            GL11.glPixelStorei(UNPACK_ALIGNMENT, 4);
            if (first) {
                GL11.glTexImage2D(TEXTURE_2D, 0, FORMAT, cols, rows, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, buf);
                // Reads only the first queued error, which may come from an earlier unrelated
                // call.
                int err = GL11.glGetError(); // allocation failures surface here
                if (err != 0) {
                    markUnavailable("glTexImage2D 0x" + Integer.toHexString(err));
                    // Releases the allocated name so a failed texture holds no GPU resource.
                    dispose();
                    return false;
                }
                texW = cols;
                texH = rows;
                if (!loggedActive) {
                    loggedActive = true;
                    VectorBots.LOGGER.info("[CAM] texture path active ({}x{}, {} bytes/frame)",
                            cols, rows, cols * rows * 4);
                }
            } else {
                GL11.glTexSubImage2D(TEXTURE_2D, 0, 0, 0, cols, rows, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, buf);
            }
            // Recorded only after a successful upload, so a failure leaves the old sequence and
            // the next call retries.
            uploaded = seq;
            return true;
        } catch (Throwable t) {
            // Covers any GL or LWJGL failure. Shut the texture path off and leave the grid path intact.
            markUnavailable(t.toString());
            dispose();
            return false;
        }
    }

    /**
     * Deletes the current texture name and resets state. Idempotent.
     */
    void dispose() {
        if (tex != 0) {
            try {
                GlStateManager._deleteTexture(tex);
            } catch (Throwable ignored) {
            }
            // Name reset even when deletion throws, so a dead name is never reused.
            tex = 0;
        }
        texW = -1;
        texH = -1;
        buf = null;
        // The sentinel never equals a real sequence, so the next ensure always uploads.
        uploaded = Long.MIN_VALUE;
    }

    private static void fill(ByteBuffer out, int[] pix, int count) {
        out.clear();
        for (int i = 0; i < count; i++) {
            int argb = pix[i];
            // Writes R, G, B from the packed RGB int and forces A to 255, giving GL_RGBA byte
            // order regardless of the input's top byte.
            out.put((byte) (argb >> 16));
            out.put((byte) (argb >> 8));
            out.put((byte) argb);
            out.put((byte) 0xFF);
        }
        // Flip sets the limit to the written bytes so GL reads exactly count texels.
        out.flip();
    }
}
