/*
 * A plain item whose only extra behaviour is a tooltip line naming its source card, supplied by
 * ForgedGear.appendCard.
 */
package com.renbefen.mc.item;

import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;

/** Forged gear whose tooltip names the card it was forged from. */
public class ForgedGearItem extends Item {

    public ForgedGearItem(Properties props) {

        super(props);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display, Consumer<Component> out, TooltipFlag flag) {

        // Vanilla tooltip text is not added here, so the card line is the only extra line.
        ForgedGear.appendCard(stack, out);
    }
}
