/*
 * Main terminal screen. Each frame it re-resolves the selected unit against the live feed and
 * draws the roster through `renderList`, along with an alert line and, when a unit is selected,
 * its detail lines. The draw call returns the hovered row for the next input. A left click toggles
 * the selection. N opens `TerminalNameScreen` with this screen as parent, for the selected unit,
 * else the hovered one, else none, in which case the name screen starts in list mode. The screen
 * closes once `TerminalClient.held()` is empty.
 */
package technologies.next.bots.client;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Util;
import net.minecraft.world.entity.Entity;

import org.lwjgl.glfw.GLFW;

import technologies.next.bots.ControlPodBlockEntity;
import technologies.next.bots.RemoteLinks;
import technologies.next.bots.TerminalFeed;

/**
 * ターミナルの一覧画面。クリックで詳細、命名キーで命名モード。
 */
public final class TerminalScreen extends LegacyScreen {

    /**
     * Creation time; `render` turns it into elapsed seconds for animation.
     */
    private final long openMs = Util.getMillis();
    private int hover = -1;
    private int scroll;
    /** クリックで開く詳細の対象個体。 */
    private ControlPodBlockEntity.RosterEntry picked;

    public TerminalScreen() {
        super(Component.empty());
    }

    @Override
    public void render(GuiGraphics ctx, int mouseX, int mouseY, float delta) {
        float seconds = (Util.getMillis() - openMs) / 1000f;
        TerminalFeed.Feed feed = TerminalClient.feed();
        // Each frame the selection is swapped for its live entry; when `fresh` returns null the
        // selection is dropped and the detail panel disappears.
        picked = TerminalClient.fresh(picked);
        hover = RemoteBootOverlay.renderList(ctx, width, height, seconds,
                "TERMINAL", "NETWORK", feed.rows(), alert(feed), feed.extra(),
                picked, picked == null ? null : detail(picked), mouseX, mouseY, scroll,
                "CLICK  DETAIL", "SCROLL   N  NAME   ESC  CLOSE");
    }

    @Override public void renderBackground(GuiGraphics ctx, int mouseX, int mouseY, float delta) {}

    /** 注意帯の一行。先頭の注意に座標があれば、プレイヤーからの相対 X/Z を添える。 */
    private static String alert(TerminalFeed.Feed feed) {
        // Null tells `renderList` there is no alert line to draw.
        if (feed.alerts().isEmpty()) return null;
        TerminalFeed.AlertRow a = feed.alerts().get(0);
        Minecraft mc = Minecraft.getInstance();
        // Without a position or a player, only the alert text is shown.
        if (a.at() == null || mc.player == null) return a.text();
        BlockPos me = mc.player.blockPosition();
        // An alert at X 120, Z 50 seen by a player at X 100, Z 80 gives "+20 -30".
        return a.text() + "    " + signed(a.at().getX() - me.getX()) + " " + signed(a.at().getZ() - me.getZ());
    }

    private static String signed(int v) {
        // Zero is shown as "+0", so both offsets always carry a sign.
        return v >= 0 ? "+" + v : Integer.toString(v);
    }

    /** 詳細行：種類と状態、耐久、グループ、座標。 */
    private static String[] detail(ControlPodBlockEntity.RosterEntry e) {
        String kind = e.kind() == null ? "" : e.kind().label;
        // An empty group string is shown as "NO GROUP".
        String group = RemoteLinks.groupOf(e.kind(), e.name());
        String hull = Float.isNaN(e.health()) ? "HULL --"
                : "HULL " + Math.round(e.health() * 100) + "%";
        return new String[] {
                kind + (e.busy() ? "   BUSY" : e.crewed() ? "   CREWED" : "   READY"),
                hull,
                group.isEmpty() ? "NO GROUP" : "GROUP " + group,
                place(e),
        };
    }

    /** 座標の一行。位置が無ければ読み込み済みのエンティティから拾う。 */
    private static String place(ControlPodBlockEntity.RosterEntry e) {
        BlockPos p = e.pos();
        Minecraft mc = Minecraft.getInstance();
        // Only a non-negative entity id, with a loaded client level, is looked up.
        if (p == null && e.entityId() >= 0 && mc.level != null) {
            Entity found = mc.level.getEntity(e.entityId());
            p = found == null ? null : found.blockPosition();
        }
        // An empty line when neither the roster nor the level gives a position.
        return p == null ? "" : p.getX() + " " + p.getY() + " " + p.getZ();
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Same bounds check as the name screen, since the feed may have shrunk since the last
        // frame.
        if (button == 0 && hover >= 0 && hover < TerminalClient.feed().rows().size()) {
            var e = TerminalClient.feed().rows().get(hover);
            // 同じ機を再クリックで閉じる。
            picked = (picked != null && picked.sameUnit(e)) ? null : e;
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        scroll = RemoteBootOverlay.scrolled(scroll, verticalAmount);
        return true;
    }

    /** 命名キー（N）で、選択中（なければカーソル下）の個体の命名モードを開く。 */
    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // N is matched by key code alone, so any modifiers are ignored.
        if (keyCode == GLFW.GLFW_KEY_N && minecraft != null) {
            var e = picked;
            // The selection takes priority over the hovered row; if both are missing, `e` stays
            // null and the name screen opens on its list.
            if (e == null && hover >= 0 && hover < TerminalClient.feed().rows().size()) {
                e = TerminalClient.feed().rows().get(hover);
            }
            minecraft.setScreenAndShow(new TerminalNameScreen(e, this));
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    public void tick() {
        // Closes all screens, not just this one, when no terminal is held.
        if (minecraft != null && TerminalClient.held().isEmpty()) minecraft.setScreenAndShow(null);
    }

    public boolean isPauseScreen() { return false; }
}
