/*
 * Item that stores a Rounds count in its custom data component. rounds reads the count and clamps
 * it to 0 to 180, setRounds writes it, and the tooltip shows the count out of 180.
 */
package technologies.next.bots;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.TooltipDisplay;

/**
 * 長槌——残弾（Rounds）をアイテムのカスタムデータに持つ。
 */
public class LonghammerItem extends Item {
    public LonghammerItem(Item.Properties properties) {
        super(properties);
    }

    /** 残弾数（0〜180に収める） */
    public static int rounds(ItemStack stack) {
        CustomData cd = stack.get(DataComponents.CUSTOM_DATA);
        // No custom data gives 0; a stored 250 reads as 180 and -3 as 0.
        return cd == null ? 0 : Mth.clamp(cd.copyTag().getIntOr("Rounds", 0), 0, 180);
    }

    public static void setRounds(ItemStack stack, int rounds) {
        // The value is written unclamped; only reads clamp it.
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> tag.putInt("Rounds", rounds));
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext ctx, TooltipDisplay display,
                                Consumer<Component> tooltip, TooltipFlag type) {
        // Shows the clamped count against the fixed 180 maximum.
        tooltip.accept(Component.translatable("item.vectorbots.longhammer.rounds",
                rounds(stack), 180).withStyle(ChatFormatting.GRAY));
    }
}
