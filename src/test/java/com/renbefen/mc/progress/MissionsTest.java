package com.renbefen.mc.progress;

import com.renbefen.host.ModHost;
import com.renbefen.mc.api.MTGBridge;
import com.renbefen.mc.core.deck.CardInfo;
import com.renbefen.mc.core.mission.Mission;
import com.renbefen.mc.data.RenbefenData;
import com.renbefen.mc.registry.ModAttachments;
import com.renbefen.mc.registry.ModItems;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Set;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import static org.junit.jupiter.api.Assertions.*;

class MissionsTest {

    static final ResourceKey<Level> PLANE = ResourceKey.create(Registries.DIMENSION,
            Identifier.fromNamespaceAndPath("renbefen", "test_progress"));

    /** A fresh player standing on the test plane at height y. */
    static ServerPlayer onPlane(int y) {
        ModHost host = ModHost.get();
        ServerPlayer p = host.join();
        p.teleportTo(host.level(PLANE), 0, y, 0, Set.of(), 0, 0, false);
        return p;
    }

    static Mission mission(String id) {
        return RenbefenData.missions("test_progress").stream().filter(m -> m.id().equals(id)).findFirst().orElseThrow();
    }

    static void craft(ServerPlayer p, Item item) {
        NeoForge.EVENT_BUS.post(new PlayerEvent.ItemCraftedEvent(p, new ItemStack(item)));
    }

    static void hold(ServerPlayer p, Mission m) {
        p.setData(ModAttachments.MISSIONS, Missions.log(p).give(m).activate(m));
    }

    static boolean told(List<?> messages, String key) {
        return messages.stream().anyMatch(c -> c.toString().startsWith(key));
    }

    @Test
    void theMasterIsGivenOnThePlaneAdvancesOnEachCraftAndPaysItsRewardOnConquest() {
        ServerPlayer p = onPlane(64);
        Mission ring = mission("ring");
        p.tickCount = 117;                                        // the campaign's sweep
        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(p));
        // No radiant trial can be rolled (the test data has no radiant templates): the master is handed out.
        assertTrue(Missions.log(p).active(ring));
        assertTrue(told(p.systemMessages(), "renbefen.mission.given_capstone"));

        craft(p, ModItems.SOL_RING.get());
        assertEquals(1, Missions.log(p).progress(ring));
        assertFalse(Missions.log(p).done(ring));
        craft(p, ModItems.SOL_RING.get());
        assertTrue(Missions.log(p).done(ring));
        assertEquals(Set.of("test_progress"), Progressions.conquered(p));
        assertTrue(told(p.systemMessages(), "renbefen.mission.conquered["));
        // The named card that exists is paid, the unknown one skipped, and one booster comes with it.
        List<ItemStack> items = p.getInventory().getNonEquipmentItems().stream().filter(s -> !s.isEmpty()).toList();
        assertEquals(List.of("Test Relic"), items.stream().flatMap(s -> MTGBridge.cardInfo(s).stream()).map(CardInfo::name).toList());
        assertEquals(1, items.stream().filter(MTGBridge::isBooster).count());
    }

    @Test
    void onlyTheActiveMissionOfThePlaneStoodOnCountsAndOnlyForItsTargets() {
        ModHost host = ModHost.get();
        Mission ring = mission("ring"), pair = mission("pair");
        ServerPlayer p = host.join();
        hold(p, ring);
        craft(p, ModItems.SOL_RING.get());                       // in the overworld: no plane, no progress
        assertEquals(0, Missions.log(p).progress(ring));
        p.teleportTo(host.level(PLANE), 0, 64, 0, Set.of(), 0, 0, false);
        craft(p, ModItems.UMEZAWAS_JITTE.get());                 // not a target of the ring
        assertEquals(0, Missions.log(p).progress(ring));
        hold(p, pair);                                           // the ring is no longer the active one
        craft(p, ModItems.SOL_RING.get());
        assertEquals(0, Missions.log(p).progress(ring));
        assertEquals(0, Missions.log(p).progress(pair), "pair only counts below y 0");
    }

    @Test
    void aDistinctObjectiveCountsEachTargetOnceAndAWindowKeepsOnlyRecentHits() {
        ServerPlayer p = onPlane(-10);
        Mission pair = mission("pair");
        hold(p, pair);
        craft(p, ModItems.SOL_RING.get());
        craft(p, ModItems.SOL_RING.get());
        assertEquals(1, Missions.log(p).progress(pair));
        craft(p, ModItems.UMEZAWAS_JITTE.get());
        assertTrue(Missions.log(p).done(pair));

        ServerPlayer q = onPlane(64);
        Mission rush = mission("rush");
        hold(q, rush);
        craft(q, ModItems.SOL_RING.get());
        craft(q, ModItems.UMEZAWAS_JITTE.get());
        assertEquals(2, Missions.log(q).progress(rush));
        ServerLevel level = q.level();
        for (int i = 0; i <= 60 * 20; i++) level.tick(() -> true);
        craft(q, ModItems.SOL_RING.get());
        assertEquals(1, Missions.log(q).progress(rush));
    }

    @Test
    void activatingNamesTheFirstReasonItCannot() {
        ServerPlayer p = onPlane(-10);
        Mission pair = mission("pair");
        assertEquals("renbefen.mission.no_such[nope]", Missions.activate(p, "nope").orElseThrow().getString());
        assertTrue(Missions.activate(p, "pair").orElseThrow().getString().startsWith("renbefen.mission.not_given"));
        p.setData(ModAttachments.MISSIONS, Missions.log(p).give(pair));
        assertTrue(Missions.activate(p, "pair").isEmpty());
        assertTrue(Missions.log(p).active(pair));
        craft(p, ModItems.SOL_RING.get());
        craft(p, ModItems.UMEZAWAS_JITTE.get());
        assertTrue(Missions.activate(p, "pair").orElseThrow().getString().startsWith("renbefen.mission.already_done"));
    }
}
