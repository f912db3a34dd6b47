package technologies.next.bots.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUseAnimation;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import technologies.next.bots.exo.ExoArms;
import technologies.next.bots.exo.ExoItems;
import technologies.next.bots.exo.ExoMods;
import technologies.next.bots.exo.ExoNet;

/**
 * Client side of the exo: keybinds, the per-tick control translation (weapons, slide, leap, jets,
 * dive and the double-tap dodge), the status/motion/fx packets from the server and the visor
 * frame overlay.
 */
public final class ExoClient {
    public static final KeyMapping.Category CATEGORY =
            KeyMapping.Category.register(Identifier.fromNamespaceAndPath("vectorbots", "keys"));
    public static final KeyMapping SLIDE_KEY = new KeyMapping(
            "key.vectorbots.exo_slide", InputConstants.Type.KEYBOARD, InputConstants.KEY_F, CATEGORY);
    public static final KeyMapping FIRE = new KeyMapping(
            "key.vectorbots.exo_fire", InputConstants.Type.MOUSE, 4, CATEGORY);
    public static final KeyMapping LAUNCH = new KeyMapping(
            "key.vectorbots.exo_launch", InputConstants.Type.MOUSE, 5, CATEGORY);
    public static final KeyMapping RELOAD_KEY = new KeyMapping(
            "key.vectorbots.exo_reload", InputConstants.Type.KEYBOARD, InputConstants.KEY_R, CATEGORY);
    public static final KeyMapping ARMS = new KeyMapping(
            "key.vectorbots.exo_arms", InputConstants.Type.KEYBOARD, InputConstants.KEY_H, CATEGORY);

    /** Aim target from the HUD while the arms are raised. */
    static LivingEntity target;
    /** Hard root: no horizontal motion until this tick (punch recoil). */
    static int stopUntil = -1;
    // Last status snapshot from the server (HUD input).
    static int power = 3000;
    static int heat;
    static int flags;
    static int mag;
    static int gl;
    static int cmag;
    // Rig state: the safety (armed = firing enabled) and the previous worn flag.
    static boolean raised;
    static boolean wornPrev;
    // Abilities.
    static int tick;
    static int toggleTick = -100;
    static int slideT = -1;
    static int slideCdUntil;
    static int dodgeT = -1;
    static int dodgeDir;
    static int dodgeCdUntil;
    static int fireCd;
    static int wristCd;
    /** Previous trigger state, so the safety prompt shows once per press. */
    private static boolean cannonPrev;
    static Vec3 slideDir = Vec3.ZERO;
    /** RMB rig aim: held, or latched while a delayed rifle shot is pending. */
    static boolean armAim;
    /** Externally forced rig aim. */
    static volatile boolean forceAim;
    /** Hold-to-drain of another exo wearer's battery (Sneak+RMB on them, or a forced target id). */
    static int drainT;
    static int drainId = -1;
    static volatile int forceDrainId = -1;
    public static final int DRAIN_TICKS = 40;
    /** Flight jets: burning state, ticks used this flight, and a forced hold. */
    static boolean jet;
    static int jetUsed;
    static volatile boolean forceJet;
    /** Whose jets are burning, from server JET events - for the flame tail. */
    static final Set<Integer> JETS = new HashSet<>();
    /** Auto-targeting assist cone. */
    static double AUTO_CONE = 35.0;
    static final double AUTO_RANGE = 48.0;

    /** Crouch windup: ticks spent sneaking on the ground (the leap primer). */
    static int crouchT;
    static int leapT = -1;
    static int leapCdUntil;
    /** Dive: >=0 while an airborne dive runs. */
    static int diveT = -1;
    static Vec3 diveDir = Vec3.ZERO;
    static boolean jumpPrev;
    public static final int LEAP_CHARGE = 10;
    public static final int LEAP_CD = 40;
    public static final int DIVE_PUSH = 6;
    public static final double LEAP_VY = 0.85;
    public static final double LEAP_FWD = 0.25;
    public static final double DIVE_V = 0.8;

    /** Last HUD state sent to the server, -1 = not sent. */
    static int hudSent = -1;
    static boolean visorFrameOn = true; // config: "visorFrame" in config/vectorbots-exo.json

    /** Previous key states for edge detection. */
    static boolean sneakPrev, sprintPrev, leftPrev, rightPrev, slideKeyPrev;
    /** Dodge double-tap history: ticks of the last left/right edges. */
    static int lastLeftEdge = -100, lastRightEdge = -100;
    /** Forced key states for control routing; null = read the KeyMappings. */
    static volatile boolean[] forced;

    private static final class Smoke {
        Vec3 pos, vel;
        int age;
    }

    private static final List<Smoke> SMOKES = new ArrayList<>();
    /** Delayed rifle shot: the first shot after a pause waits a few ticks for the arms to come up. */
    private static int rifleLead = -1, lastRifle = -100;
    private static final int RIFLE_LEAD = 3;
    private static final int RIFLE_LEAD_AFTER = 18;

    private ExoClient() {}

    public static boolean overheated() { return (flags & 2) != 0; }
    public static boolean reloading() { return (flags & 4) != 0; }
    public static boolean swapping() { return (flags & 8) != 0; }
    public static boolean dead() { return (flags & 0x10) != 0; }
    /** The current aim target. */
    static LivingEntity target() { return target; }
    /** The auto-fire target: the aim target if it is a living hostile in sight, within range and
     *  inside the cone around the body yaw; else null. */
    static LivingEntity autoTarget(LocalPlayer p) {
        LivingEntity t = target;
        if (t != null && t.isAlive() && t instanceof net.minecraft.world.entity.monster.Enemy
                && p.hasLineOfSight(t) && p.distanceToSqr(t) <= AUTO_RANGE * AUTO_RANGE) {
            Vec3 d = t.getBoundingBox().getCenter().subtract(p.getEyePosition());
            double rel = Mth.wrapDegrees(Math.toDegrees(Math.atan2(-d.x, d.z)) - p.yBodyRot);
            // rel is the horizontal bearing to the target in the same yaw convention as yBodyRot
            // (yaw 0 looks toward +z, 90 toward -x), wrapped to -180..180. For example, a target
            // dead ahead gives rel 0 and one directly to the side gives ±90.
            return (Math.abs(rel) <= ExoMods.cone(p)) ? t : null;
        }
        return null;
    }
    static int slideCooldown() { return Math.max(0, slideCdUntil - tick); }

    /** Registers the client bindings, renderers, packet receivers and the per-tick handlers. */
    public static void register() {
        // Weapon-name resolver: bound keys show the player's actual binding.
        ExoItems.keyName = ExoClient::keyText;
        KeyMappingHelper.registerKeyMapping(FIRE);
        KeyMappingHelper.registerKeyMapping(LAUNCH);
        KeyMappingHelper.registerKeyMapping(ARMS);
        KeyMappingHelper.registerKeyMapping(RELOAD_KEY);
        // Placed jackets use the armor stand renderer with no render type for the stand body.
        net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry.register(
                technologies.next.bots.exo.PlacedJacketEntity.TYPE, c ->
                new net.minecraft.client.renderer.entity.ArmorStandRenderer(c) {
                    @Override
                    protected net.minecraft.client.renderer.rendertype.RenderType getRenderType(
                            net.minecraft.client.renderer.entity.state.ArmorStandRenderState st,
                            boolean showBody, boolean translucent, boolean showOutline) {
                        return null;
                    }
                });
        ClientTickEvents.START_CLIENT_TICK.register(ExoPose::countTick);
        KeyMappingHelper.registerKeyMapping(SLIDE_KEY);
        KeyMappingHelper.registerKeyMapping(ExoHud.HUD_KEY);
        KeyMappingHelper.registerKeyMapping(ExoHud.MODE_KEY);
        ClientTickEvents.START_CLIENT_TICK.register(ExoClient::tick);
        ClientTickEvents.END_CLIENT_TICK.register(ExoClient::tickSmoke);
        ClientTickEvents.END_CLIENT_TICK.register(ExoPose::stepTick);

        ClientPlayNetworking.registerGlobalReceiver(ExoNet.StatusS2C.ID, (m, ctx) -> ctx.client().execute(() -> {
            power = m.power();
            heat = m.heat();
            flags = m.flags();
            mag = m.mag();
            // The gl field packs two counts: grenades in the low byte and the cannon magazine
            // above it. For example, 0x0305 gives gl 5 and cmag 3.
            gl = m.gl() & 0xFF;
            cmag = m.gl() >> 8;
            // The server's armed bit wins unless the player toggled within the last 10 ticks.
            boolean srv = (m.flags() & 1) != 0;
            var p = ctx.client().player;
            // toggleTick starts at -100, so the first status always applies. After a local toggle,
            // the server's armed bit is ignored for 10 ticks so a status sent before the SafetyC2S
            // arrived cannot flip the safety back.
            if (srv != raised && tick - toggleTick > 10) {
                raised = srv;
                if (p != null) ExoPose.event(p.getId(), srv ? ExoNet.M_RAISE : ExoNet.M_STOW, 0);
            }
        }));
        ClientPlayNetworking.registerGlobalReceiver(ExoNet.MotionS2C.ID, (m, ctx) -> ctx.client().execute(() -> {
            // Kind 0, or kind 4 with a non-zero arg, lowers the local safety. Own events other
            // than 0/4/5 are already played locally and are not replayed.
            var p = ctx.client().player;
            boolean self = p != null && p.getId() == m.entityId();
            if (self && ((m.kind() == ExoNet.M_DEAD && m.arg() != 0) || m.kind() == ExoNet.M_STOW)) raised = false;
            // Jet events only feed the flame set for other wearers. The local player's entry is
            // added and removed in tick() as the jets change.
            if (m.kind() == ExoNet.M_JET && !self) { if (m.arg() != 0) JETS.add(m.entityId()); else JETS.remove(m.entityId()); return; }
            // Own events of kinds 0, 4 and 5 still reach ExoPose. Every event from another entity
            // is replayed.
            if (!self || m.kind() == ExoNet.M_DEAD || m.kind() == ExoNet.M_SWAP || m.kind() == ExoNet.M_STOW) ExoPose.event(m.entityId(), m.kind(), m.arg());
        }));
        ClientPlayNetworking.registerGlobalReceiver(ExoNet.FxS2C.ID, (m, ctx) -> ctx.client().execute(() -> fx(ctx.client(), m)));

        ClientPlayConnectionEvents.DISCONNECT.register((h, mc) -> reset()); // session-scoped state
        // Armor renderers: the jacket draws nothing here; the helmets draw the hat part with the
        // exo skin.
        net.fabricmc.fabric.api.client.rendering.v1.ArmorRenderer.register(
                (ms, out, stack, st, slot, light, model) -> { },
                ExoItems.COMBAT_JACKET);
        net.fabricmc.fabric.api.client.rendering.v1.ArmorRenderer.register(
                (ms, out, stack, st, slot, light, model) -> {
                    // Avatar render states carry the entity id.
                    var mc0 = net.minecraft.client.Minecraft.getInstance();
                    var ent = (st instanceof net.minecraft.client.renderer.entity.state.AvatarRenderState a && mc0.level != null)
                            ? mc0.level.getEntity(a.id) : null;
                    // Players wearing the exo skip the helmet layer.
                    if (ent instanceof Player pl && ExoItems.worn(pl)) return;
                    var rb = new RecBuffers();
                    boolean hv = model.hat.visible;
                    model.hat.visible = true;
                    model.hat.render(ms, rb.getBuffer(net.minecraft.client.renderer.rendertype.RenderTypes.entityCutout(ExoItems.SKIN)), light, net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY);
                    model.hat.visible = hv;
                    // Visor helmet: the visor on the head part, plus the holo for client players.
                    if (stack.is(ExoItems.UDF_VISOR_HELMET)) {
                        technologies.next.bots.client.ExoFrameRenderer.visor(ms, rb, model.head, light,
                                net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY);
                        if (ent instanceof net.minecraft.client.player.AbstractClientPlayer ap) {
                                float ptk = mc0.getDeltaTracker().getGameTimeDeltaPartialTick(true);
                                technologies.next.bots.client.ExoFrameRenderer.visorHolo(ms, rb, model.head, ap, ptk);
                        }
                    }
                    rb.flush(ms, out);
                },
                ExoItems.UDF_HELMET, ExoItems.UDF_VISOR_HELMET);
        technologies.next.bots.client.ExoFrameRenderer.register();
        ExoHud.register();
        technologies.next.bots.client.VectorHudLink.init();
        technologies.next.bots.client.ExoMuzzleFx.register();
        // The visor frame: a HUD element drawn after the vanilla HUD, on unless the config
        // sets "visorFrame": false.
        visorFrameOn = readVisorFrameConfig();
        net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry.addLast(
                net.minecraft.resources.Identifier.fromNamespaceAndPath("vectorbots", "exo_visor_frame"),
                (ctx, tc) -> visorFrame(ctx));
        // HUD state sync with the server.
        ClientTickEvents.END_CLIENT_TICK.register(ExoClient::hudTick);
        if (System.getProperty("vectorbots.exohud") != null) {
            ExoHudPhoto.init();
        }
    }

    static void reset() {
        power = 3000;
        gl = 0;
        flags = 0;
        heat = mag = cmag = 0;
        wornPrev = raised = false;
        dodgeT = slideT = diveT = leapT = -1;
        crouchT = 0;
        armAim = false;
        hudSent = -1;
        SMOKES.clear();
        jet = false;
        JETS.clear();
        ExoPose.clear();
    }

    // Control translation: forced key slots when routed, else the KeyMappings.

    /** One control: forced slot when driven, else the KeyMapping. */
    private static boolean key(int idx, KeyMapping kb, boolean free) {
        boolean[] f = forced;
        // When a forced array is present it wins outright, and free (no screen open) is ignored.
        // Slots used here: 0 sneak, 1 sprint, 2 left, 3 right, 4 fire, 5 launch, 6 arms, 7 slide.
        return f != null ? f[idx] : free && kb.isDown();
    }

    /** Overlay status line from a translatable key. */
    private static void say(LocalPlayer p, String key, Object... args) {
        p.sendOverlayMessage(Component.translatable(key, args));
    }

    /** The player's current binding of a bindable action; unknown ids come back as literal text. */
    static Component keyText(String id) {
        KeyMapping kb = switch (id) {
            case "fire" -> FIRE; case "launch" -> LAUNCH; case "arms" -> ARMS;
            case "slide" -> SLIDE_KEY; case "reload" -> RELOAD_KEY; case "hud" -> ExoHud.HUD_KEY; case "mode" -> ExoHud.MODE_KEY;
            case "lock" -> TargetingHud.KEY; case "use" -> Minecraft.getInstance().options.keyUse;
            case "attack" -> Minecraft.getInstance().options.keyAttack; default -> null; };
        return kb == null ? Component.literal(id) : kb.getTranslatedKeyMessage();
    }

    /** Wrist rifle shot: send it and set the cooldown from the rifle's gap. */
    private static void fireRifle() {
        ClientPlayNetworking.send(new ExoNet.FireC2S(5, -1));
        wristCd = Minecraft.getInstance().player != null
                ? ExoArms.rifle(Minecraft.getInstance().player).gap() : 2;
        lastRifle = tick;
    }

    private static void tick(Minecraft mc) {
        LocalPlayer p = mc.player;
        if (p == null || mc.level == null) return;
        boolean worn = ExoItems.worn(p);
        // Taking the suit off cancels all running moves and the pending rifle shot. Queued presses
        // of the suit keys are discarded so they do not fire once a suit is worn again.
        if (!worn) {
            if (wornPrev) {
                raised = false;
                dodgeT = slideT = diveT = leapT = -1;
            }
            armAim = false;
            rifleLead = -1;
            ExoVoice.reset();
            wornPrev = false;
            // Drain stale edges so the next suit doesn't get a phantom launch.
            while (LAUNCH.consumeClick()) { }
            while (RELOAD_KEY.consumeClick()) { }
            while (ARMS.consumeClick()) { }
            target = null;
            return;
        }
        tick++;
        if (!wornPrev) {
            // Drop key presses queued before the suit was worn.
            while (RELOAD_KEY.consumeClick()) { }
            while (ARMS.consumeClick()) { }
            while (LAUNCH.consumeClick()) { }
            wornPrev = true;
        }
        // Keyboard and mouse controls only count while no screen is open. Forced slots bypass this
        // in key().
        boolean free = mc.gui.screen() == null;
        var o = mc.options;
        boolean[] f = forced;
        ExoHud.tick(mc, p, free);
        ExoVoice.tick(mc, p);
        // The aim target exists only while armed. With the safety on, lockId() sends -1.
        target = raised ? ExoHud.aimTarget(mc, p) : null;
        // Recoil lock: while rooted, no steering (falling untouched).
        if (tick < stopUntil) p.setDeltaMovement(0, Math.min(0, p.getDeltaMovement().y), 0);

        // Arms toggle: forced slot 6 or the ARMS key.
        boolean tog = f != null && f[6];
        while (ARMS.consumeClick()) tog = true;
        // Empty hands and nothing targeted: RMB aims the arms.
        ItemStack hm = p.getMainHandItem(), ho = p.getOffhandItem();
        // Hands count as free when nothing is under the crosshair, the main hand is empty, and the
        // offhand is empty or has no use animation. Only then does a fresh RMB start rig aim.
        boolean airHands = (mc.hitResult == null || mc.hitResult.getType() == HitResult.Type.MISS)
                && hm.isEmpty() && (ho.isEmpty() || ho.getUseAnimation() == ItemUseAnimation.NONE);
        // Battery drain: Shift+RMB with an empty main hand on a nearby exo wearer, or a forced id.
        Entity dt = null;
        // A forced drain id takes priority and skips the sneak, empty-hand and 4-block (distance
        // squared 16) checks.
        if (forceDrainId >= 0) dt = mc.level.getEntity(forceDrainId);
        else if (free && o.keyShift.isDown() && o.keyUse.isDown() && hm.isEmpty()
                && mc.hitResult instanceof net.minecraft.world.phys.EntityHitResult eh
                && eh.getEntity() instanceof LivingEntity le && le != p
                && ExoItems.wornBy(le) && p.distanceToSqr(le) < 16) dt = le;
        if (dt != null) {
            // Use clicks are consumed every tick while draining, so RMB does not also use an item.
            while (o.keyUse.consumeClick()) { }
            // The count restarts at 1 whenever the target changes. Progress is
            // drainT*100/DRAIN_TICKS, shown every 5 ticks: tick 20 shows 50%. On tick 40 the
            // request is sent once and everything, including the forced id, clears.
            drainT = dt.getId() == drainId ? drainT + 1 : 1;
            drainId = dt.getId();
            if (drainT % 5 == 0) p.sendOverlayMessage(Component.translatable(
                    "vectorbots.exo.draining", Math.min(100, drainT * 100 / DRAIN_TICKS)));
            if (drainT >= DRAIN_TICKS) {
                ClientPlayNetworking.send(new ExoNet.MoveC2S(4, drainId));
                drainT = 0; drainId = -1; forceDrainId = -1;
            }
        } else { drainT = 0; drainId = -1; }
        // armAim still holds last tick's value. Once aiming has started, RMB keeps it going even
        // after something moves under the crosshair and airHands turns false.
        boolean aimHeld = forceAim || (free && o.keyUse.isDown() && (airHands || armAim));
        // Swallow RMB clicks while aiming.
        if (aimHeld) while (o.keyUse.consumeClick()) { }
        // Stays latched while a delayed rifle shot is pending.
        armAim = aimHeld || rifleLead >= 0;
        if (tog && free) {
            if (!ExoItems.rigged(p)) say(p, "vectorbots.exo.no_rig");
            else if (dead()) say(p, "vectorbots.exo.dead");
            else {
                raised = !raised;
                toggleTick = tick;
                ClientPlayNetworking.send(new ExoNet.SafetyC2S(raised));
                ExoPose.event(p.getId(), raised ? ExoNet.M_RAISE : ExoNet.M_STOW, 0);
            }
        }
        if (fireCd > 0) fireCd--;
        boolean launch = f != null && f[5];
        while (LAUNCH.consumeClick()) launch = true;
        // The lock id is taken before firing so cannon and grenade shots carry the current aim
        // target, or -1.
        int lock = lockId(mc);
        // FIRE key: the cannon when raised; RMB aim + attack: the wrist rifle.
        boolean trigger = free && key(4, FIRE, true);
        // When forced, slot 4 drives both the cannon trigger and the wrist rifle. Otherwise the
        // rifle needs RMB aim plus attack.
        boolean wrist = free && (f != null ? f[4] : aimHeld && o.keyAttack.isDown());
        // Attack clicks are consumed while aiming so vanilla does not swing or break blocks.
        if (aimHeld) while (o.keyAttack.consumeClick()) { }
        if (wristCd > 0) wristCd--;
        // AUTO mode fires at the aim target when it's inside the cone.
        LivingEntity autoT = (ExoHud.auto && raised && ExoItems.rigged(p) && !trigger)
                ? autoTarget(p) : null;
        // AUTO only searches when the trigger is not held, so a manual pull always fires at the
        // lock id. fireCd is set to 1 and is decremented at the top of the next tick, so a held
        // trigger can send one cannon request per tick.
        if (((trigger || autoT != null) && fireCd <= 0) && !swapping()) {
            ExoHud.primary = true;
            if (raised && ExoItems.rigged(p)) {
                if (!reloading()) {
                    if (autoT != null) ClientPlayNetworking.send(new ExoNet.FireC2S(3, autoT.getId()));
                    else ClientPlayNetworking.send(new ExoNet.FireC2S(4, lock));
                    fireCd = 1;
                }
            } else if (trigger && !cannonPrev) {
                // The safety or no-rig prompt shows only on the press edge, not on every tick the
                // trigger is held.
                say(p, ExoItems.rigged(p) ? "vectorbots.exo.safety_on" : "vectorbots.exo.no_rig", keyText("arms"));
            }
        }
        cannonPrev = trigger;
        if (wrist && wristCd <= 0 && !swapping()) {
            ExoHud.primary = true;
            // Armed: the rifle request goes out at once, gated only by wristCd. Safety on: a shot
            // within 18 ticks of the last rifle shot, or while rig aim is held, fires now.
            // Otherwise it is held for 3 ticks: a press at tick 130 after a shot at 100 fires at
            // 133. rifleLead < 0 keeps a second delayed shot from stacking.
            if (raised && ExoItems.rigged(p)) {
                if (!reloading()) {
                    ClientPlayNetworking.send(new ExoNet.FireC2S(5, -1));
                    wristCd = ExoArms.rifle(p).gap();
                }
            } else if (mag > 0 && !reloading() && rifleLead < 0) {
                // The first shot after a pause waits for the arms to come up.
                if (tick - lastRifle <= RIFLE_LEAD_AFTER || armAim) fireRifle();
                else rifleLead = tick + RIFLE_LEAD;
            }
        }
        if (rifleLead >= 0 && tick >= rifleLead) {
            // Cleared before the checks, so a shot that is no longer valid is dropped rather than
            // retried.
            rifleLead = -1;
            // Fire the delayed shot only if nothing changed meanwhile.
            if (mag > 0 && !reloading() && !raised && !swapping()) fireRifle();
        }
        while (RELOAD_KEY.consumeClick()) if (free && !swapping()) ClientPlayNetworking.send(new ExoNet.ReloadC2S());
        if (launch && free) {
            if (!raised) say(p, "vectorbots.exo.safety_on", keyText("arms"));
            else if (gl <= 0) say(p, "vectorbots.exo.no_grenades");
            else { ClientPlayNetworking.send(new ExoNet.FireC2S(1, lock)); ExoHud.primary = false; }
        }

        // --- abilities: independent of the weapon ---

        boolean sneak = key(0, o.keyShift, free);
        boolean leftK = key(2, o.keyLeft, free), rightK = key(3, o.keyRight, free);
        // Movement gates: swimming/riding/flying block the ground moves.
        boolean[] fs = forced;
        // A forced array of 7 or fewer slots falls back to the SLIDE_KEY. An unbound slide key
        // never reads as pressed.
        boolean slideKey = fs != null && fs.length > 7 ? fs[7]
                : (!SLIDE_KEY.isUnbound() && free && SLIDE_KEY.isDown());
        // Ground moves need solid footing, no fluid, no mount, no flight or elytra, and no slide
        // or dodge already running.
        boolean canMove = p.onGround() && !p.isInWater() && !p.isInLava() && !p.isPassenger()
                && !p.getAbilities().flying && !p.isFallFlying() && slideT < 0 && dodgeT < 0;
        double hs = Math.hypot(p.getDeltaMovement().x, p.getDeltaMovement().z);

        // Slide: fresh key-down while moving; gated by cooldown and power.
        if (canMove && slideKey && !slideKeyPrev && tick >= slideCdUntil
                && power >= 40 && hs > 0.1) {
            Vec3 v = p.getDeltaMovement();
            // hs > 0.1 guarantees a non-zero horizontal vector here, so normalize gives a unit
            // direction.
            slideDir = new Vec3(v.x, 0, v.z).normalize();
            slideT = 0;
            slideCdUntil = tick + 30;
            // For example, hs 0.25 counts as high speed only while sprinting, and hs 0.35 always
            // does.
            int hf = hs > 0.3 || (p.isSprinting() && hs > 0.2) ? 1 : 0; // high-speed flag
            ClientPlayNetworking.send(new ExoNet.MoveC2S(0, hf));
            ExoPose.event(p.getId(), ExoNet.M_SLIDE, hf);
        }

        // Leap: sneak on the ground for LEAP_CHARGE ticks, then jump - an upward and forward
        // boost along the look yaw.
        boolean jump = free && o.keyJump.isDown();
        boolean airOk = !p.isInWater() && !p.isInLava() && !p.isPassenger()
                && !p.getAbilities().flying && !p.isFallFlying();
        // Crouch prime: counts up while sneaking on the ground; a fresh jump keeps it for the
        // leap check below, anything else resets it.
        if (p.onGround() && sneak && airOk && slideT < 0 && dodgeT < 0) crouchT++;
        else if (!(sneak && p.onGround())) crouchT = (jump && !jumpPrev) ? crouchT : 0;
        // crouchT only grows while sneaking on the ground. On the tick of a fresh jump it is kept,
        // so releasing sneak and jumping on the same tick still leaps after 10 primed ticks. Any
        // other tick without sneak clears it.
        if (jump && !jumpPrev && p.onGround() && crouchT >= LEAP_CHARGE && airOk
                && !dead() && tick >= leapCdUntil && power >= 60) {
            leapT = 0;
            leapCdUntil = tick + LEAP_CD;
            crouchT = 0;
            ClientPlayNetworking.send(new ExoNet.MoveC2S(2, 0));
            ExoPose.event(p.getId(), ExoNet.M_LEAP, 0);
        } else if (leapT >= 0) {
            // leapT is set to 0 on the jump tick and the impulse lands on the next tick, exactly
            // once, before leapT returns to -1. At yaw 90 it adds -0.25 to x, and vertical speed
            // is raised to at least 0.85.
            if (leapT == 0 || !p.onGround()) {
                double yaw = Math.toRadians(p.getYRot());
                Vec3 v = p.getDeltaMovement();
                p.setDeltaMovement(v.x - Math.sin(yaw) * LEAP_FWD, Math.max(v.y, LEAP_VY), v.z + Math.cos(yaw) * LEAP_FWD);
            }
            leapT = -1;
        }

        // Flight jets: a fresh jump press in the air ignites them, holding jump keeps them
        // burning up to the mod's tick budget for this flight.
        int jetMax = ExoMods.jetTicks(p);
        // The jet budget resets on landing or in water, so jetMax ticks are available per flight.
        if (p.onGround() || p.isInWater()) jetUsed = 0;
        boolean jetHeld = forceJet || jump;
        // Ignition needs a fresh jump press in the air (or forceJet). After that, holding jump
        // keeps the jets lit until the budget, power or another gate fails. jumpPrev is updated
        // below, after this check.
        boolean wantJet = jetMax > 0 && airOk && !p.onGround() && !dead() && power >= 2 && jetUsed < jetMax
                && slideT < 0 && diveT < 0 && leapT < 0
                && (jet ? jetHeld : (jetHeld && (forceJet || !jumpPrev)));
        if (wantJet != jet) {
            jet = wantJet;
            // The server is told only on a change, not on every burning tick.
            ClientPlayNetworking.send(new ExoNet.MoveC2S(6, jet ? 1 : 0));
            if (jet) JETS.add(p.getId()); else JETS.remove(p.getId());
        }
        if (jet) {
            jetUsed++;
            Vec3 v = p.getDeltaMovement();
            // Upward push: fall speed is clamped to -0.1, then 0.13 is added, capped at 0.28.
            // Falling at -0.5 gives 0.03, and rising at 0.2 gives 0.28. Fall distance is cleared
            // every burning tick.
            p.setDeltaMovement(v.x, Math.min(0.28, Math.max(v.y, -0.1) + 0.13), v.z);
            p.fallDistance = 0.0;
        }
        jumpPrev = jump;

        // Dive: fresh slide key press while airborne and moving.
        if (diveT < 0 && !p.onGround() && airOk && slideT < 0 && dodgeT < 0
                && slideKey && !slideKeyPrev
                && hs > 0.18 && tick >= slideCdUntil && power >= 50 && !dead()) {
            // hs > 0.18 guarantees a non-zero horizontal vector for normalize. The dive shares the
            // slide cooldown, extended by DIVE_PUSH.
            diveDir = new Vec3(p.getDeltaMovement().x, 0, p.getDeltaMovement().z).normalize();
            diveT = 0;
            slideCdUntil = tick + 30 + DIVE_PUSH;
            ClientPlayNetworking.send(new ExoNet.MoveC2S(3, 0));
            ExoPose.event(p.getId(), ExoNet.M_DIVE, 0);
        }
        if (diveT >= 0) {
            // diveT > 0 keeps the start tick from counting as a landing.
            if (diveT > 0 && p.onGround()) {
                // Impact: carry the dive into a slide when ground is hit.
                diveT = -1;
                slideDir = diveDir;
                slideT = 0;
                ExoPose.event(p.getId(), ExoNet.M_SLIDE, 1);
            } else if (diveT < DIVE_PUSH) {
                // Push along the dive direction for the first DIVE_PUSH ticks.
                Vec3 v = p.getDeltaMovement();
                // Horizontal speed is replaced by 0.8 along the dive direction. Vertical speed is
                // kept but never lower than -0.25.
                p.setDeltaMovement(diveDir.x * DIVE_V, Math.max(v.y, -0.25), diveDir.z * DIVE_V);
                diveT++;
            } else {
                diveT++;
                if (diveT > 60 || !airOk) diveT = -1; // ends after 60 ticks or when air moves stop
            }
        }
        if (dead() && p.isSprinting()) p.setSprinting(false);
        boolean lEdge = leftK && !leftPrev, rEdge = rightK && !rightPrev;
        int dir = 0;
        // A double tap is two edges of the same key at most 6 ticks apart: left at 10 and 14 gives
        // -1. After a dodge the history goes to -100, so a third tap does not chain. When both
        // sides trigger on one tick, right wins.
        if (lEdge) { dir = (tick - lastLeftEdge <= 6) ? -1 : 0; lastLeftEdge = dir != 0 ? -100 : tick; }
        if (rEdge) { dir = (tick - lastRightEdge <= 6) ? 1 : dir; lastRightEdge = dir == 1 ? -100 : tick; }
        if (dir != 0 && canMove && tick >= dodgeCdUntil && power >= 30) {
            dodgeT = 0;
            dodgeDir = dir;
            dodgeCdUntil = tick + 20;
            ClientPlayNetworking.send(new ExoNet.MoveC2S(1, dir));
            ExoPose.event(p.getId(), ExoNet.M_DODGE, dir);
        }
        sneakPrev = sneak;
        boolean sprintBtn = key(1, o.keySprint, free);
        // sprintPrev also counts the sprint control as held while moving faster than 0.2.
        sprintPrev = p.isSprinting() || (sprintBtn && hs > 0.2);
        leftPrev = leftK;
        rightPrev = rightK;
        slideKeyPrev = slideKey;

        // --- slide motion ---
        if (slideT >= 0) {
            // Slide speed fades linearly over 20 ticks: 0.55*(1-(t+0.5)/20), from about 0.536 at t
            // 0 to about 0.014 at t 19. Vertical speed is left as it is.
            int n = 20;
            double sp = 0.55F * (1.0 - (slideT + 0.5) / n);
            p.setDeltaMovement(slideDir.x * sp, p.getDeltaMovement().y, slideDir.z * sp);
            if (slideT % 2 == 0) {
                Vec3 back = p.position().subtract(slideDir.scale(0.5));
                mc.level.addParticle(ParticleTypes.ELECTRIC_SPARK, back.x, back.y + 0.1, back.z,
                        -slideDir.x * 0.1, 0.06, -slideDir.z * 0.1);
                mc.level.addParticle(ParticleTypes.CLOUD, back.x, back.y + 0.05, back.z, 0, 0.02, 0);
            }
            if (++slideT >= n) slideT = -1;
        }

        // --- dodge motion: sideways velocity with a small hop ---
        if (dodgeT >= 0) {
            // right is the strafe-right vector for this yaw, flipped by dodgeDir. At yaw 0 with
            // dir 1 it is (-1, 0, 0).
            double yaw = Math.toRadians(p.getYRot());
            Vec3 right = new Vec3(-Math.cos(yaw), 0, -Math.sin(yaw)).scale(dodgeDir);
            int air = 6;
            // Timeline at 1.0 per tick: ticks 0-1 hold still, tick 2 lifts 0.17, ticks 3-7 coast,
            // tick 8 stops. The dodge ends after 9 ticks.
            double step = 6.0F / air;
            if (dodgeT == 2) {
                p.setDeltaMovement(right.x * step, 0.17, right.z * step); // lift off, then coast
            } else if (dodgeT > 2 && dodgeT < 2 + air) {
                p.setDeltaMovement(right.x * step, p.getDeltaMovement().y, right.z * step);
            } else if (dodgeT < 2 || dodgeT == 2 + air) {
                p.setDeltaMovement(0, p.getDeltaMovement().y, 0); // wind-up and landing: no sliding
            }
            if (++dodgeT > 2 + air) dodgeT = -1;
        }

        // Water drag: horizontal speed is cut in water.
        if (p.isInWater()) {
            // Applied last, so it also cuts slide, dive and dodge speed set above.
            Vec3 v = p.getDeltaMovement();
            p.setDeltaMovement(v.x * 0.75, v.y, v.z * 0.75);
        }
    }

    /** Syncs the visor HUD state: a pose event when it changes locally, and the on/off flag to
     *  the server once per change. */
    private static void hudTick(Minecraft mc) {
        var p = mc.player;
        if (p == null || mc.level == null) return;
        boolean on = ExoItems.visor(p) && (ExoHud.hudOn || technologies.next.bots.client.VectorHudLink.online());
        technologies.next.bots.client.ExoPose.Rec r = technologies.next.bots.client.ExoPose.rec(p.getId());
        if (r.hud != on) technologies.next.bots.client.ExoPose.event(p.getId(), ExoNet.M_HUD, on ? 1 : 0);
        int v = on ? 1 : 0;
        // hudSent starts at -1 and is reset on disconnect, so the first tick with a sendable
        // channel always sends. After that, only changes are sent.
        if (v != hudSent && net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking.canSend(ExoNet.MoveC2S.ID)) {
            net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking.send(new ExoNet.MoveC2S(5, v));
            hudSent = v;
        }
    }

    /** Reads "visorFrame" from config/vectorbots-exo.json (default true when absent), and writes
     *  the file with the default the first time so the key can be found and edited. */
    private static boolean readVisorFrameConfig() {
        try {
            var f = net.fabricmc.loader.api.FabricLoader.getInstance().getConfigDir().resolve("vectorbots-exo.json");
            if (!java.nio.file.Files.exists(f)) {
                // The first run writes the file with the default and uses it without reading it
                // back.
                java.nio.file.Files.writeString(f, "{\n  \"visorFrame\": true\n}\n");
                return true;
            }
            com.google.gson.JsonObject o = com.google.gson.JsonParser.parseString(java.nio.file.Files.readString(f)).getAsJsonObject();
            // A key that is not a boolean throws and lands in the catch, which also returns true.
            return !o.has("visorFrame") || o.get("visorFrame").getAsBoolean(); // default ON when the key is absent
        } catch (Exception e) { return true; } // any read error: stay on
    }

    /** Full-window visor frame: soft edge tint + an inner rim. Only in first person, with the
     *  HUD shown, a visor worn, and the frame not disabled in config/vectorbots-exo.json. */
    private static void visorFrame(net.minecraft.client.gui.GuiGraphicsExtractor ctx) {
        var mc = Minecraft.getInstance();
        var p = mc.player;
        if (!visorFrameOn || p == null || mc.gui.hud.isHidden() || !mc.options.getCameraType().isFirstPerson()
                || p.isSpectator() || !ExoItems.visor(p)) return;
        int w = ctx.guiWidth(), h = ctx.guiHeight();
        // The band is at least 8 pixels, or one twelfth of the height. At height 240: band 20,
        // side strips 3 pixels wide, rim inset 10.
        int band = Math.max(8, h / 12);
        // Top and bottom gradient bands.
        ctx.fillGradient(0, 0, w, band, 0x2A8CB8D2, 0x008CB8D2);
        ctx.fillGradient(0, h - band, w, h, 0x008CB8D2, 0x2A8CB8D2);
        // Side bands: stacked strips whose alpha fades toward the center.
        for (int i = 0; i < 6; i++) {
            // Strip alpha steps from 0x26 at the edge down to 0x08 at i = 5.
            int a = 0x26 - i * 0x06;
            int x = i * Math.max(1, band / 6);
            ctx.fill(x, 0, x + Math.max(1, band / 6), h, (a << 24) | 0x8CB8D2);
            ctx.fill(w - x - Math.max(1, band / 6), 0, w - x, h, (a << 24) | 0x8CB8D2);
        }
        int in = Math.max(5, band / 2);
        int rim = 0x309CC8E2;
        ctx.fill(in, in, w - in, in + 1, rim);
        ctx.fill(in, h - in - 1, w - in, h - in, rim);
        ctx.fill(in, in + 1, in + 1, h - in - 1, rim);
        ctx.fill(w - in - 1, in + 1, w - in, h - in - 1, rim);
    }

    private static int lockId(Minecraft mc) { return target == null ? -1 : target.getId(); }

    /** The living entity under the crosshair within 64 blocks, stopped by blocks; unlike the HUD
     *  `target`, no enemy check. */
    static LivingEntity crosshairTarget(Minecraft mc) {
        net.minecraft.world.entity.Entity cam = mc.getCameraEntity();
        if (cam == null || mc.level == null) return null;
        Vec3 eye = cam.getEyePosition(1f), look = cam.getViewVector(1f);
        Vec3 end = eye.add(look.scale(64));
        net.minecraft.world.phys.BlockHitResult bh = mc.level.clip(new net.minecraft.world.level.ClipContext(
                eye, end, net.minecraft.world.level.ClipContext.Block.COLLIDER,
                net.minecraft.world.level.ClipContext.Fluid.NONE, cam));
        if (bh.getType() != net.minecraft.world.phys.HitResult.Type.MISS) end = bh.getLocation();
        net.minecraft.world.phys.EntityHitResult eh = net.minecraft.world.entity.projectile.ProjectileUtil.getEntityHitResult(
                cam, eye, end, new net.minecraft.world.phys.AABB(eye, end).inflate(1.0),
                e -> e instanceof LivingEntity le && le.isAlive() && e != mc.player && !e.isSpectator(), eye.distanceToSqr(end));
        return eh != null && eh.getEntity() instanceof LivingEntity le ? le : null;
    }

    /** Applies a server fx packet: muzzle fx, grenade smoke, punch recoil, bursts and impacts. */
    private static void fx(Minecraft mc, ExoNet.FxS2C m) {
        if (mc.level == null) return;
        net.minecraft.world.entity.Entity sh = mc.level.getEntity(m.entityId());
        ExoPose.fired(m.entityId(), m.kind());
        Vec3 at = new Vec3(m.x(), m.y(), m.z());
        // Kinds 6 and 7 are muzzle flashes only. Every kind is passed to ExoPose.fired first.
        if (m.kind() == 6 || m.kind() == 7) { // muzzle fx variant 1 for kind 7, else 0
            ExoMuzzleFx.fire(mc, m.entityId(), m.kind() == 7 ? 1 : 0, at, new Vec3(m.vx(), m.vy(), m.vz()));
            return;
        }
        if (m.kind() == 2) {
            ExoMuzzleFx.fire(mc, m.entityId(), 2, at, new Vec3(m.vx(), m.vy(), m.vz()));
            // Lobbed shots leave a smoke trail, stepped in tickSmoke.
            Smoke s = new Smoke(); s.pos = at; s.vel = new Vec3(m.vx(), m.vy(), m.vz());
            SMOKES.add(s);
            return;
        }
        if (m.kind() == 4) { // punch: pose recoil, and for my own rig a root and camera shake
            // Strength scales with vx and is capped at 1.4: vx 0.55 gives 1.0. The shake goes from
            // 0.6 up to 1.72.
            float k = Math.min(1.4f, m.vx() / 0.55f);
            ExoPose.punch(m.entityId(), k);
            if (mc.player != null && m.entityId() == mc.player.getId()) {
                // stopUntil is compared against tick, so the root lasts until tick has advanced 3
                // more times.
                stopUntil = tick + 3; // root for a few ticks (see tick())
                slideT = -1; // ...and break a running slide
                NightjarShake.kick(0.6f + 0.8f * k);
            }
            return;
        }
        if (m.kind() == 3) { // burst: clears nearby smoke trails
            // Trails within 3 blocks (distance squared 9) of the burst are removed.
            SMOKES.removeIf(s -> s.pos.distanceToSqr(at) < 9);
            ExoMuzzleFx.burst(mc, at);
            return;
        }
        if (m.kind() == 8) { // impact
            Vec3 v = new Vec3(m.vx(), m.vy(), m.vz());
            ExoMuzzleFx.impact(mc, at, v, (int) Math.round(v.length()));
            return;
        }
    }

    /** Jet flames for burning rigs, then steps the smoke trails until they hit a block or age out. */
    private static void tickSmoke(Minecraft mc) {
        if (mc.level != null && !JETS.isEmpty()) {
            for (Integer id : JETS) if (mc.level.getEntity(id) instanceof LivingEntity le)
                ExoMuzzleFx.jet(mc, le);
        }
        if (mc.level == null || SMOKES.isEmpty()) return;
        var it = SMOKES.iterator();
        while (it.hasNext()) {
            Smoke s = it.next();
            Vec3 next = s.pos.add(s.vel);
            net.minecraft.world.phys.BlockHitResult hit = mc.level.clip(new net.minecraft.world.level.ClipContext(
                    s.pos, next, net.minecraft.world.level.ClipContext.Block.COLLIDER,
                    net.minecraft.world.level.ClipContext.Fluid.NONE, mc.player));
            double sl = s.vel.length();
            // The step count is kept between 2 and 10, one per 0.45 of speed: speed 1.0 gives 3.
            int sn = Math.min(10, Math.max(2, (int) Math.ceil(sl / 0.45)));
            if (sl > 1e-4 && sn > 0)
                ExoMuzzleFx.trail(mc, s.pos, s.vel);
            // The block hit is tested before moving, so a trail ends at the surface instead of
            // passing through it. Trails last at most 80 steps.
            if (++s.age > 80 || hit.getType() != net.minecraft.world.phys.HitResult.Type.MISS) { it.remove(); continue; }
            s.pos = next;
            // Each step keeps 99% of the velocity and adds 0.05 downward.
            s.vel = s.vel.scale(0.99).add(0, -0.05, 0); // slight gravity sag on the arcing shells
        }
    }
}
