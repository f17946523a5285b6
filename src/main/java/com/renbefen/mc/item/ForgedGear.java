/*
 * Reads the FORGED_FROM component of a forged stack, which holds an ItemStackTemplate, and builds
 * the source card stack from it. appendCard turns that into one tooltip line for the forged item
 * classes.
 */
package com.renbefen.mc.item;

import com.renbefen.mc.registry.ModDataComponents;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;

/** Reads which card a forged stack was made from. */
public final class ForgedGear {

    private ForgedGear() {}

    /** The card this stack was forged from as a new stack, or empty for a stack that was not forged. */
    public static ItemStack card(ItemStack gear) {

        ItemStackTemplate card = gear.get(ModDataComponents.FORGED_FROM.get());
        // A missing component gives ItemStack.EMPTY, never null, so callers test isEmpty.
        return card == null ? ItemStack.EMPTY : card.create();
    }

    /** The hover line naming the source card, or a grey line when there is none. */
    public static void appendCard(ItemStack gear, Consumer<Component> out) {

        ItemStack card = card(gear);
        // Exactly one line is always added: purple with the card's hover name, or the grey no_card
        // line.
        out.accept(card.isEmpty()
                ? Component.translatable("renbefen.forging.no_card").withStyle(ChatFormatting.DARK_GRAY)
                : Component.translatable("renbefen.forging.from", card.getHoverName()).withStyle(ChatFormatting.DARK_PURPLE));
    }
}
