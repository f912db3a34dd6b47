package technologies.next.bots.client;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

/**
 * Pose math for the cradle: sampling and blending of the decoded clip data and forward kinematics of the
 * skeleton. Every pose is a group of {@value #STRIDE} floats: {@value #JOINTS} joints of 7 floats each
 * ({@code quat.xyzw, pos.xyz}) followed by a 32-float finger tail (16 per hand) starting at
 * {@value #FINGER_OFFSET}.
 */
final class CradleAnim {
	static final int JOINTS = 29; // joints per pose
	static final int STRIDE = JOINTS * 7 + 32; // floats per pose: joint slots plus the finger tail
	/**
	 * Equals JOINTS * 7 = 203, so the finger tail spans slots 203..234 and STRIDE is 235.
	 */
	static final int FINGER_OFFSET = 203; // first finger slot of a pose

	// ---------- runtime-sampled clip buffers ----------
	private static final float[] SAMPLES;

	private CradleAnim() {}

	static {
		// Fixed-point samples: quaternion slots are scaled by 32767, translation slots by 128 and the finger
		// tail by 64.
		short[] raw = CradleAnimData.RAW;
		SAMPLES = new float[raw.length];
		for (int i = 0; i < raw.length; i++) {
			// Slot within its pose. This assumes the data starts on a pose boundary and holds
			// whole poses.
			int slot = i % STRIDE;
			// For slot 5, 5 % 7 = 5 is a translation slot, so raw 256 becomes 2.0. In a short,
			// quaternion parts span about ±1, translations about ±256 and finger angles about ±512
			// degrees.
			float div = slot >= FINGER_OFFSET ? 64f : (slot % 7 < 4 ? 32767f : 128f);
			SAMPLES[i] = raw[i] / div;
		}
	}

	/** Scratch pose buffers. */
	static final class Buf {
		final float[] poseA = new float[STRIDE], poseB = new float[STRIDE], poseC = new float[STRIDE];
		final float[] poseD = new float[STRIDE], poseE = new float[STRIDE], poseF = new float[STRIDE];
		final float[] poseG = new float[STRIDE];
	}

	// ---------- pose sampling ----------

	/** Blends two poses: quaternions along the shortest arc with renormalization, translations and finger
	 * slots linearly. */
	static void mix(float[] a, int aOff, float[] b, int bOff, float t, float[] out) {
		// out is always written from index 0. It may be the same array as a or b at offset 0,
		// because every slot is read into locals before it is written.
		float u = 1f - t;
		for (int j = 0; j < JOINTS; j++) {
			int i = j * 7;
			float ax = a[aOff + i], ay = a[aOff + i + 1], az = a[aOff + i + 2], aw = a[aOff + i + 3];
			float bx = b[bOff + i], by = b[bOff + i + 1], bz = b[bOff + i + 2], bw = b[bOff + i + 3];
			// q and -q are the same rotation, so negating b's weight on a negative dot product
			// keeps the blend on the shorter arc. The result is a normalized lerp, not a
			// constant-speed slerp.
			float sg = (ax * bx + ay * by + az * bz + aw * bw) < 0f ? -t : t;
			float x = ax * u + bx * sg, y = ay * u + by * sg, z = az * u + bz * sg, w = aw * u + bw * sg;
			float inv = (float) (1.0 / Math.sqrt(x * x + y * y + z * z + w * w));
			float px = a[aOff + i + 4] * u + b[bOff + i + 4] * t;
			float py = a[aOff + i + 5] * u + b[bOff + i + 5] * t;
			float pz = a[aOff + i + 6] * u + b[bOff + i + 6] * t;
			out[i] = x * inv;
			out[i + 1] = y * inv;
			out[i + 2] = z * inv;
			out[i + 3] = w * inv;
			out[i + 4] = px;
			out[i + 5] = py;
			out[i + 6] = pz;
		}
		for (int j = FINGER_OFFSET; j < STRIDE; j++) {
			out[j] = a[aOff + j] * u + b[bOff + j] * t;
		} // finger slots blend linearly
	}

	/** Mix between two self-contained poses (see {@link #mix(float[], int, float[], int, float, float[])}). */
	static void mix(float[] a, float[] b, float t, float[] out) {
		mix(a, 0, b, 0, t, out);
	}

	/** Copies a single sample straight out. */
	static void get(int sample, float[] out) {
		System.arraycopy(SAMPLES, sample * STRIDE, out, 0, STRIDE);
	}

	/** Continuous position along a cyclic clip: phase{@code in [0,1)} over {@code n} samples. */
	static void cyc(int off, int n, double phase, float[] out) {
		// Wraps any phase, negative included, into [0, n). Phase 1.25 with n = 8 gives x = 2.0.
		double x = (phase - Math.floor(phase)) * n;
		int i0 = (int) Math.floor(x);
		// A tiny negative phase can round phase - floor(phase) up to exactly 1.0, which would give
		// i0 = n.
		if (i0 >= n) {
			i0 = n - 1;
		}
		int i1 = (i0 + 1) % n; // the last sample blends back into the first
		mix(SAMPLES, (off + i0) * STRIDE, SAMPLES, (off + i1) * STRIDE, (float) (x - i0), out);
	}

	/** Samples a one-shot clip at time {@code t}, clamped to its first and last sample. */
	static void seq(int off, int n, float t, float[] out) {
		// Needs n >= 2. Capping i0 at n - 2 lets t = n - 1 land on the last sample with weight 1:
		// n = 5, t = 4 gives i0 = 3 and weight 1.
		float x = Math.max(0f, Math.min(n - 1, t));
		int i0 = Math.min(n - 2, (int) Math.floor(x));
		mix(SAMPLES, (off + i0) * STRIDE, SAMPLES, (off + i0 + 1) * STRIDE, x - i0, out);
	}

	// ---------- elevation driving ----------

	/** Bin indices and the blend weight for an elevation; fills the 2-int scratch. */
	static float elev(float elevation, int[] idx) {
		float[] el = CradleAnimData.ELEV;
		int i = 0;
		// Requires ELEV ascending with at least two entries. The search stops at the last pair,
		// and the clamped weight holds the end bin past either end. With bins -30, 0, 30, an
		// elevation of 15 gives bins 1 and 2 at weight 0.5.
		while (i < el.length - 2 && elevation > el[i + 1]) {
			i++;
		}
		idx[0] = i;
		idx[1] = i + 1;
		return Math.max(0f, Math.min(1f, (elevation - el[i]) / (el[i + 1] - el[i])));
	}

	/** A static pose blended between the two elevation bins around {@code elevation}. */
	static void elevPose(int off, float elevation, float[] out, int[] idx) {
		// Elevation bins are consecutive samples starting at off.
		float w = elev(elevation, idx);
		mix(SAMPLES, (off + idx[0]) * STRIDE, SAMPLES, (off + idx[1]) * STRIDE, w, out);
	}

	/** A cyclic clip per elevation bin, sampled at {@code phase} in both neighbouring bins and blended. */
	static void elevCyc(int off, int n, float elevation, double phase, float[] out, float[] tmp, int[] idx) {
		// Each bin holds its own n-sample cycle back to back, so bin k starts at off + k * n. tmp
		// must be a different array from out, since both cycles are sampled before they are
		// blended.
		float w = elev(elevation, idx);
		int i1 = idx[1];
		cyc(off + idx[0] * n, n, phase, out);
		cyc(off + i1 * n, n, phase, tmp);
		mix(out, tmp, w, out);
	}

	// ---------- skeleton ----------

	/** Forward-kinematics compose of a pose. Joint 1 is the torso: it can be yawed and pitched about
	 * {@link CradleModelData#TORSO_PIV}. */
	private static final Quaternionf TMP_Q = new Quaternionf();
	private static final Matrix4f TMP_M = new Matrix4f();

	/**
	 * W needs at least JOINTS preallocated matrices. A parent index must be lower than its
	 * child's, because W[par[j]] is read as already composed; a negative parent makes the joint a
	 * root. TMP_Q and TMP_M are shared, so calls must not overlap across threads.
	 */
	static void compose(float[] p, float torsoYaw, float torsoPitch, Matrix4f[] W) {
		int[] par = CradleModelData.PARENT;
		for (int j = 0; j < JOINTS; j++) {
			int i = j * 7;
			TMP_Q.set(p[i], p[i + 1], p[i + 2], p[i + 3]);
			TMP_M.translationRotate(p[i + 4], p[i + 5], p[i + 6], TMP_Q);
			if (par[j] < 0) {
				W[j].set(TMP_M);
			} else {
				W[par[j]].mul(TMP_M, W[j]);
			}
			if (j == 1 && (torsoYaw != 0f || torsoPitch != 0f)) {
				float[] tp = CradleModelData.TORSO_PIV;
				// The torso pivot is mapped through joint 1's matrix. JOML is column-major, so the
				// translation sits in m30..m32.
				float px = W[j].m00() * tp[0] + W[j].m10() * tp[1] + W[j].m20() * tp[2] + W[j].m30();
				float py = W[j].m01() * tp[0] + W[j].m11() * tp[1] + W[j].m21() * tp[2] + W[j].m31();
				float pz = W[j].m02() * tp[0] + W[j].m12() * tp[1] + W[j].m22() * tp[2] + W[j].m32();
				// T(pivot) * Ry * Rx * T(-pivot) rotates about the pivot in the space W is
				// expressed in. Joints after index 1 inherit the rotation because they are
				// composed from W[1] later in this loop.
				TMP_M.translation(px, py, pz).rotateY((float) Math.toRadians(torsoYaw))
					.rotateX((float) Math.toRadians(torsoPitch))
					.translate(-px, -py, -pz);
				TMP_M.mul(W[j], W[j]); // pre-multiply: rotates this joint and, through it, its descendants
			}
		}
	}

	static void compose(float[] p, float torsoYaw, Matrix4f[] W) {
		compose(p, torsoYaw, 0f, W);
	}

	/** {@link #mix(float[], int, float[], int, float, float[])} restricted to joints {@code [j0,j1)}, without
	 * the finger slots. */
	static void mixJoints(float[] a, float[] b, float t, int j0, int j1, float[] out) {
		// Works on offset-0 arrays only and leaves the other joints and the finger tail of out
		// untouched.
		float u = 1f - t;
		for (int j = j0; j < j1; j++) {
			int i = j * 7;
			float ax = a[i], ay = a[i + 1], az = a[i + 2], aw = a[i + 3];
			float bx = b[i], by = b[i + 1], bz = b[i + 2], bw = b[i + 3];
			float sg = (ax * bx + ay * by + az * bz + aw * bw) < 0f ? -t : t;
			float x = ax * u + bx * sg, y = ay * u + by * sg, z = az * u + bz * sg, w = aw * u + bw * sg;
			float inv = (float) (1.0 / Math.sqrt(x * x + y * y + z * z + w * w));
			float px = a[i + 4] * u + b[i + 4] * t;
			float py = a[i + 5] * u + b[i + 5] * t;
			float pz = a[i + 6] * u + b[i + 6] * t;
			out[i] = x * inv;
			out[i + 1] = y * inv;
			out[i + 2] = z * inv;
			out[i + 3] = w * inv;
			out[i + 4] = px;
			out[i + 5] = py;
			out[i + 6] = pz;
		}
	}

	/** Blends the 16 finger slots of one hand linearly. */
	static void mixFingers(float[] a, float[] b, float t, int side, float[] out) {
		// Side 0 covers slots 203..218 and side 1 covers slots 219..234.
		int o = FINGER_OFFSET + side * 16;
		for (int k = o; k < o + 16; k++) {
			out[k] = a[k] * (1f - t) + b[k] * t;
		}
	}

	/** Derives matrix 29 from joint 24, spun about Z by {@code spin} degrees around a point 5 units up. */
	static void spin(Matrix4f[] W, float spin) {
		// W needs at least 30 matrices. W[24] stays unchanged because translate writes into W[29].
		// The rotation then acts about the point 5 units up joint 24's Y axis.
		float ay = 5.0f;
		W[24].translate(0f, ay, 0f, W[29]).rotateZ((float) Math.toRadians(spin)).translate(0f, -ay, 0f);
	}

	/** Poses three fingers and a thumb under each hand from the finger slots (bend angles, thumb rotation and
	 * finger splay). */
	static void fingers(float[] p, Matrix4f[] W) {
		// Per hand, slots 0..8 are three bend angles for each of three fingers, 9..14 are six
		// thumb angles and 15 is the splay, all in degrees. W needs 54 matrices: hand 6 drives
		// 30..41 and hand 11 drives 42..53, with the thumb in the last three of each.
		float[] fingerDims = CradleModelData.FINGER;
		float[] thumbBase = CradleModelData.THUMB_BASE;
		float[] thumbLen = CradleModelData.THUMB_L;
		for (int side = 0; side < 2; side++) {
			Matrix4f hand = W[side == 0 ? 6 : 11];
			// Mirrors the X offsets and the Z and Y rotations for side 1.
			float sign = side == 0 ? 1f : -1f;
			int b = FINGER_OFFSET + side * 16;
			int ff = 30 + side * 12;
			for (int f = 0; f < 3; f++) {
				// The first finger splays by +splay, the third by -splay and the middle one not at
				// all.
				float spread = f == 0 ? p[b + 15] : (f == 1 ? 0f : -p[b + 15]);
				Matrix4f s1 = W[ff + f * 3], s2 = W[ff + f * 3 + 1], s3 = W[ff + f * 3 + 2];
				// FINGER holds 5 floats per finger. Only the first four are read: two as the base
				// offset and two as segment lengths.
				hand.translate(sign * fingerDims[f * 5], fingerDims[f * 5 + 1], 0.4f, s1)
					.rotateZ(rad(sign * spread))
					.rotateX(rad(-p[b + f * 3]));
				s1.translate(0f, -fingerDims[f * 5 + 2], 0f, s2).rotateX(rad(-p[b + f * 3 + 1]));
				s2.translate(0f, -fingerDims[f * 5 + 3], 0f, s3).rotateX(rad(-p[b + f * 3 + 2]));
			}
			Matrix4f t1 = W[ff + 9], t2 = W[ff + 9 + 1],
				t3 = W[ff + 9 + 2];
			hand.translate(sign * thumbBase[0], thumbBase[1], thumbBase[2], t1)
				.rotateZ(rad(sign * p[b + 9]))
				.rotateX(rad(-p[b + 10]))
				.rotateY(rad(-sign * p[b + 11]))
				.rotateX(rad(-p[b + 12]));
			t1.translate(0f, -thumbLen[0], 0f, t2).rotateX(rad(-p[b + 13]));
			t2.translate(0f, -thumbLen[1], 0f, t3).rotateX(rad(-p[b + 14]));
		}
	}

	private static float rad(float d) {
		return (float) Math.toRadians(d);
	}
}
