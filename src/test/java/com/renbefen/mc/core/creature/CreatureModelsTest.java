/*
 * Checks `CreatureModels`, which picks a Minecraft entity figure for a creature card. A figure can
 * come from a rule keyed by card name, by subtype or by a catch-all, and each candidate must pass
 * a caller's usability filter. The test also covers the size helpers and subtype parsing.
 */
package com.renbefen.mc.core.creature;

import com.google.gson.JsonParser;
import com.renbefen.mc.core.deck.CardInfo;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

class CreatureModelsTest {

    /**
     * There are three rules: a catch-all zombie; a wolf rule keyed by subtype, with a candidate
     * tied to a mod and a vanilla wolf at scale 2; and a bear rule keyed by exact card name.
     */
    static final CreatureModels MODELS = CreatureModels.parse(JsonParser.parseString("""
            {"mappings":[{"id":"any","any":true,"candidates":[{"entity":"minecraft:zombie"}]},
                         {"id":"wolves","subtypes":["Wolf"],"candidates":[{"entity":"othermod:direwolf","mod":"othermod"},{"entity":"minecraft:wolf","scale":2}]},
                         {"id":"grizzly","names":["Grizzly Bears"],"candidates":[{"entity":"minecraft:polar_bear"}]}]}""").getAsJsonObject());

    static CardInfo card(String name, String type) {
        return new CardInfo(name, "s", "1", type, Set.of(), Map.of(), 0, "common");
    }

    @Test
    void aCreatureCardGetsTheBestFittingUsableFigure() {
        // The filter refuses candidates that carry a mod, so the direwolf is skipped and the wolf
        // at scale 2 is chosen.
        var choice = MODELS.pick(card("Timber Wolf", "Creature — Wolf"), c -> c.mod() == null).orElseThrow();
        assertEquals("minecraft:wolf", choice.entity());
        assertEquals(2.0, choice.scale());
        // The name rule wins over the catch-all for Grizzly Bears.
        assertEquals("minecraft:polar_bear", MODELS.pick(card("Grizzly Bears", "Creature — Bear"), c -> true).orElseThrow().entity());
        assertEquals("minecraft:zombie", MODELS.pick(card("Thing", "Creature — Horror"), c -> true).orElseThrow().entity());
        // An instant gets no figure even though a catch-all rule exists.
        assertTrue(MODELS.pick(card("Bolt", "Instant"), c -> true).isEmpty());
        // `pickAll` lists the subtype rule's candidates in file order, then the catch-all's
        // zombie.
        assertEquals(List.of("othermod:direwolf", "minecraft:wolf", "minecraft:zombie"),
                MODELS.pickAll(card("Timber Wolf", "Creature — Wolf"), c -> true).stream().map(CreatureModels.Choice::entity).toList());
    }

    @Test
    void figureSizesAreClampedAndRulesNeedCandidates() {
        assertEquals(0.5, CreatureModels.figureHeight(1));
        assertEquals(0.9, CreatureModels.figureHeight(4));
        assertEquals(0.25, CreatureModels.factor(1, 2, 1), 1e-9);
        // A plain hyphen also separates type from subtypes, and subtypes come back lowercased.
        assertEquals(Set.of("human", "werewolf"), CreatureModels.subtypesOf("Creature - Human Werewolf"));
        // A rule with an empty candidates list is rejected.
        assertThrows(IllegalArgumentException.class, () -> CreatureModels.parse(JsonParser.parseString(
                "{\"mappings\":[{\"id\":\"x\",\"candidates\":[]}]}").getAsJsonObject()));
    }
}
