/*
 * Connects the duel HUD's card-art interface to an external card-art manager, always asking for
 * the face MTGBridge reports as shown. request only starts the lookup. draw repeats it and blits
 * the texture once a usable one comes back, returning false so the caller can fall back.
 * registerRenderers installs TableCardRenderer for the card display entity.
 */
package com.renbefen.mc.client.duel.mtgcard;

import com.renbefen.mc.api.MTGBridge;
import com.renbefen.mc.client.duel.CardArtBackend;
import com.spider.mtgcard.ModEntities;
import com.spider.mtgcard.client.java.CardArtManager;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/**
 * Card art backend wrapping MTGCards' CardArtManager. All entry points catch
 * RuntimeException/LinkageError so a failure in the other mod cannot break the HUD.
 */
public final class MtgCardArtBackend implements CardArtBackend {

    @Override
    public void request(ItemStack stack) {
        try {
            // The result is discarded; the call is made only for its side effect.
            CardArtManager.getOrRequestFace(stack, MTGBridge.shownFace(stack));
        } catch (RuntimeException | LinkageError ignored) {
            // art optional
        }
    }

    @Override
    public boolean draw(GuiGraphicsExtractor g, ItemStack stack, int x, int y, int w, int h) {
        try {
            CardArtManager.TextureRef ref = CardArtManager.getOrRequestFace(stack, MTGBridge.shownFace(stack));
            // A missing texture, or one with no positive size, reports false instead of drawing.
            if (ref == null || ref.id() == null || ref.texW() <= 0 || ref.texH() <= 0) {
                return false;
            }
            // The whole texture, from u, v 0 over its full size, is scaled into the w by h target
            // rect.
            g.blit(RenderPipelines.GUI_TEXTURED, ref.id(), x, y, 0f, 0f, w, h,
                    ref.texW(), ref.texH(), ref.texW(), ref.texH());
            return true;
        } catch (RuntimeException | LinkageError ignored) {
            return false;
        }
    }

    @Override
    public void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(ModEntities.CARD_DISPLAY, TableCardRenderer::new);
    }
}
