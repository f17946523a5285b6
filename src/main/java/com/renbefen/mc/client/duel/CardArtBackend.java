package com.renbefen.mc.client.duel;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/**
 * A card presentation backend, loaded by {@link CardArt} through
 * {@link java.util.ServiceLoader}.
 *
 * <p>{@code draw} may decline a card (for example one whose picture has
 * not arrived yet); the caller then draws a stand-in.
 */
public interface CardArtBackend {

    /** Start (or keep) loading a card's picture. */
    void request(ItemStack card);

    /**
     * Paints the card scaled into {@code w x h}, or declines it by
     * returning {@code false}.
     */
    boolean draw(GuiGraphicsExtractor g, ItemStack card, int x, int y, int w, int h);

    /** Registers whatever entity renderers the backend needs, for
     *  {@link CardArt#registerRenderers}. Does nothing by default. */
    default void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {}
}
