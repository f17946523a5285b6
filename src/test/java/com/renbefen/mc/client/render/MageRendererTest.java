/*
 * Builds a MageRenderer from the provider the host registered and checks the texture it picks. An
 * unskinned mage gets WIDE_SKIN. A worn skin name maps to textures/entity/npc/<name>.png. A skin
 * whose texture id does not parse falls back to SLIM_SKIN. The npc_skins reload listener runs once
 * with the test resources added as a pack, then again after they are removed.
 */
package com.renbefen.mc.client.render;

import com.renbefen.mc.entity.WanderingMage;
import com.renbefen.mc.registry.ModRegistries;
import org.junit.jupiter.api.Test;

import java.nio.file.Path;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AddServerReloadListenersEvent;

import static com.renbefen.host.ModHost.*;
import static com.renbefen.mc.client.ClientView.*;
import static org.junit.jupiter.api.Assertions.*;

class MageRendererTest {

    static Identifier skin(MageRenderer renderer, WanderingMage mage) {
        // Goes through the renderer's own steps: create a state, fill it from the mage at partial
        // tick 0, then ask for its texture.
        MageRenderer.State state = renderer.createRenderState();
        renderer.extractRenderState(mage, state, 0);
        return renderer.getTextureLocation(state);
    }

    @Test
    void aMageWearsItsSkinElseThePlayerSkinOfItsArms() throws Exception {
        var renderer = (MageRenderer) HOST.renderers.renderers.get(ModRegistries.WANDERING_MAGE.get())
                .create(new EntityRendererProvider.Context());
        var mage = new WanderingMage(ModRegistries.WANDERING_MAGE.get(), HOST.server.overworld());
        // A mage with no skin worn gets the wide player skin.
        assertEquals(MageRenderer.WIDE_SKIN, skin(renderer, mage));
        mage.wearSkin("seer");
        assertEquals(Identifier.fromNamespaceAndPath("renbefen", "textures/entity/npc/seer.png"), skin(renderer, mage));

        // A skin whose texture id doesn't parse (src/test/resources/data/renbefen/npc_skins/torn.json, loaded
        // with the shipped skins) leaves the player skin of its arms.
        AddServerReloadListenersEvent reload = NeoForge.EVENT_BUS.post(new AddServerReloadListenersEvent());
        // Posting the event collects the reload listeners, from which the npc_skins one is taken
        // by id.
        var skins = reload.getListeners().get(Identifier.fromNamespaceAndPath("renbefen", "npc_skins"));
        // The test classes' location is added as a resource pack so the torn skin file loads
        // alongside the shipped skins.
        Path tests = Path.of(MageRendererTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        ResourceManager.PACKS.add(tests);
        try {
            skins.reload(HOST.server.getResourceManager());
            mage.wearSkin("torn");
            assertEquals(MageRenderer.SLIM_SKIN, skin(renderer, mage));
        } finally {
            // Removing the pack and reloading again leaves only the shipped skins for other tests.
            ResourceManager.PACKS.remove(tests);
            skins.reload(HOST.server.getResourceManager());
        }
    }
}
