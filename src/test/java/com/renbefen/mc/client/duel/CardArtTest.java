/*
 * Checks how CardArt counts a card's faces and switches the shown face, using cards built through
 * MTGBridge. The helper card() gives stacks that differ only in name and type line. A last test
 * checks that the card display entity type gets the TableCardRenderer from HOST's renderers.
 */
package com.renbefen.mc.client.duel;

import com.renbefen.mc.api.MTGBridge;
import com.renbefen.mc.client.duel.mtgcard.TableCardRenderer;
import com.renbefen.mc.core.deck.CardInfo;
import org.junit.jupiter.api.Test;

import java.util.Map;
import java.util.Set;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.world.item.ItemStack;

import static com.renbefen.host.ModHost.*;
import static com.renbefen.mc.client.ClientView.*;
import static org.junit.jupiter.api.Assertions.*;

class CardArtTest {

    static ItemStack card(String name, String type) {
        return MTGBridge.buildCard(new CardInfo(name, "isd", "51", type, Set.of("U"), Map.of(), 4, "common"));
    }

    @Test
    void aBuiltTwoFacedCardTurnsToEitherFaceOnACopy() {
        ItemStack delver = card("Delver of Secrets // Insectile Aberration", "Creature — Human Wizard // Creature — Human Insect");
        // A name and type line each split by " // " give a card with two faces.
        assertEquals(2, CardArt.faces(delver));
        ItemStack back = CardArt.withFace(delver, 1);
        assertEquals(1, MTGBridge.shownFace(back));
        assertEquals(0, MTGBridge.shownFace(delver));
        assertEquals(0, MTGBridge.shownFace(CardArt.withFace(back, 0)));
        // Turning to the back face works on a copy: the original still shows face 0, and the card
        // id stays the same.
        assertEquals(MTGBridge.cardId(delver), MTGBridge.cardId(back));
    }

    @Test
    void singleFacedAndEmptyStacksHaveOneFace() {
        ItemStack bears = card("Grizzly Bears", "Creature — Bear");
        assertEquals(1, CardArt.faces(bears));
        // For a single-faced card, withFace returns the same stack instance rather than a copy.
        assertSame(bears, CardArt.withFace(bears, 1));
        // An empty stack also counts as one face.
        assertEquals(1, CardArt.faces(ItemStack.EMPTY));
    }

    @Test
    void theCardLayersBackendRegistersTheTableCardRenderer() {
        var provider = HOST.renderers.renderers.get(com.spider.mtgcard.ModEntities.CARD_DISPLAY);
        assertInstanceOf(TableCardRenderer.class, provider.create(new EntityRendererProvider.Context()));
    }
}
