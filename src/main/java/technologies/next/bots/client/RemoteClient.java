package technologies.next.bots.client;

import java.util.List;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.CameraType;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.ClientInput;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

import technologies.next.bots.ControlPodBlockEntity;
import technologies.next.bots.ControlPodSeatEntity;
import technologies.next.bots.CradleEntity;
import technologies.next.bots.MissileBatteryBlockEntity;
import technologies.next.bots.RemoteDrive;
import technologies.next.bots.RemoteKind;
import technologies.next.bots.RemoteLinks;
import technologies.next.bots.RemoteNet;
import technologies.next.bots.RemoteUnit;
import technologies.next.bots.SentryTurretBlockEntity;
import technologies.next.bots.SpiderQuadEntity;

/**
 * Pilot-side client logic while the player sits in a control pod's seat: tracks the link to a remote
 * unit, plays the link / boot / loss cues, hides the piloted unit, eases the scope zoom while right-click
 * is held, draws the remote HUD cards and sends the pilot's input to the server.
 */
public final class RemoteClient {
    private RemoteClient() {
    }

    /** Scope FOV multiplier while right-click is held. */
    private static final float ZOOM = 0.6f;
    /** Link sequence last seen (or -1 before the first seated tick), so every new link or unlink is caught. */
    private static int lastSeq = -1;
    /** Whether the seat was linked last tick (an unlink after a link may be a loss). */
    private static boolean wasLinked;
    /** Link start time (ms) for the system-boot sequence overlay. */
    private static long linkMs;
    /** Loss-sequence start (ms), -1 when no loss is playing. */
    private static long lostMs = -1;
    /** Frozen call-sign for the loss card. */
    private static String lostName = "";
    /** Frozen reason line for the loss card. */
    private static String lostReason = "";
    /** The pilot wants the roster on-screen (freshly seated, or a link that ended). */
    private static boolean wantRoster;
    /**
     * Whether the player's view has been snapped to the unit's heading since the current link
     * began; cleared on every new link.
     */
    private static boolean aligned;
    /** Ticks the linked seat has had no resolved unit. */
    private static int missing;
    /** Raised when the unit stays unresolved too long client-side; treated as a loss. */
    private static boolean localLost;
    /** Boot-sequence sound marks, as fractions of the 2.5 s boot. */
    private static final float[] BOOT_MARK = {RemoteBootOverlay.F_DIAG, RemoteBootOverlay.F_SIGNAL, RemoteBootOverlay.F_FEED, 1f};
    /**
     * Index of the next boot mark to sound. Starting at the array length means no boot beats are
     * pending until a link sets it to 0.
     */
    private static int bootStage = BOOT_MARK.length;
    /**
     * Current and previous tick's FOV multiplier; zoom(td) interpolates between them.
     */
    private static float zoom = 1f;
    private static float prevZoom = 1f;
    /**
     * Entity id of the piloted unit, or -1 when it is not an entity or nothing is active.
     * hiddenPos plays the same role for block-entity units.
     */
    private static int hiddenId = -1;
    private static BlockPos hiddenPos;
    /** A unit is actively being piloted (linked seat + real resolved unit) this tick. */
    private static boolean active;
    /** Linked unit's call-sign + kind, kept across a resolve gap, for the boot/lost cards. */
    private static String unitName = "";
    private static String unitKind = "";

    public static void register() {
        ClientTickEvents.END_CLIENT_TICK.register(RemoteClient::tick);
        HudElementRegistry.addLast(Identifier.fromNamespaceAndPath("vectorbots", "remote_hud"),
                (g, t) -> hud(new GuiGraphics(g)));
    }

    /**
     * The seat the local player rides, or null with no player or any other vehicle.
     */
    static ControlPodSeatEntity seat() {
        LocalPlayer p = Minecraft.getInstance().player;
        return p != null && p.getVehicle() instanceof ControlPodSeatEntity s ? s : null;
    }

    /** True the whole time the player is seated in a control pod seat, linked or not. */
    public static boolean engaged() {
        return seat() != null;
    }

    public static boolean linked() {
        ControlPodSeatEntity s = seat();
        return s != null && s.linked();
    }

    /**
     * True while a unit is actively being piloted: linked to one, the unit has resolved client-side and
     * it hasn't been declared lost locally.
     */
    public static boolean active() {
        return active;
    }

    /** Whether this entity is the unit being piloted right now (matched by entity id). */
    public static boolean piloted(Entity e) {
        // Block units leave hiddenId at -1, so they never match an entity here. While the arty
        // view is shown, nothing is hidden.
        return active && !ArtyView.shown() && hiddenId >= 0 && e.getId() == hiddenId;
    }

    /** The unit this pilot controls, or null unless actively piloting. */
    public static RemoteUnit unit() {
        ControlPodSeatEntity s = active ? seat() : null;
        return s == null ? null : s.unit();
    }

    /** A client-side UI sound, not a 3D source. */
    private static void ping(SoundEvent s, float pitch, float vol) {
        Minecraft.getInstance().getSoundManager()
                .play(SimpleSoundInstance.forUI(s, pitch, vol));
    }

    /** This block should not draw: it's the unit we're currently piloting. */
    public static boolean hides(BlockEntity be) {
        return active && !ArtyView.shown() && hiddenPos != null && be.getBlockPos().equals(hiddenPos);
    }

    /** The eye to place the camera at (the unit's remote eye), or null. */
    public static Vec3 eye(float td) {
        ControlPodSeatEntity s = seat();
        RemoteUnit u = s == null ? null : s.unit();
        return active && u != null ? u.remoteEye(td) : null;
    }

    /**
     * td is the partial tick. For example, prevZoom 1, zoom 0.8 and td 0.5 give 0.9.
     */
    public static double zoom(float td) {
        return Mth.lerp(td, prevZoom, zoom);
    }

    /** The pod's roster for the picker. Empty when the pod isn't loaded. */
    public static List<ControlPodBlockEntity.RosterEntry> roster() {
        ControlPodSeatEntity s = seat();
        ControlPodBlockEntity be = s == null ? null : s.podEntity();
        return be == null ? List.of() : be.roster();
    }

    /** Reopen the roster, only while seated, unlinked and with no screen open. */
    public static void reopenRoster() {
        Minecraft mc = Minecraft.getInstance();
        if (seat() != null && !linked() && mc.gui.screen() == null)
            mc.setScreenAndShow(new ControlPodScreen());
    }

    /** The pilot closed the roster without picking: drop the want. */
    static void rosterClosed() {
        wantRoster = false;
    }

    /** Request a link to a roster row. The payload carries the pod's roster serial in the high bits;
     *  out-of-range and busy rows are ignored. */
    static void select(int row) {
        ControlPodSeatEntity s = seat();
        ControlPodBlockEntity be = s == null ? null : s.podEntity();
        LocalPlayer p = Minecraft.getInstance().player;
        if (be == null || p == null || row < 0 || row >= be.rosterSize() || be.roster().get(row).busy())
            return;
        ping(SoundEvents.AMETHYST_BLOCK_CHIME, 1.6f, 0.7f);
        ping(SoundEvents.COMPARATOR_CLICK, 1.2f, 0.6f);
        // The row sits in the low 8 bits and the serial above it. For example, serial 3 and row 2
        // give 770. Movement is zeroed so a pick carries no input. sendInput uses -1 for "no
        // pick".
        send(0, 0, p.getYRot(), p.getXRot(), 0, be.rosterSerial() << 8 | row);
    }

    /**
     * CLIENT_SEND takes precedence when set. Otherwise the payload goes out only if the server
     * accepts the channel, and is dropped if it does not.
     */
    private static void send(float fwd, float side, float yaw, float pitch, int buttons, int select) {
        if (RemoteNet.CLIENT_SEND != null)
            RemoteNet.CLIENT_SEND.accept(new RemoteNet.InputPayload(fwd, side, yaw, pitch, buttons, select));
        else if (ClientPlayNetworking.canSend(RemoteNet.InputPayload.ID))
            ClientPlayNetworking.send(new RemoteNet.InputPayload(fwd, side, yaw, pitch, buttons, select));
    }

    /** Held, or clicked since the last poll (so a fast tap between ticks still counts). */
    private static boolean pressed(Minecraft mc, KeyMapping k) {
        // Drains every queued click so a tap cannot linger and fire on a later tick.
        boolean tap = false;
        while (k.consumeClick()) tap = true;
        return CradleClient.held(mc, k) || tap;
    }

    /**
     * prevZoom is taken before zoom moves. Keys are polled even when unseated so queued MODE taps
     * never build up.
     */
    private static void tick(Minecraft mc) {
        ControlPodSeatEntity s = seat();
        prevZoom = zoom;
        RemoteKeys.poll(mc);
        // Leaving the seat clears all link state. Both zoom fields snap to 1 so the FOV does not
        // ease back.
        if (s == null || mc.player == null) {
            reset();
            zoom = 1f;
            prevZoom = 1f;
            return;
        }
        long now = Util.getMillis();
        int seq = s.linkSeq();
        boolean linked = s.linked();
        // lastSeq is -1 only after reset, so this runs once per seating.
        if (lastSeq < 0) { // just seated: pop the picker
            wantRoster = true;
            ping(SoundEvents.BEACON_POWER_SELECT, 1.7f, 0.45f);
        }
        // Comparing the sequence, not just the linked flag, also catches a switch straight from
        // one link to another.
        if (seq != lastSeq) {
            if (linked) { // a new link: alert, and start the system-boot sequence
                linkMs = now;
                bootStage = 0;
                ping(SoundEvents.BEACON_ACTIVATE, 1.9f, 0.55f);
                aligned = false;
                missing = 0;
                localLost = false;
                lostMs = -1;
            } else if (wasLinked) { // the link ended
                int end = s.linkEnd(); // how the link ended (0 = quietly)
                // A local loss has already played the card, so a server-reported end does not play
                // it twice.
                if (end != RemoteLinks.END_NONE && !localLost) startLost(end);
                if (end == RemoteLinks.END_NONE)
                    ping(SoundEvents.BEACON_DEACTIVATE, 1.5f, 0.5f);
                wantRoster = true; // roster for the next link
            }
            lastSeq = seq;
        }
        wasLinked = linked;
        RemoteUnit u = linked ? s.unit() : null;
        if (linked) {
            // A single unresolved tick is not proof of loss; require sustained absence.
            if (u == null) {
                // More than 20 consecutive ticks, about one second at 20 ticks per second. Code 3
                // shows the generic "lost" reason.
                if (++missing > RemoteLinks.LOST_GRACE && !localLost) {
                    localLost = true;
                    startLost(RemoteLinks.END_LOST);
                }
            } else {
                missing = 0;
            }
        }
        // This is the single source for active(), unit(), eye() and the hide checks during the
        // next frame.
        active = linked && u != null && !localLost;
        ArtyView.tick(mc, active ? u : null, s);
        // System-boot sound beats, timed against the link start.
        if (linked && bootStage < BOOT_MARK.length) {
            float sec = (now - linkMs) / 1000f;
            // The loop catches up if ticks arrive late. The marks fall at 0.6 s, 1.6 s, 2.2 s and
            // 2.5 s.
            while (bootStage < BOOT_MARK.length && sec >= BOOT_MARK[bootStage] * RemoteBootOverlay.BOOT_SECONDS) {
                switch (bootStage) {
                    // Stages 0 and 1 click at pitch 1.3 and 1.55.
                    case 0, 1 -> ping(SoundEvents.COMPARATOR_CLICK, 1.3f + 0.25f * bootStage, 0.7f);
                    case 2 -> ping(SoundEvents.AMETHYST_BLOCK_CHIME, 1.1f, 0.8f);
                    default -> ping(SoundEvents.BEACON_POWER_SELECT, 1.5f, 0.6f);
                }
                bootStage++;
            }
        }
        // Hide the piloted unit: by entity id, or by block position for block units.
        hiddenId = active && u instanceof Entity e ? e.getId() : -1;
        hiddenPos = active && u instanceof BlockEntity b ? b.getBlockPos() : null;
        // Keep the last resolved name/kind so the cards survive a resolve gap.
        if (u != null) {
            unitName = u.remoteName().getString();
            unitKind = u.remoteKind().id;
        }
        if (active) {
            // The old rotations are set too, so the interpolated camera does not swing from the
            // previous heading.
            if (!aligned) { // align once to the unit's heading
                aligned = true;
                float y = u.remoteYaw(1f);
                mc.player.setYRot(y);
                mc.player.setXRot(0f);
                mc.player.yRotO = y;
                mc.player.xRotO = 0f;
            }
            // This is forced every active tick, so the pilot cannot leave first person while
            // piloting.
            if (mc.options.getCameraType() != CameraType.FIRST_PERSON)
                mc.options.setCameraType(CameraType.FIRST_PERSON);
            if (mc.gui.screen() instanceof ControlPodScreen) mc.setScreenAndShow(null); // linked: the picker yields
        }
        // Zoom needs the unit live, no screen open, use held and the arty view off.
        boolean zoomed = active && s.live() && mc.gui.screen() == null && mc.options.keyUse.isDown()
                && !ArtyView.on();
        // Zoom closes half the remaining gap each tick: 1, 0.8, 0.7, 0.65 and so on toward 0.6.
        zoom += ((zoomed ? ZOOM : 1f) - zoom) * 0.5f;
        // Without this snap, the halving would never land exactly on 1.
        if (Math.abs(zoom - 1f) < 0.002f && !zoomed) zoom = 1f;
        if (linked)
            sendInput(mc, s);
        else if (wantRoster && mc.gui.screen() == null && !lostActive(now)) {
            wantRoster = false; // the loss card plays out before the picker opens
            mc.setScreenAndShow(new ControlPodScreen());
        }
    }

    /**
     * Zoom, linkMs, bootStage and the unit name and kind are left as they are. The caller resets
     * zoom.
     */
    private static void reset() {
        lastSeq = -1;
        wasLinked = false;
        lostMs = -1;
        wantRoster = false;
        aligned = false;
        missing = 0;
        localLost = false;
        active = false;
        hiddenId = -1;
        hiddenPos = null;
        ArtyView.reset();
    }

    /**
     * The loss card runs for 800 ms from startLost.
     */
    private static boolean lostActive(long now) {
        return lostMs >= 0 && now - lostMs < 800;
    }

    private static void startLost(int end) {
        lostMs = Util.getMillis();
        // Loss cues, escalating with how it ended: 1 = destroyed, 2 = out of range, else lost.
        if (end == RemoteLinks.END_DESTROYED)
            ping(SoundEvents.GENERIC_EXPLODE.value(), 1.5f, 0.35f);
        // Out of range (2) burns out at a lower pitch than the other endings.
        ping(SoundEvents.REDSTONE_TORCH_BURNOUT, end == RemoteLinks.END_RANGE ? 0.7f : 0.9f, 0.9f);
        ping(SoundEvents.BEACON_DEACTIVATE, 0.8f, 0.6f);
        lostName = unitName; // frozen for the loss card
        lostReason = Component.translatable(end == RemoteLinks.END_DESTROYED ? "vectorbots.remote.end.destroyed"
                : end == RemoteLinks.END_RANGE ? "vectorbots.remote.end.range" : "vectorbots.remote.end.lost").getString();
    }

    /** Sends movement, buttons and the pilot's yaw/pitch as aim. Input is zeroed while a screen is open. */
    private static void sendInput(Minecraft mc, ControlPodSeatEntity s) {
        // Yaw and pitch always go out as aim. Only movement and buttons are zeroed while a screen
        // is open.
        LocalPlayer p = mc.player;
        boolean free = mc.gui.screen() == null;
        float fwd = 0, side = 0;
        int b = 0;
        if (free) {
            ClientInput in = p.input;
            boolean sneak = mc.options.keyShift.isDown();
            // While sneaking, movement uses the raw digital key axes instead of the move vector.
            if (sneak) {
                // Each axis is -1, 0 or 1, and opposite keys cancel.
                fwd = (in.keyPresses.forward() ? 1f : 0f) - (in.keyPresses.backward() ? 1f : 0f);
                side = (in.keyPresses.left() ? 1f : 0f) - (in.keyPresses.right() ? 1f : 0f);
            } else {
                fwd = in.getMoveVector().y;
                side = in.getMoveVector().x;
            }
            // Button bits: 1 attack, 2 use, 4 jump, 8 sneak, 16 sprint, 32 reload, 64 dash, 128
            // dismount, 256 light, 512 mode, 1024 arty.
            b |= (mc.options.keyAttack.isDown() ? RemoteDrive.FIRE : 0);
            b |= (mc.options.keyUse.isDown() ? RemoteDrive.USE : 0);
            b |= (mc.options.keyJump.isDown() ? RemoteDrive.JUMP : 0);
            b |= (sneak ? RemoteDrive.CROUCH : 0);
            b |= (mc.options.keySprint.isDown() ? RemoteDrive.SPRINT : 0);
            b |= (pressed(mc, CradleClient.RELOAD) ? RemoteDrive.RELOAD : 0);
            b |= (pressed(mc, CradleClient.DASH) ? RemoteDrive.DASH : 0);
            b |= (pressed(mc, CradleClient.LIGHT) ? RemoteDrive.LIGHT : 0);
            b |= (pressed(mc, CradleClient.DISMOUNT) ? RemoteDrive.EXIT : 0);
            if (ArtyView.on()) {
                b |= RemoteDrive.ARTY; // arty view: its own forward/side input replaces movement
                fwd = ArtyView.sendForward();
                side = ArtyView.sendSide();
            } else if (s.fireMode() >= 0 && RemoteKeys.level()) {
                b |= RemoteDrive.MODE; // MODE key held
            }
        }
        send(fwd, side, p.getYRot(), p.getXRot(), b, -1);
    }

    /**
     * The boot card fills the first 2.5 s of a link, matching the last boot mark. A local loss
     * falls through to the loss card.
     */
    private static void hud(GuiGraphics ctx) {
        Minecraft mc = Minecraft.getInstance();
        ControlPodSeatEntity s = seat();
        if (s == null || mc.player == null) return;
        int w = ctx.guiWidth(), h = ctx.guiHeight();
        long now = Util.getMillis();
        if (s.linked() && !localLost) {
            float sec = (now - linkMs) / 1000f;
            if (sec < RemoteBootOverlay.BOOT_SECONDS) {
                RemoteBootOverlay.render(ctx, w, h, sec, unitName, unitKind);
                return;
            }
            // After the boot card, the live HUD draws only when the vanilla HUD isn't hidden.
            if (mc.gui.hud.isHidden()) return;
            RemoteUnit u = s.unit();
            RemoteBootOverlay.renderLive(ctx, w, h, sec - RemoteBootOverlay.BOOT_SECONDS, unitName, unitKind,
                    u == null ? null : hudOf(mc, s, u));
            return;
        }
        if (lostActive(now)) {
            RemoteBootOverlay.renderLost(ctx, w, h, (now - lostMs) / 1000f, lostName, lostReason);
            return;
        }
    }

    private static RemoteHud hudOf(Minecraft mc, ControlPodSeatEntity s, RemoteUnit u) {
        // Signal stays full up to 60% of max range, then falls linearly to zero at the edge.
        BlockPos pod = s.pod();
        // With no pod position, distance is 0 and the signal stays full.
        int dist = pod == null ? 0 : (int) Math.round(RemoteLinks.distance(pod, u));
        // Clamped to 1 so the band division can never divide by zero.
        int max = Math.max(1, s.maxRange());
        float band = (float) dist / max;
        // For example, max 100 and dist 80 give band 0.8 and signal 0.5. At dist 60 or less the
        // signal is 1; at 100 or beyond it is 0.
        float signal = Mth.clamp(1f - Math.max(0f, band - 0.60f) / 0.40f, 0f, 1f);
        // Ammo/heat/fuel per unit kind; -1 where the kind has none.
        float hp = u.remoteHealth();
        int ammo = -1, ammoMax = -1;
        float heat = -1f, fuel = -1f;
        boolean firing = false, aiming = false, reloading = false, locked = false, holdFire = false;
        if (u instanceof CradleEntity c) {
            if (c.hasGun()) {
                ammo = c.rounds();
                ammoMax = 180;
            }
            // Fuel is shown as a 0..1 fraction of 40.
            fuel = Mth.clamp(c.remoteFuel() / 40f, 0f, 1f);
            firing = c.isFiring();
            aiming = c.isAiming();
            reloading = c.isReloading();
        } else if (u instanceof SpiderQuadEntity q) {
            locked = q.isLocked();
            // Counts as firing for the first 3 ticks after a shot.
            firing = q.shotAge < 3;
        } else if (u instanceof SentryTurretBlockEntity t) {
            heat = t.heatFraction();
            locked = t.lockEntityId() != 0;
            holdFire = t.holdingFire();
            firing = t.pulsing();
            reloading = t.venting();
        } else if (u instanceof MissileBatteryBlockEntity b) {
            ammo = b.readyRounds();
            ammoMax = 8;
            locked = b.targetEntityId() != 0;
            holdFire = b.holdingFire();
            firing = b.gunFiring() || b.launching();
            reloading = b.gunRebelting();
        }
        LocalPlayer p = mc.player;
        // The maximum is floored at 1 so a zero max health cannot divide by zero.
        float ph = Mth.clamp(p.getHealth() / Math.max(1f, p.getMaxHealth()), 0f, 1f);
        return new RemoteHud(signal, hp, ammo, ammoMax, heat, fuel, firing, aiming, reloading, locked, holdFire,
                ph, p.hurtTime > 0, dist, max, s.fireMode(), ArtyView.on());
    }

    /** The display label for the kind, or empty for none. */
    public static String kindName(RemoteKind k) {
        return k == null ? "" : k.label;
    }
}
