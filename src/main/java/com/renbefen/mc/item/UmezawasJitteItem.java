/*
 * Keeps a charge count on the weapon's own stack: hits on enemies add charges, and a right click
 * spends one charge to heal the wielder. The count is stored in the CHARGES data component and
 * read through charges, which treats a missing component as zero. While any charges remain, the
 * item bar shows the count in red instead of the usual durability bar. The tooltip shows the rules
 * text, the current count and the forged card.
 */
package com.renbefen.mc.item;

import com.renbefen.mc.registry.ModDataComponents;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;

/**
 * UMEZAWA'S JITTE. Each hit on an enemy adds two charges, up to eight; a right click spends one
 * charge to heal the wielder while not at full health.
 */
public class UmezawasJitteItem extends Item {
    public static final int CHARGES_PER_HIT = 2;
    public static final int MAX_CHARGES = 8;
    public static final float HEAL_PER_CHARGE = 2f; // one heart

    public UmezawasJitteItem(Properties props) { super(props); }

    @Override
    public void postHurtEnemy(ItemStack stack, LivingEntity target, LivingEntity attacker) {
        super.postHurtEnemy(stack, target, attacker);
        // Each hit adds two charges, capped at MAX_CHARGES: from 7 charges a hit gives min(8, 9) =
        // 8.
        stack.set(ModDataComponents.CHARGES.get(), Math.min(MAX_CHARGES, charges(stack) + CHARGES_PER_HIT));
    }

    public static int charges(ItemStack stack) {
        Integer c = stack.get(ModDataComponents.CHARGES.get());
        // A stack that has never hit anything has no component, so it counts as zero charges.
        return c == null ? 0 : c;
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // PASS is returned on both sides when there is nothing to spend or the player is already
        // at full health, so no charge is wasted.
        if (charges(stack) <= 0 || player.getHealth() >= player.getMaxHealth()) return InteractionResult.PASS;
        // Only the server changes the charge count and heals; the client still returns SUCCESS so
        // both sides agree that the use happened.
        if (!level.isClientSide()) {
            stack.set(ModDataComponents.CHARGES.get(), charges(stack) - 1);
            player.heal(HEAL_PER_CHARGE);
            level.playSound(null, player.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 1f, 1.4f);
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    public boolean isBarVisible(ItemStack stack) { return charges(stack) > 0 || super.isBarVisible(stack); }

    @Override
    public int getBarWidth(ItemStack stack) {
        // The bar is 13 pixels wide at full charge: 3 charges give ceil(13 × 3 / 8) = ceil(4.875)
        // = 5.
        return charges(stack) > 0 ? Mth.ceil(13f * charges(stack) / MAX_CHARGES) : super.getBarWidth(stack);
    }

    @Override
    public int getBarColor(ItemStack stack) {
        return charges(stack) > 0 ? 0xE04040 : super.getBarColor(stack);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display, Consumer<Component> out, TooltipFlag flag) {
        // The two rules lines share one key prefix, and the suffix picks each line.
        for (String line : java.util.List.of(".rules", ".rules2"))
            out.accept(Component.translatable("item.renbefen.umezawas_jitte" + line).withStyle(ChatFormatting.GRAY));
        out.accept(Component.translatable("item.renbefen.umezawas_jitte.charges", charges(stack), MAX_CHARGES)
                .withStyle(ChatFormatting.RED));
        ForgedGear.appendCard(stack, out);
    }
}
