package technologies.next.bots.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

import technologies.next.bots.CradleEntity;
import technologies.next.bots.CradleRig;
import technologies.next.bots.Headlight;

/**
 * Renders the cradle headlight beams: one additive volumetric cone per lamp, built from several shells,
 * with a glow at each lamp and drifting motes when under water. Each beam runs from its lamp to the
 * headlight aim point.
 */
public final class CradleBeams {
	private CradleBeams() {}

	/**
	 * Latest recorded lamp positions per cradle ({@code lx, ly, lz, rx, ry, rz, frame}).
	 */
	private static final Map<CradleEntity, double[]> LAMPS = new WeakHashMap<>();
	private static long frame; // render pass counter; recorded lamps are only used in the same pass

	/** Records both lamp positions of a cradle for the current pass. */
	static void seen(CradleEntity e, Vec3 l, Vec3 r) {
		// LAMPS has weak keys, so an entry goes once nothing else holds the cradle. The entry is
		// tagged with the current counter, and render uses it only if that still equals the
		// counter it reads.
		LAMPS.put(e, new double[] { l.x, l.y, l.z, r.x, r.y, r.z, frame });
	}

	/** Registers the listener that renders the headlight beams. */
	public static void register() {
		WorldRenderContext.register(CradleBeams::render);
	}

	/** Half-angles of the three cone shells, degrees. */
	private static final float[] SHELL_DEG = { 4.5f, 9.5f, 16.0f };
	/** Per-shell intensity (wide shells are the faint halo, the tight shell is the core). */
	private static final float[] SHELL_K = { 0.55f, 0.36f, 0.22f };
	private static final int RINGS = 12, SEGMENTS = 20;
	private static final int MOTE_COUNT = 40;
	private static final float BASE_RADIUS = 0.10f; // cone radius at the lamp
	/**
	 * Draws the beams of every cradle with its headlight on into one additive buffer.
	 */
	private static void render(WorldRenderContext ctx) {
		Minecraft mc = Minecraft.getInstance();
		ClientLevel level = mc.level;
		PoseStack poseStack = ctx.matrixStack();
		if (level == null || poseStack == null) {
			// Counts the pass even when nothing is drawn, so lamps recorded now are never matched
			// by a later pass.
			frame++;
			return;
		}
		WorldRenderContext.Cam cam = ctx.camera();
		Vec3 camPos = cam.position();
		float tickDelta = ctx.tickCounter().getTickDelta(true);
		// The buffer is only begun once a lit cradle is found.
		BufferBuilder buf = null;
		for (Entity en : level.entitiesForRendering()) {
			if (en instanceof CradleEntity cradle && cradle.headlightOn()) {
				if (buf == null) {
					buf = Tesselator.getInstance()
						.begin(PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION_COLOR);
				}
				beams(buf, poseStack.last().pose(), mc, level, cam, camPos, cradle, tickDelta);
			}
		}
		// Incremented only after all beams are built, so lamps recorded before this pass match and
		// every older entry goes stale.
		frame++;
		if (buf == null) {
			return;
		}
		try {
			RenderSystem.enableBlend();
			// Additive blending: each vertex color is added onto the scene, scaled by its alpha.
			RenderSystem.blendFunc(GlStateManager.SrcFactor.SRC_ALPHA, GlStateManager.DstFactor.ONE);
			RenderSystem.enableDepthTest();
			// Depth is tested but not written, so world geometry hides the beams while the
			// overlapping shells do not hide each other.
			RenderSystem.depthMask(false);
			// Culling is off so both the outer and the inner faces of each shell are drawn.
			RenderSystem.disableCull();
			buf.flush();
		} finally {
			// Restored in finally so a failing flush does not leave the changed blend, depth and
			// cull state behind.
			RenderSystem.enableCull();
			RenderSystem.depthMask(true);
			RenderSystem.defaultBlendFunc();
			RenderSystem.disableBlend();
		}
	}

	private static void beams(BufferBuilder buf, Matrix4f pose, Minecraft mc, ClientLevel level,
							  WorldRenderContext.Cam cam, Vec3 camPos, CradleEntity cradle, float tickDelta) {
		// The local pilot aims with its own view (from the camera in first person); otherwise the body yaw and
		// the synced headlight pitch are used.
		Player rider = cradle.rider();
		Player viewer = rider != null && rider == mc.player ? rider
			: (RemoteClient.piloted(cradle) ? mc.player : null);
		boolean local = viewer != null;
		boolean fpv = local && mc.options.getCameraType().isFirstPerson();
		float yaw = local ? viewer.getViewYRot(tickDelta)
			: Mth.rotLerp(tickDelta, cradle.yBodyRotO, cradle.yBodyRot);
		float pitch = local ? viewer.getViewXRot(tickDelta) : cradle.headlightPitch();
		Vec3 origin = cradle.getPosition(tickDelta);
		float crouchDy = cradle.isCrouched() ? CradleRig.CROUCH_DY : 0f;
		Vec3 eye = fpv ? camPos
			: CradleEntity.rootToWorld(origin, yaw, 0f, 77.17f + crouchDy, -3.125f);
		Vec3 aim = Headlight.aimPoint(level, cradle, eye, yaw, pitch);
		boolean hit = eye.distanceToSqr(aim) < 573.6025; // aim point within 23.95 blocks counts as a hit
		// Lamp positions recorded during this pass, if any.
		double[] saved = LAMPS.get(cradle);
		Vec3[] lamps;
		// Recorded lamps are used only when tagged with this pass; otherwise the mirrored fixed
		// offsets are used.
		if (saved != null && (long) saved[6] == frame) {
			lamps = new Vec3[] { new Vec3(saved[0], saved[1], saved[2]), new Vec3(saved[3], saved[4], saved[5]) };
		} else {
			// Fallback: fixed lamp offsets from the cradle root.
			lamps = new Vec3[] {
				CradleEntity.rootToWorld(origin, yaw, 11.75f, 55.25f + crouchDy, 16.125f),
				CradleEntity.rootToWorld(origin, yaw, -11.75f, 55.25f + crouchDy, 16.125f) };
		}
		// Only the first lamp's block is checked, besides the camera being in water.
		boolean wet = level.getFluidState(BlockPos.containing(lamps[0])).is(FluidTags.WATER)
			|| Minecraft.getInstance().gameRenderer.mainCamera().getFluidInCamera() == FogType.WATER;
		float rain = level.getRainLevel(tickDelta);
		float thunder = level.getThunderLevel(tickDelta);

		// Current shader fog range, so the beam fades out with the world fog.
		float fogS = RenderSystem.getShaderFogStart(), fogE = RenderSystem.getShaderFogEnd();
		float time = cradle.tickCount + tickDelta;
		// Dry strength grows with weather: full rain and thunder give 0.15 + 0.08 + 0.04 = 0.27.
		// Under water it is a fixed 0.34 with a greener, dimmer-red color.
		Env env = new Env(pose, camPos, wet ? 0.34f : 0.15f + 0.08f * rain + 0.04f * thunder,
			wet ? 0.70f : 1.0f, wet ? 0.98f : 0.93f, wet ? 0.92f : 0.78f, wet, fogS, fogE, time);
		for (int i = 0; i < 2; i++) { // one beam per lamp
			Vec3 lamp = lamps[i];

			// The beam runs from the lamp to the aim point; when that is closer than 0.6 blocks it uses the
			// view direction and a length of 0.6 instead.
			Vec3 toAim = aim.subtract(lamp);
			double len = toAim.length();
			// This also avoids dividing by a near-zero length when the aim point sits on the lamp.
			Vec3 dir = len < 0.6 ? Vec3.directionFromRotation(pitch, yaw) : toAim.scale(1.0 / len);
			if (len < 0.6) {
				len = 0.6;
			}
			// dir is a unit vector. A helper axis nearly parallel to dir would give a near-zero
			// cross product, so X replaces Y when dir is close to vertical. uAxis and vAxis then
			// form an orthonormal frame around dir.
			Vec3 uAxis = (Math.abs(dir.y) > 0.95 ? new Vec3(1.0, 0.0, 0.0) : new Vec3(0.0, 1.0, 0.0))
				.cross(dir)
				.normalize();
			Vec3 vAxis = dir.cross(uAxis);
			for (int shellIdx = 0; shellIdx < SHELL_DEG.length; shellIdx++) {
				shell(buf, env, lamp, dir, uAxis, vAxis, len, hit, (float) Math.tan(Math.toRadians(SHELL_DEG[shellIdx])),
					SHELL_K[shellIdx]);
			}
			glow(buf, env, lamp, dir);
			if (wet) {
				motes(buf, env, lamp, dir, uAxis, vAxis, len, hit, i);
			}
		}
	}

	private record Env(Matrix4f pose, Vec3 camPos, float strength, float red, float green, float blue,
					   boolean wet, float fogS, float fogE, float time) {
	}

	/** Axial profile all primitives share: rises from the lamp, thins with distance, and fades towards the
	 * end (less steeply when the beam hits something). */
	private static float axial(Env env, double along, double t, boolean hit) {
		float rise = smooth(0.0, 1.1, along);
		float spread = (float) (1.0 / (1.0 + (env.wet() ? 0.16 : 0.10) * along));
		float end = hit ? (float) (1.0 - 0.45 * t * t)
			: (float) ((1.0 - t) * (1.0 - t));
		return rise * spread * end;
	}

	/** View-distance shaping: fades near the camera and with the fog range. */
	private static float view(Env env, double dist) {
		float near = smooth(0.8, 4.0, dist); // no glare right at the eye
		float fog = env.fogE() > env.fogS() ? 1f - smooth(env.fogS(), env.fogE(), dist) : 1f;
		return near * fog;
	}

	/**
	 * One cone shell of quads whose radius grows linearly from the lamp ({@code BASE_RADIUS + s * tan}).
	 * Faces seen edge-on are brightest.
	 */
	private static void shell(BufferBuilder buf, Env env, Vec3 lamp, Vec3 dir, Vec3 uAxis, Vec3 vAxis,
							  double len, boolean hit, float tan, float kShell) {
		// Each shell is RINGS * SEGMENTS = 240 quads, so a cradle emits 2 lamps * 3 shells * 240 =
		// 1440 shell quads. t0 and t1 are fractions of the beam length.
		for (int i = 0; i < RINGS; i++) {
			double t0 = i / (double) RINGS;
			double t1 = (i + 1) / (double) RINGS;
			for (int j = 0; j < SEGMENTS; j++) {
				double p0 = j * Math.PI * 2.0 / SEGMENTS;
				double p1 = (j + 1) * Math.PI * 2.0 / SEGMENTS;
				sv(buf, env, lamp, dir, uAxis, vAxis, len, hit, tan, kShell, t0, p0);
				sv(buf, env, lamp, dir, uAxis, vAxis, len, hit, tan, kShell, t0, p1);
				sv(buf, env, lamp, dir, uAxis, vAxis, len, hit, tan, kShell, t1, p1);
				sv(buf, env, lamp, dir, uAxis, vAxis, len, hit, tan, kShell, t1, p0);
			}
		}
	}

	private static void sv(BufferBuilder buf, Env env, Vec3 lamp, Vec3 dir, Vec3 uAxis, Vec3 vAxis,
						   double len, boolean hit, float tan, float kShell, double t, double ph) {
		double along = t * len;
		double rad = BASE_RADIUS + along * tan; // cone radius at this depth
		double cosP = Math.cos(ph);
		double sinP = Math.sin(ph);
		double nx = uAxis.x * cosP + vAxis.x * sinP; // outward radial direction
		double ny = uAxis.y * cosP + vAxis.y * sinP;
		double nz = uAxis.z * cosP + vAxis.z * sinP;
		// Positions are camera-relative, so pose must be the matching camera-relative view matrix.
		double x = lamp.x + dir.x * along + nx * rad - env.camPos().x;
		double y = lamp.y + dir.y * along + ny * rad - env.camPos().y;
		double z = lamp.z + dir.z * along + nz * rad - env.camPos().z;
		double d = Math.sqrt(x * x + y * y + z * z);
		// dot is the absolute cosine between the view ray and the radial direction: 1 where the
		// ray meets the surface head-on and 0 at the silhouette. The guard avoids dividing by zero
		// at the eye.
		double dot = d < 1e-4 ? 0.0 : Math.abs((x * nx + y * ny + z * nz) / d);
		float a = kShell * env.strength() * axial(env, along, t, hit)
			* (float) Math.pow(dot, 1.4)
			* view(env, d);
		buf.addVertex(env.pose(), (float) x, (float) y, (float) z)
			.setColor(env.red(), env.green(), env.blue(), Mth.clamp(a, 0f, 1f));
	}

	/** Additive camera-facing disc at the lamp, brightest when seen from the front. */
	private static void glow(BufferBuilder buf, Env env, Vec3 lamp, Vec3 dir) {
		// The disc is centered 0.04 ahead of the lamp and skipped when closer than 0.05 to the
		// camera.
		Vec3 c = lamp.add(dir.scale(0.04)).subtract(env.camPos());
		double d = c.length();
		if (d < 0.05) {
			return;
		}
		Vec3 to = c.scale(-1.0 / d);
		double front = Math.max(0.0, to.dot(dir));
		// Facing the lamp head-on gives 0.85, and from the side or behind it drops to 0.85 * 0.25
		// = 0.2125, both before the distance and fog fades.
		float a0 = (float) (0.85 * (0.25 + 0.75 * front * front)) * smooth(0.4, 1.6, d)
			* (env.fogE() > env.fogS() ? 1f - smooth(env.fogS(), env.fogE(), d) : 1f);
		if (a0 < 0.005f) {
			return;
		}
		Vec3 f = c.scale(1.0 / d);
		Vec3 r = (Math.abs(f.y) > 0.95 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0)).cross(f).normalize();
		Vec3 up = f.cross(r);
		final double rad = 0.30;
		int n = 12;
		// Each of the 12 wedges is a quad with the center repeated (center, rim, rim, center), so
		// it draws as a triangle. Alpha runs from a0 at the center to 0 at the rim.
		for (int k = 0; k < n; k++) {
			double p0 = k * Math.PI * 2.0 / n;
			double p1 = (k + 1) * Math.PI * 2.0 / n;
			put(buf, env, c, a0);
			put(buf, env, c.add(r.scale(Math.cos(p0) * rad)).add(up.scale(Math.sin(p0) * rad)), 0f);
			put(buf, env, c.add(r.scale(Math.cos(p1) * rad)).add(up.scale(Math.sin(p1) * rad)), 0f);
			put(buf, env, c, a0);
		}
	}

	private static void put(BufferBuilder buf, Env env, Vec3 p, float a) {
		buf.addVertex(env.pose(), (float) p.x, (float) p.y, (float) p.z)
			.setColor(1.0f, 0.97f, 0.88f, Mth.clamp(a, 0f, 1f));
	}

	/**
	 * Suspended particles in water: motes inside the widest shell drift along the beam axis towards the aim
	 * point, with a slow swirl, a lateral wobble and a flicker.
	 */
	private static void motes(BufferBuilder buf, Env env, Vec3 lamp, Vec3 dir, Vec3 uAxis, Vec3 vAxis,
							  double len, boolean hit, int side) {
		double tan = Math.tan(Math.toRadians(SHELL_DEG[SHELL_DEG.length - 1])); // widest shell bounds the motes
		for (int j = 0; j < MOTE_COUNT; j++) {
			// Deterministic per mote index and lamp, so each mote keeps the same random values
			// from frame to frame.
			int h = j * 73856093 ^ side * 19349663 ^ 0x5bd1e995;
			double r1 = frac(Math.sin(h * 12.9898) * 43758.5453), r2 = frac(Math.sin(h * 78.233) * 12543.123),
				r3 = frac(Math.sin(h * 37.719) * 24634.634);
			// t advances with time and wraps, so motes stream from the lamp to the end and
			// restart. The speed is 0.00075 to 0.00225 beam lengths per tick, about 444 to 1333
			// ticks per crossing.
			double t = frac(0.04 + r1 + env.time() * 0.0015 * (0.5 + r2));
			if (t < 0.03) {
				continue; // skip motes right at the lamp
			}
			double along = t * len;
			// The square root spreads motes evenly over the cross-section's area, out to 0.85 of
			// the cone radius.
			double rf = Math.sqrt(r3) * 0.85; // radial fraction of the cone at this depth
			double ph = r2 * Math.PI * 2.0 + env.time() * 0.004 * (r1 - 0.5); // slow swirl
			double rad = (BASE_RADIUS + along * tan) * rf;
			double wob = 0.05 * Math.sin(env.time() * 0.05 + j); // lateral wobble
			Vec3 p = lamp.add(dir.scale(along)).add(uAxis.scale(Math.cos(ph) * rad + wob)).add(vAxis.scale(Math.sin(ph) * rad)).subtract(env.camPos());
			double d = p.length();
			// The (1 - rf * rf) factor dims motes towards the rim.
			float a = 0.90f * axial(env, along, t, hit)
				* (float) (1.0 - rf * rf)
				* view(env, d)
				* (0.4f + 0.6f * (float) frac(r1 * 7.0 + env.time() * 0.02)); // flicker
			// d < 0.05 also guards the division by d below.
			if (a < 0.01f || d < 0.05) {
				continue;
			}
			Vec3 f = p.scale(1.0 / d);
			Vec3 r = (Math.abs(f.y) > 0.95 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0)).cross(f).normalize();
			Vec3 up = f.cross(r);
			// Half-size of the camera-facing mote quad.
			double q = (0.022 + 0.018 * r2);
			// q ranges from 0.022 to 0.040.
			mote(buf, env, p.add(r.scale(-q)).add(up.scale(-q)), a);
			mote(buf, env, p.add(r.scale(q)).add(up.scale(-q)), a);
			mote(buf, env, p.add(r.scale(q)).add(up.scale(q)), a);
			mote(buf, env, p.add(r.scale(-q)).add(up.scale(q)), a);
		}
	}

	private static void mote(BufferBuilder buf, Env env, Vec3 p, float a) {
		buf.addVertex(env.pose(), (float) p.x, (float) p.y, (float) p.z)
			.setColor(0.85f, 1.0f, 0.96f, Mth.clamp(a, 0f, 1f));
	}

	private static double frac(double x) {
		return x - Math.floor(x);
	}

	/** GLSL-style smoothstep. */
	private static float smooth(double e0, double e1, double x) {
		// Needs e0 != e1. view() and glow() pass the fog range only when its end exceeds its
		// start.
		double t = Mth.clamp((x - e0) / (e1 - e0), 0.0, 1.0);
		return (float) (t * t * (3.0 - 2.0 * t));
	}
}
