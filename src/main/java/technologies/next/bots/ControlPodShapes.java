/*
 * Precomputes, when the class loads, a collision shape and an outline shape for each pod cell and
 * each of the four horizontal facings, built from ControlPodShapeData after checking its tables.
 * Lookups are then plain array reads indexed by Direction.get2DDataValue. The class also derives
 * the pod's footprint bounds from CELLS. It uses those bounds and the seat position to order the
 * candidate dismount spots that the seat entity tries.
 */
package technologies.next.bots;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * 操縦ポッドの各マスの当たり判定・輪郭形状を、{@link ControlPodShapeData} から向きごとに前計算する。
 */
final class ControlPodShapes {

    private ControlPodShapes() {}

    static final int N = ControlPodShapeData.CELLS.length;
    static final int MIN_DX;
    static final int MAX_DX;
    static final int MIN_DZ;
    static final int MAX_DZ;
    static final int MAX_DY;

    private static final VoxelShape[][] COLL = new VoxelShape[N][4];
    private static final VoxelShape[][] OUT = new VoxelShape[N][4];

    static {
        int[][] cells = ControlPodShapeData.CELLS;
        // A broken table throws during class initialisation, so the first class to touch these
        // shapes fails with ExceptionInInitializerError instead of getting wrong shapes.
        if (N < 2 || cells[0][0] != 0 || cells[0][1] != 0 || cells[0][2] != 0
            || ControlPodShapeData.BOXES.length != N
            || ControlPodShapeData.PICK_EXTRA.length != N
            || ControlPodShapeData.CLEAR_VIEW.length != N) {
            throw new IllegalStateException("ControlPodShapeData の表が約束を破っている（CELLS[0]=錨・長さ一致・2 升以上）");
        }
        // The bounds start at 0 because the anchor cell is always included; with the current data
        // they end as MIN_DX 0, MAX_DX 1, MIN_DZ 0, MAX_DZ 2 and MAX_DY 1.
        int minDx = 0;
        int maxDx = 0;
        int minDz = 0;
        int maxDz = 0;
        int maxDy = 0;

        for (int[] c : cells) {
            minDx = Math.min(minDx, c[0]);
            maxDx = Math.max(maxDx, c[0]);
            minDz = Math.min(minDz, c[2]);
            maxDz = Math.max(maxDz, c[2]);
            maxDy = Math.max(maxDy, c[1]);
        }
        MIN_DX = minDx;
        MAX_DX = maxDx;
        MIN_DZ = minDz;
        MAX_DZ = maxDz;
        MAX_DY = maxDy;

        for (int cell = 0; cell < N; cell++) {
            for (int facingIdx = 0; facingIdx < 4; facingIdx++) {
                COLL[cell][facingIdx] = build(ControlPodShapeData.BOXES[cell], null, facingIdx);
                OUT[cell][facingIdx] = build(ControlPodShapeData.BOXES[cell], ControlPodShapeData.PICK_EXTRA[cell], facingIdx);
            }
        }
    }

    /** 当たり判定の形状。 */
    static VoxelShape collision(int cell, Direction facing) {
        return COLL[cell][facing.get2DDataValue()];
    }

    /** 輪郭（視線判定）の形状。当たり判定に PICK_EXTRA を足したもの。 */
    static VoxelShape outline(int cell, Direction facing) {
        return OUT[cell][facing.get2DDataValue()];
    }

    /** 視界フラグ。範囲外は false。 */
    static boolean clearView(int cell) {
        return cell >= 0 && cell < N && ControlPodShapeData.CLEAR_VIEW[cell];
    }

    /**
     * Shifts X/Z so the cell centre is the origin, rotates the two opposite corners of each box by
     * a quarter-turn multiple, and takes min/max to rebuild an axis-aligned box; Y is never
     * changed. For example, facing SOUTH (cos -1) turns x 1..16 px into -0.4375 and 0.5, then
     * 0.4375 and -0.5, giving x 0..15 px, a mirror across the centre.
     */
    private static VoxelShape build(float[][] boxes, float[][] extras, int facingIdx) {
        Direction facing = Direction.from2DDataValue(facingIdx);
        int cosA;
        int sinA;
        switch (facing) {
            case SOUTH -> {
                cosA = -1;
                sinA = 0;
            }
            case EAST -> {
                cosA = 0;
                sinA = -1;
            }
            case WEST -> {
                cosA = 0;
                sinA = 1;
            }
            default -> {              // 北向き＝データそのまま
                cosA = 1;
                sinA = 0;
            }
        }
        VoxelShape shape = Shapes.empty();
        // extras は outline 専用。null は無し。
        for (float[][] set : new float[][][] { boxes, extras }) {
            if (set == null) continue;
            for (float[] box : set) {
                double ux0 = box[0] / 16.0 - 0.5;
                double ux1 = box[3] / 16.0 - 0.5;
                double uz0 = box[2] / 16.0 - 0.5;
                double uz1 = box[5] / 16.0 - 0.5;
                double ax = ux0 * cosA + uz0 * sinA;
                double az = -ux0 * sinA + uz0 * cosA;
                double bx = ux1 * cosA + uz1 * sinA;
                double bz = -ux1 * sinA + uz1 * cosA;
                shape = Shapes.or(shape, Shapes.box(
                    Math.min(ax, bx) + 0.5, box[1] / 16.0, Math.min(az, bz) + 0.5,
                    Math.max(ax, bx) + 0.5, box[4] / 16.0, Math.max(az, bz) + 0.5));
            }
        }
        // optimize merges the union of boxes; a cell that produced no boxes gets the shared empty
        // shape.
        return shape.isEmpty() ? Shapes.empty() : shape.optimize();
    }

    /**
     * 降機先候補（ポッド基準の dx, dz）の優先順。利き手側の側面を座席に近い行から、
     * 次に反対側の側面、後方、前方の順に並べる。
     */
    static List<double[]> dismountSpots(boolean mainArmRight) {
        double seatX = 1.0;
        double seatZ = 2.3125;
        // Side columns sit half a block outside the footprint: with the current data, right is
        // 2.5, left is -0.5, rear is 3.5 and front is -0.5.
        double right = MAX_DX + 1.5;
        double left = MIN_DX - 0.5;
        double rear = MAX_DZ + 1.5;
        double front = MIN_DZ - 0.5;

        List<Double> rows = new ArrayList<>();
        for (int dz = MIN_DZ; dz <= MAX_DZ; dz++) rows.add(dz + 0.5);
        // Rows 0.5, 1.5 and 2.5 lie 1.8125, 0.8125 and 0.1875 from seatZ, so they are ordered 2.5,
        // 1.5, 0.5; columns 0.5 and 1.5 tie at 0.5 and keep their order because List.sort is
        // stable.
        rows.sort(Comparator.comparingDouble(row -> Math.abs(row - seatZ)));
        List<Double> cols = new ArrayList<>();
        for (int dx = MIN_DX; dx <= MAX_DX; dx++) cols.add(dx + 0.5);
        cols.sort(Comparator.comparingDouble(col -> Math.abs(col - seatX)));

        List<double[]> out = new ArrayList<>();
        // With the current data this yields ten spots: three rows on each side, then two behind
        // and two in front.
        double[] sides = mainArmRight ? new double[] { right, left } : new double[] { left, right };
        for (double sx : sides) {
            for (double z : rows) out.add(new double[] { sx, z });
        }
        for (double x : cols) out.add(new double[] { x, rear });
        for (double x : cols) out.add(new double[] { x, front });
        return out;
    }
}
