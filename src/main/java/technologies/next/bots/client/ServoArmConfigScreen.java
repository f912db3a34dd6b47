/*
 * Lets the player pick one of four servo-arm modes and toggle speed and sound for the arm at a
 * stored block position. The constructor copies the block entity's current settings into local
 * fields. Each button edits those fields, calls push to send all four values together, and then
 * calls rebuild to re-run init so every label shows the new state.
 */
package technologies.next.bots.client;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.gui.components.Button;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

import technologies.next.bots.ServoArmBlockEntity;
import technologies.next.bots.ServoArmNet;

/** The servo-arm config screen: mode / speed / sound. Each change is pushed to the server
 *  right away as a {@link ServoArmNet.ConfigPayload}. */
public class ServoArmConfigScreen extends LegacyScreen {

    /**
     * The array index is the mode value stored and sent, so reordering the keys changes which mode
     * each button selects.
     */
    private static final String[] MODE_KEYS = {
        "vectorbots.servo_arm.config.mode_0", "vectorbots.servo_arm.config.mode_1",
        "vectorbots.servo_arm.config.mode_2", "vectorbots.servo_arm.config.mode_3"
    };

    /**
     * Only the position is kept from the block entity; the screen never re-reads its settings
     * after construction.
     */
    private final BlockPos pos;
    private int mode;
    private boolean fast;
    private boolean sound;

    public ServoArmConfigScreen(ServoArmBlockEntity be) {
        super(Component.translatable("vectorbots.servo_arm.config.title"));
        this.pos = be.getBlockPos();
        this.mode = be.mode();
        this.fast = be.isFast();
        this.sound = be.soundOn();
    }

    @Override
    protected void init() {
        // Buttons are 240 wide, centred, and stacked 24 pixels apart, starting a sixth of the way
        // down the screen plus 12.
        int bw = 240, x = width / 2 - bw / 2, y = height / 6 + 12;
        for (int m = 0; m < MODE_KEYS.length; m++) {
            // The lambda needs this copy because the loop variable is not effectively final.
            final int mm = m;
            addRenderableWidget(Button.builder(
                Component.literal(mode == m ? "▶ " : "   ").append(Component.translatable(MODE_KEYS[m])),
                b -> { mode = mm; push(); rebuild(); }
            ).bounds(x, y, bw, 20).build());
            y += 24;
        }
        y += 8;
        addRenderableWidget(Button.builder(
            Component.translatable(fast ? "vectorbots.servo_arm.config.speed_fast" : "vectorbots.servo_arm.config.speed_normal"),
            b -> { fast = !fast; push(); rebuild(); }
        ).bounds(x, y, bw, 20).build());
        y += 24;
        addRenderableWidget(Button.builder(
            Component.translatable(sound ? "vectorbots.servo_arm.config.sound_on" : "vectorbots.servo_arm.config.sound_off"),
            b -> { sound = !sound; push(); rebuild(); }
        ).bounds(x, y, bw, 20).build());
        y += 32;
        addRenderableWidget(Button.builder(Component.translatable("gui.done"), b -> onClose())
            .bounds(width / 2 - 60, y, 120, 20).build());
    }

    /**
     * clearWidgets drops the old buttons first, so init does not add duplicates on top of them.
     */
    private void rebuild() { clearWidgets(); this.init(); }

    private void push() {
        ServoArmNet.ConfigPayload payload = new ServoArmNet.ConfigPayload(pos, mode, fast, sound);
        // If the channel cannot be used, the change is dropped silently while the local fields
        // keep it.
        if (ClientPlayNetworking.canSend(ServoArmNet.ConfigPayload.ID)) ClientPlayNetworking.send(payload);
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        // The title is drawn after super so it sits above the widgets.
        super.render(g, mx, my, pt);
        g.drawCenteredString(font, this.title, width / 2, 16, 0x7FD0F0);
    }

    @Override
    public boolean isPauseScreen() { return false; }
}
