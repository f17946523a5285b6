/*
 * Checks that the creature standing in for a card on the table is chosen by the card's type line:
 * a Dragon gets the ender dragon, and a creature type with no entry of its own gets a zombie.
 * ModHost.get is called before any card is built.
 */
package com.renbefen.mc.duel;

import com.renbefen.host.ModHost;
import com.renbefen.mc.api.MTGBridge;
import com.renbefen.mc.core.deck.CardInfo;
import org.junit.jupiter.api.Test;

import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

/** The creatures that stand for cards on the table, from data/renbefen/creature_models/vanilla.json. */
class CreatureAvatarsTest {

    @Test
    void aDragonIsPlayedByTheEnderDragonAndAnyOtherCreatureByAZombie() {
        ModHost.get();
        var dragon = MTGBridge.buildCard(new CardInfo("Shivan Dragon", "tst", "1", "Creature — Dragon", Set.of(), Map.of(), 0, "rare"));
        var ooze = MTGBridge.buildCard(new CardInfo("Green Ooze", "tst", "2", "Creature — Ooze", Set.of(), Map.of(), 0, "common"));
        // choices returns a list; only its first entry is checked.
        assertEquals("minecraft:ender_dragon", CreatureAvatars.choices(dragon).getFirst().entity());
        assertEquals("minecraft:zombie", CreatureAvatars.choices(ooze).getFirst().entity());
    }
}
