/*
 * Drives the formats npc command through the host, both as an operator and as a plain player, and
 * reads the enabled set back from the server's NpcFormatSettings after each edit. The first test
 * restores the default policy in a finally block because the settings live on the shared server.
 * The second test compares against a snapshot taken at its start.
 */
package com.renbefen.mc.world;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.serialization.JsonOps;
import com.renbefen.host.ModHost;
import com.renbefen.mc.core.npc.NpcFormatPolicy;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Set;

import net.minecraft.server.level.ServerPlayer;

import static org.junit.jupiter.api.Assertions.*;

/** The world's NPC formats, as the /renbefen formats npc commands edit them (the shipped formats). */
class NpcFormatSettingsTest {

    private static Set<String> enabled(ModHost host) {
        return NpcFormatSettings.get(host.server).policy().enabled();
    }

    @Test
    void operatorsEditTheWorldsNpcFormatsAndTheWorldKeepsThem() throws CommandSyntaxException {
        ModHost host = ModHost.get();
        ServerPlayer op = host.join();
        try {
            host.type(op, true, "renbefen formats npc reset");
            assertEquals(NpcFormatPolicy.DEFAULT, List.copyOf(enabled(host)));
            // Loose spellings resolve, and the canonical id is what is kept.
            assertEquals(2, host.type(op, true, "renbefen formats npc enable Old-School"));
            assertEquals(List.of("commander", "oldschool"), List.copyOf(enabled(host)));
            assertTrue(op.systemMessages().getLast().getString().contains("commander, oldschool"));
            NpcFormatSettings settings = NpcFormatSettings.get(host.server);
            // The edit marks the saved data dirty so the world writes it. The codec round trip
            // below checks that the enabled set survives that write.
            assertTrue(settings.isDirty());
            var json = NpcFormatSettings.TYPE.codec().encodeStart(JsonOps.INSTANCE, settings).getOrThrow();
            assertEquals(enabled(host), NpcFormatSettings.TYPE.codec().parse(JsonOps.INSTANCE, json).getOrThrow().policy().enabled());

            // A leading comma, plus two spellings of one format, collapse to a single entry, so
            // only returns 1.
            assertEquals(1, host.type(op, true, "renbefen formats npc only , oldschool Old-School"));
            assertEquals(Set.of("oldschool"), enabled(host));
            host.type(op, true, "renbefen formats npc disable oldschool");
            assertTrue(enabled(host).isEmpty());
        } finally {
            NpcFormatSettings.get(host.server).edit(NpcFormatPolicy::reset);
        }
    }

    @Test
    void unknownFormatsAndPlayersWithoutPermissionChangeNothing() throws CommandSyntaxException {
        ModHost host = ModHost.get();
        ServerPlayer p = host.join();
        Set<String> before = Set.copyOf(enabled(host));
        // One unknown name aborts the whole list.
        assertThrows(CommandSyntaxException.class, () -> host.type(p, true, "renbefen formats npc only oldschool no_such_format"));
        assertThrows(CommandSyntaxException.class, () -> host.type(p, true, "renbefen formats npc enable no_such_format"));
        // With the flag false the player lacks operator rights. The command throws just as it does
        // for the unknown names, and changes nothing.
        assertThrows(CommandSyntaxException.class, () -> host.type(p, false, "renbefen formats npc enable oldschool"));
        assertEquals(before, enabled(host));
        // Anyone may read them.
        assertEquals(before.size(), host.type(p, false, "renbefen formats npc"));
    }
}
