package technologies.next.bots.client;

import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import technologies.next.bots.BatteryMountBlock;
import technologies.next.bots.ControlPodBlockEntity;
import technologies.next.bots.RemoteUnit;
import technologies.next.bots.TerminalFeed;
import technologies.next.bots.TerminalItem;
import technologies.next.bots.TerminalNet;
import technologies.next.bots.VectorBots;

/**
 * Client-only console wiring. Registers the item's open callback, resolves
 * the held terminal's feed (re-decoded only on change), and resolves what
 * the player aims at to a roster row for naming.
 */
public final class TerminalClient {
    // Reach of the aim ray used to pick a unit to name.
    private static final double AIM_REACH = 32.0;
    private TerminalClient() {}

    /** Feed cache keyed on the custom-data instance it was read from. */
    private static CustomData cachedFrom;
    /**
     * Single-entry cache, so alternating between two stacks decodes on every switch.
     */
    private static TerminalFeed.Feed cached = TerminalFeed.Feed.EMPTY;

    public static void register() {
        // Installs the open hook; until this runs, TerminalItem.OPEN is not this class's handler.
        TerminalItem.OPEN = TerminalClient::open;
    }

    // Sneaking opens the name editor for the aimed unit, otherwise the console.
    private static void open(boolean sneaking) {
        Minecraft mc = Minecraft.getInstance();
        // aimed() may be null, which the name screen receives as is.
        mc.setScreenAndShow(sneaking
                ? new TerminalNameScreen(aimed(), null)
                : new TerminalScreen());
    }

    /** The terminal stack in the local player's hands, main preferred. */
    static ItemStack held() {
        LocalPlayer p = Minecraft.getInstance().player;
        if (p == null) {
            return ItemStack.EMPTY;
        }
        if (p.getMainHandItem().is(VectorBots.TERMINAL)) {
            return p.getMainHandItem();
        }
        return p.getOffhandItem().is(VectorBots.TERMINAL) ? p.getOffhandItem() : ItemStack.EMPTY;
    }

    /** The held terminal's feed. */
    static TerminalFeed.Feed feed() {
        return feed(held());
    }

    /** The roster feed stored in {@code s}, cached by custom data identity
     *  so unchanged data is not decoded again. */
    static TerminalFeed.Feed feed(ItemStack s) {
        CustomData c = s.get(DataComponents.CUSTOM_DATA);
        // A stack without custom data yields EMPTY and leaves the cache as it was.
        if (c == null) {
            return TerminalFeed.Feed.EMPTY;
        }
        // Compared by identity, not equals: a different instance is decoded again even with equal
        // contents.
        if (c != cachedFrom) {
            cachedFrom = c;
            cached = TerminalFeed.read(s);
        }
        return cached;
    }

    /** The row in the held terminal's feed for the same unit as {@code e},
     *  or null when there is none. */
    @Nullable
    static ControlPodBlockEntity.RosterEntry fresh(@Nullable ControlPodBlockEntity.RosterEntry e) {
        if (e != null) {
            for (ControlPodBlockEntity.RosterEntry r : feed().rows()) {
                // Returns the row from the current feed, not the passed one.
                if (r.sameUnit(e)) {
                    return r;
                }
            }
        }
        return null;
    }

    /**
     * The roster row the player's crosshair is on, or null. A unit hit
     * outranks a block hit, and either must match a row.
     */
    @Nullable
    private static ControlPodBlockEntity.RosterEntry aimed() {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        if (p == null || mc.level == null) {
            return null;
        }
        List<ControlPodBlockEntity.RosterEntry> rows = feed().rows();
        Vec3 eye = p.getEyePosition(1f);
        Vec3 look = p.getViewVector(1f).scale(AIM_REACH);
        HitResult block = p.pick(AIM_REACH, 1f, false);
        // Squared distance, so only units nearer than the hit block are accepted.
        double max = block.getType() == HitResult.Type.MISS
                ? AIM_REACH * AIM_REACH : block.getLocation().distanceToSqr(eye);
        // Candidate box swept along the ray and padded by a block.
        AABB box = p.getBoundingBox().expandTowards(look).inflate(1.0);
        EntityHitResult hit = ProjectileUtil.getEntityHitResult(p, eye, eye.add(look), box,
                e -> e instanceof RemoteUnit && !e.isSpectator(), max);
        if (hit != null) {
            int id = hit.getEntity().getId();
            for (ControlPodBlockEntity.RosterEntry r : rows) {
                if (r.entityId() == id) {
                    return r;
                }
            }
            // A unit hit with no row returns null rather than falling through to the block.
            return null;
        }
        if (block instanceof BlockHitResult bh && block.getType() == HitResult.Type.BLOCK) {
            BlockPos at = bh.getBlockPos();
            BlockState st = mc.level.getBlockState(at);
            if (st.is(VectorBots.BATTERY_MOUNT)) {
                // A battery mount part is resolved to its core position before matching against
                // row positions.
                at = BatteryMountBlock.corePos(st, at);
            }
            for (ControlPodBlockEntity.RosterEntry r : rows) {
                if (at.equals(r.pos())) {
                    return r;
                }
            }
        }
        return null;
    }

    /** Sends the rename to the server on whichever channel the side has. */
    static void sendName(ControlPodBlockEntity.RosterEntry e, String name) {
        // A row without a position sends 0.
        long pos = e.pos() == null ? 0L : e.pos().asLong();
        // The direct sender takes priority; if neither channel is available, nothing is sent.
        if (TerminalNet.CLIENT_SEND != null) {
            TerminalNet.CLIENT_SEND.accept(
                    new TerminalNet.NamePayload(e.entityId(), pos, name));
        } else if (ClientPlayNetworking.canSend(TerminalNet.NamePayload.ID)) {
            ClientPlayNetworking.send(new TerminalNet.NamePayload(e.entityId(), pos, name));
        }
    }
}
