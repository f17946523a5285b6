package com.renbefen.mc.client.render;

import com.renbefen.mc.entity.WanderingMage;
import com.renbefen.mc.registry.ModRegistries;
import org.junit.jupiter.api.Test;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.Identifier;

import static com.renbefen.host.ModHost.*;
import static com.renbefen.mc.client.ClientView.*;
import static org.junit.jupiter.api.Assertions.*;

class MageRendererTest {

    static Identifier skin(MageRenderer renderer, WanderingMage mage) {
        MageRenderer.State state = renderer.createRenderState();
        renderer.extractRenderState(mage, state, 0);
        return renderer.getTextureLocation(state);
    }

    @Test
    void aMageWearsItsSkinElseThePlayerSkinOfItsArms() {
        var renderer = (MageRenderer) HOST.renderers.renderers.get(ModRegistries.WANDERING_MAGE.get())
                .create(new EntityRendererProvider.Context());
        var mage = new WanderingMage(ModRegistries.WANDERING_MAGE.get(), HOST.server.overworld());
        assertEquals(MageRenderer.WIDE_SKIN, skin(renderer, mage));
        mage.wearSkin("test_client_seer");
        assertEquals(Identifier.fromNamespaceAndPath("renbefen", "textures/entity/npc/test_seer.png"), skin(renderer, mage));
        mage.wearSkin("test_client_torn");
        assertEquals(MageRenderer.SLIM_SKIN, skin(renderer, mage));
    }
}
