/*
 * Plays one looping autocannon fire sound per missile battery, placed at its muzzle and tracked by
 * block position in LOOPS. The battery calls ensure through the hook installed by register; ensure
 * starts a sound only when none is active for that position, sound is audible and the listener is
 * within START_REACH. Each sound's tick then raises or fades its level from the battery's
 * gunFiring state and removes itself once it stops, leaves range or the level changes; disconnect
 * empties the map.
 */
package technologies.next.bots.client;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import technologies.next.bots.MissileBatteryBlockEntity;
import technologies.next.bots.VectorBots;

public final class AutocannonLoop extends AbstractTickableSoundInstance {
    private static final float VOLUME = 2.6f;
    private static final int FADE_TICKS = 3;
    private static final float RISE = 0.5f;
    /**
     * Start and stop distances differ so a listener near the edge does not restart the loop on
     * every call: about 41.6 blocks to start, about 49.6 to stop.
     */
    private static final double START_REACH = 41.599998474121094;
    private static final double STOP_REACH = 49.599998474121094;
    private static final Map<BlockPos, AutocannonLoop> LOOPS = new HashMap<>();

    private final ClientLevel world;
    private final BlockPos pos;
    /**
     * Gain from 0 to 1; starts full, climbs 0.5 per firing tick and falls a third per idle tick.
     */
    private float level = 1f;

    private AutocannonLoop(ClientLevel world, BlockPos pos) {
        super(VectorBots.AUTOCANNON_FIRE, SoundSource.BLOCKS, RandomSource.create());
        this.world = world;
        this.pos = pos;
        this.looping = true;
        this.delay = 0;
        this.volume = VOLUME;
        this.pitch = 1f;
        this.attenuation = SoundInstance.Attenuation.LINEAR;
        Vec3 at = MissileBatteryBlockEntity.muzzle(pos);
        this.x = at.x;
        this.y = at.y;
        this.z = at.z;
    }

    public static void register() {
        MissileBatteryBlockEntity.gunLoopHook = AutocannonLoop::ensure;
        ClientPlayConnectionEvents.DISCONNECT.register((h, c) -> LOOPS.clear());
    }

    private static void ensure(Level level, BlockPos pos) {
        Minecraft mc = Minecraft.getInstance();
        if (!(level instanceof ClientLevel cl) || cl != mc.level || mc.player == null) return;

        AutocannonLoop cur = LOOPS.get(pos);
        if (cur != null) {
            // A live sound is kept; a stopped or inactive one is dropped so a new one can start.
            if (!cur.isStopped() && mc.getSoundManager().isActive(cur)) return;
            LOOPS.remove(pos, cur);
        }
        if (mc.options.getSoundSourceVolume(SoundSource.MASTER) <= 0f
                || mc.options.getSoundSourceVolume(SoundSource.BLOCKS) <= 0f) return;
        if (listener(mc).distanceToSqr(MissileBatteryBlockEntity.muzzle(pos)) > START_REACH * START_REACH) return;

        // Copied because the caller's BlockPos may be mutable and it becomes a map key.
        BlockPos key = pos.immutable();
        AutocannonLoop sound = new AutocannonLoop(cl, key);
        LOOPS.put(key, sound);
        mc.getSoundManager().play(sound);
    }

    /* Listener position: the main camera once initialized, else the player's eyes. */
    private static Vec3 listener(Minecraft mc) {
        Camera cam = mc.gameRenderer.mainCamera();
        return cam.isInitialized() ? cam.position() : mc.player.getEyePosition();
    }

    @Override
    public void tick() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level != world || mc.player == null || listener(mc).distanceToSqr(x, y, z) > STOP_REACH * STOP_REACH) {
            finish();
            return;
        }
        boolean firing = world.getBlockEntity(pos) instanceof MissileBatteryBlockEntity be && be.gunFiring();
        // After firing stops the level goes 1, about 2/3, about 1/3, then the sound finishes on
        // about the third idle tick.
        if (firing) level = Math.min(1f, level + RISE);
        else if ((level -= 1f / FADE_TICKS) <= 0f) { finish(); return; }

        if (level >= 1f) {
            volume = VOLUME;
        } else {
            float category = mc.options.getSoundSourceVolume(SoundSource.BLOCKS);
            // While fading, volume is level times the smaller of VOLUME and the inverse of the
            // block volume setting; block volume 0.5 gives 2, so level 2/3 gives about 1.33.
            volume = level * (category > 0f ? Math.min(VOLUME, 1f / category) : VOLUME);
        }
    }

    private void finish() {
        stop();
        // The two-argument remove only drops the entry if it still maps to this instance, leaving
        // a newer sound for the same position in place.
        LOOPS.remove(pos, this);
    }
}
