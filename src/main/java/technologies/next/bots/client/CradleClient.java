package technologies.next.bots.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

import technologies.next.bots.CradleEntity;
import technologies.next.bots.CradleNet;
import technologies.next.bots.VectorBots;

/**
 * Client side of the mount: reads the controls for the mounted CRADLE, sends input to the server
 * and drives the camera kick, zoom and HUD.
 */
public final class CradleClient {

    /**
     * Holds only static input and camera state; never instantiated.
     */
    private CradleClient() {}

    public static final KeyMapping.Category CATEGORY = KeyMapping.Category.register(
            Identifier.fromNamespaceAndPath("vectorbots", "bots"));
    public static final KeyMapping RELOAD = new KeyMapping("key.vectorbots.cradle_reload",
            InputConstants.Type.KEYBOARD, InputConstants.KEY_R, CATEGORY);
    public static final KeyMapping DISMOUNT = new KeyMapping("key.vectorbots.cradle_dismount",
            InputConstants.Type.KEYBOARD, InputConstants.KEY_LALT, CATEGORY);
    public static final KeyMapping DASH = new KeyMapping("key.vectorbots.cradle_dash",
            InputConstants.Type.KEYBOARD, InputConstants.KEY_V, CATEGORY);
    public static final KeyMapping LIGHT = new KeyMapping("key.vectorbots.cradle_light",
            InputConstants.Type.KEYBOARD, InputConstants.KEY_G, CATEGORY);

    private static final float KICK_DEG = 0.6f;
    private static final float KICK_TICKS = 4.0f;
    // FOV multiplier while aiming down the sights.
    private static final float ZOOM = 0.6f;

    private static final int CYAN = 0xCC7FE3FF;
    private static final int WHITE = 0xFFE8ECEF;
    private static final int RED = 0xFFFF4A3A;

    /**
     * Last input values the server accepted; a packet goes out only when one of these changes or a
     * pulse is pending.
     */
    private static boolean sentFire, sentAim, sentCrouch;
    private static int sentJump;
    private static boolean wasIn;
    /**
     * One held flag per edge-triggered binding: 0 reload, 1 dismount, 2 dash, 3 light.
     */
    private static final boolean[] WAS_HELD = new boolean[4];
    /**
     * -1 means no baseline yet, so first seeing a CRADLE does not count as a shot.
     */
    private static int lastShots = -1;
    /**
     * 100 is the resting value; it counts up only to 100, so it never overflows.
     */
    private static int kickAge = 100;

    private static float zoom = 1f;
    private static float prevZoom = 1f;

    public static void register() {
        KeyMappingHelper.registerKeyMapping(RELOAD);
        KeyMappingHelper.registerKeyMapping(DISMOUNT);
        KeyMappingHelper.registerKeyMapping(DASH);
        KeyMappingHelper.registerKeyMapping(LIGHT);
        ClientTickEvents.START_CLIENT_TICK.register(CradleClient::preTick);
        ClientTickEvents.END_CLIENT_TICK.register(CradleClient::tick);
        HudElementRegistry.addLast(Identifier.fromNamespaceAndPath("vectorbots", "cradle_hud"),
                (graphics, counter) -> hud(new GuiGraphics(graphics)));
        CradleBeams.register();
    }

    /** Whether the local player rides a CRADLE. */
    public static boolean inCockpit() {
        LocalPlayer p = Minecraft.getInstance().player;
        return p != null && p.getVehicle() instanceof CradleEntity;
    }

    static CradleEntity cradle() {
        LocalPlayer p = Minecraft.getInstance().player;
        // Null unless the local player is the controlling passenger; riding along as another
        // passenger does not count.
        return p != null && p.getVehicle() instanceof CradleEntity e
                && e.getControllingPassenger() == p ? e : null;
    }

    /** Copies the held jump and sneak keys onto the piloted CRADLE before the tick runs. */
    private static void preTick(Minecraft mc) {
        CradleEntity e = cradle();
        if (e == null) return;
        // While any screen is open, jump and sneak read as released.
        boolean free = mc.gui.screen() == null;
        e.jumpInput = free && mc.options.keyJump.isDown();
        e.crouchInput = free && mc.options.keyShift.isDown();
    }

    /** True only on the tick a binding newly goes down; the held state per slot is kept in WAS_HELD. */
    private static boolean edge(Minecraft mc, KeyMapping m, int slot) {
        boolean held = held(mc, m);
        boolean was = WAS_HELD[slot];
        WAS_HELD[slot] = held;
        return held && !was;
    }

    static boolean held(Minecraft mc, KeyMapping m) {
        // Reads the bound key's physical state each tick; an unknown keyboard key counts as not
        // held.
        InputConstants.Key key = InputConstants.getKey(m.saveString());
        return switch (key.getType()) {
            case KEYBOARD -> key.getValue() != InputConstants.UNKNOWN.getValue()
                    && InputConstants.isKeyDown(key.getValue());
            // Mouse button 0 is left, 1 is right, and any other button is read as middle.
            case MOUSE -> key.getValue() == 0 ? mc.mouseHandler.isLeftPressed()
                    : key.getValue() == 1 ? mc.mouseHandler.isRightPressed()
                    : mc.mouseHandler.isMiddlePressed();
            default -> m.isDown();
        };
    }

    private static void tick(Minecraft mc) {
        CradleEntity e = cradle();
        boolean in = e != null;
        // The onboard hint shows only on the tick the player becomes pilot.
        if (in && !wasIn && mc.gui != null) {
            mc.gui.hud.setOverlayMessage(Component.translatable("vectorbots.cradle.onboard",
                    DISMOUNT.getTranslatedKeyMessage()), false);
        }
        wasIn = in;

        boolean controls = in && mc.gui.screen() == null;
        boolean fire = controls && mc.options.keyAttack.isDown();
        boolean aim = controls && mc.options.keyUse.isDown();
        boolean crouch = controls && e.crouchInput;
        // Reload/dismount/dash/light trigger on the press edge; buffered clicks count too so a tap is
        // never lost between ticks.
        boolean reload = edge(mc, RELOAD, 0);
        while (RELOAD.consumeClick()) {
            reload = true;
        }
        // Edges and buffered clicks are still drained while controls are blocked, so a press made
        // behind a screen does not fire later.
        reload = reload & controls;
        boolean dismount = edge(mc, DISMOUNT, 1);
        while (DISMOUNT.consumeClick()) {
            dismount = true;
        }
        dismount = dismount & controls;
        boolean dash = edge(mc, DASH, 2);
        while (DASH.consumeClick()) {
            dash = true;
        }
        // Dash is set on the local entity and is not part of the input packet.
        if (dash && controls) {
            e.dashInput = true;
        }
        boolean light = edge(mc, LIGHT, 3);
        while (LIGHT.consumeClick()) {
            light = true;
        }
        if (light && controls && ClientPlayNetworking.canSend(CradleNet.LightPayload.ID)) {
            ClientPlayNetworking.send(new CradleNet.LightPayload());
        }
        // Jump: 0 idle, 1 charging, 2 just started, 3 boosting or dashing.
        int jump = !in ? CradleNet.JUMP_NONE : e.jumpStarted ? CradleNet.JUMP_LAUNCH : !(e.boosting || e.dashing()) ? (e.jumpCharging ? CradleNet.JUMP_CHARGING : CradleNet.JUMP_NONE) : CradleNet.JUMP_BOOST;
        // jumpStarted outranks boosting, so the start pulse is reported before the boost state.
        if (in) {
            e.jumpStarted = false; // consume the start edge
        }
        // Reload and dismount are one-tick pulses, sent every tick they are true. If the channel
        // cannot send, the sent values stay as they were and the change goes out on the next tick,
        // but a pulse from this tick is dropped.
        if (fire != sentFire || aim != sentAim || crouch != sentCrouch || jump != sentJump || reload || dismount) {
            if (ClientPlayNetworking.canSend(CradleNet.InputPayload.ID)) {
                ClientPlayNetworking.send(new CradleNet.InputPayload(fire, aim, reload, jump, crouch, dismount));
                sentFire = fire;
                sentAim = aim;
                sentCrouch = crouch;
                sentJump = jump == CradleNet.JUMP_LAUNCH ? CradleNet.JUMP_NONE : jump; // the pulse is already delivered
            }
        }

        // Stops at 100 so the kick stays idle until the next shot.
        if (kickAge < 100) {
            kickAge++;
        }
        // A change in the shot counter restarts the recoil kick.
        if (e != null) {
            // Any change, including a drop, restarts the kick.
            if (lastShots >= 0 && e.clientShots != lastShots) {
                kickAge = 0;
            }
            lastShots = e.clientShots;
        } else {
            lastShots = -1;
        }

        // Kept before the update so zoom(tickDelta) can blend between the last two ticks.
        prevZoom = zoom;
        boolean wantZoom = e != null && e.hasGun() && aim && !e.isReloading() && !e.clientRunning;
        // Halves the gap each tick: 1, 0.8, 0.7, 0.65, ... toward 0.6. On release the gap is 0.4 *
        // 0.5^n, which falls under 0.002 after 8 ticks and snaps to exactly 1.
        zoom += ((wantZoom ? ZOOM : 1f) - zoom) * 0.5f;
        if (Math.abs(zoom - 1f) < 0.002f && !wantZoom) {
            zoom = 1f;
        }
    }

    /** FOV multiplier for this frame, smoothed; below 1 is a zoom. */
    public static double zoom(float tickDelta) {
        // tickDelta runs from 0 to 1 between ticks.
        return Mth.lerp(tickDelta, prevZoom, zoom);
    }

    /** Applies the recoil kick and landing shake to the first-person camera pose. */
    public static void applyCamera(PoseStack poseStack, float tickDelta) {
        Minecraft mc = Minecraft.getInstance();
        CradleEntity e = null;
        // The seated CRADLE comes first; otherwise the unit from RemoteClient is used if it is a
        // CRADLE.
        if (mc.getCameraEntity() instanceof LocalPlayer p) {
            if (p.getVehicle() instanceof CradleEntity seat) {
                e = seat;
            } else if (RemoteClient.unit() instanceof CradleEntity drone) {
                e = drone;
            }
        }
        if (e == null || !mc.options.getCameraType().isFirstPerson()) {
            return;
        }

        // Recoil kick, fading out over KICK_TICKS.
        float kt = kickAge + tickDelta;
        if (kt < KICK_TICKS) {
            // kickAge 0 and tickDelta 0.5 give kt 0.5 and env 0.6 * (1 - 0.125) = 0.525 degrees of
            // upward pitch.
            float env = KICK_DEG * (1f - kt / KICK_TICKS);
            poseStack.rotate(Axis.XP.rotationDegrees(-env));
            poseStack.rotate(Axis.ZP.rotationDegrees(env * 0.25f * Mth.sin(kt * 3.1f)));
        }
        // Landing shake, scaled by the landing power and fading out over 6 ticks.
        float lt = e.landAge + tickDelta;
        // landPower 1 at lt 0 gives a 1.4 degree amplitude, reaching 0 at lt 6.
        if (lt < 6f && e.landPower > 0f) {
            float env = (1.4f * e.landPower) * (1f - lt / 6f);
            poseStack.rotate(Axis.XP.rotationDegrees(env * Mth.sin(lt * 2.6f)));
            poseStack.rotate(Axis.ZP.rotationDegrees(env * 0.5f * Mth.sin(lt * 3.7f + 1f)));
        }
    }

    /**
     * Vertical boost-fuel gauge left of the crosshair, with a mark at the low-fuel level. Hidden while
     * the tank is full and not boosting.
     */
    private static void fuelBar(GuiGraphics ctx, CradleEntity e) {
        // 40 fuel is treated as a full tank.
        if (e.boostFuel >= 40 && !e.boosting) {
            return;
        }
        int cx = ctx.guiWidth() / 2;
        int cy = ctx.guiHeight() / 2;
        int barH = 36;
        int wallGap = 26;
        int x = cx - wallGap;
        int y0 = cy - barH / 2;
        // Clamped so fuel outside 0..40 cannot overdraw the 36 px bar.
        float frac = Math.max(0f, Math.min(1f, e.boostFuel / 40f));

        // Turns red only below 6 fuel while not boosting.
        int fill = !e.boosting && e.boostFuel < 6 ? RED : CYAN;
        int bg = 0x337FE3FF;

        ctx.fill(x, y0, x + 2, y0 + barH, bg);                                  // background well
        // boostFuel 20 gives frac 0.5 and a fill 18 px high, grown up from the bottom.
        int fillH = Math.round(barH * frac);
        ctx.fill(x, y0 + barH - fillH, x + 2, y0 + barH, fill);                // fuel column
        // Top and bottom caps.
        ctx.fill(x - 2, y0, x + 4, y0 + 1, 0x667FE3FF);
        ctx.fill(x - 2, y0 + barH - 1, x + 4, y0 + barH, 0x667FE3FF);
        // Low-fuel mark.
        int markY = y0 + barH - Math.round(barH * 6 / 40f);
        ctx.fill(x - 3, markY, x - 1, markY + 1, 0x99E8ECEF);
    }

    /** Hide vanilla's crosshair while in a CRADLE cockpit or controlling one remotely, unless the
     *  debug screen is shown. */
    public static boolean hidesCrosshair() {
        Minecraft mc = Minecraft.getInstance();
        return !mc.getDebugOverlay().showDebugScreen()
                && (inCockpit() || RemoteClient.unit() instanceof CradleEntity);
    }

    /** Boost gauge, aim overlay and, outside first person, the ammo readout at the bottom right. */
    private static void hud(GuiGraphics ctx) {
        Minecraft mc = Minecraft.getInstance();
        CradleEntity e = cradle();
        // Only the pilot gets this HUD; a passenger's cradle() is null.
        if (e == null || mc.gui.hud.isHidden()) {
            return;
        }
        fuelBar(ctx, e);
        if (!e.hasGun() || mc.gui.hud.isHidden()) {
            return;
        }
        int w = ctx.guiWidth(), h = ctx.guiHeight();
        CradleAim.hud(ctx, e);
        // The ammo readout is only drawn outside first person.
        if (mc.options.getCameraType().isFirstPerson()) {
            return;
        }
        var font = mc.font;
        // Drums carried in the inventory.
        int drums = mc.player == null ? 0 : mc.player.getInventory().countItem(VectorBots.LONGHAMMER_DRUM);
        String big = e.isReloading() ? "RELOAD" : Integer.toString(e.rounds());
        String small = "/180  DRUM " + drums;
        int bw = font.width(big), sw = font.width(small);
        int x = w - 8 - sw;
        int y = h - 8 - font.lineHeight;
        // The round count is drawn at 1.5x scale left of the small text.
        ctx.drawString(font, small, x, y, 0xB0E8ECEF, false);
        ctx.pose().pushPose();
        // The scaled text is bw * 1.5 wide, so this puts its right edge 4 px left of the small
        // text.
        ctx.pose().translate(x - 4 - bw * 1.5f, y - 4, 0);
        ctx.pose().scale(1.5f, 1.5f, 1f);
        ctx.drawString(font, big, 0, 0,
                (e.rounds() <= 0 && !e.isReloading()) ? RED : WHITE, false);
        ctx.pose().popPose();
        // Underline, filled by the reload progress while reloading.
        ctx.fill(x - 4 - (int) (bw * 1.5f), y + font.lineHeight + 2, w - 8, y + font.lineHeight + 3, 0x667FE3FF);
        if (e.isReloading()) {
            // reloadAge 25 fills half the track; the fraction is capped at 1.
            float p = Math.min(1f, e.reloadAge / 50f);
            int x0 = x - 4 - (int) (bw * 1.5f);
            ctx.fill(x0, y + font.lineHeight + 2, x0 + (int) ((w - 8 - x0) * p), y + font.lineHeight + 3, CYAN);
        }
    }
}
