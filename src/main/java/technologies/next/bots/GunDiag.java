/*
 * Logs the first PASS and the first FAIL of each turret firing stage, only when the
 * vectorbots.gundiag system property is true. Each stage constant is both an index into NAME and a
 * bit position in two atomic bitmasks, one for passes and one for failures. The stage and fail
 * overloads each try to claim their stage's bit through claim, and only the winning caller logs.
 * Each outcome therefore appears at most once while the class stays loaded, and the stage is shown
 * 1-based out of nine.
 */
package technologies.next.bots;

import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;

/**
 * 炮台开火探针。由系统属性 {@code vectorbots.gundiag} 开启，默认关闭；
 * 每个阶段的 PASS 与 FAIL 各只记第一次。
 */
public final class GunDiag {

    /** 总开关。{@code true} 才输出任何东西。 */
    public static final boolean ON = Boolean.getBoolean("vectorbots.gundiag");

    // ---- 阶段号：日志里的序号，同时是 NAME 与位标志的下标 ----
    public static final int TICK = 0;
    public static final int TARGET = 1;
    public static final int LOADED = 2;
    public static final int VALID = 3;
    public static final int GUARD = 4;
    public static final int AIM = 5;
    public static final int DRAW = 6;
    public static final int SPAWN = 7;
    /**
     * ALIVE is 8, so bits 0 through 8 are in use, well inside an int.
     */
    public static final int ALIVE = 8;

    /**
     * The order must match the constants, because NAME[stage] is looked up by their values.
     */
    private static final String[] NAME = { "TICK", "TARGET", "LOADED", "VALID", "GUARD", "AIM", "DRAW", "SPAWN", "ALIVE" };

    // 每阶段一位：已记录过的 PASS / FAIL
    private static final AtomicInteger SEEN_OK = new AtomicInteger();
    private static final AtomicInteger SEEN_FAIL = new AtomicInteger();

    private GunDiag() {}

    /** 记录某阶段首次通过。 */
    public static void stage(int stage, BlockPos at, String detail) {
        // ON is tested first, so while disabled claim never runs and no bits are set; AIM (5)
        // prints as "6/9 AIM".
        if (ON && claim(SEEN_OK, stage))
            VectorBots.LOGGER.info("[gundiag] {}/9 {} PASS at {} \u2014 {}", stage + 1, NAME[stage], at.toShortString(), detail);
    }
    /**
     * Same as the detail form, but logs a label followed by a numeric value.
     */
    public static void stage(int stage, BlockPos at, String what, long value) {
        if (ON && claim(SEEN_OK, stage))
            VectorBots.LOGGER.info("[gundiag] {}/9 {} PASS at {} \u2014 {} {}", stage + 1, NAME[stage], at.toShortString(), what, value);
    }

    /** 记录某阶段首次失败。 */
    public static void fail(int stage, BlockPos at, String what) {
        // Failures use their own bitmask, so a stage can log one PASS and one FAIL independently.
        if (ON && claim(SEEN_FAIL, stage))
            VectorBots.LOGGER.warn("[gundiag] {}/9 {} FAIL at {} \u2014 {}", stage + 1, NAME[stage], at.toShortString(), what);
    }
    public static void fail(int stage, BlockPos at, String what, long value) {
        if (ON && claim(SEEN_FAIL, stage))
            VectorBots.LOGGER.warn("[gundiag] {}/9 {} FAIL at {} \u2014 {} {}", stage + 1, NAME[stage], at.toShortString(), what, value);
    }

    /** 无锁地抢占 {@code stage} 对应的位；首次抢到返回 true。 */
    private static boolean claim(AtomicInteger flags, int stage) {
        // For example, VALID (3) maps to mask 0b1000.
        int bit = 1 << stage;
        for (int cur = flags.get();;) {
            if ((cur & bit) != 0) return false;
            int next = cur | bit;
            // If another thread changed the mask in the meantime, compareAndSet fails and the loop
            // reloads and retries. When that change set this same bit, the next pass returns
            // false, so only one caller ever gets true.
            if (flags.compareAndSet(cur, next)) return true;
            cur = flags.get();
        }
    }
}
