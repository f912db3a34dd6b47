package technologies.next.bots.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;

import java.util.List;
import java.util.Locale;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import technologies.next.bots.CradleEntity;
import technologies.next.bots.CradleVanguardEntity;
import technologies.next.bots.exo.ExoItems;

public final class TargetingHud {

	public static final KeyMapping KEY = new KeyMapping("key.vectorbots.cradle_targeting", InputConstants.Type.KEYBOARD, InputConstants.KEY_Y,
			CradleClient.CATEGORY);

	// Held state of the last tick, for press edge detection.
	private static boolean wasHeld;

	private TargetingHud() {
	}

	public static void register() {
		KeyMappingHelper.registerKeyMapping(KEY);
		ClientTickEvents.END_CLIENT_TICK.register(TargetingHud::tick);
		WorldRenderContext.register(TargetingMath::capture);
		HudElementRegistry.addLast(
				Identifier.fromNamespaceAndPath("vectorbots", "targeting_hud"),
				(graphics, tracker) -> render(new GuiGraphics(graphics)));
	}

	private static void tick(Minecraft mc) {
		boolean held = CradleClient.held(mc, KEY);
		boolean press = held && !wasHeld;
		wasHeld = held;
		while (KEY.consumeClick()) { // drain so a queued press isn't reported later
			press = true;
		}
		// With a machine present the press toggles targeting; only otherwise does the exo lock see
		// it. Both need no open screen.
		if (press && mc.gui.screen() == null && TargetingScan.machine() != null) {
			boolean on = TargetingConfig.toggle();
			mc.gui.hud.setOverlayMessage(Component.literal(on ? "TARGETING ON" : "TARGETING OFF"), false);
		} else if (press && mc.gui.screen() == null && mc.player != null && ExoItems.worn(mc.player)) {
			ExoHud.lockPressed(mc);
		}
		// The scan runs every tick, whether or not the key was pressed.
		TargetingScan.tick(mc);
	}

	private static void render(GuiGraphics ctx) {
		Minecraft mc = Minecraft.getInstance();
		// Nothing draws with the GUI hidden, without a player, until TargetingMath is ready, with
		// targeting off, or with a mirrored camera.
		if (mc.gui.hud.isHidden() || mc.player == null || !TargetingMath.ready()
				|| !TargetingConfig.enabled() || mc.options.getCameraType().isMirrored()) {
			return;
		}
		CradleEntity machine = TargetingScan.machine();
		List<TargetingScan.Track> tracks = TargetingScan.tracks();
		if (machine == null || tracks.isEmpty()) {
			return;
		}

		Window win = mc.getWindow();
		// These statics must be set before frame and chevron run, since every size they draw reads
		// them.
		scale = win.getGuiScale();
		screenW = win.getWidth();
		screenH = win.getHeight();
		// Example: thin is 1 at scale 1 and 2 at scale 3; fontPx is 1 at scale 1, 2 at scale 2 and
		// 3 at scale 4.
		thin = Math.max(1, Math.round(scale * 0.5F));
		fontPx = scale <= 1.0F ? 1 : Math.max(2, Math.round(scale * 0.75F));

		float delta = TargetingMath.tickDelta();
		Vec3 eye = machine.remoteEye(delta);
		Vec3 look = Vec3.directionFromRotation(mc.player.getViewXRot(delta), mc.player.getViewYRot(delta));

		// Everything below draws in window pixels rather than gui units.
		GuiGraphics.Pose2 ms = ctx.pose();
		ms.pushPose();
		ms.scale(1.0F / scale, 1.0F / scale, 1.0F);
		// Frames are drawn back to front, so the first tracks end up on top.
		for (int i = tracks.size() - 1; i >= 0; i--) {
			frame(ctx, mc, machine, tracks.get(i), eye, look, delta);
		}
		// Counts chevrons drawn so far; it is threaded through each call to cap and merge them.
		int arrows = 0;
		for (TargetingScan.Track t : tracks) {
			arrows = chevron(ctx, mc, t, eye, delta, arrows);
		}
		ms.popPose();
	}

	// Scratch for the projection / bounds math, and for chevron angles, so the per-frame
	// HUD pass allocates nothing.
	private static final float[] P = new float[2];
	private static final float[] R = new float[4];
	private static final float[] OFF_ANGLES = new float[4];
	private static final double OFF_RANGE = 48.0; // unlocked tracks beyond this get no chevron
	private static final int OFF_MAX = 4;          // most chevrons drawn per frame
	private static final float OFF_MERGE = (float) Math.toRadians(12.0); // chevrons closer than this in angle merge
	private static final float OFF_ELLIPSE = 0.36F; // chevron ellipse radius as a fraction of the screen size

	/** Projects {@code t}'s bounds and stores the 2D extent in {@link #R} (window pixels). */
	private static boolean onScreen(TargetingScan.Track t, float delta) {
		Vec3 c = t.center(delta);
		if (!TargetingMath.project(c.x, c.y, c.z, P)) {
			return false;
		}
		AABB b = t.box(delta);
		// The extent starts at the projected center, so corners that fail to project are skipped
		// without ever leaving the extent empty.
		float nx = P[0], ny = P[1], xx = P[0], xy = P[1];
		// Bits 0, 1 and 2 of i choose min or max on x, y and z, so the eight passes cover every
		// box corner.
		for (int i = 0; i < 8; i++) {
			if (TargetingMath.project((i & 1) == 0 ? b.minX : b.maxX, (i & 2) == 0 ? b.minY : b.maxY,
					(i & 4) == 0 ? b.minZ : b.maxZ, P)) {
				nx = Math.min(nx, P[0]);
				ny = Math.min(ny, P[1]);
				xx = Math.max(xx, P[0]);
				xy = Math.max(xy, P[1]);
			}
		}
		R[0] = nx;
		R[1] = ny;
		R[2] = xx;
		R[3] = xy;
		// True when the extent overlaps the window at all, even if the box is only partly inside
		// it.
		return xx > 0 && nx < screenW && xy > 0 && ny < screenH;
	}

	/** One detection frame at the target's projected box, plus the tactical overlays. */
	private static void frame(GuiGraphics ctx, Minecraft mc, CradleEntity machine, TargetingScan.Track t, Vec3 eye, Vec3 look, float delta) {
		// onScreen rewrites R and P, so R has to be read right after this call, before anything
		// else projects.
		if (!onScreen(t, delta)) {
			return;
		}
		boolean locked = t == TargetingScan.locked();
		float cx = (R[0] + R[2]) * 0.5F;
		float cy = (R[1] + R[3]) * 0.5F;
		// The half sizes pad the projected box by 2 gui units and never go below 6. Example: scale
		// 2 and a 10 px wide box give max(5 + 4, 12) = 12.
		float hx = Math.max((R[2] - R[0]) * 0.5F + 2.0F * scale, 6.0F * scale);
		float hy = Math.max((R[3] - R[1]) * 0.5F + 2.0F * scale, 6.0F * scale);
		// Clamped so the corners never gobble the box at any GUI scale.
		float cornerGui = Mth.clamp(Math.min(hx, hy) * 2.0F / scale * 0.28F, 3.0F, 8.0F);
		int x0 = Math.round(cx - hx);
		int y0 = Math.round(cy - hy);
		int x1 = Math.round(cx + hx);
		int y1 = Math.round(cy + hy);
		int len = Math.round(cornerGui * scale);
		Vec3 center = t.center(delta);
		double dist = eye.distanceTo(center);
		// Under 10 blocks one decimal is shown, e.g. "7.4M", otherwise whole meters, e.g. "23M".
		String meters = dist < 10 ? String.format(Locale.ROOT, "%.1fM", dist) : Math.round(dist) + "M";

		boolean hasGun = machine.hasGun();
		if (!t.visible()) {
			// Not visible: short, faint corners.
			corners(ctx, x0, y0, x1, y1, Math.round(3.0F * scale), thin, argb(0x82, RED));
			if (locked) {
				label(ctx, mc.font, "BLOCKED", meters, x0, y0, x1, WHITE);
			}
			return;
		}
		// With a gun, targets past 160 blocks show grey and never lethal.
		if (hasGun && dist > 160) {
			corners(ctx, x0, y0, x1, y1, len, thin, argb(0xFF, GREY));
			if (locked) {
				cross(ctx, Math.round(cx), Math.round(cy), hx, hy, argb(0xFF, GREY));
				label(ctx, mc.font, "TOO FAR", meters, x0, y0, x1, GREY);
			}
			return;
		}
		boolean melee = !hasGun && inReach(machine, t.e, look);
		boolean lethal = melee;
		// The lead ring is only considered for the locked track, with a gun that has rounds, is
		// not reloading and is not clientRunning.
		if (locked && hasGun && !machine.isReloading() && machine.rounds() > 0 && !machine.clientRunning) {
			lethal = ring(ctx, machine, t, eye, look, center, delta, x0, y0, x1, y1);
		}
		int col = lethal ? argb(0xFF, WHITE) : locked ? argb(0xFF, RED) : argb(0xBE, RED);
		corners(ctx, x0, y0, x1, y1, len, thin, col);
		if (locked) {
			cross(ctx, Math.round(cx), Math.round(cy), hx, hy, col);
			label(ctx, mc.font, melee ? "IN REACH" : "LOCK", meters, x0, y0, x1, WHITE);
			health(ctx, t.e, x0, y1, x1);
		}
	}

	/**
	 * The lead gunsight: a ring where the shot has to go to hit the moving target. Returns
	 * whether the frame itself should show as lethal; false once the lead ring is drawn.
	 */
	private static boolean ring(GuiGraphics ctx, CradleEntity machine, TargetingScan.Track t, Vec3 eye, Vec3 look, Vec3 center,
			float delta, int x0, int y0, int x1, int y1) {
		Vec3 vel = t.velocity();
		float lag = TargetingScan.lag();
		double range = TargetingScan.far();
		AABB box = t.box(delta);
		// Lethal means the current look already hits within the line distance; the next test
		// instead uses the direct line to the center.
		boolean lethal = TargetingMath.hits(machine, eye, look, TargetingScan.lineDist(), box, vel, lag);
		Vec3 dir = center.subtract(eye).normalize();
		if (TargetingMath.hits(machine, eye, dir, range, box, vel, lag)) {
			return lethal; // aiming at the center already hits: no lead needed
		}
		Vec3 lead = TargetingMath.solve(machine, center, vel, range, lag, delta);
		if (!TargetingMath.project(center.x, center.y, center.z, P)) {
			return lethal;
		}
		float fx = P[0];
		float fy = P[1];
		if (!TargetingMath.project(lead.x, lead.y, lead.z, P)) {
			return lethal;
		}
		int gx = Math.round(P[0]);
		int gy = Math.round(P[1]);
		if ((float) Math.hypot(gx - fx, gy - fy) < 3.0F * scale) {
			return lethal; // lead too small to show
		}
		int r = Math.round(4.0F * scale);
		int col = argb(0xFF, lethal ? WHITE : AMBER);
		// Shadowed ring, a pip when lethal, and a dotted trail toward the frame.
		annulus(ctx, gx + 1, gy + 1, r, thin, SHADOW);
		annulus(ctx, gx, gy, r, thin, col);
		if (lethal) {
			bar(ctx, gx - thin, gy - thin, gx + thin, gy + thin, col);
		}
		// Distance from the ring center to the frame rectangle on each axis, zero on an axis where
		// the ring lies within the frame.
		float ox = Math.max(Math.max(x0 - gx, 0), gx - x1);
		float oy = Math.max(Math.max(y0 - gy, 0), gy - y1);
		if ((float) Math.hypot(ox, oy) - r >= 3.0F * scale) { // only a real gap earns the trail
			dots(ctx, gx, gy, Math.round((x0 + x1) * 0.5F), Math.round((y0 + y1) * 0.5F), r, x0, y0, x1, y1, col);
		}
		// Once the lead ring is drawn it carries the lethal state, so the frame falls back to its
		// red colors.
		return false;
	}

	/** Whether {@code e} is inside the melee reach box in front of the machine. */
	private static boolean inReach(CradleEntity machine, LivingEntity e, Vec3 look) {
		double fwd, side;
		if (machine instanceof CradleVanguardEntity v) {
			if (v.isShielded()) {
				return false; // shielded: no melee reach
			}
			fwd = 6.5;
			side = 3.6;
		} else if (machine.isKnifeCarried()) {
			fwd = 5.0;
			side = 2.4;
		} else {
			return false;
		}
		AABB box = e.getBoundingBox();
		if (box.maxY < machine.getY() - 1 || box.minY > machine.getY() + 7) {
			return false; // outside the reach's vertical band
		}
		// The horizontal look is renormalized; the floor avoids dividing by zero when looking
		// straight up or down.
		double flat = Math.max(0.0001, Math.hypot(look.x, look.z));
		double fx = look.x / flat;
		double fz = look.z / flat;
		double dx = e.getX() - machine.getX();
		double dz = e.getZ() - machine.getZ();
		double r = e.getBbWidth() * 0.5;
		// along is the forward distance on the flat look axis and lat the sideways one. Example:
		// looking due +z with the target at dx 1, dz 4 gives along 4, lat 1.
		double along = dx * fx + dz * fz;
		double lat = Math.abs(dx * fz - dz * fx);
		// A half block behind the machine still counts, and the target's half width widens both
		// limits.
		return along >= -0.5 && along <= fwd + r && lat <= side + r;
	}

	/** One chevron pointing toward a detected target outside the view. */
	private static int chevron(GuiGraphics ctx, Minecraft mc, TargetingScan.Track t, Vec3 eye, float delta, int drawn) {
		// drawn stops at OFF_MAX, which keeps OFF_ANGLES[drawn] inside its four slots. Tracks on
		// screen get a frame instead of a chevron.
		if (drawn >= OFF_MAX || onScreen(t, delta)) {
			return drawn;
		}
		boolean locked = t == TargetingScan.locked();
		Vec3 center = t.center(delta);
		double dist = eye.distanceTo(center);
		if (!locked && dist > OFF_RANGE) {
			return drawn;
		}
		// Keep the marks distinct in direction: a track within OFF_MERGE of an already drawn
		// chevron gets none of its own.
		float a = TargetingMath.screenAngle(center.x, center.y, center.z);
		for (int i = 0; i < drawn; i++) {
			// wrapDegrees keeps the test right across the seam, so 175 and -175 degrees count as
			// 10 apart and merge.
			if (Math.abs(Mth.wrapDegrees(Math.toDegrees(a - OFF_ANGLES[i]))) <= Math.toDegrees(OFF_MERGE)) {
				return drawn;
			}
		}
		OFF_ANGLES[drawn] = a;
		float ca = Mth.cos(a);
		float sa = Mth.sin(a);
		// Chevrons sit on an ellipse inside the screen edge.
		float ecx = screenW * 0.5F, ecy = screenH * 0.5F, rx = OFF_ELLIPSE * screenW, ry = OFF_ELLIPSE * screenH;
		float px = ecx + rx * ca;
		float py = ecy + ry * sa;
		float l = 3.0F * scale;
		// The tip lies l past the ellipse point, outward; the wings sit 0.2 l back and l to either
		// side. At scale 2, l is 6 px.
		int tx = Math.round(px + ca * l);
		int ty = Math.round(py + sa * l);
		int lx = Math.round(px - ca * l * 0.2F - sa * l);
		int ly = Math.round(py - sa * l * 0.2F + ca * l);
		int rightX = Math.round(px - ca * l * 0.2F + sa * l);
		int rightY = Math.round(py - sa * l * 0.2F - ca * l);
		int col = locked ? argb(0xFF, RED) : argb(0xC8, RED);
		line(ctx, lx + 1, ly + 1, tx + 1, ty + 1, thin, SHADOW);
		line(ctx, rightX + 1, rightY + 1, tx + 1, ty + 1, thin, SHADOW);
		line(ctx, lx, ly, tx, ty, thin, col);
		line(ctx, rightX, rightY, tx, ty, thin, col);
		if (locked) { // range tag only on the lock
			String txt = "LOCK " + Math.round(dist) + "M";
			int w = mc.font.width(txt) * fontPx;
			int off = Math.round(5.0F * scale);
			// The tag goes on the side of the chevron that faces the screen center.
			int tagX = ca < 0 ? Math.round(px) + off : Math.round(px) - off - w;
			int tagY = Math.round(py) - 9 * fontPx / 2;
			text(ctx, mc.font, txt, null, tagX, tagY, WHITE);
		}
		return drawn + 1;
	}

	// ------------------------------------------------------------ draw helpers

	private static final int RED = 0xFF4A3A, AMBER = 0xFFAE3C, WHITE = 0xE8ECEF, GREY = 0x9AA6AE,
			SHADOW = 0x59000000, PLATE = 0x6E05080B;
	private static float scale;
	private static int thin, fontPx, screenW, screenH;

	private static void label(GuiGraphics ctx, Font font, String a, String b, int x0, int y0, int x1, int col) {
		// Width includes the plate's 2 fontPx padding, so the side test accounts for the whole
		// plate.
		int w = Math.max(font.width(a), font.width(b)) * fontPx + 2 * fontPx;
		int gap = Math.round(2.0F * scale);
		// Right of the box if it fits on screen, otherwise left of it.
		int tx = x1 + gap + w <= screenW ? x1 + gap : x0 - gap - w;
		text(ctx, font, a, b, tx, y0, col);
	}

	/** Text scaled by {@code fontPx} over a dark plate, two lines when {@code b} is set. */
	private static void text(GuiGraphics ctx, Font font, String a, String b, int x, int y, int col) {
		int rows = b == null ? 1 : 2;
		int bw = Math.max(font.width(a), b == null ? 0 : font.width(b)) * fontPx;
		// 9 is the line height in font units, scaled by fontPx.
		int bh = 9 * rows * fontPx;
		// Clamped so the plate, bw + 2 fontPx wide and bh + fontPx tall, stays inside the window.
		int tx = Mth.clamp(y, 0, Math.max(0, screenH - bh - 2 * fontPx));
		int lx = Mth.clamp(x, 0, Math.max(0, screenW - bw - 2 * fontPx));
		ctx.fill(lx, tx, lx + bw + 2 * fontPx, tx + bh + fontPx, PLATE);
		GuiGraphics.Pose2 ms = ctx.pose();
		ms.pushPose();
		ms.translate(lx + fontPx, tx + fontPx, 0.0F);
		ms.scale(fontPx, fontPx, 1.0F);
		ctx.drawString(font, a, 0, 0, argb(0xFF, col), false);
		if (b != null) {
			ctx.drawString(font, b, 0, 9, argb(0xFF, col), false);
		}
		ms.popPose();
	}

	/** The health bar just below the frame's bottom edge. */
	private static void health(GuiGraphics ctx, LivingEntity e, int x0, int y1, int x1) {
		int w = Math.max(x1 - x0, Math.round(14.0F * scale));
		int bx = (x0 + x1 - w) / 2;
		int by = y1 + Math.round(2.0F * scale);
		int h = Math.max(1, Math.round(scale));
		// A max health of zero or less shows an empty bar instead of dividing by it.
		float f = e.getMaxHealth() > 0 ? Mth.clamp(e.getHealth() / e.getMaxHealth(), 0.0F, 1.0F) : 0.0F;
		ctx.fill(bx, by, bx + w, by + h, argb(0x47, WHITE));
		// The fill turns red below a quarter of max health.
		ctx.fill(bx, by, bx + Math.round(w * f), by + h, argb(0xFF, f < 0.25F ? RED : WHITE));
	}

	private static void cross(GuiGraphics ctx, int cx, int cy, float hx, float hy, int col) {
		int arm = Math.max(Math.round(Math.min(hx, hy) * 0.5F), 2 * thin);
		bar(ctx, cx - arm, cy, cx + arm + thin, cy + thin, col);
		bar(ctx, cx, cy - arm, cx + thin, cy + arm + thin, col);
	}

	private static void corners(GuiGraphics ctx, int x0, int y0, int x1, int y1, int len, int t, int col) {
		bar(ctx, x0, y0, x0 + len, y0 + t, col);
		bar(ctx, x0, y0 + t, x0 + t, y0 + len, col);
		bar(ctx, x1 - len, y0, x1, y0 + t, col);
		bar(ctx, x1 - t, y0 + t, x1, y0 + len, col);
		bar(ctx, x0, y1 - t, x0 + len, y1, col);
		bar(ctx, x0, y1 - len, x0 + t, y1 - t, col);
		bar(ctx, x1 - len, y1 - t, x1, y1, col);
		bar(ctx, x1 - t, y1 - len, x1, y1 - t, col);
	}

	/** Shadow under, mark on top. */
	private static void bar(GuiGraphics ctx, int x0, int y0, int x1, int y1, int col) {
		ctx.fill(x0 + 1, y0 + 1, x1 + 1, y1 + 1, SHADOW);
		ctx.fill(x0, y0, x1, y1, col);
	}

	/** Non-overlapping scanlines of an annulus, so a translucent color stays even. */
	private static void annulus(GuiGraphics ctx, int cx, int cy, int r, int t, int col) {
		// inner is the hole radius; each scanline is sampled at its row center, dy + 0.5.
		int inner = Math.max(0, r - t);
		for (int dy = -r; dy < r; dy++) {
			float y = dy + 0.5F;
			int xo = (int) Math.sqrt(Math.max(0.0F, r * r - y * y));
			int xi = Math.abs(y) < inner ? (int) Math.sqrt(inner * inner - y * y) : 0;
			// Rows above or below the hole get one full span, the others two spans around it.
			if (xi <= 0) {
				ctx.fill(cx - xo, cy + dy, cx + xo, cy + dy + 1, col);
			} else {
				ctx.fill(cx - xo, cy + dy, cx - xi, cy + dy + 1, col);
				ctx.fill(cx + xi, cy + dy, cx + xo, cy + dy + 1, col);
			}
		}
	}

	/** A dotted trail from the ring toward the frame center, stopping at the frame. */
	private static void dots(GuiGraphics ctx, int fx, int fy, int tx, int ty, int fromR,
			int x0, int y0, int x1, int y1, int col) {
		float dx = tx - fx;
		float dy = ty - fy;
		float len = (float) Math.hypot(dx, dy);
		if (len < 1.0F) {
			return;
		}
		float ux = dx / len;
		float uy = dy / len;
		float gap = Math.max(2.0F, 3.0F * scale);
		// The first dot sits one gap outside the ring radius.
		for (float d = fromR + gap; d < len; d += gap) {
			int px = Math.round(fx + ux * d);
			int py = Math.round(fy + uy * d);
			if (px >= x0 && px <= x1 && py >= y0 && py <= y1) {
				return; // stop once inside the frame
			}
			ctx.fill(px, py, px + thin, py + thin, col);
		}
	}

	/** 45-degree-safe segment: stamp samples along the dominant axis. */
	private static void line(GuiGraphics ctx, int ax, int ay, int bx, int by, int t, int col) {
		// Steps follow the longer axis so consecutive stamps touch; equal endpoints give a single
		// stamp.
		int steps = Math.max(Math.abs(bx - ax), Math.abs(by - ay));
		for (int i = 0; i <= steps; i++) {
			float f = steps == 0 ? 0 : (float) i / steps;
			int x = Math.round(ax + (bx - ax) * f);
			int y = Math.round(ay + (by - ay) * f);
			ctx.fill(x, y, x + t, y + t, col);
		}
	}

	private static int argb(int alpha, int rgb) {
		// Masking drops any alpha bits in rgb, so the alpha always comes from the argument.
		return (alpha << 24) | (rgb & 0xFFFFFF);
	}
}
