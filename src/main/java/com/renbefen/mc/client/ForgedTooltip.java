/*
 * Adds lines to the tooltip of forged items that sit in the minecraft namespace. First comes an
 * optional translated rules line built from the card's name, then whatever ForgedGear.appendCard
 * writes for the stack, both placed directly under the item name.
 */
package com.renbefen.mc.client;

import com.renbefen.mc.item.ForgedGear;
import com.renbefen.mc.registry.ModDataComponents;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

/**
 * The tooltip of vanilla gear forged from a card: the card's translated
 * rules line, if one exists, followed by the card's own lines from
 * {@link ForgedGear#appendCard}.
 *
 * Vanilla items only: gear from other namespaces is left alone.
 */
public final class ForgedTooltip {
    private ForgedTooltip() {}

    public static void init() {
        NeoForge.EVENT_BUS.addListener((ItemTooltipEvent e) -> {
            ItemStack stack = e.getItemStack();
            if (!stack.has(ModDataComponents.FORGED_FROM.get())
                    || !BuiltInRegistries.ITEM.getKey(stack.getItem()).getNamespace().equals("minecraft")) {
                return;
            }
            String card = ForgedGear.card(stack).getHoverName().getString();
            // The key comes from the card's display name: it is lowercased, each run of other
            // characters becomes one underscore, and a leading or trailing underscore is dropped,
            // so "Axe, Rusted!" gives renbefen.forged.axe_rusted.rules.
            String key = "renbefen.forged."
                    + card.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "_").replaceAll("^_|_$", "")
                    + ".rules";
            // Insert right below the item name.
            int at = Math.min(1, e.getToolTip().size());
            // at is advanced past the rules line so the card lines land after it; on an empty
            // tooltip everything starts at index 0.
            if (Language.getInstance().has(key)) {
                e.getToolTip().add(at++, Component.translatable(key).withStyle(ChatFormatting.GRAY));
            }
            List<Component> cardLines = new ArrayList<>();
            ForgedGear.appendCard(stack, cardLines::add);
            e.getToolTip().addAll(at, cardLines);
        });
    }
}
