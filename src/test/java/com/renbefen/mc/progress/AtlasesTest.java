/*
 * Tests the per-player atlas, which records the cards seen in the inventory by set, the lands
 * found, and the mobs met. It also tests the JSON the atlas is rendered to. Cards are added to the
 * inventory and then picked up by a posted player tick, while lands and mobs are recorded through
 * direct calls.
 */
package com.renbefen.mc.progress;

import com.google.gson.JsonObject;
import com.renbefen.host.ModHost;
import com.renbefen.mc.api.MTGBridge;
import com.renbefen.mc.core.deck.CardInfo;
import com.renbefen.mc.entity.WanderingMage;
import com.renbefen.mc.registry.ModEntities;
import org.junit.jupiter.api.Test;

import java.util.Map;
import java.util.Set;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import static org.junit.jupiter.api.Assertions.*;

class AtlasesTest {

    /**
     * Builds a rare artifact card whose only varying fields are the name and set code; a null set
     * gives a card without a set.
     */
    static CardInfo card(String name, String set) {
        return new CardInfo(name, set, "1", "Artifact", Set.of(), Map.of(), 0, "rare");
    }

    @Test
    void aCardPassingThroughTheInventoryIsEnteredOnItsSetsPageAndInTheAtlasJson() {
        ServerPlayer p = ModHost.get().join();
        p.getInventory().add(MTGBridge.buildCard(card("Atlas Orb", "TAT")));
        p.getInventory().add(MTGBridge.buildCard(card("Atlas Orb", "TAT")));
        // The inventory is scanned on this tick count, as the assertions after the tick event rely
        // on.
        p.tickCount = 53;
        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(p));
        // The set is looked up by the lower-cased code, and the two copies give one name.
        assertEquals(Set.of("Atlas Orb"), Atlases.of(p).held("tat"));
        Atlases.land(p, "Bayou");

        JsonObject json = Atlases.json(p);
        // The total counts distinct cards, so two copies still give 1.
        assertEquals(1, json.get("cards").getAsInt());
        JsonObject set = json.getAsJsonArray("sets").get(0).getAsJsonObject();
        assertEquals("tat", set.get("code").getAsString());
        assertEquals(1, set.get("held").getAsInt());
        // Each "have" entry is an array whose second element is the card name.
        assertEquals("Atlas Orb", set.getAsJsonArray("have").get(0).getAsJsonArray().get(1).getAsString());
        assertEquals("Bayou", json.getAsJsonObject("lands").getAsJsonArray("found").get(0).getAsString());
        // The land total is fixed at 10 whatever has been found.
        assertEquals(10, json.getAsJsonObject("lands").get("total").getAsInt());
    }

    @Test
    void mobsAreCountedPerMeetingButPlayersAndSetlessCardsAreLeftOut() {
        ModHost host = ModHost.get();
        ServerPlayer p = host.join();
        WanderingMage mage = ModEntities.WANDERING_MAGE.get().create(p.level(), EntitySpawnReason.EVENT);
        Atlases.mob(p, mage);
        // The same mage met twice counts twice, since every meeting counts.
        Atlases.mob(p, mage);
        // Another player is met but never counted.
        Atlases.mob(p, host.join());
        assertEquals(Map.of("renbefen:wandering_mage", 2), Atlases.of(p).mobs());
        Atlases.card(p, card("Nowhere Card", null));
        // A card without a set adds no set page.
        assertTrue(Atlases.of(p).sets().isEmpty());
        assertEquals("renbefen:wandering_mage", Atlases.json(p).getAsJsonArray("mobs").get(0).getAsJsonObject().get("id").getAsString());
    }
}
