/*
 * Plays layered sound cues for exoskeleton actions on the server. Each action method builds a set
 * of SoundLayer records and passes them to play, which sends zero-delay layers at once and puts
 * delayed ones in the shared DUE queue with an absolute game time. tick must be called regularly
 * to play queued sounds once their time is reached. optionalSound looks up sounds by registry ID,
 * caches the result in OPT, and falls back to a built-in sound when the ID is missing.
 */
package technologies.next.bots.exo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import technologies.next.bots.VectorBots;

/** 外骨格の効果音群。 */
public final class ExoSounds {

    private ExoSounds() {}

    /**
     * ev may be null, for example from optionalSound with a null fallback, and play then skips the
     * layer; delay is in ticks, and zero or less means play immediately.
     */
    record SoundLayer(SoundEvent ev, float vol, float pitch, int delay) {}

    /**
     * Pending delayed sounds from every level; play adds to it and only tick removes from it.
     */
    private static final List<Due> DUE = new ArrayList<>();

    /**
     * at is the level's game time at which to play; pitch already includes the jitter applied in
     * play.
     */
    private record Due(ServerLevel w, double x, double y, double z, SoundEvent ev,
                       float vol, float pitch, long at) {}

    /**
     * Caches one lookup per ID string, misses included as Optional.empty, so each ID is parsed and
     * looked up only once; the fallback is not cached and is applied on every call.
     */
    private static final Map<String, Optional<SoundEvent>> OPT = new HashMap<>();

    /**
     * Accepts either a Holder, unwrapped with value(), or a SoundEvent; null falls through to the
     * cast and comes back as null.
     */
    static SoundEvent toSound(Object o) {
        return o instanceof Holder<?> h ? (SoundEvent) h.value() : (SoundEvent) o;
    }

    /** 他 MOD の音を ID で引き、無ければ代替を使う（結果はキャッシュする）。 */
    static SoundEvent optionalSound(String id, Object fallback) {
        // tryParse returns null for a malformed ID, which is cached as empty just like an
        // unregistered one.
        Optional<SoundEvent> found = OPT.computeIfAbsent(id, k -> {
            Identifier name = Identifier.tryParse(k);
            return name == null ? Optional.empty()
                    : BuiltInRegistries.SOUND_EVENT.getOptional(name);
        });
        // With a null fallback the result is null, and the layer built from it is skipped by play.
        return found.orElseGet(() -> fallback == null ? null : toSound(fallback));
    }

    /** 即時レイヤー。 */
    static SoundLayer layer(Object sound, float vol, float pitch) {
        return new SoundLayer(toSound(sound), vol, pitch, 0);
    }

    /** 遅延レイヤー。delay は tick 単位。 */
    static SoundLayer layer(Object sound, float vol, float pitch, int delay) {
            // Gives the same result as toSound; a SoundEvent is used directly, and null stays
            // null.
            return new SoundLayer(sound == null ? null
                    : (sound instanceof SoundEvent ? (SoundEvent) sound
                    : toSound(sound)),
                    vol, pitch, delay);
    }

    /** 音を再生する（クライアント側では何もしない）。 */
    static void play(Level world, Vec3 at, SoundLayer... layers) {
        // On the client nothing plays; with a null player, playSound sends the sound to everyone
        // nearby.
        if (!(world instanceof ServerLevel w)) {
            return;
        }
        // A single random factor in [0.96, 1.04) is shared by all layers of this call, so they
        // shift pitch together; for example, nextFloat 0.75 gives 1 + 0.25 × 0.08 = 1.02, and
        // pitch 1.08 becomes 1.1016.
        float jitter = 1f + (w.getRandom().nextFloat() - 0.5f) * 0.08f;
        for (SoundLayer layer : layers) {
            if (layer == null || layer.ev == null) {
                continue;
            }
            if (layer.delay <= 0) {
                w.playSound(null, at.x, at.y, at.z, layer.ev, SoundSource.PLAYERS,
                        layer.vol, layer.pitch * jitter);
            } else {
                // The due time is absolute: at game time 1000 with delay 6, the entry plays at
                // 1006.
                DUE.add(new Due(w, at.x, at.y, at.z, layer.ev, layer.vol,
                        layer.pitch * jitter, w.getGameTime() + layer.delay));
            }
        }
    }

    /** 時刻に達した遅延音を再生し、時刻が大きく巻き戻った分は破棄する。 */
    static void tick() {
        // An explicit iterator lets entries be removed during the loop.
        Iterator<Due> it = DUE.iterator();
        while (it.hasNext()) {
            Due d = it.next();
            // Using >= instead of == means an entry still plays if a tick call is skipped past its
            // exact time.
            if (d.w().getGameTime() >= d.at) {
                d.w().playSound(null, d.x, d.y, d.z, d.ev, SoundSource.PLAYERS,
                        d.vol, d.pitch);
                it.remove();
            } else if (d.w().getGameTime() < d.at - 200) {
                it.remove();
            }
        }
    }

    /** ライフル発砲。 */
    static void rifle(Level w, Vec3 at) {
        // The shell-casing layer plays 6 ticks after the shot.
        play(w, at,
                layer(VectorBots.SPIDER_QUAD_FIRE, 0.72f, 1.08f),
                layer(SoundEvents.CROSSBOW_SHOOT, 0.26f, 1.4f),
                layer(optionalSound("superbwarfare:shell_casing_normal", SoundEvents.CHAIN_FALL),
                        0.16f, 1.9f, 6));
    }

    /** キャノン発射。 */
    static void cannon(Level w, Vec3 at) {
        // The layers are staggered at 0, 1, 2 and 7 ticks, so the casing sound comes last.
        play(w, at,
                layer(VectorBots.NIGHTJAR_FIRE, 1.0f, 0.92f),
                layer(SoundEvents.GENERIC_EXPLODE, 0.45f, 1.25f),
                layer(SoundEvents.LIGHTNING_BOLT_THUNDER, 0.18f, 1.8f, 2),
                layer(SoundEvents.PISTON_CONTRACT, 0.22f, 1.4f, 1),
                layer(optionalSound("superbwarfare:shell_casing_50cal", SoundEvents.CHAIN_FALL),
                        0.20f, 1.5f, 7));
    }

    /** ロケット発射。 */
    static void rocket(Level w, Vec3 at) {
        play(w, at,
                layer(VectorBots.MISSILE_LAUNCH, 0.62f, 1.15f),
                layer(SoundEvents.FIREWORK_ROCKET_LAUNCH, 0.6f, 0.6f),
                layer(SoundEvents.FIRECHARGE_USE, 0.3f, 0.55f));
    }

    /** アームの展開/格納。 */
    static void arms(Level w, Vec3 at, boolean deploying) {
        if (deploying) {
            // Three bursts of clanks at 5, 9 and 16 ticks, each slightly higher in pitch; the
            // click layers have no fallback and are silent when their sound is not registered.
            play(w, at,
                    layer(SoundEvents.PISTON_EXTEND, 0.5f, 0.62f),
                    layer(optionalSound("oritech:servo_noises", SoundEvents.IRON_DOOR_OPEN), 0.32f, 0.55f),
                    layer(SoundEvents.ANVIL_PLACE, 0.20f, 1.75f, 5),
                    layer(SoundEvents.IRON_TRAPDOOR_CLOSE, 0.45f, 0.75f, 5),
                    layer(optionalSound("oritech:mechanical_click", null), 0.50f, 0.90f, 5),
                    layer(SoundEvents.PISTON_EXTEND, 0.30f, 0.70f, 5),
                    layer(SoundEvents.ANVIL_PLACE, 0.18f, 1.85f, 9),
                    layer(SoundEvents.IRON_TRAPDOOR_CLOSE, 0.40f, 0.82f, 9),
                    layer(optionalSound("oritech:mechanical_click", null), 0.45f, 1.00f, 9),
                    layer(SoundEvents.ANVIL_PLACE, 0.16f, 1.95f, 16),
                    layer(SoundEvents.IRON_TRAPDOOR_CLOSE, 0.38f, 0.90f, 16),
                    layer(optionalSound("oritech:mechanical_click", null), 0.40f, 1.10f, 16));
        } else {
            play(w, at,
                    layer(SoundEvents.PISTON_CONTRACT, 0.45f, 0.70f),
                    layer(optionalSound("oritech:short_servo", SoundEvents.IRON_DOOR_CLOSE), 0.28f, 0.60f),
                    layer(SoundEvents.IRON_TRAPDOOR_CLOSE, 0.32f, 0.80f, 6),
                    layer(SoundEvents.IRON_TRAPDOOR_CLOSE, 0.36f, 0.72f, 13),
                    layer(SoundEvents.IRON_TRAPDOOR_CLOSE, 0.40f, 0.65f, 16));
        }
    }

    /** スライド（地面をこする音）。 */
    static void slide(Level w, Vec3 at) {
        play(w, at,
                layer(SoundEvents.GRINDSTONE_USE, 0.50f, 0.60f),
                layer(SoundEvents.GRAVEL_BREAK, 0.50f, 0.55f),
                layer(SoundEvents.ARMOR_EQUIP_NETHERITE, 0.40f, 0.60f),
                layer(SoundEvents.GRINDSTONE_USE, 0.30f, 0.50f, 4));
    }

    /** 回避。 */
    static void dodge(Level w, Vec3 at) {
        play(w, at,
                layer(SoundEvents.PISTON_EXTEND, 0.30f, 1.35f),
                layer(SoundEvents.IRON_GOLEM_STEP, 0.70f, 0.50f),
                layer(VectorBots.EXO_STEP, 0.80f, 0.90f, 8),
                layer(SoundEvents.NETHERITE_BLOCK_STEP, 0.50f, 0.60f, 8));
    }

    /** 着地。 */
    static void land(Level w, Vec3 at, float dist) {
        // Volume grows with fall distance and is capped at 1.0: dist 4 gives 0.5 + 0.2 = 0.7, and
        // any dist of 10 or more gives 1.0.
        float vol = Math.min(1.0f, 0.5f + dist * 0.05f);
        play(w, at,
                layer(VectorBots.NIGHTJAR_STEP, vol, 1.20f),
                layer(SoundEvents.IRON_GOLEM_DAMAGE, 0.50f, 0.55f),
                layer(SoundEvents.PISTON_CONTRACT, 0.35f, 0.50f, 2));
    }

    /** パンチ。 */
    static void punch(Level w, Vec3 at, float heavy) {
        // heavy scales three of the layers: at 0 the explosion layer gets volume 0, and at 1 the
        // volumes are anvil 0.65, step 1.0 and explosion 0.25.
        play(w, at,
                layer(SoundEvents.IRON_GOLEM_ATTACK, 1.0f, 0.70f),
                layer(SoundEvents.ANVIL_LAND, 0.35f + 0.30f * heavy, 0.60f),
                layer(VectorBots.NIGHTJAR_STEP, 0.60f + 0.40f * heavy, 1.35f),
                layer(SoundEvents.GENERIC_EXPLODE, 0.25f * heavy, 1.60f));
    }

    /** リロード。 */
    static void reload(Level w, Vec3 at, boolean start) {
        if (start) {
            play(w, at,
                    layer(SoundEvents.CROSSBOW_LOADING_START, 0.50f, 0.80f),
                    layer(SoundEvents.IRON_TRAPDOOR_OPEN, 0.30f, 1.60f));
        } else {
            play(w, at,
                    layer(SoundEvents.CROSSBOW_LOADING_END, 0.60f, 0.80f),
                    layer(SoundEvents.IRON_TRAPDOOR_CLOSE, 0.35f, 1.50f));
        }
    }

    /** オーバーヒート。 */
    static void overheat(Level w, Vec3 at) {
        play(w, at,
                layer(SoundEvents.FIRE_EXTINGUISH, 0.80f, 0.80f),
                layer(SoundEvents.LAVA_EXTINGUISH, 0.40f, 1.20f));
    }
}
