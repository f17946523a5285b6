/*
 * Tests the rules for reaching planes under each progression mode. Every test runs with linear
 * order set to kamigawa_old then ixalan and no spark needed. The config read before a test is put
 * back after it. The tests read lock state from the journal payload and from refusal reasons, and
 * mark planes conquered by filling the master mission's progress.
 */
package com.renbefen.mc.progress;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renbefen.host.ModHost;
import com.renbefen.mc.RenbefenConfig;
import com.renbefen.mc.core.mission.Mission;
import com.renbefen.mc.core.progress.Progression;
import com.renbefen.mc.net.JournalPayloads;
import com.renbefen.mc.registry.ModAttachments;
import com.renbefen.mc.registry.ModRegistries;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Set;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.EntitySpawnReason;
import net.neoforged.neoforge.network.PacketDistributor;

import static org.junit.jupiter.api.Assertions.*;

class ProgressionsTest {

    /**
     * Config values saved before each test and restored after it, since config is global across
     * tests.
     */
    private Progression.Mode mode;
    private List<? extends String> order;
    private boolean spark;
    private int count;

    @BeforeEach
    void linearThroughKamigawa() {
        mode = RenbefenConfig.PROGRESSION.get();
        order = RenbefenConfig.PLANE_ORDER.get();
        spark = RenbefenConfig.PLANESWALK_NEEDS_SPARK.get();
        count = RenbefenConfig.PLANES_TO_CONQUER.get();
        RenbefenConfig.PROGRESSION.set(Progression.Mode.LINEAR);
        RenbefenConfig.PLANE_ORDER.set(List.of(MissionsTest.PLANE, "ixalan"));
        RenbefenConfig.PLANESWALK_NEEDS_SPARK.set(false);
        // Loads the ixalan level so that it exists when plane lists are built.
        ModHost.get().level(ResourceKey.create(Registries.DIMENSION, Identifier.fromNamespaceAndPath("renbefen", "ixalan")));
    }

    @AfterEach
    void restore() {
        RenbefenConfig.PROGRESSION.set(mode);
        RenbefenConfig.PLANE_ORDER.set(order);
        RenbefenConfig.PLANESWALK_NEEDS_SPARK.set(spark);
        RenbefenConfig.PLANES_TO_CONQUER.set(count);
    }

    static void conquerKamigawa(ServerPlayer p) {
        Mission master = MissionsTest.master();
        // Gives the master and fills its progress without activating it; a full count is enough
        // for the plane to count as conquered.
        p.setData(ModAttachments.MISSIONS, Missions.log(p).give(master).set(master, master.objective().count()));
    }

    static JsonObject journal(ServerPlayer p) {
        // Sends the journal, then parses the JSON of the last journal payload the player received.
        Journals.send(p);
        var sent = PacketDistributor.sentTo(p);
        return JsonParser.parseString(((JournalPayloads.State) sent.getLast()).json()).getAsJsonObject();
    }

    static List<String> strings(JsonObject o, String key) {
        return o.getAsJsonArray(key).asList().stream().map(e -> e.getAsString()).toList();
    }

    @Test
    void theJournalShowsAPlaneLockedUntilThoseBeforeItAreConquered() {
        ServerPlayer p = ModHost.get().join();
        // Gives the player a connection that lists the journal state payload type, which sending
        // the journal needs here.
        p.connection = new ServerGamePacketListenerImpl(Set.of(JournalPayloads.State.TYPE.id()));
        JsonObject before = journal(p);
        assertTrue(strings(before, "closed").contains("ixalan"));
        assertTrue(strings(before, "conquered").isEmpty());
        // The refusal names linear locking, since kamigawa_old comes first.
        assertTrue(Progressions.refusal(p, "ixalan").orElseThrow().getString().startsWith("renbefen.progression.locked_linear"));

        conquerKamigawa(p);
        JsonObject after = journal(p);
        assertTrue(strings(after, "open").contains("ixalan"));
        assertEquals(List.of(MissionsTest.PLANE), strings(after, "conquered"));
    }

    @Test
    void creativePlayersGoAnywhereAndTheFinaleCountsConquestsInAnyMode() {
        ModHost host = ModHost.get();
        ServerPlayer creative = host.join();
        creative.getAbilities().instabuild = true;
        assertTrue(Progressions.refusal(creative, "ixalan").isEmpty());
        // The last line of the description says that creative players are free.
        assertTrue(Progressions.describe(creative).getLast().getString().startsWith("renbefen.progression.free_creative"));

        RenbefenConfig.PROGRESSION.set(Progression.Mode.ANY);
        RenbefenConfig.PLANES_TO_CONQUER.set(1);
        ServerPlayer p = host.join();
        assertTrue(Progressions.refusal(p, "ixalan").isEmpty(), "ANY locks only the finale");
        // With one conquest required and none made, the arguments are the finale plane, 1 and 0.
        assertEquals("renbefen.progression.locked_any[renbefen.plane.new_phyrexia, 1, 0]",
                Progressions.refusal(p, "new_phyrexia").orElseThrow().getString());
        conquerKamigawa(p);
        // One conquest now meets the count.
        assertTrue(Progressions.refusal(p, "new_phyrexia").isEmpty());
    }

    @Test
    void inTheChosenModeTarkirIsConqueredByItsMastersDuelAndNewPhyrexiaOpens() {
        RenbefenConfig.PROGRESSION.set(Progression.Mode.CHOSEN);
        ModHost host = ModHost.get();
        ServerPlayer p = host.join();
        // Four masters beaten still leave the finale refused.
        for (String plane : List.of("ixalan", "innistrad", "kamigawa_old", "rabiah")) {
            Mission master = Campaigns.master(plane).orElseThrow();
            p.setData(ModAttachments.MISSIONS, Missions.log(p).give(master).set(master, master.objective().count()));
        }
        assertTrue(Progressions.refusal(p, "new_phyrexia").isPresent());
        p.teleportTo(host.level(com.renbefen.mc.world.PlaneGuard.TARKIR), 0, 100, 0, Set.of(), 0, 0, false);
        Mission master = Campaigns.master("tarkir").orElseThrow();
        p.setData(ModAttachments.MISSIONS, Missions.log(p).give(master).activate(master));
        // Winning a duel in Tarkir while its master is active, here against a red deck, conquers
        // the plane.
        MissionTrackers.duelWon(p, ModRegistries.WANDERING_MAGE.get().create(p.level(), EntitySpawnReason.COMMAND), Set.of("R"));
        assertTrue(Progressions.conquered(p).contains("tarkir"));
        assertTrue(Progressions.refusal(p, "new_phyrexia").isEmpty());
    }
}
