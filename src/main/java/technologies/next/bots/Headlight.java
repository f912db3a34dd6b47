package technologies.next.bots;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerChunkEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LightBlock;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Server side of a Cradle's headlight: lights the world along the beam with invisible light
 * blocks, placed in air only and moved as the beam moves. Each lamp block is remembered, so it
 * can be taken back when the light goes off, the Cradle goes, its chunk unloads or the server stops.
 */
public final class Headlight {
    /** Aim ray length; the client counts an aim point closer than 23.95 as a hit. */
    private static final double RANGE = 24.0;
    /** Light level at the lit spot and along the beam; a trail lamp every TRAIL_STEP blocks. */
    private static final int SPOT = 15, TRAIL = 11;
    private static final double TRAIL_STEP = 6.0;

    /** Headlights with lamps in the world, by owner, for the cleanup hooks. */
    private static final Map<UUID, Headlight> LIVE = new HashMap<>();

    private final UUID owner;
    /** Placed lamp blocks and their levels. */
    private final Map<BlockPos, Integer> placed = new HashMap<>();
    /** Level the lamps are in. */
    private ServerLevel level;

    public Headlight(UUID owner) {
        this.owner = owner;
    }

    /** Takes lamps back before the world is saved on stop, and out of chunks that unload. */
    public static void register() {
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            for (Headlight h : new ArrayList<>(LIVE.values())) h.clear(h.level);
        });
        ServerChunkEvents.CHUNK_UNLOAD.register((world, chunk) -> {
            for (Headlight h : new ArrayList<>(LIVE.values())) {
                if (h.level != world) continue;
                h.placed.keySet().removeIf(p -> {
                    // >> 4 is the chunk coordinate, negative positions included.
                    if (p.getX() >> 4 != chunk.getPos().x || p.getZ() >> 4 != chunk.getPos().z) return false;
                    unlight(world, p);
                    return true;
                });
                if (h.placed.isEmpty()) LIVE.remove(h.owner, h);
            }
        });
    }

    /** Where the beam from {@code eye} lands: the first block hit within RANGE, else the ray's end. */
    public static Vec3 aimPoint(Level level, CradleEntity cradle, Vec3 eye, float yaw, float pitch) {
        Vec3 end = eye.add(Vec3.directionFromRotation(pitch, yaw).scale(RANGE));
        BlockHitResult hit = level.clip(new ClipContext(eye, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, cradle));
        return hit.getType() == HitResult.Type.MISS ? end : hit.getLocation();
    }

    /**
     * Moves the lamps to the current beam: a bright one in the cell in front of the spot hit and
     * dimmer ones along each lamp's beam. Returns the beam length from the eye, in blocks.
     */
    public double update(ServerLevel level, CradleEntity cradle, Vec3 eye, Vec3[] lamps, float yaw, float pitch) {
        if (this.level != null && this.level != level) clear(this.level);
        this.level = level;
        Vec3 aim = aimPoint(level, cradle, eye, yaw, pitch);
        Vec3 dir = Vec3.directionFromRotation(pitch, yaw);
        Map<BlockPos, Integer> want = new HashMap<>();
        want.put(BlockPos.containing(aim.subtract(dir.scale(0.5))), SPOT);
        for (Vec3 lamp : lamps) {
            Vec3 to = aim.subtract(lamp);
            double len = to.length();
            // Stops a block short of the spot, which has its own lamp.
            for (double d = TRAIL_STEP; d < len - 1; d += TRAIL_STEP)
                want.merge(BlockPos.containing(lamp.add(to.scale(d / len))), TRAIL, Math::max);
        }
        // Lamps no longer wanted (or at another level) go first, so a changed level is re-placed.
        for (Iterator<Map.Entry<BlockPos, Integer>> it = placed.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<BlockPos, Integer> e = it.next();
            if (!e.getValue().equals(want.get(e.getKey()))) {
                unlight(level, e.getKey());
                it.remove();
            }
        }
        for (Map.Entry<BlockPos, Integer> e : want.entrySet()) {
            BlockPos p = e.getKey();
            // Only air is lit: a lamp never replaces a block, another light or anything out of reach.
            if (placed.containsKey(p) || level.isOutsideBuildHeight(p) || !level.hasChunkAt(p)
                    || !level.getBlockState(p).isAir()) continue;
            level.setBlock(p, Blocks.LIGHT.defaultBlockState().setValue(LightBlock.LEVEL, e.getValue()), Block.UPDATE_ALL);
            placed.put(p, e.getValue());
        }
        if (!placed.isEmpty()) {
            Headlight old = LIVE.put(owner, this);
            if (old != null && old != this) old.clear(old.level);
        }
        return eye.distanceTo(aim);
    }

    /** Light our lamps add at {@code at}: each falls off by one per block of taxicab distance. */
    public int contribution(BlockPos at) {
        int best = 0;
        for (Map.Entry<BlockPos, Integer> e : placed.entrySet()) {
            BlockPos p = e.getKey();
            int d = Math.abs(p.getX() - at.getX()) + Math.abs(p.getY() - at.getY()) + Math.abs(p.getZ() - at.getZ());
            best = Math.max(best, e.getValue() - d);
        }
        return best;
    }

    /** True while any lamp is placed. */
    public boolean active() {
        return !placed.isEmpty();
    }

    /** Takes every lamp back. */
    public void clear(ServerLevel level) {
        for (BlockPos p : placed.keySet()) unlight(level, p);
        placed.clear();
        LIVE.remove(owner, this);
    }

    /** Air again where our light block still stands. */
    private static void unlight(ServerLevel level, BlockPos p) {
        if (level.hasChunkAt(p) && level.getBlockState(p).is(Blocks.LIGHT))
            level.setBlock(p, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
    }
}
