package technologies.next.bots;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

import org.jetbrains.annotations.Nullable;

import technologies.next.bots.rail.RailRows;

/**
 * The terminal's feed: roster rows, recent alerts and rows contributed by other systems, stored in
 * the custom data of a terminal stack and refreshed server-side while it is held.
 */
public final class TerminalFeed {

    /** Refresh interval in ticks. */
    public static final int PERIOD = 20;

    /**
     * has and read test only ROWS, so its presence is what marks a stack as carrying a feed.
     */
    private static final String ROWS = "Rows", ALERTS = "Alerts", EXTRA = "Extra";

    private TerminalFeed() {}

    /** One alert as stored on the stack. */
    public record AlertRow(RemoteAlerts.Kind kind, @Nullable BlockPos at, String text) {}

    /** A row contributed by another system (see {@code RailRows}), with its own section label. */
    public record ExtraRow(String section, String code, String name, String right) {}

    public record Feed(List<ControlPodBlockEntity.RosterEntry> rows, List<AlertRow> alerts, List<ExtraRow> extra) {
        public static final Feed EMPTY = new Feed(List.of(), List.of(), List.of());
    }

    /** Whether this stack carries a feed. */
    public static boolean has(ItemStack stack) {
        CustomData c = stack.get(DataComponents.CUSTOM_DATA);
        return c != null && c.copyTag().contains(ROWS);
    }

    /** Rebuilds the rows, alerts and extra rows on the stack; skips the write when nothing changed. */
    public static void refresh(ItemStack stack, ServerLevel level, ServerPlayer holder) {
        BlockPos anchor = holder.blockPosition();
        ListTag rows = new ListTag();
        for (RemoteUnit u : RemoteLinks.scan(level, anchor, holder)) {
            // Rounding keeps small changes in distance or health from altering the tag, so the
            // equality check below skips more writes.
            rows.add(rounded(RemoteLinks.entryOf(anchor, u)).toNbt());
        }
        ListTag alerts = new ListTag();
        for (RemoteAlerts.Alert a : RemoteAlerts.recent(holder.getUUID(), level.getGameTime())) {
            CompoundTag c = new CompoundTag();
            // Kind is stored by ordinal, so reordering RemoteAlerts.Kind changes the meaning of
            // stored alerts. read drops ordinals that are out of range.
            c.putInt("K", a.kind().ordinal());
            c.putLong("P", a.at().asLong());
            c.putString("T", a.text());
            alerts.add(c);
        }
        // rows contributed by other systems
        ListTag extra = new ListTag();
        for (ExtraRow x : extras(level, holder)) {
            CompoundTag c = new CompoundTag();
            c.putString("S", x.section());
            c.putString("C", x.code());
            c.putString("N", x.name());
            c.putString("R", x.right());
            extra.add(c);
        }
        // keep the stack's other keys; write only when something changed
        CustomData old = stack.get(DataComponents.CUSTOM_DATA);
        CompoundTag was = old == null ? new CompoundTag() : old.copyTag();
        // Works on a copy so the comparison is against the untouched original. Keys other than the
        // three feed keys are carried over.
        CompoundTag now = was.copy();
        now.put(ROWS, rows);
        now.put(ALERTS, alerts);
        now.put(EXTRA, extra);
        // An unchanged feed leaves the stack's data as it is.
        if (!now.equals(was)) CustomData.set(DataComponents.CUSTOM_DATA, stack, now);
    }

    /** Removes this feed's keys from the stack. */
    public static void clear(ItemStack stack) {
        // Runs only when ROWS is present. ALERTS or EXTRA stored without ROWS would be left in
        // place.
        if (has(stack)) CustomData.update(DataComponents.CUSTOM_DATA, stack, n -> {
            n.remove(ROWS);
            n.remove(ALERTS);
            n.remove(EXTRA);
        });
    }

    /** Reads back the last refresh (empty when none). Entries that fail to parse are skipped. */
    public static Feed read(ItemStack stack) {
        CustomData c = stack.get(DataComponents.CUSTOM_DATA);
        // Without ROWS this returns the empty feed even when other keys exist.
        if (c == null || !c.copyTag().contains(ROWS)) return Feed.EMPTY;
        var n = c.copyTag();
        List<ControlPodBlockEntity.RosterEntry> rows = new ArrayList<>();
        ListTag l = n.getListOrEmpty(ROWS);
        for (int i = 0; i < l.size(); i++) {
            ControlPodBlockEntity.RosterEntry e = ControlPodBlockEntity.RosterEntry.fromNbt(l.getCompoundOrEmpty(i));
            if (e != null) rows.add(e);
        }
        List<AlertRow> alerts = new ArrayList<>();
        l = n.getListOrEmpty(ALERTS);
        RemoteAlerts.Kind[] kinds = RemoteAlerts.Kind.values();
        for (int i = 0; i < l.size(); i++) {
            CompoundTag a = l.getCompoundOrEmpty(i);
            // A missing K reads as 0, which is the first kind.
            int k = a.getIntOr("K", 0);
            if (k >= 0 && k < kinds.length)
                alerts.add(new AlertRow(kinds[k], BlockPos.of(a.getLongOr("P", 0L)), a.getStringOr("T", "")));
        }
        List<ExtraRow> extra = new ArrayList<>();
        l = n.getListOrEmpty(EXTRA);
        for (int i = 0; i < l.size(); i++) {
            CompoundTag x = l.getCompoundOrEmpty(i);
            // Extra rows are never dropped. Missing fields read as empty strings.
            extra.add(new ExtraRow(x.getStringOr("S", ""), x.getStringOr("C", ""), x.getStringOr("N", ""),
                    x.getStringOr("R", "")));
        }
        return new Feed(rows, alerts, extra);
    }

    /** Rounds distance to multiples of 4 and health to steps of 0.05. */
    private static ControlPodBlockEntity.RosterEntry rounded(ControlPodBlockEntity.RosterEntry e) {
        // Distance 6 becomes round(1.5) * 4 = 8, and distance 5 becomes 4. Health 0.73 becomes
        // round(14.6) / 20 = 0.75. NaN is passed through, because Math.round would turn it into 0.
        float h = e.health();
        return new ControlPodBlockEntity.RosterEntry(e.kind(), e.name(), e.entityId(), e.pos(),
                Math.round(e.distance() / 4.0F) * 4,
                Float.isNaN(h) ? h : Math.round(h * 20) / 20f,
                e.busy(), e.crewed());
    }

    private static List<ExtraRow> extras(ServerLevel level, ServerPlayer holder) { return RailRows.rows(level, holder); }
}
