/*
 * Runs `/renbefen` commands for joined players through `host.type`, whose boolean picks an
 * operator or a plain player. Each test checks the command's integer result and the last system
 * message, which shows as a translation key with its arguments in brackets. Tests that change
 * server-wide state, namely the NPC format policy, the selected duel engine and the free-import
 * limit, put it back in a finally block, so later tests still see the defaults.
 */
package com.renbefen.mc.command;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.renbefen.host.ModHost;
import com.renbefen.mc.RenbefenConfig;
import com.renbefen.mc.data.RenbefenData;
import com.renbefen.mc.duel.DuelEngines;
import com.renbefen.mc.engine.forge.ForgeRes;
import com.renbefen.mc.engine.forge.ForgeRuntime;
import com.renbefen.mc.entity.WanderingMage;
import com.renbefen.mc.registry.ModAttachments;
import com.renbefen.mc.world.NpcFormatSettings;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.AABB;

import static org.junit.jupiter.api.Assertions.*;

/** /renbefen typed as a player, on the shipped data packs. */
class RenbefenCommandsTest {

    /**
     * A single shared host: players joined here stay on the same server across tests.
     */
    private final ModHost host = ModHost.get();

    /**
     * Messages in arrival order, so `getLast()` is the reply to the latest command.
     */
    private static List<String> said(ServerPlayer p) {
        return p.systemMessages().stream().map(Component::getString).toList();
    }

    /**
     * Reads the live enabled set from the server's NPC format policy.
     */
    private Set<String> npcFormats() {
        return NpcFormatSettings.get(host.server).policy().enabled();
    }

    @Test
    void formatsListShowsEveryFormatWithItsNpcMarkAndDeckCount() throws CommandSyntaxException {
        ServerPlayer p = host.join();
        // The command returns one per format, matching the number of formats listed.
        assertEquals(RenbefenData.formats().all().size(), host.type(p, false, "renbefen formats list"));
        // Boss and plane-bound decks are not counted, nor the illegal one.
        assertTrue(said(p).contains("○ modern  Modern · 2 NPC decks"), said(p).toString());
        assertTrue(said(p).contains("○ brawl  Brawl · 0 NPC decks"));
    }

    @Test
    void operatorsEnableRestrictAndResetTheNpcFormats() throws CommandSyntaxException {
        ServerPlayer op = host.join();
        try {
            // Old-School resolves to the id oldschool. The command returns 2, the size of the
            // enabled list that the message then shows.
            assertEquals(2, host.type(op, true, "renbefen formats npc enable Old-School"));
            assertEquals("renbefen.formats.npc_list[commander, oldschool]", said(op).getLast());
            host.type(op, true, "renbefen formats list");
            assertTrue(said(op).contains("● oldschool  Old School · 1 NPC decks"));
            // "only" replaces the whole set, and the enabled list keeps the order brawl,
            // oldschool.
            assertEquals(2, host.type(op, true, "renbefen formats npc only brawl, Old-School"));
            assertEquals(List.of("brawl", "oldschool"), List.copyOf(npcFormats()));
            // reset leaves one format, commander, and returns 1.
            assertEquals(1, host.type(op, true, "renbefen formats npc reset"));
            assertEquals(Set.of("commander"), npcFormats());
        } finally {
            // Puts the policy back whatever the assertions did, since the settings outlive this
            // test.
            NpcFormatSettings.get(host.server).edit(p -> p.reset());
        }
    }

    @Test
    void refusedUnknownAndMistypedCommandsChangeNothing() {
        ServerPlayer p = host.join();
        // Not an operator: the gamemaster branch is not there for this player.
        assertThrows(CommandSyntaxException.class, () -> host.type(p, false, "renbefen formats npc enable modern"));
        // One unknown name in the list aborts the whole edit.
        CommandSyntaxException unknown = assertThrows(CommandSyntaxException.class,
                () -> host.type(p, true, "renbefen formats npc only modern nowhere"));
        // The unknown name fails the command, and the check below shows that the enabled set is
        // still commander alone.
        assertEquals("renbefen.command.unknown_format", unknown.getMessage());
        assertEquals(Set.of("commander"), npcFormats());
        CommandSyntaxException typo = assertThrows(CommandSyntaxException.class, () -> host.type(p, false, "renbefen formats lst"));
        // A mistyped literal fails at parse time, and the syntax error's message mentions the
        // position.
        assertTrue(typo.getMessage().contains("position"), typo.getMessage());
        // A watched pod seats at most four mages: a larger count is refused before any deck is drawn.
        assertThrows(CommandSyntaxException.class, () -> host.type(p, false, "renbefen duel watch pod commander 5"));
    }

    @Test
    void engineUseSelectsAKnownEngineAndRefusesAnUnknownOne() throws Exception {
        ServerPlayer op = host.join();
        // `selected` is a private static field, read by reflection so that the test can restore
        // the engine choice in the finally block.
        Field selected = DuelEngines.class.getDeclaredField("selected");
        selected.setAccessible(true);
        Object before = selected.get(null);
        // Forge ready on the shipped card data, so that either engine can run the duels.
        ForgeRuntime.State boot = ForgeRes.load();
        try {
            // Picks any registered engine id other than the current one, and fails if only one
            // engine exists.
            String other = DuelEngines.all().keySet().stream().filter(id -> !id.equals(DuelEngines.current().id()))
                    .findFirst().orElseThrow();
            // An unknown id returns 0 and leaves the selection unchanged.
            assertEquals(0, host.type(op, true, "renbefen engine use nonsense"));
            assertEquals("renbefen.engine.unknown[nonsense]", said(op).getLast());
            assertEquals(1, host.type(op, true, "renbefen engine use " + other));
            assertEquals(other, DuelEngines.current().id());
            assertEquals(DuelEngines.all().size(), host.type(op, false, "renbefen engine list"));
            // ▶ marks the currently selected engine in the list.
            assertTrue(said(op).stream().anyMatch(l -> l.startsWith("▶ " + other)), said(op).toString());
        } finally {
            selected.set(null, before);
            ForgeRes.restore(boot);
        }
    }

    @Test
    void freeImportsTellWhatIsLeftAndAnOperatorResetsThem() throws CommandSyntaxException {
        ServerPlayer p = host.join(), op = host.join();
        // Saves the configured limit, since the config value is shared and is set back in the
        // finally block.
        int limit = RenbefenConfig.FREE_DECK_IMPORTS.get();
        try {
            RenbefenConfig.FREE_DECK_IMPORTS.set(3);
            p.setData(ModAttachments.FREE_IMPORTS_USED.get(), 1);
            // A limit of 3 with 1 used leaves 2, which is both returned and reported.
            assertEquals(2, host.type(p, false, "renbefen deck freeimports"));
            assertEquals("renbefen.import.free_left[2]", said(p).getLast());
            host.type(op, true, "renbefen deck freeimports reset " + p.getName().getString());
            // The operator's reset sets the used count back to 0.
            assertEquals(0, p.getData(ModAttachments.FREE_IMPORTS_USED.get()));
            RenbefenConfig.FREE_DECK_IMPORTS.set(-1);
            // A limit of -1 means unlimited: the command returns `Integer.MAX_VALUE`, and the
            // message carries -1.
            assertEquals(Integer.MAX_VALUE, host.type(p, false, "renbefen deck freeimports"));
            assertEquals("renbefen.import.free_unlimited[-1]", said(p).getLast());
        } finally {
            RenbefenConfig.FREE_DECK_IMPORTS.set(limit);
        }
    }

    @Test
    void npcSpawnPlacesAMageWithADeckOrSaysNoneFits() throws CommandSyntaxException {
        ServerPlayer op = host.join();
        // Every count below looks only at mages within 2 blocks of this spot.
        op.snapTo(7100.5, 70, 7100.5);
        // Succeeds with 1 and places one mage holding the modern deck
        // `renbefen:modern/rakdos_burn`.
        assertEquals(1, host.type(op, true, "renbefen npc spawn 2 modern"));
        List<WanderingMage> mages = op.level().getEntitiesOfClass(WanderingMage.class, new AABB(op.blockPosition()).inflate(2));
        assertEquals(1, mages.size());
        assertEquals("renbefen:modern/rakdos_burn", mages.getFirst().deckId());
        assertTrue(said(op).getLast().startsWith("renbefen.npc.spawned["), said(op).getLast());
        // A format without decks: the mage is never added.
        assertEquals(0, host.type(op, true, "renbefen npc spawn 1 brawl"));
        assertEquals("renbefen.npc.no_deck[1, brawl]", said(op).getLast());
        assertEquals(1, op.level().getEntitiesOfClass(WanderingMage.class, new AABB(op.blockPosition()).inflate(2)).size());
    }
}
