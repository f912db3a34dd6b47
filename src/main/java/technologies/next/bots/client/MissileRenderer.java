package technologies.next.bots.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

import org.joml.Vector3f;

import technologies.next.bots.MissileEntity;

/**
 * Renders the missile as a set of textured boxes in 1/16-block units, shaded per face against a fixed
 * light direction, plus an exhaust plume once it has flown far enough.
 */
public class MissileRenderer extends LegacyEntityRenderer<MissileEntity> {
	private static final Identifier TEX = Identifier.fromNamespaceAndPath("vectorbots", "textures/block/battery_machine.png");
	/**
	 * The sheet is split into 15 rows, and tile row t starts at v = t / 15.
	 */
	private static final int SHEET_N = 15;
	private static final int TILE_TEX = 16;
	/**
	 * Box coordinates are in pixels; one pixel is 1/16 block.
	 */
	private static final float RIG = 1.0F / 16.0F;
	/**
	 * The nose box ends at x = 8, so translating by -8 puts the nose tip on the entity origin.
	 */
	private static final float NOSE_X = 8.0F;

	// Fixed light direction (unit vector) used for per-face shading.
	private static final float[] LIGHT = {-0.2006F, 0.8026F, -0.5618F};
	/**
	 * With a unit normal and a unit LIGHT, the dot product lies in [-1, 1]. That gives l in [0.34,
	 * 0.96], or [0.495, 0.805] with LUM_AMP_PACK, so the clamp does not bite with these constants.
	 */
	private static final float LUM_MID = 0.65F, LUM_AMP = 0.31F;
	// Smaller shading spread used while a shader pack is in use.
	private static final float LUM_AMP_PACK = 0.155F;

	// Tile rows in the texture sheet.
	private static final int T_GMDARK = 1, T_GM = 2, T_REDOR = 7, T_STENCIL = 9;

	// Body boxes: {x0, y0, z0, x1, y1, z1, tile row}.
	private static final float[][] BODY = {
		{-6, -2, -2,      4, 2, 2,      2},  // body
		{ 4, -1, -1,      8, 1, 1,      1},  // nose section
		{ 1, -3, -3,      2, 3, 3,      7},  // ring
		{-6,  2, -1,     -3, 5, 1,      1},  // fin +y
		{-6, -5, -1,     -3,-2, 1,      1},  // fin -y
		{-6, -1,  2,     -3, 1, 5,      1},  // fin +z
		{-6, -1, -5,     -3, 1,-2,      1},  // fin -z
		{-2, -1, -3,      1, 2,-2,      9},  // stencil plate
	};

	/**
	 * The row order must match the face index that box passes: 0 +y, 1 -y, 2 -z, 3 +z, 4 -x, 5 +x.
	 */
	private static final float[][] FACE_N = {
		{0, 1, 0}, {0,-1, 0}, {0, 0,-1},
		{0, 0, 1}, {-1,0, 0}, { 1, 0, 0},
	};

	public MissileRenderer(EntityRendererProvider.Context ctx) {
		super(ctx);
		this.shadowRadius = 0.22F;
	}

	@Override public Identifier getTextureLocation(MissileEntity entity) { return TEX; }

	// Scratch buffers for the per-face lighting.
	private static final Vector3f NORMAL = new Vector3f();
	/**
	 * Static and shared by all instances. The loop fills it just before each box call, and face
	 * reads it from there.
	 */
	private static final float[] LUM = new float[6];

	@Override public void render(MissileEntity entity, float entityYaw, float partialTicks,
			PoseStack pose, MultiBufferSource buffers, int light) {
		final float ampFinal = ShaderPackProbe.shaderPackInUse() ? LUM_AMP_PACK : LUM_AMP;
		pose.pushPose();
		// Rotate to the interpolated yaw and pitch, then switch to 1/16-block units.
		pose.rotate(Axis.YP.rotationDegrees(Mth.lerp(partialTicks, entity.yRotO, entity.getYRot()) - 90.0F));
		pose.rotate(Axis.ZP.rotationDegrees(Mth.lerp(partialTicks, entity.xRotO, entity.getXRot())));
		pose.scale(RIG, RIG, RIG);
		pose.translate(-NOSE_X, 0.0F, 0.0F);   // nose at the entity origin
		// Example: 0.25 blocks flown is 4 pixels.
		float flownTx = entity.flownAt(partialTicks) / RIG;   // distance flown, in 1/16-block units
		// This is how much of the missile is still behind the starting point. Example: after 16
		// pixels flown it is 8 - 16 = -8.
		float inTube = NOSE_X - flownTx;
        var mc = buffers.getBuffer(RenderTypes.entityCutout(TEX));
		var pe = pose.last(); var m = pe.pose(); var mn = pe.normal();
		for (float[] p : BODY) {
			// Shade each face by its transformed normal against LIGHT, clamped to [0, 1].
			for (int f = 0; f < 6; f++) {
				float[] fn = FACE_N[f];
				NORMAL.set(fn[0], fn[1], fn[2]);
				// Normalizing restores unit length after the normal matrix, keeping the dot
				// product in [-1, 1].
				mn.transform(NORMAL).normalize();
				float l = LUM_MID + ampFinal * (NORMAL.x * LIGHT[0] + NORMAL.y * LIGHT[1] + NORMAL.z * LIGHT[2]);
				LUM[f] = l < 0 ? 0 : (l > 1 ? 1 : l);
			}
			box(mc, pe, p, light);
		}

		// Exhaust plume behind the tail, growing with the distance flown and ending no further than x = -12.
		VertexConsumer bar = buffers.getBuffer(RenderTypes.debugQuads());
		// Examples: flown 10 gives endX -2, so no plume is drawn. Flown 16 gives a plume from -6
		// to -8. Flown 30 gives -22, clamped to -12.
		float endX = Math.max(-12f, inTube);
		if (endX < -6f) {
			float r = 1.0f, g = 0.8f, b = 0.42f;
			Geom.bar(bar, m, -6f, 0f, endX, 0f, 1.4f, r, g, b, 0.62f);
		}
		pose.popPose();
	}

	private static void box(VertexConsumer mc, PoseStack.Pose pose, float[] p, int light) {
		float x0 = p[0], y0 = p[1], z0 = p[2], x1 = p[3], y1 = p[4], z1 = p[5];
		int t = (int)p[6];
		face(mc, pose, t, light, 0, x0,y1,z0, x0,y1,z1, x1,y1,z1, x1,y1,z0); // top    +y
		face(mc, pose, t, light, 1, x0,y0,z0, x1,y0,z0, x1,y0,z1, x0,y0,z1); // bottom -y
		face(mc, pose, t, light, 2, x0,y0,z0, x0,y1,z0, x1,y1,z0, x1,y0,z0); // -z
		face(mc, pose, t, light, 3, x0,y0,z1, x1,y0,z1, x1,y1,z1, x0,y1,z1); // +z
		face(mc, pose, t, light, 4, x0,y0,z0, x0,y0,z1, x0,y1,z1, x0,y1,z0); // -x
		face(mc, pose, t, light, 5, x1,y0,z0, x1,y1,z0, x1,y1,z1, x1,y0,z1); // +x
	}

	private static void face(VertexConsumer mc, PoseStack.Pose pose, int tile, int light, int f,
			float ax,float ay,float az, float bx,float by,float bz,
			float cx,float cy,float cz, float dx,float dy,float dz) {
		var m = pose.pose();
		float l = LUM[f];
		// wu is the length of edge a→b and hv the length of edge a→d; they map to u and v.
		float wu = len(bx-ax, by-ay, bz-az), hv = len(dx-ax, dy-ay, dz-az);
		float u0 = 0f, u1 = Math.min(wu, 16f) / 16f;
		// Each span is capped at one 16-pixel tile. Example: the body's 10-pixel top face gives u1
		// = 0.625, and its 4-pixel depth on tile row 2 gives v from 2/15 to 2.25/15.
		float v0 = tile / (float) SHEET_N, v1 = (tile + Math.min(hv, 16f) / 16f) / (float) SHEET_N;
		float nx = FACE_N[f][0], ny = FACE_N[f][1], nz = FACE_N[f][2];
		// The vertex order a, b, c, d matches the UVs (u0,v0), (u1,v0), (u1,v1), (u0,v1), so the
		// corners passed by box must keep this winding.
		mc.addVertex(m, ax, ay, az).setColor(l, l, l, 1f).setUv(u0, v0).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(pose, nx, ny, nz);
		mc.addVertex(m, bx, by, bz).setColor(l, l, l, 1f).setUv(u1, v0).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(pose, nx, ny, nz);
		mc.addVertex(m, cx, cy, cz).setColor(l, l, l, 1f).setUv(u1, v1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(pose, nx, ny, nz);
		mc.addVertex(m, dx, dy, dz).setColor(l, l, l, 1f).setUv(u0, v1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(pose, nx, ny, nz);
	}

	private static float len(float x, float y, float z) { return (float) Math.sqrt(x * x + y * y + z * z); }
}
