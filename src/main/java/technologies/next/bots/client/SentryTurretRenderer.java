/*
 * Renders the sentry turret block entity each frame: an aim laser from the barrel tip, a 67-box
 * model on four nested joints and, when the player is within 8 blocks and looking at the block,
 * two billboarded status lines. The box list is baked once at class init into per-face ambient
 * occlusion and mottle factors. Each frame, box combines those with the pose-transformed face
 * normal into a clamped luminance in the shared LUM scratch, which face then reads to colour and
 * emit quads. Recoil state lives in a map keyed by block position and advances on the player's
 * tick clock. render must set lumAmp and the cool-crown span before any box is drawn.
 */
package technologies.next.bots.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.HashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

import technologies.next.bots.Ballistics;
import technologies.next.bots.SentryTurretBlockEntity;

/**
 * The sentry turret, drawn from axis-aligned boxes baked once from a literal piece list.
 *
 * <p>Every face is textured from the shared {@code machine_v2.png} atlas at 16 texels per block face,
 * with texel offsets snapped to integers. Lighting is baked by hand per face from one fixed light
 * direction, a per-piece/per-face mottle and a piece-local ambient occlusion term; the lighting
 * amplitude is halved while a shader pack is in use.
 */
public class SentryTurretRenderer extends LegacyBER<SentryTurretBlockEntity> {

  // -------- baked lighting. ONE literal light direction.

  private static final float[] LIGHT = { -0.2006f, 0.8026f, -0.5618f };

  /** The 0.65-centred lighting amp: 0.31 without a shader pack, 0.155 while one is in use
   *  (chosen per frame in {@link #render}). */
  private static final float LUM_MID = 0.65f;
  /**
   * Lighting is LUM_MID plus amp times the face normal's dot with LIGHT, which is near unit
   * length. Before mottle and AO, that gives about 0.34 to 0.96 at full amp and 0.495 to 0.805
   * with a shader pack.
   */
  private static final float LUM_AMP = 0.31f, LUM_AMP_PACK = 0.155f;
  /**
   * Overwritten at the start of every render; box reads it, so it must be set before any piece is
   * drawn.
   */
  private static float lumAmp = LUM_AMP;

  /**
   * The cool crown: darker faces get a small lift on the blue channel, fading out toward
   * {@link #coolHi} (the brightest baked luminance for the current amp).
   */
  private static final float BEND = 0.019607844f; // 5/255
  /**
   * Start at the no-pack values and are recomputed with lumAmp each frame; coolInvSpan turns the
   * full 2*amp luminance range into a 0..1 fade.
   */
  private static float coolHi = LUM_MID + LUM_AMP, coolInvSpan = 1f / (2f * LUM_AMP);
  /** Mottle: one stable tone offset per part plus a smaller one per face. */
  private static final float MOTTLE_PART = 0.038f;
  /**
   * With hash values in [-1,1), the mottle factor stays within 1 ± 0.055: 0.038 per part plus
   * 0.017 per face.
   */
  private static final float MOTTLE_FACE = 0.017f;
  /**
   * Equal to FACES, so the per-part hash uses a slot that no face index (0..5) ever takes.
   */
  private static final int MOTTLE_PART_SLOT = 6;
  private static final int MOTTLE_SEED = 0x7e11;

  // -------- the baked box model.

  private static final int F_YP = 0, F_YN = 1, F_ZN = 2, F_ZP = 3, F_XN = 4, F_XP = 5, FACES = 6;
  /**
   * Outward unit normals indexed by the F_ constants; bakeAo, box and face all rely on this order.
   */
  private static final float[][] FACE_N = {
        {  0,  1,  0 }, {  0, -1,  0 }, {  0,  0, -1 },
        {  0,  0,  1 }, { -1,  0,  0 }, {  1,  0,  0 } };
  /** Per face, per corner: the two neighbouring faces whose directions point toward that corner. */
  private static final int[][][] FACE_ADJ = {
      { { F_XN, F_ZN }, { F_XN, F_ZP }, { F_XP, F_ZP }, { F_XP, F_ZN } },
      { { F_XN, F_ZN }, { F_XP, F_ZN }, { F_XP, F_ZP }, { F_XN, F_ZP } },
      { { F_XN, F_YN }, { F_XN, F_YP }, { F_XP, F_YP }, { F_XP, F_YN } },
      { { F_XN, F_YN }, { F_XP, F_YN }, { F_XP, F_YP }, { F_XN, F_YP } },
      { { F_YN, F_ZN }, { F_YN, F_ZP }, { F_YP, F_ZP }, { F_YP, F_ZN } },
      { { F_YN, F_ZN }, { F_YP, F_ZN }, { F_YP, F_ZP }, { F_YN, F_ZP } } };
  /**
   * AO probes start one model unit out along the face normal from a face corner, then step 1.5
   * units along each neighbouring face direction.
   */
  private static final float AO_PROBE_OUT = 1f, AO_PROBE_SIDE = 1.5f;
  /**
   * Other pieces are grown by this margin, so a probe landing just short of a touching box still
   * counts as blocked.
   */
  private static final float AO_PAD = 0.25f;
  /**
   * Indexed by occlusion rank: 0 when both side probes hit, otherwise 3 minus the hits, so a fully
   * open corner keeps brightness 1.0.
   */
  private static final float[] AO_LEVEL = { 0.64f, 0.74f, 0.86f, 1.0f };
  /**
   * Scratch vector reused for every face normal, so box must finish with it before the next box
   * uses it.
   */
  private static final Vector3f NORMAL = new Vector3f();
  /**
   * Scratch luminance per face: box fills it for non-glowing pieces and each following face call
   * reads its own slot, so the values hold only for the piece being drawn.
   */
  private static final float[] LUM = new float[FACES];

  // -------- the hologram (aim laser + status labels).

  private static final double LABEL_DIST = 8.0;
  /**
   * RGB only; the text draw calls OR in the alpha.
   */
  private static final int LABEL_HEAD = 0xa2966f,
      LABEL_SUB = 0x6e6550;

  // --- MOTION + RECOIL

  /** Fraction of the recoil kick kept per tick. */
  private static final float RECOIL_DECAY = 0.72f;
  /** The muzzle frame captured each render, in the gun's head-pitch space. */
  private static final Matrix4f FLASH_MAT = new Matrix4f();

  /** Per-pos motion memory: the current recoil kick and the clock it last integrated at. */
  private static final class Recoil {
    private float kick;                     // 1 right after a shot, decaying to 0 at rest
    /**
     * NaN marks a fresh entry, so its first render integrates a dt of 0 rather than a jump from
     * zero.
     */
    private float clock = Float.NaN;
    /**
     * Last seen pulsing state, so the kick fires only on a false-to-true edge.
     */
    private boolean wasPulsing;
  }
  /**
   * Keyed by BlockPos.asLong; render clears the whole map once it passes 64 entries, which resets
   * every turret's kick and clock.
   */
  private static final HashMap<Long, Recoil> RECOILS = new HashMap<>();

  // --- PIECES -- baked ONCE from a literal list.
  //  x0,y0,z0, x1,y1,z1 in 1/16 block units, block-centred x/z, y from the floor.

  private static final Identifier MACHINE_TEX = Identifier.fromNamespaceAndPath("vectorbots",
      "textures/block/machine_v2.png");
  /** Rows in the machine atlas. */
  private static final int V2_MAT_N = 20;
  /**
   * One model unit is 1/16 block, so PIECE coordinates are sixteenths of a block.
   */
  private static final float RIG_SCALE = 0.0625f;
  /**
   * GUN_AXIS_Y equals the head-pitch pivot height, and LASER_FROM_Z sits 0.1 units past the gun's
   * front faces at z 16.2.
   */
  private static final float GUN_AXIS_Y = 12f, LASER_FROM_Z = 16.3f;
  /**
   * At full kick the gun slides 3 model units (3/16 block) back along local Z, and the head
   * pitches 4 degrees.
   */
  private static final float GUN_RECOIL_BLOCKS = 3f, GUN_RECOIL_PITCH = 4f;

  /** Skin tints, RGB seen on the baked surface. */
  private static final int[] SKIN = {
      0x14171c, 0x282c34, 0x3c414a, 0x585e68, 0x92969c, 0x5c6040, 0x40432d, 0xb0a37a,
      0x1e1e21, 0x4e535d, 0xc4842c, 0xffae3c, 0x10161e, 0x3c414a };

  /** The atlas row each skin row samples, and which rows keep FIXED UVs instead of the jittered grid. */
  private static final int[] SKIN_TILE = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13 };
  /**
   * A fixed-UV row starts every face at the tile's top-left texel; the other rows get the per-face
   * jitter in face.
   */
  private static final boolean[] SKIN_FIXUV = {
      false, false, false, false, false, false, false, false,
      false, true, true, false, true, true };

  // --- JOINTS -- the animation spine. Every piece rotates about its joint's pivot.

  private static final int G_BASE = 0, G_PEDESTAL_YAW = 1, G_HEAD_PITCH = 2, G_GUN_RECOIL = 3,
      JOINTS = 4;
  /**
   * Pivots are in model units: the yaw pivot sits at the pedestal base, and pitch and recoil share
   * the trunnion height.
   */
  private static final float[][] PIVOT = {
      { 0, 0, 0 },     // base
      { 0, 3, 0 },     // pedestal yaw
      { 0, 12, 0 },    // head pitch: the trunnion
      { 0, 12, 0 } };  // gun recoil rides the trunnion
  /** Rest rotation (deg) about X, Y, Z per joint. */
  private static final float[][] REST = {
      { 0, 0, 0 }, { 0, 0, 0 }, { 0, 0, 0 }, { 0, 0, 0 } };

  /**
   * These 67 boxes are indexed in parallel by PIECE_JOINT and PIECE_SKIN, so adding or removing a
   * row means editing all three at the same index. The gun's front reaches z 16.2, about one block
   * from centre.
   */
  private static final float[][] PIECE = {
        {  -5,    0,   -5,  5, 1.5f,    5 },  {  -6,  0,   -3.5f, -5,  1.2f,   3.5f },  {   5,  0,   -3.5f,  6,  1.2f,   3.5f },  {  -3.5f,  0,  -6,  3.5f,    1.2f,  -5   },  {  -3.5f,  0,   5,    3.5f,    1.2f,  6  },
        {-5.9f, 1.2f,-.7f, -5.1f,  1.8f,  .7f },{ 5.1f,1.2f,-.7f,  5.9f, 1.8f,  .7f },{-.7f,  1.2f,-5.9f,  .7f, 1.8f, -5.1f },{ -.7f,  1.2f, 5.1f, .7f, 1.8f,  5.9f },
      { -4,  1.5f,-4,  4,   2.5f,   4 },  { -3.5f, 2.5f,-3.5f, 3.5f, 3.2f,  3.5f },
        {-3.8f, 3.2f,-3.8f, 3.8f,  4,   3.8f },  {-3.4f,  4,  -3.4f, 3.4f,  4.6f,  3.4f },  { -2.2f,  4.6f,-2.2f,  2.2f, 7.6f,  2.2f },
        {  2.2f, 4.8f,-1.4f,2.9f,  8,   -.6f},  {-5.1f,  7.6f,-1.8f, 5.1f,  8.6f,  1.8f },  {  4.3f,  8.6f,-1.8f,  5.1f, 13.6f,   1.8f },
        { -5.1f, 8.6f,-1.8f,-4.3f, 13.6f,  1.8f }, {  4.3f,13.6f,-1.8f,  5.1f, 14.1f,  1.8f },  { -5.1f,13.6f,-1.8f,-4.3f, 14.1f,  1.8f },
        {  5.1f,11.1f,-1,   5.7f, 12.9f,    1 },{-5.7f,  11.1f,-1,  -5.1f,  12.9f,    1 },
      { -3.2f,  9.6f,  -4,   3.2f, 13.6f,  4.2f},{ -2.8f, 13.6f,  -4,  2.8f,14.6f,  2.6f },
        { -2.8f,14.6f,-4,   2.8f, 15.2f,  -.8f }, { -2.8f, 12.8f,  4.2f, 2.8f,13.6f,  5.2f },{ -2.8f,  9.6f,  4.2f,  2.8f, 10.4f,  5 },
      {  3.2f, 10.2f,-3.4f, 3.9f, 13.2f,  6.4f }, { -3.9f, 10.2f,-3.4f,-3.2f, 13.2f,  6.4f },
        {   3.2f, 13.2f,-3.4f, 3.9f,13.6f,    6.4f }, { -3.9f,13.2f,-3.4f,-3.2f, 13.6f,  6.4f },
        {3.9f, 10.4f,-2.6f, 4.05f,  11.8f, .6f }, {-4.05f,10.4f, 1.8f,-3.9f,  11.8f,   5.2f },{-3,  10.4f, 5,   3,  12.8f,  5.8f },
        {  2.2f,  9,  -3.6f, 3,    9.6f,  -2.2f},{ -3,    9,  -3.6f,-2.2f,  9.6f, -2.2f },
      { -2.9f,  9.8f,-8.2f, 2.9f, 13.4f, -4 },{-3.1f,13.4f,-8.4f, 3.1f,14,     -3.9f },{-2.9f,10.2f,-8.3f,2.9f,11,  -8.2f },
        {    -2,   14,   -7.6f,-1,   14.6f,   -6.6f }, { 1,   14,   -7.6f,  2,   14.6f,  -6.6f },
        {3.9f, 9.9f, -4.6f, 4.5f, 10.5f, -4 },{ 3.9f, 9.9f, -4,  4.5f,10.5f, -3.4f },{ 3.9f, 9.9f, -3.4f,  4.5f, 10.5f, -2.8f },{ 3.9f,  9.9f,-2.8f, 4.5f,  10.5f, -2.2f },
      {-2.6f, 14.6f,-.6f,-.2f,16.4f, 3 }, {-2.8f,16.4f,-.8f,0,     16.8f, 3.8f },{-2.3f,14.9f, 3,  -.5f,16.1f, 3.3f },{1.2f,15.2f,-2.4f,2.2f,15.8f,-1.4f },
        { -2.6f,10.6f,5.8f, 2.6f, 13.4f,  6.6f }, { -2.4f, 10.8f,  6.6f, 2.4f,13.2f,  10.8f },  { -2.45f,  10.75f,6.6f,  2.45f, 13.25f,  7.2f },{-2.9f,  10.3f,  7.8f,   2.9f, 13.7f,   8.2f },
      { -2.9f, 10.3f,  9,  2.9f, 13.7f,  9.4f }, { -2.9f, 10.3f, 10.2f, 2.9f,13.7f,  10.6f },  { .5f, 11.2f,10.8f, 2.1f, 12.8f, 15.2f },{-2.1f, 11.2f,10.8f, -.5f, 12.8f, 15.2f},
      { 1.8f, 10.9f,15.2f, 2.4f, 13.1f, 16.2f }, {.2f,  10.9f,15.2f, .8f,  13.1f, 16.2f },  { .8f,   12.5f,15.2f,  1.8f,13.1f, 16.2f },{.8f,10.9f, 15.2f,1.8f,11.5f,16.2f },  {.8f,11.5f,15.4f, 1.8f,12.5f,15.6f},
        {-.8f,   10.9f,15.2f,  -.2f, 13.1f, 16.2f}, {-2.4f,  10.9f,15.2f,  -1.8f,13.1f, 16.2f}, {-1.8f, 12.5f,15.2f, -.8f, 13.1f, 16.2f },{-1.8f,10.9f,15.2f,-.8f,11.5f,16.2f },{-1.8f, 11.5f,15.4f, -.8f,12.5f,15.6f},
  };

  static {
    // Depth-fight adjustments are applied to the pieces before AO is baked from them.
    ZFix.rows(PIECE, ZFixData.SENTRY_TURRET);
  }

  /** Joint per PIECE entry. */
  private static final int[] PIECE_JOINT = {
      // base (0-10)
      0,0,0,0,0, 0,0,0,0, 0,0,
      // pedestal (11-21)
      1,1,1,1,1, 1,1,1,1,1,1,
      // head (22-48)
      2,2,2,2,2, 2,2,2,2,2, 2,2,2,2,2, 2,2,2,2,2, 2,2,2,2,2, 2,2,
      // gun (49-66)
      3,3,3,3,3, 3,3,3,3,3, 3,3,3,3,3, 3,3,3 };
  /** Skin row per PIECE entry. */
  private static final int[] PIECE_SKIN = {
      2,2,2,2,2, 4,4,4,4, 1,9,4, 10,5,8, 2,2,2, 3,3, 9,9,
      5,6,6,5, 1,6,6, 3,3,0,13,3, 8,8,7, 9,10, 4,4,4,8,4,8, 2,1,12,11,
      9,13,10, 1,1,1, 4,4, 9,9,9,9,0, 9,9,9,9,0
  };
  /** The PIECE entry that glows while a live target is tracked. */
  private static final int PIECE_LAMP = 48;

  /** Per piece, per face: AO from the neighbouring pieces, baked at class init. */
  private static final float[][] AO = bakeAo(PIECE);

  /** Per piece, per face: the mottle tone factor, baked at class init. */
  private static final float[][] MOTTLE = bakeMottle(PIECE.length);

  /** Texels per tile edge (one block face). */
  private static final int TILE_TEX = 16;
  /**
   * With TILE_TEX at 16, one model unit equals one texel, so a 10-unit edge spans 10 texels.
   */
  private static final float UNIT_BLOCK = 0.0625f;

  /**
   * Each piece gets one shared part offset plus its own face offsets. For example, a part hash of
   * 0.5 and a face hash of -1 give 1 + 0.019 - 0.017 = 1.002.
   */
  private static float[][] bakeMottle(int boxes) {
    final float[][] mot = new float[boxes][FACES];
    for (int i = 0; i < boxes; i++) {
      final float part = mottleHash(i, MOTTLE_PART_SLOT) * MOTTLE_PART;
      for (int f = 0; f < FACES; f++)
        mot[i][f] = 1f + part + mottleHash(i, f) * MOTTLE_FACE;
    }
    return mot;
  }

  /** Deterministic signed value noise in [-1,1). */
  private static float mottleHash(int idx, int f) {
    // Mixes the piece index and face slot into 32 bits with xor-shift and multiply rounds; int
    // overflow wraps, so the same inputs always give the same result.
    int h = 0xcf982349 + idx * 0x85ebca6b + f * 0xc2b2ae35;
    h ^= h >>> 15; h *= 0x2545f491;
    h ^= h >>> 13; h *= 0x27d4eb2d;
    h ^= h >>> 16;
    // The top 24 bits give 0..16777215; scaling by 1/8388608 maps that to [0,2), and subtracting 1
    // maps it to [-1,1).
    return (h >>> 8) * (1f / 8388608f) - 1f;
  }

  /** Per face: average over the four corners of an {@link #AO_LEVEL} rank from the two side
   *  probes and the corner probe. */
  private static float[][] bakeAo(final float[][] boxes) {
    final float[][] ao = new float[boxes.length][FACES];
    for (int i = 0, b = boxes.length; i < b; i++) {
      final float[] piece = boxes[i];
      for (int f = 0; f < FACES; f++) {
        final float[] normal = FACE_N[f];
        float sum = 0f;
        for (int c = 0; c < 4; c++) {
          final float[] ta = FACE_N[FACE_ADJ[f][c][0]], tb = FACE_N[FACE_ADJ[f][c][1]];
          // For each corner, the sum of the normal and the two neighbour directions is ±1 on every
          // axis, since the three faces lie on different axes. A negative sign picks the box's min
          // bound and a positive one its max; for example, the top face's first corner (-X,-Z) is
          // (x0, y1, z0).
          final float px = normal[0] + ta[0] + tb[0] < 0f ? piece[0] : piece[3],
              py = normal[1] + ta[1] + tb[1] < 0f ? piece[1] : piece[4],
              pz = normal[2] + ta[2] + tb[2] < 0f ? piece[2] : piece[5],
              ox = px + normal[0] * AO_PROBE_OUT,
              oy = py + normal[1] * AO_PROBE_OUT,
              oz = pz + normal[2] * AO_PROBE_OUT;
          // s1 and s2 probe along each neighbour direction, and cr along both at once, diagonally
          // out from the corner.
          final int s1 = solid(boxes, i, ox + ta[0] * AO_PROBE_SIDE,
                  oy + ta[1] * AO_PROBE_SIDE, oz + ta[2] * AO_PROBE_SIDE),
              s2 = solid(boxes, i, ox + tb[0] * AO_PROBE_SIDE,
                  oy + tb[1] * AO_PROBE_SIDE, oz + tb[2] * AO_PROBE_SIDE),
              cr = solid(boxes, i, ox + (ta[0] + tb[0]) * AO_PROBE_SIDE,
                  oy + (ta[1] + tb[1]) * AO_PROBE_SIDE,
                  oz + (ta[2] + tb[2]) * AO_PROBE_SIDE);
          // Two blocked sides force the darkest level whatever the corner probe says. Otherwise,
          // one side plus the corner gives rank 1 (0.74), and no hits give rank 3 (1.0).
          sum += AO_LEVEL[s1 + s2 == 2 ? 0 : 3 - s1 - s2 - cr];
        }
        // Mean of the four corner levels, so a face ranges from 0.64 to 1.0.
        ao[i][f] = sum * 0.25f;
      }
    }
    return ao;
  }

  /** Solid = inside any OTHER piece grown by {@link #AO_PAD}. */
  private static int solid(final float[][] boxes, final int self, final float x, final float y,
                           final float z) {
    // Linear scan over every other piece with inclusive bounds, so a probe exactly on a grown edge
    // counts. The self check keeps a piece from shading its own faces.
    for (int j = 0; j < boxes.length; j++)
      if (j != self) {
        final float[] q = boxes[j];
        if (x >= q[0] - AO_PAD && x <= q[3] + AO_PAD
            && y >= q[1] - AO_PAD && y <= q[4] + AO_PAD
            && z >= q[2] - AO_PAD && z <= q[5] + AO_PAD)
          return 1;
      }
    return 0;
  }

  // ==================== the per-frame path ====================

  @Override
  public void render(final SentryTurretBlockEntity be, final float tickDelta,
                     final PoseStack pose, final MultiBufferSource bufferSource,
                     final int light, final int overlay) {
    // Set before the early returns, so the statics always match the current shader-pack state.
    lumAmp = ShaderPackProbe.shaderPackInUse() ? LUM_AMP_PACK : LUM_AMP;
    coolHi = LUM_MID + lumAmp;
    coolInvSpan = 1f / (2f * lumAmp);
    final Minecraft mc = Minecraft.getInstance();
    final Level level = be.getLevel();
    // Returns before anything is pushed, so the pose stack stays balanced.
    if (mc.player == null || level == null) return;
    final BlockPos pos = be.getBlockPos();
    final double distSq = mc.player.blockPosition().distSqr(pos);
    // Measured from the player's block, not the camera; the 192-block limit matches
    // getViewDistance.
    if (distSq > 192 * 192) return;

    // Clock in ticks from the player's own tick count, so it restarts when that counter does; the
    // recoil guard below absorbs such jumps.
    final float clock = mc.player.tickCount + tickDelta;
    final float yaw = be.renderYaw(tickDelta), pitch = be.renderPitch(tickDelta);
    // An id of 0 means no target; a lookup that finds nothing, or finds a dead entity, leaves live
    // false.
    final Entity tgt =
        be.targetEntityId() == 0 ? null : level.getEntity(be.targetEntityId());
    final boolean live = tgt != null && tgt.isAlive();

    // -------- the aim laser, from the barrel tip, relative to the block corner.
    final Vec3 lzBase = Vec3.atLowerCornerOf(pos), muzzle = SentryTurretBlockEntity.barrelTip(pos, yaw, pitch, 1);
    // The laser gets the block corner as origin, the muzzle as an offset from it, the yaw/pitch
    // aim axis and a range of 16. The predicate matches only this x/z column from the turret's y
    // to one block above.
    AimLaser.draw(
        be, level, null, p -> p.getX() == pos.getX() && p.getZ() == pos.getZ()
            && p.getY() >= pos.getY() && p.getY() <= pos.getY() + 1, lzBase,
        muzzle.subtract(lzBase), Ballistics.axis(yaw, pitch), 16.0,
      live, tickDelta, pose, bufferSource);

    // -------- motion memory + recoil kick; a backwards or large clock jump integrates nothing.
    if (RECOILS.size() > 64) RECOILS.clear();
    final Recoil rc = RECOILS.computeIfAbsent(pos.asLong(), p -> new Recoil());
    float dt = Float.isNaN(rc.clock) ? 0f : clock - rc.clock;
    // For example, a stored clock of 100 and a new one of 20 give -80, which counts as no elapsed
    // time; so does any gap over 40 ticks.
    if (dt < 0f || dt > 40f) dt = 0f;
    rc.clock = clock;
    final boolean pulsing = be.pulsing();
    // Only a rising edge of pulsing resets the kick to 1, so a held pulse does not re-trigger it.
    if (pulsing && !rc.wasPulsing) rc.kick = 1f;
    rc.wasPulsing = pulsing;
    if (dt > 0f) {
      // Decay is per tick rather than per frame: 0.72^dt. From 1, the kick falls to 0.027 after 11
      // ticks and 0.019 after 12, which the cutoff then zeroes.
      rc.kick *= (float) Math.pow(RECOIL_DECAY, dt);
      if (rc.kick < 0.02f) rc.kick = 0f;
    }
    // The lamp is drawn on the glow path either way: level 1 when tracking, and level 0 (black at
    // fullbright) otherwise.
    final float lampGlow = live ? 1f : 0f;

    // -------- the gun, from the baked box list, articulated about its joint pivots.
    pose.pushPose();
    // Moves to the centre of the block's floor, since PIECE x/z are block-centred.
    pose.translate(0.5, 0, 0.5);
    pose.pushPose(); // BLOCK -> model units
    pose.scale(RIG_SCALE, RIG_SCALE, RIG_SCALE);

    // One cutout buffer serves every piece, all sampling the machine atlas.
    final VertexConsumer consumer = bufferSource.getBuffer(RenderTypes.entityCutout(MACHINE_TEX));

    // Joints nest in index order: each joint's transform stays on the stack for the ones after it.
    for (int g = 0; g < JOINTS; g++) {
      // Not popped inside the loop, so joint g+1 is applied on top of joint g: yaw carries pitch,
      // and pitch carries the recoil slide.
      pose.pushPose();
      joint(pose, g, yaw, pitch, rc.kick);
      // Captured in the head-pitch frame before the recoil joint, so this frame follows yaw, pitch
      // and the kick's pitch, but not the 3-unit slide.
      if (g == G_HEAD_PITCH) { // the muzzle frame
        pose.pushPose();
        pose.translate(0, GUN_AXIS_Y, LASER_FROM_Z);
        pose.rotate(Axis.XP.rotationDegrees(90));
        FLASH_MAT.set(pose.last().pose());
        pose.popPose();
      }
      // Each joint pass scans all pieces and draws those assigned to it, so every piece is drawn
      // exactly once, in its joint's frame.
      for (int i = 0; i < PIECE.length; i++)
        if (PIECE_JOINT[i] == g) part(consumer, pose, i, lampGlow, light);
    }
    // one pop per pushed joint
    for (int g = 0; g < JOINTS; g++) pose.popPose();

    // Back to block-centred block units; the label transform below is in blocks, not sixteenths.
    pose.popPose(); // out of model units

    // -------- short-range status labels, billboarded toward the camera, only while looked at.
    if (distSq <= 8 * 8 && looksAt(mc, pos)) {
      final Font font = mc.font;
      pose.pushPose();
      // Raised 1.1 blocks above the floor centre, then turned to face the camera.
      pose.translate(0, 1.1, 0);
      pose.rotate(MultiBufferSource.current().camera().orientation);
      final float s = 0.016f / 2;
      // Negative X and Y flip the font's y-down, left-to-right layout into world space, at 0.008
      // block per font unit.
      pose.scale(-s, -s, s);
      final Matrix4f m = pose.last().pose();
      // holdingFire takes priority over tracking, which takes priority over standby.
      final String head = "SENTRY",
          sub = Component.translatable(be.holdingFire()? "vectorbots.sentry_turret.status.hold" :
              live ? "vectorbots.sentry_turret.status.tracking" :
                  "vectorbots.sentry_turret.status.standby")
              .getString();
      // Each line is centred by half its string width; the head uses alpha 0xe8, and the status
      // line uses 0xcc, 11 font units lower.
      Draw.text(
          font, head, -font.width(head) / 2f, 0, 0xe8000000 | LABEL_HEAD, false, m, bufferSource,
          Font.DisplayMode.NORMAL, 0, light);
      Draw.text(
          font, sub, -font.width(sub) / 2f, 11, 0xcc000000 | LABEL_SUB, false, m, bufferSource,
          Font.DisplayMode.NORMAL, 0, light);
      pose.popPose();
    }
    // Pops the first block-centre push, balancing the stack.
    pose.popPose();
  }

  /** True while this player is looking at the sentry's block - gates the status labels. */
  private static boolean looksAt(final Minecraft mc, final BlockPos pos) {
    // Uses the client's current crosshair hit, so only a block hit on exactly this position
    // counts; entity hits and misses fail.
    return mc.hitResult instanceof BlockHitResult hit && hit.getType() == HitResult.Type.BLOCK
        && hit.getBlockPos().equals(pos);
  }

  // ==================== placement - the animation spine ====================

  /**
   * Apply one joint's animation about its pivot onto the stack; the recoil joint also slides back
   * along local Z.
   */
  private static void joint(final PoseStack pose, final int g, final float yaw,
                            final float pitch, final float kick) {
    // Starts from the joint's rest angles and overrides one axis; the base keeps its rest pose.
    // For example, a yaw of 90 turns the pedestal by -90 degrees about Y.
    final float[] piv = PIVOT[g];
    float ax = REST[g][0], ay = REST[g][1], az = REST[g][2];
    switch (g) {
      case G_PEDESTAL_YAW -> ay = -yaw;
      // Recoil tilts pitch back by up to 4 degrees: a full kick on a pitch of 10 gives 6.
      case G_HEAD_PITCH -> ax = pitch - kick * GUN_RECOIL_PITCH;
      // Applied before the pivot rotation, and this joint's rest angles are zero, so the slide is
      // a pure move along the already-pitched local -Z.
      case G_GUN_RECOIL -> pose.translate(0, 0, -kick * GUN_RECOIL_BLOCKS);
      default -> { }
    }
    // Translate, rotate, then translate back, so the rotation turns about the pivot rather than
    // the model origin.
    pose.translate(piv[0], piv[1], piv[2]);
    rotate(pose, ax, ay, az);
    pose.translate(-piv[0], -piv[1], -piv[2]);
  }

  /** Rotations in X, Y, Z order, skipping zero angles. */
  private static void rotate(final PoseStack pose, final float ax, final float ay, final float az) {
    // Applied X, then Y, then Z in the pose's frame; zero angles add no rotation.
    if (ax != 0) pose.rotate(Axis.XP.rotationDegrees(ax));
    if (ay != 0) pose.rotate(Axis.YP.rotationDegrees(ay));
    if (az != 0) pose.rotate(Axis.ZP.rotationDegrees(az));
  }

  // ==================== baked boxes ====================

  /** One baked piece, posed at its joint; only the lamp piece gets a glow level. */
  private static void part(final VertexConsumer consumer, final PoseStack pose, final int i,
                           final float lampGlow, final int light) {
    final int skin = PIECE_SKIN[i];
    // -1 marks a non-glowing piece; only PIECE_LAMP takes lampGlow.
    box(consumer, pose.last(), i, SKIN[skin], i == PIECE_LAMP ? lampGlow : -1, skin, light);
  }

  /**
   * Draws one piece's six faces; for unlit pieces it first fills LUM, which the face calls then
   * read.
   */
  private static void box(final VertexConsumer consumer, final PoseStack.Pose pose, final int idx,
                          final int rgb, final float glow, final int skin, final int light) {
    final float[] p = PIECE[idx];
    // Glowing pieces skip this and leave LUM holding the previous piece's values, which face does
    // not read on the lit path.
    if (glow < 0) { // not glowing: bake the six face luminances
      final Matrix3f nm = pose.normal();
      final float[] mot = MOTTLE[idx], ao = AO[idx];
      for (int f = 0; f < FACES; f++) {
        final float[] n = FACE_N[f];
        NORMAL.set(n[0], n[1], n[2]);
        // Normals go through the pose's normal matrix, so a face's brightness changes as the
        // joints turn it against the fixed LIGHT.
        nm.transform(NORMAL).normalize();
        // For example, an unrotated top face with mottle 1 and AO 1 gives 0.65 + 0.31 * 0.8026 =
        // 0.899, and the bottom face gives 0.401.
        final float l = (LUM_MID + lumAmp * (NORMAL.x * LIGHT[0] + NORMAL.y * LIGHT[1] + NORMAL.z * LIGHT[2]))
            * mot[f] * ao[f];
        // Clamped to [0,1], since a mottle factor above 1 can push a bright face past 1.
        LUM[f] = l < 0 ? 0 : l > 1 ? 1 : l;
      }
    }
    // The atlas row for this skin, and whether its UVs skip the jitter.
    final int tile = SKIN_TILE[skin];
    final boolean fix = SKIN_FIXUV[skin];
    final float x0 = p[0], y0 = p[1], z0 = p[2], x1 = p[3], y1 = p[4], z1 = p[5];
    // UP
    face(consumer, pose, rgb, glow, tile, fix, light, F_YP, x0, y1, z0, x0, y1, z1, x1, y1, z1, x1, y1, z0);
    // DOWN
    face(consumer, pose, rgb, glow, tile, fix, light, F_YN, x0, y0, z0, x1, y0, z0, x1, y0, z1, x0, y0, z1);
    // -Z (front)
    face(consumer, pose, rgb, glow, tile, fix, light, F_ZN, x0, y0, z0, x0, y1, z0, x1, y1, z0, x1, y0, z0);
    // +Z (back)
    face(consumer, pose, rgb, glow, tile, fix, light, F_ZP, x0, y0, z1, x1, y0, z1, x1, y1, z1, x0, y1, z1);
    // -X (left)
    face(consumer, pose, rgb, glow, tile, fix, light, F_XN, x0, y0, z0, x0, y0, z1, x0, y1, z1, x0, y1, z0);
    // +X (right)
    face(consumer, pose, rgb, glow, tile, fix, light, F_XP, x1, y0, z0, x1, y1, z0, x1, y1, z1, x1, y0, z1);
  }

  /** The cool crown ({@link #BEND}): the lit blue channel plus a blue lift that fades in as the
   *  face luminance drops below {@link #coolHi}, clamped to 1. */
  private static float cool(final float bl, final float l) {
    // At full amp, coolHi is 0.96 and the span is 0.62. A face at 0.401 gets t ≈ 0.90 and a blue
    // lift of about 0.018, while faces at 0.96 or above get none.
    final float t = (coolHi - l) * coolInvSpan;
    final float v = bl * l + BEND * (t <= 0 ? 0 : t >= 1 ? 1 : t);
    return v > 1 ? 1 : v;
  }

  /** One planar face: tile-local UVs at 16 texels per block face (atlas row = {@link #SKIN_TILE};
   *  a face longer than one tile is split into tiles), offset by a static per-face jitter snapped
   *  to whole texels. Unlit faces are tinted and shaded with the baked luminance; {@code glow >= 0}
   *  lights the face at that fixed level and packs fullbright. */
  private static void face(final VertexConsumer consumer, final PoseStack.Pose pose, final int rgb,
                           final float glow, final int tile, final boolean fix, final int light,
                           final int f,
                           final float ax, final float ay, final float az,
                           final float bx, final float by, final float bz,
                           final float cx, final float cy, final float cz,
                           final float dx, final float dy, final float dz) {
    final Matrix4f m = pose.pose();
    // Untinted blue, used only on the glow path.
    final float bl0 = (rgb & 0xff) / 255f;
    final boolean lit = glow >= 0;
    // Lit faces take the raw channel times glow. Unlit faces take a 0.8 to 1.2 channel tint times
    // the baked luminance, leaving the hue to the texture, and their blue goes through cool.
    final float l = lit ? glow : LUM[f],
        r = lit ? (rgb >> 16 & 0xff) / 255f * l : tintOf(rgb >> 16 & 0xff) * l,
    g = lit ? (rgb >> 8 & 0xff) / 255f * l : tintOf(rgb >> 8 & 0xff) * l,
    bl = lit ? bl0 * glow : cool(tintOf(rgb & 0xff), l);
    // 0x00f000f0 packs full block and sky light, so glowing faces ignore the world light.
    final int lv = lit ? 0x00f000f0 : light; // fullbright for the glowing face
    final float[] n = FACE_N[f];
    final float nx = n[0], ny = n[1], nz = n[2];
    // Edge lengths in texels: width along a to b and height along a to d. For example, a 10-unit
    // edge is 10 texels.
    final float wt = len(bx - ax, by - ay, bz - az) * UNIT_BLOCK * TILE_TEX,
        ht = len(dx - ax, dy - ay, dz - az) * UNIT_BLOCK * TILE_TEX;
    // The jitter is the fractional part of a linear mix of corner a and the face index, scaled
    // into the tile's free texels. A 10-texel edge has 6 spare texels, so the offset is 0 to 5
    // whole texels.
    final float u0 = fix ? 0 : snapTexel(frac(ax * 0.37f + az * 0.21f + f * 0.13f), wt),
        v0 = fix ? 0 : snapTexel(frac(ay * 0.29f + ax * 0.11f + f * 0.17f), ht);
    final int nu = tiles(wt), nv = tiles(ht);
    if (nu == 1 && nv == 1) {                     // common case: one tile
      // u spans the jitter plus the width within one 16-texel tile. v picks the skin row out of 20
      // atlas rows; for example, tile 3 with v0 2 and height 6 maps to (3 + 0.125)/20 .. (3 +
      // 0.5)/20.
      final float tu0 = u0 / TILE_TEX, tu1 = (u0 + wt) / TILE_TEX,
          tv0 = (tile + v0 / TILE_TEX) / V2_MAT_N,
          tv1 = (tile + (v0 + ht) / TILE_TEX) / V2_MAT_N;
      // Corners go a, b, c, d, with u along a-b and v along a-d, in the order box passes them for
      // each face.
      consumer.addVertex(m, ax, ay, az).setColor(r, g, bl, 1f)
          .setUv(tu0, tv0).setOverlay(OverlayTexture.NO_OVERLAY).setLight(lv).setNormal(pose, nx, ny, nz);
      consumer.addVertex(m, bx, by, bz).setColor(r, g, bl, 1f)
          .setUv(tu1, tv0).setOverlay(OverlayTexture.NO_OVERLAY).setLight(lv).setNormal(pose, nx, ny, nz);
      consumer.addVertex(m, cx, cy, cz).setColor(r, g, bl, 1f)
          .setUv(tu1, tv1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(lv).setNormal(pose, nx, ny, nz);
      consumer.addVertex(m, dx, dy, dz).setColor(r, g, bl, 1f)
          .setUv(tu0, tv1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(lv).setNormal(pose, nx, ny, nz);
      return;
    }
    // Edge vectors used to place sub-quad corners by fraction along each edge.
    final float wx = bx - ax, wy = by - ay, wz = bz - az, hx = dx - ax, hy = dy - ay,
        hz = dz - az;
    for (int iu = 0; iu < nu; iu++) {
      // For example, a 20-texel width gives tiles [0,16] and [16,20]; the second sub-quad covers
      // 0.8 to 1.0 of the edge and 4 texels of u.
      final float s0 = iu * TILE_TEX, s1 = Math.min(s0 + TILE_TEX, wt);
      final float fs0 = s0 / wt, fs1 = s1 / wt,
          tu0 = u0 / TILE_TEX, tu1 = (u0 + (s1 - s0)) / TILE_TEX;
      for (int iv = 0; iv < nv; iv++) {
        final float t0 = iv * TILE_TEX, t1 = Math.min(t0 + TILE_TEX, ht);
        // Every sub-tile maps back into the same atlas row, repeating the texture rather than
        // stretching it.
        final float ft0 = t0 / ht, ft1 = t1 / ht,
            tv0 = (tile + v0 / TILE_TEX) / V2_MAT_N,
            tv1 = (tile + (v0 + (t1 - t0)) / TILE_TEX) / V2_MAT_N;
        // Each corner is a + width fraction * (b-a) + height fraction * (d-a), in the same winding
        // as the single-tile case.
        consumer.addVertex(m, ax + wx * fs0 + hx * ft0, ay + wy * fs0 + hy * ft0, az + wz * fs0 + hz * ft0)
            .setColor(r, g, bl, 1f)
            .setUv(tu0, tv0).setOverlay(OverlayTexture.NO_OVERLAY).setLight(lv).setNormal(pose, nx, ny, nz);
        consumer.addVertex(m, ax + wx * fs1 + hx * ft0, ay + wy * fs1 + hy * ft0, az + wz * fs1 + hz * ft0)
            .setColor(r, g, bl, 1f)
            .setUv(tu1, tv0).setOverlay(OverlayTexture.NO_OVERLAY).setLight(lv).setNormal(pose, nx, ny, nz);
        consumer.addVertex(m, ax + wx * fs1 + hx * ft1, ay + wy * fs1 + hy * ft1, az + wz * fs1 + hz * ft1)
            .setColor(r, g, bl, 1f)
            .setUv(tu1, tv1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(lv).setNormal(pose, nx, ny, nz);
        consumer.addVertex(m, ax + wx * fs0 + hx * ft1, ay + wy * fs0 + hy * ft1, az + wz * fs0 + hz * ft1)
            .setColor(r, g, bl, 1f)
            .setUv(tu0, tv1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(lv).setNormal(pose, nx, ny, nz);
      }
    }
  }

  /** Scale a [0,1) jitter to the free texels left in the tile and floor it to a whole texel;
   *  0 when the span fills the tile. */
  private static float snapTexel(final float j, final float spanTex) {
    // For example, j = 0.5 and a 10-texel span give floor(0.5 * 6) = 3; a span of 16 or more gives
    // 0, so the face stays inside its tile.
    final float slack = TILE_TEX - spanTex;
    return slack <= 0 ? 0 : (float) Math.floor(j * slack);
  }

  /** Tiles across a face edge: 1 up to one tile, then one per 16 texels, with a small inset so an
   *  exact multiple does not add an extra tile. */
  private static int tiles(final float edgeTex) {
    // For example, 16 texels give 1 tile, 16.5 give 2, and 32 give ceil(1.9999) = 2.
    return edgeTex > TILE_TEX
        ? (int) Math.ceil(edgeTex / TILE_TEX - 1e-4f) : 1;
  }

  /** Per-channel tint around 1.0: 0.8 for channel 0 up to 1.2 for channel 255. */
  private static float tintOf(final int c) {
    // For example, channel 0x14 (20) gives about 0.831, and 0x80 (128) about 1.001.
    return 1.0f + (c / 255f - 0.5f) * 0.4f;
  }

  private static float len(final float x, final float y, final float z) {
    // Euclidean length, used for face edge lengths in model units.
    return (float) Math.sqrt(x * x + y * y + z * z);
  }

  private static float frac(final float v) {
    // Fractional part in [0,1), also for negative input: -0.3 gives 0.7.
    final float r = v - (float) Math.floor(v);
    return r < 0 ? r + 1 : r;
  }

  /** The aim laser and status labels reach outside the block's bounds. */
  @Override
  public boolean rendersOutsideBoundingBox(final SentryTurretBlockEntity be) {
    return true;
  }

  /**
   * Matches the 192-block cutoff that render applies itself.
   */
  public int getViewDistance() {
    return 192;
  }
}
