/*
 * Screen for naming one unit from the terminal feed. Built without a target, it draws the roster
 * list, and a left click on the hovered row picks that unit. With a target, it shows a text box
 * seeded with the unit's current name, a live line telling which group the typed name would join,
 * and the unit's distance and hull. Enter sends the name. The text is kept in `typed` as well as
 * in the box, because `init` builds a new EditBox on every rebuild and the responder copies each
 * edit back. Closing returns to `parent`, and `tick` drops every screen once
 * `TerminalClient.held()` is empty.
 */
package technologies.next.bots.client;

import java.util.List;

import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Util;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

import technologies.next.bots.ControlPodBlockEntity;
import technologies.next.bots.RemoteLinks;

/**
 * 命名モード。入力中の名前とグループの帰結を即時に見せ、確定は {@link TerminalClient#sendName}。
 *
 * 対象未選択で開いたら最初に一覧を映し、選んだら名前入力へ切り替える（EditBox は
 * {@code init()} で生まれるので、遷移のたび {@code rebuildWidgets}）。
 */
public final class TerminalNameScreen extends LegacyScreen {

    /**
     * Time the screen was created; `render` turns it into elapsed seconds for the overlay's
     * animation.
     */
    private final long openMs = Util.getMillis();
    private final @Nullable Screen parent;

    /**
     * Null means list mode. It is changed only through `choose`, and `init` reads it to decide
     * whether to build the text box.
     */
    private @Nullable ControlPodBlockEntity.RosterEntry target;
    private @Nullable EditBox field;
    private String typed = "";
    /**
     * Row index under the cursor, as returned by `renderList` in list mode; -1 when no row is
     * under it.
     */
    private int hover = -1;
    /**
     * List scroll offset, kept across frames and updated only by `RemoteBootOverlay.scrolled`.
     */
    private int scroll;

    public TerminalNameScreen(@Nullable ControlPodBlockEntity.RosterEntry target,
                              @Nullable Screen parent) {
        super(Component.empty());
        this.parent = parent;
        choose(target);
    }

    private void choose(@Nullable ControlPodBlockEntity.RosterEntry e) {
        target = e;
        // With a null entry `typed` keeps its previous value, which is "" for a freshly built
        // screen.
        if (e != null) {
            // 今の名前を初期値に。デフォルト命名なら空から。
            typed = (e.kind() != null && e.kind().label.equals(e.name())) ? "" : e.name();
        }
    }

    protected void init() {
        // Cleared first so that list mode, which returns on the next line, leaves no stale box
        // behind.
        field = null;
        if (target == null) return;
        int[] f = RemoteBootOverlay.nameField(width, height);
        // The box sits 5 px inside the rectangle from `nameField`, is 10 px narrower than its
        // width and 10 px tall, and has no border of its own.
        field = new EditBox(font, f[0] + 5, f[1] + 5, f[2] - 10, 10, Component.empty());
        field.setMaxLength(RemoteLinks.NAME_MAX);
        field.setBordered(false);
        // The value is set before the responder is attached; `typed` already holds it, so nothing
        // needs copying back.
        field.setValue(typed);
        field.setResponder(s -> typed = s);
        addRenderableWidget(field);
        setInitialFocus(field);
    }

    @Override
    public void render(GuiGraphics ctx, int mouseX, int mouseY, float delta) {
        float seconds = (Util.getMillis() - openMs) / 1000f;
        if (target == null) {
            // List mode returns before `super.render`, so no widgets are drawn. The returned index
            // becomes `hover` for the next click.
            hover = RemoteBootOverlay.renderList(ctx, width, height, seconds,
                    "NAME DEVICE", "CHOOSE A UNIT",
                    TerminalClient.feed().rows(), null, List.of(),
                    null, null, mouseX, mouseY, scroll, "CLICK  CHOOSE", "SCROLL   ESC  CANCEL");
            return;
        }
        // 「今の名前」は生きている個体に追従。範囲外なら最後に見えた値を使う。
        ControlPodBlockEntity.RosterEntry now = TerminalClient.fresh(target);
        ControlPodBlockEntity.RosterEntry e = now != null ? now : target;
        // Health is a fraction: 0.874 shows "HULL 87%", and NaN shows "HULL --".
        String hull = Float.isNaN(e.health()) ? "HULL --" : "HULL " + Math.round(e.health() * 100) + "%";
        // Out of range, the distance and hull are replaced by one label, while the kind label
        // still comes from the last seen entry.
        String info = now == null ? "OUT OF RANGE" : e.distance() + " M   " + hull;
        RemoteBootOverlay.renderName(ctx, width, height, seconds,
                e.kind() == null ? "" : e.kind().label, info, typed.length(), groupLine());
        super.render(ctx, mouseX, mouseY, delta);   // ウィジェット（EditBox 本体）
    }

    /** 入力中の名前から即時に出すグループ帰結。新設か、同じグループに入る他の個体の数。 */
    private String groupLine() {
        // A blank or whitespace-only name places the unit in no group.
        if (typed.trim().isEmpty()) return "NO GROUP";
        String g = RemoteLinks.groupOfName(typed);
        int same = 0;
        for (ControlPodBlockEntity.RosterEntry r : TerminalClient.feed().rows()) {
            // The unit being renamed is skipped so it never counts itself. With two other units
            // already in group g, the line reads "SAME GROUP: g  (2 UNITS)".
            if (r.sameUnit(target)) continue;
            if (g.equals(RemoteLinks.groupOf(r.kind(), r.name()))) same++;
        }
        return same == 0 ? "NEW GROUP: " + g
                : "SAME GROUP: " + g + "  (" + same + (same == 1 ? " UNIT)" : " UNITS)");
    }

    /**
     * Draws nothing, so the default screen background is not painted behind the overlay.
     */
    @Override public void renderBackground(GuiGraphics ctx, int mouseX, int mouseY, float delta) {}

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only a left click in list mode picks a unit. The index is checked against the current
        // row count because the feed can shrink between the frame that set `hover` and the click.
        if (target == null && button == 0 && hover >= 0 && hover < TerminalClient.feed().rows().size()) {
            choose(TerminalClient.feed().rows().get(hover));
            // Re-running `init` through the rebuild is what creates the EditBox now that `target`
            // is set.
            rebuildWidgets();
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // Every scroll is consumed, even in name mode where no list is shown.
        scroll = RemoteBootOverlay.scrolled(scroll, verticalAmount);
        return true;
    }

    /** 確定キー（Enter / テンキー Enter）で名前を送り、親画面へ戻る。 */
    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Enter is handled only in name mode; in list mode it falls through to the default
        // handling.
        if (target != null && (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER)) {
            TerminalClient.sendName(target, typed);
            // Leaves through `onClose`, so a screen opened from the terminal list returns to that
            // list.
            onClose();
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public void onClose() {
        // Shows `parent`, which may be null when the screen was opened without one.
        if (minecraft != null) minecraft.setScreenAndShow(parent);
    }

    public void tick() {
        // Losing the held terminal skips `parent` and clears the screen outright.
        if (minecraft != null && TerminalClient.held().isEmpty()) minecraft.setScreenAndShow(null);
    }

    public boolean isPauseScreen() { return false; }
}
