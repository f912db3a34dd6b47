package technologies.next.bots.client;

import net.minecraft.network.chat.Component;
import net.minecraft.util.Util;

import org.lwjgl.glfw.GLFW;

/**
 * The control pod's roster picker: click a row to connect, scroll the list, Shift to stand up.
 * RemoteClient opens it while the seat is unlinked and closes it once a link is made.
 */
public final class ControlPodScreen extends LegacyScreen {

    private final long openMs = Util.getMillis();
    private int hover = -1;
    private int scroll;

    public ControlPodScreen() {
        super(Component.empty());
    }

    @Override
    public void render(GuiGraphics ctx, int mouseX, int mouseY, float delta) {
        float seconds = (Util.getMillis() - openMs) / 1000f;
        hover = RemoteBootOverlay.renderRoster(ctx, width, height, seconds, RemoteClient.roster(),
                mouseX, mouseY, scroll);
    }

    @Override public void renderBackground(GuiGraphics ctx, int mouseX, int mouseY, float delta) {}

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // select() ignores stale and busy rows; the picker stays open until the seat links.
        if (button == 0 && hover >= 0) {
            RemoteClient.select(hover);
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        scroll = RemoteBootOverlay.scrolled(scroll, verticalAmount);
        return true;
    }

    /** Either Shift stands up: the picker closes and hands the press to the sneak key, which leaves the seat. */
    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if ((keyCode == GLFW.GLFW_KEY_LEFT_SHIFT || keyCode == GLFW.GLFW_KEY_RIGHT_SHIFT) && minecraft != null) {
            onClose();
            minecraft.options.keyShift.setDown(true);
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    /** Closed without a pick: RemoteClient stops wanting the roster. */
    @Override
    public void onClose() {
        RemoteClient.rosterClosed();
        super.onClose();
    }

    public boolean isPauseScreen() { return false; }
}
