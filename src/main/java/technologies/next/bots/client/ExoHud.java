package technologies.next.bots.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.lwjgl.glfw.GLFW;

import technologies.next.bots.exo.ExoArms;
import technologies.next.bots.exo.ExoItems;
import technologies.next.bots.exo.ExoMods;

/**
 * Exo-suit HUD. Tracks visible hostiles, handles the target lock and the
 * targeting mode, and draws either the UDF glass (helmet worn, first person,
 * while the boot animation is above zero) or the plain labelled status panel.
 */
public final class ExoHud {
    private ExoHud() {}

    /** HUD toggle. */
    public static final KeyMapping HUD_KEY =
            new KeyMapping("key.vectorbots.exo_hud", InputConstants.Type.KEYBOARD, GLFW.GLFW_KEY_7, ExoClient.CATEGORY);
    /** Targeting-mode toggle (AUTO / manual). */
    public static final KeyMapping MODE_KEY =
            new KeyMapping("key.vectorbots.exo_mode", InputConstants.Type.KEYBOARD, GLFW.GLFW_KEY_6, ExoClient.CATEGORY);

    private static final int RED = 0xFFFF4A3A, AMBER = 0xFFFFAE3C, WHITE = 0xFFE8ECEF, GREY = 0xFF9AA6AE, PLATE = 0x8C0B0F12, LINE = 0x40E8ECEF;
    private static final double TRACK_RANGE = 48;
    private static final int TRACK_MAX = 8;

    static boolean hudOn = true;
    /** Targeting mode. AUTO = the mech engages the lock, the crosshair entity
     *  or a track in cone. Manual = no automatic aim target. */
    static boolean auto = true;
    /** Primary flag passed to the UDF glass. */
    static boolean primary = true;
    /** Boot animation progress (UDF): ramps up while the HUD is on, down while off; 0 = off. */
    private static int bootT = ExoHud.BOOT_TICKS;
    /**
     * The initial bootT equals this, so the glass starts fully booted to match hudOn = true.
     */
    private static final int BOOT_TICKS = 7;
    /** Locked target (entity id), -1 none. */
    private static int pinnedId = -1;

    private static final List<LivingEntity> TRACKS = new ArrayList<>();

    // ---- UDF glass (HUD element) --------------------------------------------------------
    private static final UdfHudDraw.Data DATA = new UdfHudDraw.Data();
    private static final float[] P = new float[2];

    static void register() {
        HudElementRegistry.addLast(Identifier.fromNamespaceAndPath("vectorbots", "exo_hud"), (ctx, counter) -> render(ctx));
        // No-op level-render hook.
        LevelRenderEvents.COLLECT_SUBMITS.register((LevelRenderEvents.CollectSubmits) c -> {});
    }

    /** Keys, boot animation and target refresh. {@code free} gates the key
     *  toggles. */
    static void tick(Minecraft mc, LocalPlayer p, boolean free) {
        // Queued clicks are always drained, so presses made while not free are dropped instead of
        // firing later.
        boolean hud = false, mode = false;
        while (HUD_KEY.consumeClick()) hud = true;
        while (MODE_KEY.consumeClick()) mode = true;
        if (hud && free) toggleHud(mc);
        if (mode && free) toggleMode(mc);

        // Moves one step per tick, staying within 0..BOOT_TICKS. Booting or shutting down
        // therefore takes 7 ticks.
        if (hudOn ? bootT < BOOT_TICKS : bootT > 0) bootT += hudOn ? 1 : -1;

        // The target list: nearby hostiles in line of sight, nearest first.
        TRACKS.clear();
        for (Entity e : mc.level.getEntitiesOfClass(LivingEntity.class,
                p.getBoundingBox().inflate(TRACK_RANGE), x -> x.isAlive() && x != p && x instanceof Enemy && !x.isSpectator())) {
            // The inflated box is a cube. The squared-distance test trims it to a 48-block sphere.
            if (p.distanceToSqr(e) <= TRACK_RANGE * TRACK_RANGE && p.hasLineOfSight(e)) TRACKS.add((LivingEntity) e);
        }
        // Squared distance orders the same as distance.
        TRACKS.sort((a, b) -> Double.compare(a.distanceToSqr(p), b.distanceToSqr(p)));
        if (TRACKS.size() > TRACK_MAX) TRACKS.subList(TRACK_MAX, TRACKS.size()).clear();

        // Range or loss of sight drops the lock.
        LivingEntity pin = pinned(mc);
        // The lock survives to 64 blocks (4096 squared), past the 48-block listing radius. That is
        // why the next step may have to re-add it.
        if (pin != null && (pin.distanceToSqr(p) > 64 * 64 || !p.hasLineOfSight(pin))) pinnedId = -1;
        // The pinned target can be outside the listing radius -- keep it drawn.
        if (pin != null && !TRACKS.contains(pin) && pinnedId >= 0) TRACKS.add(0, pin);
    }

    static void toggleHud(Minecraft mc) {
        hudOn = !hudOn;
        mc.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK.value(), hudOn ? 1.75F : 1.25F, 0.35F));
    }

    static void toggleMode(Minecraft mc) {
        auto = !auto;
        mc.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK.value(), auto ? 1.6F : 1.4F, 0.25F));
    }

    /** Lock toggle: crosshair pick first, else the most on-axis track. */
    static void lockPressed(Minecraft mc) {
        LocalPlayer p = mc.player;
        if (p == null) return;
        LivingEntity pick = ExoClient.crosshairTarget(mc);
        if (pick == null) {
            // Nothing under the crosshair: take the most on-axis listed target
            // within 12 deg of the view direction.
            Vec3 eye = p.getEyePosition(), look = p.getViewVector(1);
            // Starts at cos 12° ≈ 0.978. A larger dot means a smaller angle, so this keeps the
            // most on-axis track. If none beats the threshold, pick stays null.
            double best = Math.cos(Math.toRadians(12));
            for (LivingEntity e : TRACKS) {
                double dot = e.getBoundingBox().getCenter().subtract(eye).normalize().dot(look);
                if (dot > best) { best = dot; pick = e; }
            }
        }
        String msg;
        // Pressing while aiming at the already-locked target releases the lock, just as an empty
        // pick does.
        if (pick == null || pick.getId() == pinnedId) { msg = pinnedId >= 0 ? "LOCK RELEASED" : "NO TARGET"; pinnedId = -1; }
        else { pinnedId = pick.getId(); msg = "LOCK HOLD"; }
        mc.gui.hud.setOverlayMessage(Component.literal(msg), false);
        mc.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK.value(), pinnedId >= 0 ? 1.9F : 1.1F, 0.25F));
    }

    /** The pinned target if it is still alive (clears the id otherwise). */
    static LivingEntity pinned(Minecraft mc) {
        // Without a level the id is kept; it is cleared only when the entity is gone or dead.
        if (pinnedId < 0 || mc.level == null) return null;
        Entity e = mc.level.getEntity(pinnedId);
        if (e instanceof LivingEntity le && le.isAlive()) return le;
        pinnedId = -1;
        return null;
    }

    /** The auto-targeting fallback chain (AUTO mode). Lock first, crosshair
     *  second, then the nearest track within the firing cone of the body yaw.
     *  Null in manual mode. */
    static LivingEntity aimTarget(Minecraft mc, LocalPlayer p) {
        if (!auto) return null;
        LivingEntity t = pinned(mc);
        if (t != null) return t;
        t = ExoClient.crosshairTarget(mc);
        if (t != null) return t;
        for (LivingEntity e : TRACKS) {
            Vec3 d = e.getBoundingBox().getCenter().subtract(p.getEyePosition());
            // Yaw of the target in the game's convention (0 = +Z, 90 = -X), relative to the body
            // rather than the head and wrapped to [-180, 180). Because TRACKS is nearest first,
            // the first hit is the nearest in cone.
            double rel = Mth.wrapDegrees(Math.toDegrees(Math.atan2(-d.x, d.z)) - p.yBodyRot);
            if (Math.abs(rel) <= ExoMods.cone(p)) return e;
        }
        return null;
    }

    // ---- HUD accessors -------------------------------------------------------------------

    /** Cell charge 0..1. */
    static float power() { return Mth.clamp(ExoClient.power / 3000.0F, 0, 1); }

    /** Carried exo rounds. */
    static int rounds(LocalPlayer p) { return ExoItems.count(p, ExoItems.EXO_ROUNDS); }

    /** Reserve clip count. */
    static int clips(LocalPlayer p) { return ExoItems.clips(p); }

    /** ARMS status line. */
    static String arms(LocalPlayer p) {
        if (!ExoClient.raised) return "SAFE";
        ExoPose.Rec r = ExoPose.rec(p.getId());
        // Arms must be at least 99% deployed before READY or TRACK.
        if (ExoPose.boom(r, ExoPose.now(0)) < 0.99f) return "RAISE";
        LivingEntity t = ExoClient.target();
        // Signed whole degrees: 12 gives "TRACK +12°", -3 gives "TRACK -3°", 0 gives "TRACK +0°".
        if (t != null) { int y = Math.round(r.aimYaw); return "TRACK " + (y >= 0 ? "+" : "") + y + "\u00B0"; }
        return "READY";
    }

    /** SLIDE status line. */
    static String slide() {
        int cd = ExoClient.slideCooldown();
        if (ExoClient.power < 40) return "NO PWR";
        // Cooldown is in ticks at 20 per second; 30 gives "1.5S". ROOT keeps a dot decimal. A lack
        // of power is reported ahead of any cooldown.
        return cd <= 0 ? "RDY" : String.format(java.util.Locale.ROOT, "%.1fS", cd / 20f);
    }

    /** The highest-priority warning line, or null. */
    private static String warning(LocalPlayer p, float pw, boolean creative) {
        // Order sets priority: only the first matching condition is shown.
        if (ExoClient.dead()) return "POWER DEPLETED";
        if (ExoClient.swapping()) return "CELL SWAP";
        if (ExoClient.overheated()) return "OVERHEAT";
        if (pw < 0.10f) return "POWER LOW";
        if (ExoClient.mag <= 0 && clips(p) <= 0 && !creative) return "NO MAGAZINES";
        return null;
    }

    private static void render(GuiGraphicsExtractor ctx) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        // Nothing is drawn with the GUI hidden, no suit worn, or in spectator mode.
        if (p == null || mc.gui.hud.isHidden() || !ExoItems.worn(p) || p.isSpectator()) return;
        // UDF glass only with the helmet in first person while booted; otherwise the plain panel.
        if (bootT > 0 && ExoItems.helmet(p) && mc.options.getCameraType().isFirstPerson()) udf(ctx, mc, p);
        else legacy(ctx, mc, p);
    }

    /** The UDF glass. */
    private static void udf(GuiGraphicsExtractor ctx, Minecraft mc, LocalPlayer p) {
        var win = mc.getWindow();
        float s = (float) win.getGuiScale();
        // These are framebuffer pixels, matching the 1/s scale applied before drawing.
        int W = win.getWidth(), H = win.getHeight();
        boolean creative = p.getAbilities().instabuild, rig = ExoItems.rigged(p);

        UdfHudDraw.Data d = DATA;
        d.auto = auto;
        d.raised = ExoClient.raised && rig;
        d.rig = rig;
        d.primary = primary;
        d.creative = creative;
        d.leftCap = 16;
        d.leftCount = ExoClient.gl;
        if (d.raised) {
            d.rightNum = creative ? "\u221E" : ExoClient.reloading() ? "--" : String.valueOf(ExoClient.cmag);
            // The cannon magazine of 10 maps to 40 lit segments (×4).
            d.rightLit = creative ? 40 : ExoClient.cmag * 4;
        } else {
            d.rightNum = ExoClient.reloading() ? "--" : String.valueOf(ExoClient.mag);
            // The rifle count is scaled from 90 to 40 segments. For example, 45 gives 20; larger
            // counts are capped at 40.
            d.rightLit = Math.min(40, ExoClient.mag * 40 / 90);
        }
        d.power = power();
        String w = warning(p, d.power, creative);
        // Any warning replaces the engage prompt.
        d.msg = w != null ? w : (auto && d.raised && !TRACKS.isEmpty()) ? "ENGAGE ALL TARGETS" : null;
        float td = TargetingMath.tickDelta();
        double dx = p.getX() - p.xo, dz = p.getZ() - p.zo;
        double yaw = Math.toRadians(p.getViewYRot(td));
        // Forward share of this tick's horizontal move along the view yaw, converted to blocks per
        // minute. For example, 0.2 blocks/tick gives 0.2 * 20 * 60 = 240. It is negative when
        // moving backwards.
        double fwd = -Math.sin(yaw) * dx + Math.cos(yaw) * dz;
        d.speed = (float) (fwd * 20 * 60);
        d.alt = (float) (p.getY() - mc.level.getSeaLevel());
        d.pitchUp = -p.getViewXRot(td);
        d.clockMs = Util.getMillis();
        d.boot = bootT / (float) BOOT_TICKS;
        d.marks.clear();
        // NaN means no aim point. It is set only when the aim target has a box and the arms are
        // raised.
        d.aimY = Float.NaN;
        d.aimX = Float.NaN;

        // Track boxes in framebuffer pixels; the pinned target outranks the aim target,
        // and the aim point is the centre of the aim target's box while the arms are raised.
        LivingEntity aim = ExoClient.target(), pin = pinned(mc);
        if (TargetingMath.ready()) {
            for (LivingEntity e : TRACKS) {
                UdfHudDraw.Mark m = box(e, td);
                if (m == null) continue;
                m.dist = Math.round(p.distanceTo(e));
                // When one entity is both pinned and aimed at, pinned (2) wins.
                m.state = e == pin ? 2 : e == aim ? 1 : 0;
                d.marks.add(m);
                if (e == aim && d.raised) {
                    d.aimX = (m.x0 + m.x1) * 0.5f;
                    d.aimY = (m.y0 + m.y1) * 0.5f;
                }
            }
        }

        // Draw in framebuffer pixels, then restore the GUI scale.
        var ms = ctx.pose();
        // Push and pop must stay paired, or the GUI scale leaks into later HUD elements.
        ms.pushMatrix();
        ms.scale(1f / s, 1f / s);
        UdfHudDraw.render(ctx, mc.font, W, H, d);
        ms.popMatrix();
    }

    /** Project the interpolated entity box; any corner that fails to project
     *  drops it. Returns the framebuffer-px bounds, or null when the entity is
     *  behind the camera or offscreen. */
    private static UdfHudDraw.Mark box(LivingEntity e, float td) {
        Vec3 at = e.getPosition(td);
        // Shifts the current box by the offset between the interpolated and current positions.
        AABB b = e.getBoundingBox().move(at.subtract(e.position()));
        float x0 = Float.MAX_VALUE, y0 = Float.MAX_VALUE, x1 = -Float.MAX_VALUE, y1 = -Float.MAX_VALUE;
        // Bits 0, 1 and 2 of i choose min or max on x, y and z, visiting all 8 corners.
        for (int i = 0; i < 8; i++) {
            double x = (i & 1) == 0 ? b.minX : b.maxX;
            double y = (i & 2) == 0 ? b.minY : b.maxY;
            double z = (i & 4) == 0 ? b.minZ : b.maxZ;
            // P is a shared buffer overwritten by each projection. One unprojectable corner
            // discards the whole box.
            if (!TargetingMath.project(x, y, z, P)) return null;
            x0 = Math.min(x0, P[0]);
            y0 = Math.min(y0, P[1]);
            x1 = Math.max(x1, P[0]);
            y1 = Math.max(y1, P[1]);
        }
        Window win = Minecraft.getInstance().getWindow();
        // Only a box wholly outside the window is dropped. Partly visible boxes are kept
        // unclipped.
        if (x1 < 0 || y1 < 0 || x0 > win.getWidth() || y0 > win.getHeight()) return null;
        UdfHudDraw.Mark m = new UdfHudDraw.Mark();
        m.x0 = x0;
        m.y0 = y0;
        m.x1 = x1;
        m.y1 = y1;
        return m;
    }

    /** The plain labelled HUD panel. */
    private static void legacy(GuiGraphicsExtractor ctx, Minecraft mc, LocalPlayer p) {
        Font tr = mc.font;

        // ---- status panel left of the hotbar, ending 3px above the screen bottom ----
        boolean rig = ExoItems.rigged(p);
        boolean creative = p.getAbilities().instabuild;
        int rows = rig ? 6 : 3, w = 112, lh = 10;
        // Hotbar left edge (centre - 91), minus a 34 px gap and the panel width, never closer than
        // 4 px to the edge. At guiWidth 480 that is 3, so it clamps to 4. Height is rows * 10 + 4,
        // which is 64 px with the rig.
        int x0 = Math.max(4, ctx.guiWidth() / 2 - 91 - 34 - w), y1 = ctx.guiHeight() - 3, y0 = y1 - rows * lh - 4;
        ctx.fill(x0, y0, x0 + 1, y1, 0x40E8ECEF);
        int y = y0 + 3;
        float pw = power();
        int pc = ExoClient.dead() || pw < 0.10f ? RED : pw < 0.30f ? AMBER : WHITE;
        row(ctx, tr, x0, y, "CELL", Math.round(pw * 100) + "%", pc);
        bar(ctx, x0 + 62, y + 2, x0 + w - 4, y + 6, pw, pc);
        y += lh;
        String rv = ExoClient.reloading() ? "RELOAD" : ExoClient.mag + "/90";
        int rc = ExoClient.reloading() ? AMBER : ExoClient.mag <= 5 ? RED : WHITE;
        row(ctx, tr, x0, y, ExoArms.rifle(p).tag(), rv, rc);
        small(ctx, tr, x0 + w - 4, y, creative ? "∞" : "x" + clips(p), GREY);
        y += lh;
        if (rig) {
            float heat = Mth.clamp(ExoClient.heat / 1000.0F, 0, 1);
            int cc = ExoClient.overheated() ? RED : heat > 0.7f ? AMBER : WHITE;
            ExoArms.Cannon cg = ExoArms.cannon(p);
            row(ctx, tr, x0, y, cg.tag(), creative ? "∞" : ExoClient.cmag + "/10", cc);
            bar(ctx, x0 + 72, y + 2, x0 + w - 4, y + 6, heat, cc);
            y += lh;
            // Rocket pod: numeric count plus 16 pips in two rows of eight.
            int gl = ExoClient.gl;
            row(ctx, tr, x0, y, "ROCKETS", gl + "/16", gl <= 0 ? RED : gl < 4 ? AMBER : WHITE);
            for (int i = 0; i < 16; i++) {
                // Pips are 3 px apart in rows 4 px apart. For example, i = 9 lands at x0 + 83, y +
                // 5.
                int cx = x0 + 80 + i % 8 * 3, cy = y + 1 + i / 8 * 4;
                ctx.fill(cx, cy, cx + 2, cy + 3, i < gl ? AMBER : 0x40FFAE3C);
            }
            y += lh;
            row(ctx, tr, x0, y, "ARMS", arms(p) + (auto ? "" : " MAN"), ExoClient.raised ? AMBER : GREY);
            y += lh;
        }
        row(ctx, tr, x0, y, "SLIDE", slide(), ExoClient.slideCooldown() <= 0 && ExoClient.power >= 40 ? WHITE : GREY);
        // Jetpack fuel gauge, only when the suit has jet time; amber under a third, red when empty.
        int jetMax = ExoMods.jetTicks(p);
        if (jetMax > 0) {
            int left = Math.max(0, jetMax - ExoClient.jetUsed);
            // jetMax / 3 is integer division. The percentage uses the clamped remaining time.
            small(ctx, tr, x0 + w - 4, y, "JET " + Math.round(100f * left / jetMax) + "%", left <= 0 ? RED : left < jetMax / 3 ? AMBER : GREY);
        }

        // ---- the one central warning ----------------
        String warn = null;
        int wc = AMBER;
        // Same priority order as warning(). Keep the two chains in step.
        if (ExoClient.dead()) { warn = "POWER DEPLETED · SPEED 40%"; wc = RED; }
        else if (ExoClient.swapping()) warn = "CELL SWAP · WEAPONS HOLD";
        else if (ExoClient.overheated()) { warn = "OVERHEAT · CANNON COOLING"; wc = RED; }
        else if (pw < 0.10f) warn = "POWER LOW";
        else if (ExoClient.mag <= 0 && clips(p) <= 0 && !creative) warn = "NO MAGAZINES · CRAFT MAGAZINES";
        if (warn != null) {
            int tw = tr.width(warn), wx = ctx.guiWidth() / 2 - tw / 2, wy = ctx.guiHeight() / 2 + 14;
            ctx.text(tr, warn, wx, wy, wc, true);
        }
    }

    private static void row(GuiGraphicsExtractor c, Font tr, int x0, int y, String k, String v, int col) {
        c.text(tr, k, x0 + 4, y, GREY, true);
        // Keys longer than six characters, such as "ROCKETS", push the value 4 px right, to x0 +
        // 52.
        c.text(tr, v, x0 + 4 + 44 - (k.length() > 6 ? -4 : 0), y, col, true);
    }

    private static void small(GuiGraphicsExtractor c, Font tr, int xr, int y, String s, int col) {
        c.text(tr, s, xr - tr.width(s), y, col, true);
    }

    private static void bar(GuiGraphicsExtractor c, int x0, int y0, int x1, int y1, float k, int col) {
        c.fill(x0, y0, x1, y1, LINE);
        // Fill width is rounded. Half charge over 40 px fills 20.
        c.fill(x0, y0, x0 + Math.round((x1 - x0) * Mth.clamp(k, 0, 1)), y1, col);
    }

}
