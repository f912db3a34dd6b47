package technologies.next.bots.client;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Client-side melee pose helpers: keyframed swing tables, grip and hilt
 * transforms, the pod follow, and the shield arm deploy.
 */
final class CradleMelee {

	/**
	 * Column indices into keyframe rows. CRADLE rows have 11 columns; VANGUARD rows add the roll
	 * at index 11 (VG_COLS = 12).
	 */
	static final int T = 0, PHI = 1, ELB = 2, ABD = 3, LEAD = 4, TWIST = 5,
			LEAN = 6, SINK = 7, CPHI = 8, CELB = 9, CABD = 10,
			COLS = 11, ROLL = COLS, VG_COLS = 12;
	static final float ROLL_CUT = -90f;
	static final float LEAD_REACH = 0.6f;

	/** Cradle swing keyframes. */
	static final float[][] CRADLE = {
			//   t   phi   elb   abd   lead  twist lean  sink  c_phi c_elb c_abd
			{ 0,   10,   19,     9,   0,     0,    0,    0,    0,    0,    0  }, // rest
			{ 4,  158,   88,    -26,   0,    15,   -7,   -0.4f, 8,    10,   0  }, // wind-up
			{ 6,   86,    8,    -26,   0.8f,-10,    6,    1.2f,-12,   20,    5  }, // strike
			{ 8,   26,    4,    -32,   1.0f,-16,   10,    1.6f,-18,   24,    7  }, // follow-through
			{ 12,  10,   19,     9,   0,     0,    0,    0,    0,    0,    0  }, // settle
	};
	/** Vanguard swing keyframes; the last column is the roll. */
	static final float[][] VANGUARD = {
			{ 0,   28,   25,    -9,   0,     0,    0,    0,    0,    0,    0  , 0},
			{ 7,  168,   78,    48,   0,   -26,   -9,   -0.8f, 10,   12,   0,  -90},
			{ 10,  78,    8,    48,   0.9f, 12,    9,    2.2f,-14,   20,  -5,  -90},
			{ 14,   8,   44,    52,   1.0f,  26,   14,    2.8f,-22,   26,  -7,  -90},
			{ 20,  28,   25,    -9,   0,     0,    0,    0,    0,    0,    0  , 0},
	};
	/** Fraction of the upper arm's rotation the pod follows. */
	static final float POD_FOLLOW = 0.6f;

	// ── Hand drive ────────────────────────────────────────────────────────────
	static final float GRIP_DEV = 55f;
	/**
	 * Roll angles passed to gripHand.
	 */
	static final float KNIFE_ROLL = 0f;
	static final float VG_ROLL = 90f;
	/** Hilt offset in hand space. */
	static final float HILT_X = 0f, HILT_Y = -6.2F, HILT_Z = 2.7F;
	/**
	 * hilt negates these, so the hilt slides +4.0 or +4.5 along the grip Y axis.
	 */
	static final float KNIFE_GRIP_Y = -4.0F, VG_GRIP_Y = -4.5F;
	/** Fist curl values for one hand's 16-value block. */
	static final float[] FIST = {
			78f, 90f, 58f, 84f, 92f, 62f, 88f, 96f, 62f, 4f, 34f, 78f,
			24f, 30f, 20f, 0f};

	/**
	 * Shared scratch that hilt overwrites on every call.
	 */
	private static final Matrix4f HR = new Matrix4f();

	/** Write the fist curl into the given side's hand block. */
	static void fist(float[] pose, int side) {
		// The pose here is 29 joints of 7 floats (203), then two 16-float hand blocks ending at
		// 235.
		System.arraycopy(FIST, 0, pose, 203 + side * 16, 16);
	}

	/**
	 * sg acts as a side sign; hilt's ±sg basis entries only form a rotation for +1 or -1.
	 */
	static void gripHand(Matrix4f hand, float sg, float roll) {
		// Roll about the hand's Y axis, then tilt by the grip deviation.
		hand.rotateY((float) Math.toRadians(roll))
				.rotateZ((float) Math.toRadians(-sg * GRIP_DEV));
	}

	/** Hilt frame: the hand offset, the knife or vanguard grip basis, then the
	 * grip slide along Y. */
	static void hilt(Matrix4f hand, float sg, boolean knife, Matrix4f out) {
		if (knife) {
			HR.set( 0, -1,  0f, 0f,
				   -sg,  0,  0f, 0f,
					0,   0, -sg, 0f,
					0,   0,  0f, 1f);
		} else {
			HR.set( 0,  0, -sg, 0f,
				   -sg, 0,  0f, 0f,
					0,  1,  0f, 0f,
					0,  0,  0f, 1f);
		}
		// Order matters: offset to the hilt in hand space, reorient, then slide along the new Y.
		out.set(hand).translate(HILT_X, HILT_Y, HILT_Z)
				.mul(HR).translate(0, -(knife ? KNIFE_GRIP_Y : VG_GRIP_Y), 0);
	}

	private CradleMelee() {}

	// ── Vanguard's locked pod ─────────────────────────────────────────────────

	private static final Quaternionf VG_REST_R = new Quaternionf()
			.rotateZ((float) Math.toRadians(VANGUARD[0][3]))
			.rotateX(-(float) Math.toRadians(VANGUARD[0][1]));
	private static final Quaternionf VG_REST_L = new Quaternionf();
	private static final Quaternionf PQ = new Quaternionf(), PD = new Quaternionf(),
			PR = new Quaternionf(), PA = new Quaternionf();
	private static final Vector3f PV = new Vector3f(), PW = new Vector3f();

	/** Composed rotation of joints slide+1 and slide+2. */
	static Quaternionf upperArm(float[] pose, int slide, Quaternionf out) {
		// This pose layout is 7 floats per joint: quaternion xyzw, then translation xyz.
		int a = (slide + 1) * 7, b = (slide + 2) * 7;
		return out.set(pose[a], pose[a + 1], pose[a + 2], pose[a + 3])
				.mul(PQ.set(pose[b], pose[b + 1], pose[b + 2], pose[b + 3]));
	}

	/** Rotate joint {@code slide} by fraction {@code f} of the upper arm's
	 * rotation away from {@code rest}, keeping joint slide+1 in place and
	 * undoing the rotation in its local frame. */
	static void podFollow(float[] pose, int slide, Quaternionf rest, float f) {
		// d is the upper arm's rotation relative to rest (current × rest⁻¹).
		Quaternionf d = upperArm(pose, slide, PD).mul(PR.set(rest).conjugate());
		// Takes fraction f of that rotation; 0.6 turns the pod 60% of the angle.
		Quaternionf r = PA.identity().slerp(d, f);
		// |w| near 1 means a near-zero angle for either quaternion sign, so nothing is changed.
		if (1f - Math.abs(r.w) < 1e-6f) return;
		int s = slide * 7, a = (slide + 1) * 7;
		// Offset that keeps the child joint's position fixed.
		Vector3f t3 = PV.set(pose[a + 4], pose[a + 5], pose[a + 6]);
		Vector3f off = r.transform(PW.set(t3));
		// off = t − r·t, so rotating the pod leaves the child's position unchanged.
		off.set(t3.x - off.x, t3.y - off.y, t3.z - off.z);
		Quaternionf r2 = PQ.set(pose[s], pose[s + 1], pose[s + 2], pose[s + 3]);
		r2.transform(off);
		pose[s + 4] += off.x; pose[s + 5] += off.y; pose[s + 6] += off.z;
		r2.mul(r).normalize();
		pose[s] = r2.x; pose[s + 1] = r2.y; pose[s + 2] = r2.z; pose[s + 3] = r2.w;
		// Pre-multiplying the child by r⁻¹ keeps its combined rotation as before.
		Quaternionf r3 = PR.set(r).conjugate()
				.mul(PD.set(pose[a], pose[a + 1], pose[a + 2], pose[a + 3]))
				.normalize();
		pose[a] = r3.x; pose[a + 1] = r3.y; pose[a + 2] = r3.z; pose[a + 3] = r3.w;
	}

	// ── Shield ────────────────────────────────────────────────────────────────

	private static final float[] SP = new float[235];
	private static final float[] VM = new float[VG_COLS];

	/** Shield deploy arm pose and viewmodel offsets. */
	static final float SH_AB = 98f, SH_PHI = 134f, SH_ELB = 42f, SH_LEAD = 1.6666666F;
	static final float SH_TWIST = -10f, SH_LEAN = 3f, SH_FP_DROP = 4f;
	static final float SH_DEPLOY_X = -12f, SH_DEPLOY_Y = -4f;

	/** Blend joints slide..slide+3 toward a target arm pose by {@code w}. */
	static void arm(float[] pose, int slide, float ab, float phi, float elb, float lead, float w) {
		float[] sp = SP;
		// Works on a copy so untouched joints match pose and only the arm chain is blended.
		System.arraycopy(pose, 0, sp, 0, 235);
		// Lead pushes the slide joint along z by 4.8 per unit; SH_LEAD gives 8.0.
		sp[slide * 7 + 6] = 4.8f * lead;
		// Quaternion half-angles: abduction about +Z, shoulder and elbow about -X.
		float a = (float) Math.toRadians(ab) * 0.5f;
		setRot(sp, slide + 1, 0, 0, (float) Math.sin(a), (float) Math.cos(a));
		float hp = (float) Math.toRadians(phi) * 0.5f;
		setRot(sp, slide + 2, -(float) Math.sin(hp), 0, 0, (float) Math.cos(hp));
		float he = (float) Math.toRadians(elb) * 0.5f;
		setRot(sp, slide + 3, -(float) Math.sin(he), 0, 0, (float) Math.cos(he));
		CradleAnim.mixJoints(pose, sp, w, slide, slide + 4, pose);
	}

	/** Counter-rotate the arm chain by the row's c_abd/c_phi/c_elb columns. */
	static void counter(float[] pose, int slide, float[] v, float w) {
		addRot(pose, slide + 1, 2, v[CABD] * w);
		addRot(pose, slide + 2, 0, -v[CPHI] * w);
		addRot(pose, slide + 3, 0, -v[CELB] * w);
	}

	/** Apply a small LOCAL-axis rotation (0=x 1=y 2=z) after the joint. */
	static void addRot(float[] p, int j, int axis, float deg) {
		float h = (float) Math.toRadians(deg) * 0.5f;
		float s = (float) Math.sin(h), c = (float) Math.cos(h);
		float dx = axis == 0 ? s : 0f, dy = axis == 1 ? s : 0f, dz = axis == 2 ? s : 0f;
		int i = j * 7; float qx = p[i], qy = p[i+1], qz = p[i+2], qw = p[i+3];
		p[i]   = c*qx + dx*qw + dy*qz - dz*qy;
		p[i+1] = c*qy - dx*qz + dy*qw + dz*qx;
		p[i+2] = c*qz + dx*qy - dy*qx + dz*qw;
		p[i+3] = c*qw - dx*qx - dy*qy - dz*qz;
	}

	private static void setRot(float[] p, int s, float x, float y, float z, float w) {
		int i = s * 7; p[i] = x; p[i + 1] = y; p[i + 2] = z; p[i + 3] = w;
	}

	/** Viewmodel shield offsets into {@code out[0..1]}. */
	static void shieldDeploy(int kind, float sh, float[] out) {
		// Kind 0 has no offset, kind 1 offsets X and Y, and any other kind offsets only Y; sh =
		// 0.5 with kind 1 gives (-6, -2).
		out[0] = kind == 1 ? -12f * sh : 0f;
		out[1] = kind != 0 ? -4f * sh : 0f;
	}

	/**
	 * Apply the vanguard swing at time {@code t} and the shield deploy
	 * {@code sh}; writes the viewmodel offsets into {@code out[0..1]}.
	 */
	static void vanguard(float[] pose, float t, float sh, float fp, float[] out) {
		// Cleared first because the shield terms below are added on top.
		out[0] = 0f; out[1] = 0f;
		// Rest rotation of the left upper arm, read before the clip is applied.
		upperArm(pose, 2, VG_REST_L);
		// The swing lasts until the last keyframe time (20). After it, row 0 is evaluated, which
		// holds the rest pose.
		boolean swing = t < 20f;
		float[] m = VM;
		eval(VANGUARD, swing ? t : 0f, m);
		if (swing) {
			// Counter-rotation, offsets and sink scaled by the swing's fade in/out.
			float w = Math.min(1f, Math.min(t / 1.5f, (20f - t) / 2f));
			counter(pose, 2, m, w);
			out[0] = m[5] * w;
			out[1] = m[6] * w;
			// Sinks the body by lowering joint 1's Y translation.
			pose[12] -= m[7] * w;
		}
		arm(pose, 7, m[ABD], m[PHI], m[ELB], m[LEAD], 1f);
		// The roll column is interpolated like the others, so it blends in and out between
		// keyframes.
		if (m[11] != 0f) addRot(pose, 11, 1, m[11]);
		if (sh > 0.001f) {
			arm(pose, 2, SH_AB, SH_PHI, SH_ELB, SH_LEAD, sh);
			pose[19] -= SH_FP_DROP * fp * sh;
			float k = sh * (1f - fp);
			out[0] += SH_TWIST * k;
			out[1] += SH_LEAN * k;
		}
		// Pods follow last so they track the final arm after both the swing and the shield.
		podFollow(pose, 7, VG_REST_R, POD_FOLLOW);
		podFollow(pose, 2, VG_REST_L, POD_FOLLOW);
	}

	// ── Timeline sampling ─────────────────────────────────────────────────────

	/** Segment easing by index: smoothstep, ease-in, ease-out, then a
	 * smoothstep over an ease-out curve. */
	static float ease(int stage, float u) {
		// The stage is the segment index; segments from 3 on use the default curve.
		switch (stage) {
			case 0 -> { return u * u * (3f - 2f * u); }
			case 1 -> { return u * u; }
			case 2 -> { return 1f - (1f - u) * (1f - u); }
			default -> { float v = 1f - (float) Math.pow(1f - u, 1.7); return v * v * (3f - 2f * v); }
		}
	}

	/** Evaluate a keyframe table at time t into out[p] (timeline, no loop). */
	static void eval(float[][] tab, float t, float[] out) {
		int n = tab.length; int k = 0; float e = 0f;
		// Needs at least two rows with ascending times. Past the end, the last row is held; at or
		// before the start, row 0 is used.
		if (t >= tab[n - 1][0]) { k = n - 2; e = 1f; }
		else if (t > tab[0][0]) {
			while (t >= tab[k + 1][0]) k++;
			e = ease(k, (t - tab[k][0]) / (tab[k + 1][0] - tab[k][0]));
		}
		for (int c = 0; c < tab[k].length; c++) out[c] = tab[k][c] + (tab[k + 1][c] - tab[k][c]) * e;
		// Replaces the interpolated time column with the exact query time.
		out[T] = t;
	}
}
