package technologies.next.bots.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

import technologies.next.bots.CamSource;
import technologies.next.bots.VectorBots;

/**
 * Client geometry cameras: turns recording CamSource cameras into a small pixel image that renderers can draw.
 *
 * <p>Invariants:
 * <ul>
 *   <li>Do not scan cameras on every render. Camera images are client approximations, not server state.</li>
 *   <li>Set a feed's want time when anything references it. Once the device stops getting wanted, scanning stops.</li>
 *   <li>Scan rows incrementally into a back buffer, then swap it into the visible frame when complete. Only the very
 *       first sweep of a feed is shown while it is still being filled.</li>
 * </ul>
 */
final class BotsCamFeed {
    /** Slice dimensions. Low resolution is the feature: it makes cameras read as cameras rather than windows. */
    static final int CAM_COLS = 128, CAM_ROWS = 72;
    /** Rows scanned per client tick. Throttling keeps renderer UI work tiny and steady. */
    static final int CAM_ROWS_PER_TICK = 4;
    /** Horizontal camera field of view; the vertical one follows the image's aspect ratio. */
    private static final float CAM_HFOV = 70f, CAM_VFOV = CAM_HFOV * CAM_ROWS / (float) CAM_COLS;
    /** Ray length in blocks. */
    private static final double CAM_REACH = 48;
    /** Keep painting a device this long after its last wanted image. ~2s: a viewer off its face does not flicker. */
    private static final long CAM_WANT_KEEP = 40;
    /** Skip this close to the lens so the camera's own block cannot black out the screen. */
    private static final double CAM_SELF_SKIP = 0.75;
    /** Pixel colours stamped for monsters (hot) and players (man). */
    private static final int PIX_HOT = 0xFF5440, PIX_MAN = 0xF2F6FA;
    /** Sky day/night pair interpolated by the world cycle. */
    private static final int SKY_NIGHT = 0x0B1118, SKY_DAY = 0x87A8C4;
    /** Water is drawn in its own colour rather than its map colour. */
    private static final int WATER_BLUE = 0x3F76E4;
    /** Overall exposure applied to every shaded block colour. */
    private static final float EXPOSURE = 0.8627451f;
    /** Darkest the image gets where no light reaches. */
    private static final float SENSOR_FLOOR = 0.16f;
    /** Minimum screen gain in a dark room, so an indoor image stays readable. */
    private static final float SCREEN_FLOOR = 0.34f;

    private BotsCamFeed() {
    }

    /** One device's image and the timing state the client scanner uses to fill it. */
    private static final class Feed {
        /** Game time until which the device counts as wanted, or 0 if none asked yet. */
        private long want;
        /** Visible frame (reader-facing). `CAM_COLS*CAM_ROWS` RGB ints, or null until the first slice is scanned. */
        private int[] pix;
        /** Game time of the last completed `pix`, or 0 before the first. */
        private long pixAt;
        /** Back buffer being filled in slices, swapped into `pix` only when the sweep completes. */
        private int[] back;
        /** Next row the in-progress sweep will bake, or 0 between sweeps. */
        private int scanRow;
        /**
         * Sensor orientation captured when this sweep started (camera yaw/pitch). Frozen for the duration of the sweep
         * so slices never mix yaws mid-image.
         */
        private float bakeYaw, bakePitch;
        /** Sensor origin for the current sweep, captured with the angles above. */
        private double bakeOx, bakeOy, bakeOz;
        /** Sky/water colours for this sweep, computed once rather than per pixel. */
        private int bakeSky, bakeWater;
        /**
         * Game time of the previous slice, or 0 before the first. A stall longer than `CAM_STALE_SLICE` means the
         * sweep's sensor basis is stale.
         */
        private long sliceAt;
        /** True once any slice has been scanned. */
        private boolean sliced;
        /** Bumped on every slice; the viewscreen re-textures whenever it changes. */
        private long pixSeq;
        /** GPU texture backing `pix`; null until first use, created lazily on the first viewscreen frame. */
        private BotsCamTexture tex;
    }

    /**
     * Per-device feeds, keyed by the device's BlockPos. Once more than 64 are held, entries whose want expired over
     * 60 seconds ago are removed.
     */
    private static final Map<Long, Feed> FEEDS = new HashMap<>();
    /** Feeds are per-level; when the client level identity changes, drop all cached state and its textures. */
    private static WeakReference<Level> feedWorld = new WeakReference<>(null);
    /** Round-robin cursor over the wanted set, so several wanted devices share the scan budget fairly. */
    private static int camCursor;
    /** One-shot diagnostic that the client side of the pipeline has started. */
    private static boolean camLogOnce;

    static {
        // Scan one slice per client tick.
        ClientTickEvents.END_CLIENT_TICK.register(BotsCamFeed::tick);
    }

    /**
     * Age of a device's current image, in ticks (0 = baked this tick), or -1 if none has baked yet.
     */
    static long frameAge(Level level, BlockPos camPos) {
        if (camPos == null || level == null) return -1;
        Feed f = FEEDS.get(camPos.asLong());
        return f == null || f.pixAt == 0 ? -1 : level.getGameTime() - f.pixAt;
    }

    static int[] frame(Level level, BlockPos camPos) {
        if (camPos == null || level == null) return null;
        long k = camPos.asLong();
        Feed f = FEEDS.get(k);
        if (f == null) {
            f = new Feed();
            FEEDS.put(k, f);
        }
        // Keep scanning for CAM_WANT_KEEP ticks after the last request.
        f.want = level.getGameTime() + CAM_WANT_KEEP;
        return f.pix;
    }

    /**
     * Client tick: advance one wanted camera's sweep by a slice, picking cameras in round-robin order. Spreading the
     * 128×72 rays across ticks keeps the per-tick cost small.
     */
    private static void tick(Minecraft mc) {
        Level level = mc.level;
        LocalPlayer player = mc.player;
        if (level == null || player == null) return;
        // A new level (rejoin, dimension switch): drop every cached feed and its GPU texture.
        if (feedWorld.get() != level) {
            clearFeeds();
            feedWorld = new WeakReference<>(level);
        }
        long now = level.getGameTime();
        if (FEEDS.isEmpty()) return;
        // Over a long session, evict feeds wanted-out long ago and close their textures.
        if (FEEDS.size() > 64)
            FEEDS.entrySet().removeIf(e -> {
                // Evicts feeds whose want expired more than 1200 ticks ago, about 60 seconds at 20
                // ticks per second.
                if (now - e.getValue().want <= CAM_WANT_KEEP * 30) return false;
                if (e.getValue().tex != null) e.getValue().tex.dispose();
                return true;
            });
        // Wanted devices only.
        List<Long> wanted = new ArrayList<>();
        for (Map.Entry<Long, Feed> e : FEEDS.entrySet())
            if (e.getValue().want >= now) wanted.add(e.getKey());
        if (wanted.isEmpty()) return;
        // Keys are BlockPos longs, so natural ordering gives a fixed order for the same set of
        // devices.
        wanted.sort(null); // stable order, or the round-robin chases a shifting HashMap bucket
        // Advances the cursor before the lookup; the feed below is fetched with camCursor - 1,
        // which is the same key just chosen.
        BlockPos at = BlockPos.of(wanted.get(Math.floorMod(camCursor++, wanted.size())));
        // A wanted entry whose block is no longer a recording camera only uses up this tick's
        // turn; its feed keeps its last image and stays until eviction.
        if (!(level.getBlockEntity(at) instanceof CamSource cs) || !cs.isCamera() || !cs.recording()) return;
        scanSlice(level, player, at, cs, FEEDS.get(wanted.get(Math.floorMod(camCursor - 1, wanted.size()))), now);
    }

    /**
     * Continue one device's sweep by a few rows into its back buffer, then publish when complete. The sweep's sensor
     * basis is frozen at its first row and restarts after a long pause.
     */
    private static void scanSlice(Level level, LocalPlayer player, BlockPos at, CamSource cs, Feed f, long now) {
        int n = CAM_COLS * CAM_ROWS;
        if (f.back == null || f.back.length != n) {
            f.back = new int[n];
            f.scanRow = 0;
        }
        // A sweep paused longer than CAM_STALE_SLICE ticks restarts with a fresh sensor basis.
        final long CAM_STALE_SLICE = 60;
        // Only a sweep already in progress can go stale; a fresh sweep at row 0 captures a new
        // basis below anyway.
        if (f.scanRow > 0 && f.sliced && now - f.sliceAt > CAM_STALE_SLICE) f.scanRow = 0;
        f.sliced = true;
        f.sliceAt = now;
        // First slice of a sweep (or a restart after a long pause) freezes the basis for the whole image.
        if (f.scanRow <= 0) {
            f.scanRow = 0;
            f.bakeYaw = cs.camWorldYaw(1f);
            f.bakePitch = cs.camWorldPitch(1f);
            Vec3 s = cs.camLensPos(1f);
            f.bakeOx = s.x;
            f.bakeOy = s.y;
            f.bakeOz = s.z;
            // World-cycle light sampled once per sweep, not per pixel.
            long t = level.getDayTime() % 24000L;
            // Cosine peaks at day time 6000 and bottoms at 18000; multiplying by 2 and adding 0.5
            // saturates, so most of the cycle is full day or full night. At t = 6000 the raw value
            // is 2.5, clamped to 1.
            float day2 = Mth.clamp((float) Math.cos((t - 6000.0) / 24000.0 * Math.PI * 2) * 2 + 0.5f, 0, 1);
            f.bakeSky = mixRgb(SKY_NIGHT, SKY_DAY, day2);
            f.bakeWater = mixRgb(WATER_BLUE, f.bakeSky, 0.35f);
        }
        int r0 = f.scanRow, r1 = Math.min(CAM_ROWS, r0 + CAM_ROWS_PER_TICK);
        scanRows(level, player, f, r0, r1);
        f.scanRow = r1;
        f.pixSeq++; // every slice bumps the seq so the viewscreen re-textures
        // Before any frame has completed, show the first sweep as it fills in.
        if (f.pixAt == 0 && f.pix == null) f.pix = f.back;
        if (r1 < CAM_ROWS) return; // sweep still in flight; viewscreens keep the previous published frame

        // Last slice: entities stamp onto the finished image, then the whole buffer becomes the visible frame.
        stampEntities(level, f);
        int[] done = f.back;
        // After the first sweep pix and back are the same array, so a new buffer is allocated;
        // later the two buffers are simply swapped.
        f.back = f.pix != null && f.pix != done ? f.pix : new int[n];
        // pixAt stays 0 until this point, so frameAge reports -1 while the first sweep is still
        // filling.
        f.pix = done; // reference publish of the finished image
        f.scanRow = 0;
        f.pixAt = now;
        if (!camLogOnce) {
            camLogOnce = true;
            VectorBots.LOGGER.info("[CAM] first frame baked at {} ({}x{} = {} px, {} rows/tick)", at.toShortString(),
                    CAM_COLS, CAM_ROWS, f.pix.length, CAM_ROWS_PER_TICK);
        }
    }

    /** Raycast rows [row0, row1) of the frozen frustum into the back image. Operates only on the current sweep's feed. */
    private static void scanRows(Level level, LocalPlayer player, Feed f, int row0, int row1) {
        double ox = f.bakeOx, oy = f.bakeOy, oz = f.bakeOz;
        float yaw = f.bakeYaw;
        // Sky grades day/night by the world cycle; water colour blends toward the sky.
        int sky = f.bakeSky, water = f.bakeWater;
        for (int row = row0; row < row1; row++) {
            // Row 0 maps to bakePitch - VFOV/2 and the last row to + VFOV/2; with VFOV = 39.375,
            // row 0 is 19.69 degrees above centre pitch.
            double pr = Math.toRadians(f.bakePitch + (row / (double) (CAM_ROWS - 1) - 0.5) * CAM_VFOV);
            // Pitch is positive looking down, so the vertical component is negated.
            double cp = Math.cos(pr), vy = -Math.sin(pr);
            for (int c = 0; c < CAM_COLS; c++) {
                double yr = Math.toRadians(yaw + (c / (double) (CAM_COLS - 1) - 0.5) * CAM_HFOV);
                // Matches the game's yaw convention: yaw 0 faces +Z, and yaw 90 faces -X.
                double vx = -Math.sin(yr) * cp, vz = Math.cos(yr) * cp;
                // Seed the ray past the device's own mesh.
                Vec3 from = new Vec3(ox + vx * CAM_SELF_SKIP, oy + vy * CAM_SELF_SKIP, oz + vz * CAM_SELF_SKIP);
                Vec3 to = new Vec3(ox + vx * CAM_REACH, oy + vy * CAM_REACH, oz + vz * CAM_REACH);
                BlockHitResult hit = level.clip(new ClipContext(from, to, ClipContext.Block.OUTLINE,
                        ClipContext.Fluid.ANY, player));
                int col;
                if (hit.getType() == HitResult.Type.MISS) {
                    col = sky; // nothing within reach: sky
                } else {
                    BlockPos bp = hit.getBlockPos();
                    BlockState bs = level.getBlockState(bp);
                    // Distance is measured from the lens, not from the skipped start point, so
                    // haze covers the full ray length.
                    double d = Math.sqrt(hit.getLocation().distanceToSqr(ox, oy, oz));
                    int base;
                    if (bs.getFluidState().is(FluidTags.WATER)) {
                        base = water;
                    } else {
                        int mc = bs.getMapColor(level, bp).col;
                        // A zero map colour falls back to a neutral grey so unmapped blocks do not
                        // render black.
                        base = mc == 0 ? 0x7F8489 : mc;
                    }
                    float shade = EXPOSURE * faceShade(hit.getDirection()) * spotLight(level, bp, hit.getDirection());
                    // Haze grows as distance to the 1.5 power and reaches at most 42% sky at full
                    // reach; at 24 blocks it is about 0.42 * 0.354 = 0.15.
                    float haze = 0.42f * (float) Math.pow(Mth.clamp(d / CAM_REACH, 0, 1), 1.5);
                    col = mixRgb(shadeRgb(base, shade), sky, haze);
                }
                f.back[row * CAM_COLS + c] = col;
            }
        }
    }

    /**
     * Stamp living players and monsters inside the frustum into a finished image before it is published. No
     * sightline check: bodies behind blocks are stamped too.
     */
    private static void stampEntities(Level level, Feed f) {
        double ox = f.bakeOx, oy = f.bakeOy, oz = f.bakeOz;
        float yaw = f.bakeYaw;
        final int DOT = 2; // pixels per side; small so several subjects survive the low resolution
        // The search box is half as tall as it is wide, so subjects far above or below the lens
        // are never stamped.
        AABB box = new AABB(ox - CAM_REACH, oy - CAM_REACH / 2, oz - CAM_REACH, ox + CAM_REACH, oy + CAM_REACH / 2,
                oz + CAM_REACH);
        for (Entity e : level.getEntities(null, box, Entity::isAlive)) {
            boolean monster = e instanceof Monster;
            if (!monster && !(e instanceof Player)) continue;
            double dx = e.getX() - ox, dy = e.getY(0.5) - oy, dz = e.getZ() - oz;
            double h = Math.sqrt(dx * dx + dz * dz), a = Math.sqrt(h * h + dy * dy);
            if (a > CAM_REACH || a < CAM_SELF_SKIP) continue;
            float dyaw = Mth.wrapDegrees((float) Math.toDegrees(Math.atan2(-dx, dz)) - yaw);
            if (Math.abs(dyaw) > CAM_HFOV / 2) continue;
            float dpit =
                    Mth.wrapDegrees((float) Math.toDegrees(Math.atan2(-dy, h)) - f.bakePitch);
            if (Math.abs(dpit) > CAM_VFOV / 2) continue;
            // Uses the same column and row mapping as scanRows, so stamps land on the pixel the
            // matching ray covers.
            int c = Math.round((dyaw / CAM_HFOV + 0.5f) * (CAM_COLS - 1));
            int row = Math.round((dpit / CAM_VFOV + 0.5f) * (CAM_ROWS - 1));
            int col = monster ? PIX_HOT : PIX_MAN;
            for (int j = 0; j < DOT; j++)
                for (int i = 0; i < DOT; i++)
                    f.back[Mth.clamp(row + j, 0, CAM_ROWS - 1) * CAM_COLS
                            + Mth.clamp(c + i, 0, CAM_COLS - 1)] = col;
        }
    }

    /**
     * Wipe all feeds on a level change so no scanner keeps an image for a world it has left. Also closes their GPU
     * textures.
     */
    private static void clearFeeds() {
        for (Feed f : FEEDS.values()) if (f.tex != null) f.tex.dispose();
        FEEDS.clear();
    }

    /**
     * The quad grid's GPU fast path: upload this device's latest image and draw the whole feed as one textured quad
     * instead of CAM_COLS x CAM_ROWS flat quads per frame. Returns false to defer to the grid when disabled or any GL
     * call fails.
     */
    static boolean imageTextured(Matrix4f m, float x0, float y0, float x1, float y1, float z, Level level,
            BlockPos cam, float alpha, float gain) {
        if (level == null || cam == null || !BotsCamTexture.enabled()) return false;
        Feed f = FEEDS.get(cam.asLong());
        if (f == null || f.pix == null) return false;
        if (f.tex == null) f.tex = new BotsCamTexture();
        // Passing pixSeq means a texture is re-uploaded only after a new slice, including each
        // slice of the first sweep.
        if (!f.tex.ensure(f.pix, CAM_COLS, CAM_ROWS, f.pixSeq)) return false;
        try {
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            RenderSystem.disableCull();
            RenderSystem.depthMask(false); // transparent UI overlay: never clobber the world depth buffer
            RenderSystem.setShaderTexture(0, f.tex.id());
            float g = Mth.clamp(gain, 0f, 1f);
            RenderSystem.setShaderColor(g, g, g, alpha); // same dimming the per-texel path applies
            BufferBuilder bb =
                    Tesselator.getInstance().begin(PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION_TEX);
            // V = 1 at y0 because the texture's first uploaded row is the image's top row.
            bb.addVertex(m, x0, y0, z).setUv(0, 1); // top row first, matching the pixel buffer's orientation
            bb.addVertex(m, x1, y0, z).setUv(1, 1);
            bb.addVertex(m, x1, y1, z).setUv(1, 0);
            bb.addVertex(m, x0, y1, z).setUv(0, 0);
            bb.flush(); // draws immediately
            return true;
        } catch (Throwable t) {
            // Shader lookup or state setup failed: permanently fall back to the grid for this session.
            BotsCamTexture.markUnavailable(t.toString());
            return false;
        } finally {
            RenderSystem.setShaderColor(1, 1, 1, 1);
            RenderSystem.depthMask(true);
            RenderSystem.enableCull();
            RenderSystem.disableBlend();
        }
    }

    /**
     * Append the frame as a grid of coloured quads with small gutters between cells. Returns the number of quads
     * written (4 vertices each, POSITION_COLOR), or 0 if the frame is missing or too short.
     */
    static int image(BufferBuilder bb, Matrix4f m, float x0, float y0, float x1, float y1, float z, int[] pix,
            float alpha, float gain) {
        if (pix == null || pix.length < CAM_COLS * CAM_ROWS) return 0;
        float gg = Mth.clamp(gain, 0f, 1f);
        float cw = (x1 - x0) / CAM_COLS, ch = (y1 - y0) / CAM_ROWS;
        float gx = cw * 0.12f, gy = ch * 0.12f; // per-axis gutters: cells stay roughly square
        for (int row = 0; row < CAM_ROWS; row++)
            for (int c = 0; c < CAM_COLS; c++) {
                int col = pix[row * CAM_COLS + c];
                // Rows go downward from y1, so this path assumes y1 is the top edge.
                float px = x0 + c * cw, py = y1 - row * ch; // row 0 is the top of the screen
                float r = ((col >> 16) & 0xFF) / 255f * gg, gn = ((col >> 8) & 0xFF) / 255f * gg,
                        bl = (col & 0xFF) / 255f * gg;
                bb.addVertex(m, px, py - ch + gy, z).setColor(r, gn, bl, alpha); // BL
                bb.addVertex(m, px + cw - gx, py - ch + gy, z).setColor(r, gn, bl, alpha); // BR
                bb.addVertex(m, px + cw - gx, py, z).setColor(r, gn, bl, alpha); // TR
                bb.addVertex(m, px, py, z).setColor(r, gn, bl, alpha); // TL
            }
        // Every cell is written, so the count is always 9216 quads on success.
        return CAM_COLS * CAM_ROWS;
    }

    /**
     * The room's monitors answer to the room's lights. SCREEN_FLOOR keeps a dark room's screen dim instead of black.
     */
    static float screenGain(Level level, BlockPos screen) {
        if (level == null || screen == null) return 1f;
        int raw;
        try {
            // Raw local light, so the monitor follows the light level of its own room.
            raw = level.getMaxLocalRawBrightness(screen);
        } catch (Throwable t) {
            return 1f;
        }
        float v = Mth.clamp(raw / 15f, 0, 1);
        // Smoothstep of raw 7 gives v about 0.45, and gain 0.34 + 0.66 * 0.45 = 0.64.
        v = v * v * (3f - 2f * v); // smoothstep: dark rooms dim quickly, lit rooms barely
        return SCREEN_FLOOR + (1f - SCREEN_FLOOR) * v;
    }

    /**
     * Nearest camera block entity within radius blocks of from, or null if none. Walks every chunk overlapping the
     * radius.
     */
    static BlockPos nearestCamera(Level level, BlockPos from, int radius) {
        if (level == null || from == null) return null;
        BlockPos best = null;
        double bd = Double.MAX_VALUE;
        int r2 = radius * radius;
        // The shift binds after the plus and minus, so each bound is the chunk coordinate of the
        // block X or Z at the radius edge.
        for (int cx = from.getX() - radius >> 4; cx <= from.getX() + radius >> 4; cx++)
            for (int cz = from.getZ() - radius >> 4; cz <= from.getZ() + radius >> 4; cz++) {
                // Loads or fetches every chunk in the square, so a large radius costs a chunk
                // lookup per covered chunk.
                LevelChunk ch = level.getChunk(cx, cz);
                for (Map.Entry<BlockPos, BlockEntity> e : ch.getBlockEntities().entrySet()) {
                    if (e.getValue() instanceof CamSource cs && cs.isCamera()) {
                        double d = e.getKey().distSqr(from);
                        // Distance is compared squared on both sides, so r2 must be radius
                        // squared; a negative radius still gives a positive r2.
                        if (d <= r2 && d < bd) {
                            bd = d;
                            // Stores an immutable copy, since chunk map keys may be mutable
                            // positions.
                            best = e.getKey().immutable();
                        }
                    }
                }
            }
        return best;
    }

    // ── the feed's look ─────────────────────────────────────────────────────────

    /**
     * Fixed per-face shade: up full, down 50%, north/south 80%, east/west 60%. A null face shades as north/south.
     */
    private static float faceShade(Direction side) {
        if (side == null) return 0.8f;
        return switch (side) {
            case UP -> 1.0f;
            case DOWN -> 0.5f;
            case NORTH, SOUTH -> 0.8f;
            case EAST, WEST -> 0.6f;
        };
    }

    /**
     * Light at the surface a ray hit, smoothed and kept above SENSOR_FLOOR.
     */
    private static float spotLight(Level level, BlockPos bp, Direction face) {
        int raw;
        try {
            // Light the air on the hit face so the light is not sampled inside an opaque block.
            raw = level.getMaxLocalRawBrightness(face == null ? bp : bp.relative(face));
        } catch (Throwable t) {
            return 0.75f;
        }
        float b = Mth.clamp(raw / 15f, 0, 1);
        b = b * b * (3f - 2f * b); // smoothstep: shadow detail gathers down low
        // At raw 0 this gives the floor 0.16; at raw 15 it gives 1.
        return SENSOR_FLOOR + (1f - SENSOR_FLOOR) * b;
    }

    /**
     * Linear RGB mix by t in [0,1].
     */
    private static int mixRgb(int a, int b, float t) {
        // With t outside [0,1] a channel can leave 0..255 and spill into its neighbour; callers
        // pass clamped values.
        int r = (int) (((a >> 16) & 0xFF) * (1 - t) + ((b >> 16) & 0xFF) * t);
        int g = (int) (((a >> 8) & 0xFF) * (1 - t) + ((b >> 8) & 0xFF) * t);
        int bl = (int) ((a & 0xFF) * (1 - t) + (b & 0xFF) * t);
        return (r << 16) | (g << 8) | bl;
    }

    /**
     * Scale each RGB channel by k, clamped to [0,1].
     */
    private static int shadeRgb(int rgb, float k) {
        k = Mth.clamp(k, 0, 1);
        int r = (int) (((rgb >> 16) & 0xFF) * k);
        int g = (int) (((rgb >> 8) & 0xFF) * k);
        int b = (int) ((rgb & 0xFF) * k);
        return (r << 16) | (g << 8) | b;
    }
}
