/*
 * Makes a Sol Ring item that burns as fuel, survives being used in crafting, and lists its rules
 * and card details in the tooltip.
 */
package com.renbefen.mc.item;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemInstance;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.entity.FuelValues;

/**
 * Sol Ring: a fuel that burns for {@link #BURN_TICKS} ticks, and a crafting ingredient
 * that leaves one ring behind as its remainder.
 */
public class SolRingItem extends Item {

    /** Burn time, in ticks. */
    public static final int BURN_TICKS = 1600;

    public SolRingItem(Properties props) {
        super(props);
    }

    /**
     * Every recipe type and fuel table gets the same 1600 ticks.
     */
    public int getBurnTime(ItemStack stack, RecipeType<?> recipeType, FuelValues fuelValues) {
        return BURN_TICKS;
    }

    public ItemStackTemplate getCraftingRemainder(ItemInstance instance) {
        // The remainder is a single copy of the consumed stack with its components, so a ring of
        // any count leaves one ring behind. If the instance is not a non-empty ItemStack, a fresh
        // plain ring is used instead.
        return instance instanceof ItemStack stack && !stack.isEmpty()
                ? ItemStackTemplate.fromNonEmptyStack(stack.copyWithCount(1))
                : ItemStackTemplate.fromNonEmptyStack(new ItemStack(this));
    }

    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
                                Consumer<Component> out, TooltipFlag flag) {
        out.accept(Component.translatable("item.renbefen.sol_ring.rules")
                .withStyle(ChatFormatting.GRAY));
        // Card details are appended by ForgedGear from the same stack.
        ForgedGear.appendCard(stack, out);
    }
}
