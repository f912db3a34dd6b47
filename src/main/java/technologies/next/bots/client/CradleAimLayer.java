package technologies.next.bots.client;

import java.util.Map;
import java.util.regex.Pattern;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Moves the arm joints of a pose into their aimed pose while following the current torso.
 */
final class CradleAimLayer {
    // arm chain joints: shoulders, elbows, hands, guns, fingers, thumbs and their actuators
    static final Pattern FA = Pattern.compile("^(l|r)_(shoulder_ab|shoulder|elbow|hand|gun|f[abc][123]|th[123])$|^act_(l|r)_(shoulder|elbow)_[cr]$");
    // clavicle chain joints and their actuators
    static final Pattern H = Pattern.compile("^(l|r)_(clav|clav2|shoulder|elbow|hand)$|^act_(l|r)_apu_(clav|sh|el|wr)_[cr]$");
    /**
     * Indices of joints whose names match the pattern; the first pass only counts them so the
     * array can be sized.
     */
    private final int[] arms;
    private final int torso;
    private final Matrix4f relative = new Matrix4f();
    private final Matrix4f aimTorso = new Matrix4f();
    private final Matrix4f joint = new Matrix4f();
    private final Matrix4f rot = new Matrix4f();
    private final Matrix4f frame = new Matrix4f();
    private final Vector3f pivot = new Vector3f();
    private final Vector3f target = new Vector3f();

    CradleAimLayer(Map<String, Integer> jointIndex, Pattern armNames) {
        int n = 0;
        for (String k : jointIndex.keySet()) if (armNames.matcher(k).matches()) n++;
        arms = new int[n];
        int i = 0;
        for (Map.Entry<String, Integer> en : jointIndex.entrySet())
            if (armNames.matcher(en.getKey()).matches()) arms[i++] = en.getValue();
        // jointIndex must contain "torso"; otherwise null is unboxed and throws
        // NullPointerException.
        torso = jointIndex.get("torso");
    }

    /**
     * Each joint holds 12 floats as a row-major 3x4 matrix with translation in the fourth column;
     * put() writes the same layout.
     */
    static Matrix4f mat(float[] p, int j, Matrix4f o) {
        int k = j * 12;
        return o.set(p[k], p[k + 4], p[k + 8], 0, p[k + 1], p[k + 5], p[k + 9], 0, p[k + 2], p[k + 6], p[k + 10], 0, p[k + 3], p[k + 7], p[k + 11], 1);
    }
    private static void put(float[] p, int j, Matrix4f m) {
        int k = j * 12;
        p[k] = m.m00(); p[k + 1] = m.m10(); p[k + 2] = m.m20(); p[k + 3] = m.m30();
        p[k + 4] = m.m01(); p[k + 5] = m.m11(); p[k + 6] = m.m21(); p[k + 7] = m.m31();
        p[k + 8] = m.m02(); p[k + 9] = m.m12(); p[k + 10] = m.m22(); p[k + 11] = m.m32();
    }

    /** In place: replace the arm joints of {@code current} with the aimed ones, carried by the torso motion and anchored at the pivot. */
    void apply(float[] current, float[] aimed, int pivotJoint, float px, float py, float pz) {
        mat(current, torso, relative);                        // current torso
        // Inverting as affine works because mat() always sets the bottom row to 0,0,0,1.
        mat(aimed, torso, aimTorso).invertAffine();
        relative.mul(aimTorso);                               // torso motion from aimed to current

        mat(aimed, pivotJoint, joint).transformPosition(px, py, pz, pivot);
        relative.transformPosition(pivot, target);
        // Rotation about X taken from relative; for rotationX(a), m11 = cos a and m12 = sin a.
        float phi = (float) Math.atan2(relative.m12(), relative.m11());
        rot.set(relative).setTranslation(0, 0, 0);             // rotation part only

        // With the X rotation stripped, the arms follow the torso's other rotation but not its
        // pitch about X.
        frame.rotationX(-phi).mul(rot, rot);                   // remove the rotation about X
        // frame = T(target) * rot * T(-pivot), which sends the pivot exactly onto target.
        frame.translation(target).mul(rot, frame).translate(-pivot.x, -pivot.y, -pivot.z);
        for (int j : arms) {                                   // same motion, anchored at the pivot target
            mat(aimed, j, joint);
            frame.mul(joint, joint);
            put(current, j, joint);
        }
    }
}
