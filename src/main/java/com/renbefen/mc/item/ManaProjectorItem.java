/*
 * A plain item whose only behaviour is a grey tooltip line explaining how to use it.
 */
package com.renbefen.mc.item;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;

/** The mana projector item; its tooltip explains how to use it. */
public class ManaProjectorItem extends Item {

    public ManaProjectorItem(Properties props) {

        super(props);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display, Consumer<Component> out, TooltipFlag flag) {

        // The text comes from the translation key, so the usage wording lives in the language
        // files.
        out.accept(Component.translatable("item.renbefen.mana_projector.use").withStyle(ChatFormatting.GRAY));
    }
}
