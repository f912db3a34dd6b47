/*
 * Item set up as a sword with diamond tool material, an attack damage bonus of 3.0 and an attack
 * speed modifier of -2.4, and a grey translated tooltip line.
 */
package technologies.next.bots;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ToolMaterial;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;

/** 長刀——ダイヤモンド相当の剣として振るえる */
public class LongknifeItem extends Item {
    public LongknifeItem(Item.Properties properties) {
        // The sword settings are applied to the properties before Item's constructor receives
        // them.
        super(properties.sword(ToolMaterial.DIAMOND, 3.0f, -2.4f));
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext ctx, TooltipDisplay display,
                                Consumer<Component> tooltip, TooltipFlag type) {
        tooltip.accept(Component.translatable("item.vectorbots.longknife.tooltip")
                .withStyle(ChatFormatting.GRAY));
    }
}
