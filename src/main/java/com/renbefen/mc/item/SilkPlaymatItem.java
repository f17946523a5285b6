/*
 * Describes a playmat stack from its PlaymatDesign component and gives it a foil glint when the
 * design is foil.
 */
package com.renbefen.mc.item;

import com.renbefen.mc.core.playmat.PlaymatImage;
import com.renbefen.mc.registry.ModDataComponents;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;

/** A Silk Playmat; its design is kept in the playmat data component. */
public class SilkPlaymatItem extends Item {

    public SilkPlaymatItem(Properties props) {
        super(props);
    }

    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
                                Consumer<Component> out, TooltipFlag flag) {
        PlaymatDesign d = stack.get(ModDataComponents.PLAYMAT.get());
        // An image takes precedence, so a design with both image and art is described as an image
        // mat.
        if (d != null && !d.image().isEmpty()) {
            // An image mat: name the image.
            out.accept(Component.translatable("item.renbefen.silk_playmat.image",
                    PlaymatImage.shown(d.image())).withStyle(ChatFormatting.GRAY));
            out.accept(Component.translatable("item.renbefen.silk_playmat.use")
                    .withStyle(ChatFormatting.DARK_GRAY));
        } else if (d != null && !d.art().isEmpty()) {
            // An art mat names its card; foil switches both the translation key and the colour to
            // light purple.
            out.accept(Component.translatable(d.foil() ? "item.renbefen.silk_playmat.art_foil"
                            : "item.renbefen.silk_playmat.art", d.card())
                    .withStyle(d.foil() ? ChatFormatting.LIGHT_PURPLE : ChatFormatting.GRAY));
            out.accept(Component.translatable("item.renbefen.silk_playmat.use")
                    .withStyle(ChatFormatting.DARK_GRAY));
        } else {
            // No component at all, or one with empty image and art, reads as a blank mat.
            out.accept(Component.translatable("item.renbefen.silk_playmat.blank")
                    .withStyle(ChatFormatting.GRAY));
        }
    }

    public boolean isFoil(ItemStack stack) {
        PlaymatDesign d = stack.get(ModDataComponents.PLAYMAT.get());
        // The foil flag is read whichever way the mat is dressed, so an image design with foil set
        // also glints.
        return d != null && d.foil();
    }
}
