package technologies.next.bots;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import technologies.next.bots.rail.Relays;

/**
 * The hand-held terminal. Using it opens the client screen through {@link #OPEN}; sneak-using it on a
 * block calls a relay strike there. While held, it keeps its {@link TerminalFeed} up to date.
 */
public class TerminalItem extends Item {

    /** Client hook that opens the terminal screen; receives whether the player is sneaking. Null until set. */
    @Nullable public static java.util.function.Consumer<java.lang.Boolean> OPEN;

    public TerminalItem(Properties settings) {
        super(settings);
    }

    @Override
    public InteractionResult useOn(UseOnContext ctx) {
        // The player can be null, and then the sneak check cannot apply.
        var p = ctx.getPlayer();
        var w = ctx.getLevel();
        // sneak-use on anything but a remote unit or battery mount: relay strike above the clicked block
        if (p != null && p.isShiftKeyDown() && !(w.getBlockEntity(ctx.getClickedPos()) instanceof RemoteUnit)
                && !w.getBlockState(ctx.getClickedPos()).is(VectorBots.BATTERY_MOUNT)) {
            // The strike runs only on the server. Both sides still return success.
            if (w instanceof ServerLevel sw) {
                // Half a block above the block's center is the middle of its top face. For a block
                // at y 64, that is y 65.0.
                var t = Vec3.atCenterOf(ctx.getClickedPos()).add(0, 0.5, 0);
                p.sendOverlayMessage(Component.literal(Relays.strike(sw, p.getUUID(), t)));
            }
            return InteractionResult.SUCCESS;
        }
        // Pass lets remote units, battery mounts and plain use handle the click.
        return InteractionResult.PASS;
    }

    @Override
    public InteractionResult use(Level world, Player user, InteractionHand hand) {
        // OPEN is set only on the client. The server never opens anything and still returns
        // consume.
        if (world.isClientSide() && OPEN != null) OPEN.accept(user.isShiftKeyDown());
        return InteractionResult.CONSUME;
    }

    /**
     * Keeps the feed fresh while the terminal is in either hand: refreshed every
     * {@link TerminalFeed#PERIOD} ticks or when none is stored, cleared once it leaves the hands.
     */
    @Override
    public void inventoryTick(ItemStack stack, ServerLevel world, Entity entity, EquipmentSlot equipmentSlot) {
        int slot = -1;
        boolean selected = entity instanceof Player holder && holder.getMainHandItem() == stack;
        if ((Object) world instanceof ServerLevel w && entity instanceof ServerPlayer p) {
            // Compares by identity with the held stacks. A terminal in any other slot has its feed
            // cleared, and clear writes only when a feed is present.
            if (p.getMainHandItem() != stack && p.getOffhandItem() != stack) {
                TerminalFeed.clear(stack);
                return;
            }
            // Refreshes when the game time is a multiple of 20, for example at 40 and 60, or at
            // once when the stack has no feed, such as just after it was cleared.
            if (w.getGameTime() % TerminalFeed.PERIOD == 0 || !TerminalFeed.has(stack))
                TerminalFeed.refresh(stack, w, p);
        }
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, TooltipDisplay display, Consumer<Component> tooltip, TooltipFlag type) {
        tooltip.accept(Component.translatable("item.vectorbots.terminal.tooltip").withStyle(ChatFormatting.GRAY));
        tooltip.accept(Component.translatable("item.vectorbots.terminal.tooltip2").withStyle(ChatFormatting.GRAY));
    }

}
