/*
 * Provides pure static functions for a remote tank's pose. inAir decides whether the tank is
 * airborne, and boost ramps a jet level up or down one step per call. stance maps an air flag and
 * a boost level of that kind, plus movement and crouch input, to a pose number.
 */
package technologies.next.bots;

/**
 * 遠隔戦車の姿勢を、空中判定と噴射状態から決める純粋ヘルパー。
 */
public final class CradleAimStance {

    private CradleAimStance() {}

    public static final float FLY_LEVEL = 0.05F;

    /**
     * 空中判定。地上にいなければ、地面高度が不明・地面から {@code airShow} 以上離れている・ジャンプ中のいずれかで空中。
     */
    public static boolean inAir(boolean onGround, double y, double groundY, boolean jumping, double airShow) {
        if (onGround) return false;
        // An unknown ground height (NaN) counts as airborne, as does being at least airShow above
        // or below it, or jumping.
        return Double.isNaN(groundY) || Math.abs(y - groundY) >= airShow || jumping;
    }

    /**
     * 噴射の勢い値：噴射中は 0.35 ずつ 1 へ、止めると 0.2 ずつ 0 へ。
     */
    public static float boost(float level, boolean jetOn) {
        // Starting from 0 with the jet on, the level goes 0.35, 0.7, 1.0; from 1.0 with it off, it
        // steps down by 0.2 to 0.
        return jetOn ? Math.min(1.0f, level + 0.35f) : Math.max(0.0f, level - 0.2f);
    }

    /**
     * 姿勢番号：0=待機、1=移動、2=しゃがみ、3=空中、4=噴射飛行。
     */
    public static int stance(boolean inAir, float boostLevel, boolean moving, boolean crouched) {
        // Being in the air overrides moving and crouching; a single off step from 0.35 leaves
        // 0.15, which is still above FLY_LEVEL, so the pose stays 4.
        if (inAir) return boostLevel > FLY_LEVEL ? 4 : 3;
        if (moving) return 1;
        return crouched ? 2 : 0;
    }

}
