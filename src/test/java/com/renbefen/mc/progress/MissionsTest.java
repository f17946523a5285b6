/*
 * Tests the mission flow on the shipped kamigawa_old plane. Trials are given before the master;
 * the master's conquest pays its reward; only the active mission of the plane the player stands on
 * advances. The tests also cover distinct and windowed objectives, how errands hide their chests,
 * New Phyrexia's master, and the activate command's messages. Each test builds state through the
 * player's missions attachment, which is replaced whole with setData after each change to the log.
 * The game is driven through posted craft and tick events.
 */
package com.renbefen.mc.progress;

import com.renbefen.host.ModHost;
import com.renbefen.mc.api.MTGBridge;
import com.renbefen.mc.core.mission.Mission;
import com.renbefen.mc.core.mission.MissionLog;
import com.renbefen.mc.core.mission.Radiant;
import com.renbefen.mc.data.RenbefenData;
import com.renbefen.mc.registry.ModAttachments;
import com.renbefen.mc.world.PlaneGuard;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import static org.junit.jupiter.api.Assertions.*;

/** Missions on the shipped plane kamigawa_old: its trials (data/renbefen/radiant) and its master; where errands hide their chests. */
class MissionsTest {

    static final String PLANE = "kamigawa_old";
    /**
     * The plane's dimension key under the mod namespace, used to teleport onto the plane.
     */
    static final ResourceKey<Level> LEVEL = ResourceKey.create(Registries.DIMENSION,
            Identifier.fromNamespaceAndPath("renbefen", PLANE));

    /** A fresh player standing on the plane at height y. */
    static ServerPlayer onPlane(int y) {
        ModHost host = ModHost.get();
        ServerPlayer p = host.join();
        p.teleportTo(host.level(LEVEL), 0, y, 0, Set.of(), 0, 0, false);
        return p;
    }

    /**
     * The campaign master of the plane; it throws if the plane has none.
     */
    static Mission master() {
        return Campaigns.master(PLANE).orElseThrow();
    }

    /** Opens the shipped trial template {@code id} for the player, as the active mission of the plane. */
    static Mission trial(ServerPlayer p, String id) {
        Radiant.Template t = RenbefenData.radiantTemplate(id).orElseThrow();
        // The same 1 and 7 are passed to build and to spec, so the mission and its stored spec
        // agree.
        Mission m = Radiant.build(PLANE, 1, t, 7);
        // Gives the radiant mission with its spec, activates it, and stores the new log; the log
        // is not changed in place.
        p.setData(ModAttachments.MISSIONS, Missions.log(p).giveRadiant(m, Radiant.spec(t, 7)).activate(m));
        return m;
    }

    static void craft(ServerPlayer p, Item item) {
        // Posts the crafted event as if the player had crafted one of the item.
        NeoForge.EVENT_BUS.post(new PlayerEvent.ItemCraftedEvent(p, new ItemStack(item)));
    }

    static void sweep(ServerPlayer p) {
        // Fixes the tick count at 117 so the mission sweep on the tick event runs.
        p.tickCount = 117;
        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(p));
    }

    /** The master beaten: its objective met, as the boss check sets it. */
    static void beat(ServerPlayer p, Mission m) {
        // Setting progress to the objective's count through advance triggers the same completion
        // handling as a real win.
        Missions.advance(p, m, Missions.log(p).set(m, m.objective().count()));
    }

    static boolean told(List<?> messages, String key) {
        // Compares on toString, so a key matches when the rendered component starts with it.
        return messages.stream().anyMatch(c -> c.toString().startsWith(key));
    }

    static int boosters(ServerPlayer p) {
        // Sums counts of booster stacks in the main inventory.
        return p.getInventory().getNonEquipmentItems().stream().filter(MTGBridge::isBooster).mapToInt(ItemStack::getCount).sum();
    }

    @Test
    void trialsComeFirstThenTheMasterWhoseConquestPaysItsReward() {
        ServerPlayer p = onPlane(64);
        Mission master = master();
        sweep(p);
        assertTrue(Missions.radiantOf(p, PLANE).isPresent(), "a trial first");
        assertFalse(Missions.log(p).given(master));

        // A log whose only non-empty entry maps the plane to the campaign's mission list; with it,
        // the next sweep gives and activates the master.
        p.setData(ModAttachments.MISSIONS, new MissionLog(Map.of(), Set.of(), Set.of(), Map.of(), Map.of(), Map.of(),
                Map.of(PLANE, RenbefenData.campaign().missions()), Map.of()));
        sweep(p);
        assertTrue(Missions.log(p).active(master));
        assertTrue(told(p.systemMessages(), "renbefen.mission.given_capstone"));

        beat(p, master);
        assertEquals(Set.of(PLANE), Progressions.conquered(p));
        assertTrue(told(p.systemMessages(), "renbefen.mission.conquered["));
        // The player received exactly the master's booster count.
        assertEquals(master.reward().boosters(), boosters(p));

        // A reward card no pool or deck lists is skipped; the booster still comes.
        ServerPlayer q = onPlane(64);
        Missions.reward(q, new Mission(PLANE, "gift", "Gift", "", new Mission.Objective("craft", List.of(), 1),
                new Mission.Reward(List.of("No Such Card"), List.of(), 0), false));
        // The unknown card is dropped, yet one booster still arrives.
        assertEquals(1, boosters(q));
        assertTrue(q.getInventory().getNonEquipmentItems().stream().noneMatch(MTGBridge::isCard));
    }

    @Test
    void onlyTheActiveMissionOfThePlaneStoodOnCountsAndOnlyForItsTargetsAndPlace() {
        ModHost host = ModHost.get();
        ServerPlayer p = host.join();
        Mission study = trial(p, "blue/instruments");
        craft(p, Items.CLOCK);                                   // in the overworld: no plane, no progress
        assertEquals(0, Missions.log(p).progress(study));
        p.teleportTo(host.level(LEVEL), 0, 64, 0, Set.of(), 0, 0, false);
        craft(p, Items.CLOCK);
        assertEquals(0, Missions.log(p).progress(study), "only below y 0");
        p.teleportTo(host.level(LEVEL), 0, -10, 0, Set.of(), 0, 0, false);
        craft(p, Items.PAPER);                                   // not a target
        assertEquals(0, Missions.log(p).progress(study));
        craft(p, Items.CLOCK);
        assertEquals(1, Missions.log(p).progress(study));
        // Making the master active leaves the trial's progress frozen.
        p.setData(ModAttachments.MISSIONS, Missions.log(p).give(master()).activate(master()));
        craft(p, Items.COMPASS);                                 // the trial is no longer the active one
        assertEquals(1, Missions.log(p).progress(study));
    }

    @Test
    void aDistinctObjectiveCountsEachTargetOnceAndAWindowKeepsOnlyRecentHits() {
        ServerPlayer p = onPlane(-10);
        Mission study = trial(p, "blue/instruments");
        craft(p, Items.CLOCK);
        craft(p, Items.CLOCK);
        // The two clocks count once, because the objective counts distinct targets.
        assertEquals(1, Missions.log(p).progress(study));
        craft(p, Items.COMPASS);
        // The compass finishes the distinct objective, so one trial of the plane is done.
        assertEquals(1, Campaigns.trialsDone(Missions.log(p), PLANE));

        ServerPlayer q = onPlane(64);
        Mission rush = trial(q, "red/hasty_smith");
        craft(q, Items.PAPER);
        craft(q, Items.CLOCK);
        assertEquals(2, Missions.log(q).progress(rush));
        ServerLevel level = q.level();
        // Runs 1201 level ticks, one minute at 20 ticks a second plus one, so the earlier hits
        // fall out of the window.
        for (int i = 0; i <= 60 * 20; i++) level.tick(() -> true);
        craft(q, Items.PAPER);
        // Only the fresh paper is left in the window.
        assertEquals(1, Missions.log(q).progress(rush));
    }

    @Test
    void anErrandHidesItsChestUnderSandByWaterOrUnderStone() {
        ServerLevel overworld = ModHost.get().server.overworld();
        // Sand by water far out on the overworld's stone floor (its top at y 62); bare stone beside it.
        BlockPos sand = new BlockPos(9100, 62, 9100), stone = new BlockPos(9200, 62, 9100);
        overworld.setBlockAndUpdate(sand, Blocks.SAND.defaultBlockState());
        // Water is placed on the sand's west side, so the sand counts as being by water.
        overworld.setBlockAndUpdate(sand.offset(-1, 0, 0), Blocks.WATER.defaultBlockState());
        Mission shore = Radiant.build("ixalan", 1, RenbefenData.radiantTemplate("errand/ixalan/treasure_map").orElseThrow(), 7);
        Mission rock = Radiant.build(PLANE, 1, RenbefenData.radiantTemplate("errand/kamigawa_old/umezawa").orElseThrow(), 7);
        // The shore errand buries the chest one block under the sand.
        assertEquals(sand.below(), Errands.hide(overworld, sand.getX(), sand.getZ(), shore, RandomSource.create(7)));
        // The kamigawa errand buries it one block under stone.
        assertEquals(stone.below(), Errands.hide(overworld, stone.getX(), stone.getZ(), rock, RandomSource.create(7)));
        // The covering blocks are left in place above the chests.
        assertTrue(overworld.getBlockState(sand).is(Blocks.SAND) && overworld.getBlockState(stone).is(Blocks.STONE));
    }

    @Test
    void ixalansShoreErrandHidesItsChestUnderSandByTheWaterOfItsGeneratedGroundAndPaysWhenOpened() {
        ModHost host = ModHost.get();
        ServerPlayer p = host.join();
        ServerLevel ixalan = host.level(PlaneGuard.IXALAN);
        p.teleportTo(ixalan, -800, 258, -214, Set.of(), 0, 0, false);   // the Orazca's plaza, where one arrives
        Radiant.Template t = RenbefenData.radiantTemplate("errand/ixalan/treasure_map").orElseThrow();
        Mission shore = Radiant.build("ixalan", 1, t, 7);
        // Seed 0 fixes where the target is chosen near the arrival point.
        BlockPos target = Errands.target(ixalan, p.blockPosition(), shore, RandomSource.create(0)).orElseThrow();
        // The spec carries the target's x and z, so the chest is hidden there.
        p.setData(ModAttachments.MISSIONS, Missions.log(p).giveRadiant(shore, Radiant.spec(t, 7, target.getX(), target.getZ())).activate(shore));
        p.teleportTo(ixalan, target.getX(), 100, target.getZ(), Set.of(), 0, 0, false);
        // The tick event at this count places the chest, which the assertions then find.
        p.tickCount = 47;
        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(p));
        String spec = Missions.log(p).radiant().get(Missions.log(p).radiantOpen("ixalan").orElseThrow());
        // The spec stores the chest position in packed long form.
        BlockPos chest = BlockPos.of(Radiant.cache(spec).orElseThrow());
        assertTrue(ixalan.getBlockState(chest).is(Blocks.CHEST) && ixalan.getBlockState(chest.above()).is(Blocks.SAND));
        assertTrue(Direction.Plane.HORIZONTAL.stream().anyMatch(d -> ixalan.getFluidState(chest.above().relative(d)).is(Fluids.WATER)));
        // Opening the chest completes the errand and pays its booster.
        host.use(p, chest);
        assertFalse(Missions.log(p).radiant().containsKey(shore.key()), "found, the errand is done");
        assertEquals(1, boosters(p));
    }

    @Test
    void newPhyrexiasMasterIsWonAtTheSeedcoreAgainstTheMotherOfMachinesNotEleshNorn() {
        ModHost host = ModHost.get();
        ServerPlayer p = host.join();
        p.teleportTo(host.level(PlaneGuard.NEW_PHYREXIA), 0, 40, 0, Set.of(), 0, 0, false);
        // Runs the server's queued tasks so that arrival on the plane gives and activates its
        // master.
        host.server.runAllTasks();
        Mission master = Campaigns.master("new_phyrexia").orElseThrow();
        assertTrue(Missions.log(p).active(master));
        p.tickCount = 40;
        BossProgress.recordWin(p, RenbefenData.boss("elesh_norn").orElseThrow());
        // Boss wins are checked on the player tick, so one is posted after each recorded win.
        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(p));
        assertFalse(Missions.log(p).done(master), "Elesh Norn keeps the fair basilica, not the seedcore");
        BossProgress.recordWin(p, RenbefenData.boss("mother_of_machines").orElseThrow());
        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(p));
        assertTrue(Missions.log(p).done(master));
    }

    @Test
    void activatingNamesTheFirstReasonItCannotAndTheLogListsThePlane() throws Exception {
        ServerPlayer p = onPlane(64);
        Mission master = master();
        // An unknown name is reported with the name itself as argument.
        assertEquals("renbefen.mission.no_such[nope]", Missions.activate(p, "nope").orElseThrow().getString());
        assertTrue(Missions.activate(p, "master").orElseThrow().getString().startsWith("renbefen.mission.not_given"));
        p.setData(ModAttachments.MISSIONS, Missions.log(p).give(master));
        // Runs the missions command as the player; it lists the plane header and a line for each
        // given mission.
        ModHost.get().type(p, false, "renbefen missions");
        List<String> said = p.systemMessages().stream().map(Component::getString).toList();
        assertTrue(said.contains("renbefen.mission.header[renbefen.plane." + PLANE + "]"), said.toString());
        assertTrue(said.stream().anyMatch(l -> l.startsWith("renbefen.mission.line_given[" + master.title())), said.toString());
        // An empty result means the activation succeeded.
        assertTrue(Missions.activate(p, "master").isEmpty());
        assertTrue(Missions.log(p).active(master));
        beat(p, master);
        // Once beaten, the master cannot be activated again.
        assertTrue(Missions.activate(p, "master").orElseThrow().getString().startsWith("renbefen.mission.already_done"));
    }
}
