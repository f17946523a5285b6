/*
 * Tests the mod's plane events by running a real server through the shared ModHost: each test
 * joins players, places them, advances server or player ticks, and then reads back what the mod
 * did to the world and what it told the players. Messages are compared by their string form, which
 * reads as a translation key with its arguments in brackets, such as
 * "renbefen.sandstorm.lost_warning[20]". The sandstorm test calls the Sandstorms tick handlers
 * directly through serverSecond and second instead of ticking whole levels. Each test uses its own
 * far-apart coordinates or its own level.
 */
package com.renbefen.mc.world.planes;

import com.renbefen.host.ModHost;
import com.renbefen.mc.core.world.Aurora;
import com.renbefen.mc.world.PlaneGuard;
import org.junit.jupiter.api.Test;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import static org.junit.jupiter.api.Assertions.*;

/** Rabiah's sandstorms, Zendikar's Roil and the Lorwyn–Shadowmoor aurora, as they act on players. */
class PlaneEventsTest {

    /**
     * Joins a fresh player and moves them to the centre of block column (x, z) at height y, with
     * no velocity or rotation. For example, (9000, 80, 9000) lands at (9000.5, 80, 9000.5).
     */
    private static ServerPlayer into(ModHost host, ServerLevel level, int x, int y, int z) {
        ServerPlayer p = host.join();
        p.teleport(new TeleportTransition(level, new Vec3(x + 0.5, y, z + 0.5), Vec3.ZERO, 0, 0, TeleportTransition.DO_NOTHING));
        return p;
    }

    /**
     * Returns every system message the player has received, in order, as plain strings.
     */
    private static List<String> said(ServerPlayer p) {
        return p.systemMessages().stream().map(Component::getString).toList();
    }

    /**
     * The do-while always ticks at least once, then stops on the next multiple of 20. At tick
     * count 37 it runs 3 ticks to reach 40; at 40 it runs a full 20 to reach 60. After that it
     * hands the sandstorm server handler one post-tick event.
     */
    private static void serverSecond(ModHost host) {
        do host.server.tickServer(); while (host.server.getTickCount() % 20 != 0);
        Sandstorms.onServerTick(new ServerTickEvent.Post(host.server));
    }

    /** One second of the player's own ticks. */
    private static void second(ServerPlayer p) {
        // Raises the player's tick count to the next multiple of 20 (45 becomes 60, and 60 becomes
        // 80) without ticking the world. The player handler then sees a whole-second tick.
        p.tickCount += 20 - p.tickCount % 20;
        Sandstorms.onPlayerTick(new PlayerTickEvent.Post(p));
    }

    /**
     * Four players stand in Rabiah's storm: one alone in the open, one with a companion 10 blocks
     * away, one inside a camp, and one beside a lantern. Only the lone player may be warned.
     */
    @Test
    void aSandstormWarnsTheExposedAndSparesTheShelteredAndAccompanied() {
        ModHost host = ModHost.get();
        ServerLevel rabiah = host.level(PlaneGuard.RABIAH);
        ServerPlayer lost = into(host, rabiah, 9000, 80, 9000);
        // Friend is never passed to second(); it only stands near pair.
        ServerPlayer pair = into(host, rabiah, 9300, 80, 9300), friend = into(host, rabiah, 9310, 80, 9300);
        // One stands under the open sky in the middle of a camp, inside its structure.
        var camp = rabiah.registryAccess().lookupOrThrow(Registries.STRUCTURE).getOrThrow(ResourceKey.create(Registries.STRUCTURE, Identifier.fromNamespaceAndPath("renbefen", "rabiah_camp")));
        // Finds the nearest rabiah_camp start within a search radius of 100 around the origin. The
        // offset of 8, 8 moves from the chunk corner to the chunk's middle.
        BlockPos middle = rabiah.getChunkSource().getGenerator().findNearestMapStructure(rabiah, HolderSet.direct(camp), BlockPos.ZERO, 100, false).getFirst().offset(8, 0, 8);
        middle = rabiah.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING, middle);
        ServerPlayer camped = into(host, rabiah, middle.getX(), middle.getY(), middle.getZ());
        // One stands in the open beside a lantern.
        ServerPlayer lit = into(host, rabiah, 9150, rabiah.getHeight(Heightmap.Types.MOTION_BLOCKING, 9150, 9000), 9000);
        // Puts the lantern one block east of the player's feet; flag 3 updates neighbours and
        // notifies clients.
        rabiah.setBlock(lit.blockPosition().offset(1, 0, 0), Blocks.LANTERN.defaultBlockState(), 3);
        // Confirms the camped spot has open sky above it and lies inside a structure, so the camp,
        // not a roof, is what shelters that player.
        assertTrue(rabiah.canSeeSky(middle.above()) && rabiah.structureManager().hasAnyStructureAt(middle));
        // The test expects an empty result when forcing the sandstorm. The finally block later
        // waits for the forced storm to run out.
        assertEquals(java.util.Optional.empty(), EventOverrides.start(lost, "sandstorm"));
        try {
            serverSecond(host);
            assertTrue(Sandstorms.blowing());
            assertTrue(said(lost).contains("renbefen.sandstorm.rises"));
            for (int s = 1; s <= 20; s++) {
                second(lost);
                second(pair);
                second(camped);
                second(lit);
            }
            // Over 20 seconds the lone player gets exactly two warnings, in this order.
            assertEquals(List.of("renbefen.sandstorm.lost_warning[20]", "renbefen.sandstorm.lost_warning[10]"),
                    said(lost).stream().filter(m -> m.contains("lost_warning")).toList());
            assertTrue(said(pair).stream().noneMatch(m -> m.contains("lost_warning")));
            assertTrue(said(camped).stream().noneMatch(m -> m.contains("lost_warning")));
            assertTrue(said(lit).stream().noneMatch(m -> m.contains("lost_warning")));
            // A roof ends being lost, and the count starts again from nothing.
            rabiah.setBlock(new BlockPos(9000, 90, 9000), Blocks.STONE.defaultBlockState(), 3);
            second(lost);
            assertEquals("renbefen.sandstorm.found", lost.overlayMessages().getLast().getString());
            rabiah.setBlock(new BlockPos(9000, 90, 9000), Blocks.AIR.defaultBlockState(), 3);
            // Ten roofless seconds after the roof is removed, the same first warning returns.
            for (int s = 1; s <= 10; s++) second(lost);
            assertEquals("renbefen.sandstorm.lost_warning[20]", said(lost).getLast());
        } finally {
            // The forced storm runs out and passes.
            while (EventOverrides.forced("sandstorm", rabiah.getGameTime())) rabiah.tick(() -> true);
            // One more server second lets the server handler see that the storm has ended and
            // announce it.
            serverSecond(host);
        }
        assertFalse(Sandstorms.blowing());
        assertEquals("renbefen.sandstorm.passes", said(lost).getLast());
    }

    /**
     * A 17×17 sand floor on stone at y 300; after the Roil flings blocks, every block must come
     * back to its own column.
     */
    @Test
    void theBlocksTheRoilFlingsFallBackAndLandInTheirPlaces() {
        ModHost host = ModHost.get();
        ServerLevel zendikar = host.level(PlaneGuard.ZENDIKAR);
        // A floor of loose sand on stone high in the air, with a player standing in its middle.
        BlockPos middle = new BlockPos(9900, 300, 9900);
        // Layer y 299 is stone and layer y 300 is sand, across x and z ±8 from the middle.
        for (BlockPos at : BlockPos.betweenClosed(middle.offset(-8, -1, -8), middle.offset(8, 0, 8)))
            zendikar.setBlock(at, (at.getY() == 300 ? Blocks.SAND : Blocks.STONE).defaultBlockState(), 3);
        ServerPlayer p = into(host, zendikar, 9900, 301, 9900);
        AABB around = new AABB(middle).inflate(16);
        // Heaves up to ten times, stopping as soon as any falling block exists within 16 blocks of
        // the middle.
        for (int i = 0; i < 10 && zendikar.getEntitiesOfClass(FallingBlockEntity.class, around).isEmpty(); i++) Roil.heave(zendikar, p);
        assertFalse(zendikar.getEntitiesOfClass(FallingBlockEntity.class, around).isEmpty());
        // Waits up to 200 ticks for every falling block to land or vanish.
        for (int t = 0; t < 200 && !zendikar.getEntitiesOfClass(FallingBlockEntity.class, around).isEmpty(); t++) host.tick(1);
        assertTrue(zendikar.getEntitiesOfClass(FallingBlockEntity.class, around).isEmpty());
        // Each sand block is back at y 300 with air above it, so no flung block settled on top of
        // another.
        for (BlockPos at : BlockPos.betweenClosed(middle.offset(-8, 0, -8), middle.offset(8, 0, 8)))
            assertTrue(zendikar.getBlockState(at).is(Blocks.SAND) && zendikar.getBlockState(at.above()).isAir(), at::toString);
    }

    /**
     * A player on a 7×7 stone pad at y 300 is heaved upward by the Roil and must land back on the
     * pad.
     */
    @Test
    void theRoilLiftsAPlayerStandingOnTheGroundAndTheyComeDown() {
        ModHost host = ModHost.get();
        ServerLevel zendikar = host.level(PlaneGuard.ZENDIKAR);
        BlockPos middle = new BlockPos(-9900, 300, 9900);
        for (BlockPos at : BlockPos.betweenClosed(middle.offset(-3, 0, -3), middle.offset(3, 0, 3)))
            zendikar.setBlock(at, Blocks.STONE.defaultBlockState(), 3);
        ServerPlayer p = into(host, zendikar, -9900, 301, 9900);
        host.tick(1);
        // Heaves up to 20 times, until the player has upward velocity.
        for (int i = 0; i < 20 && p.getDeltaMovement().y <= 0; i++) Roil.heave(zendikar, p);
        host.tick(3);
        // Three ticks later the player is more than half a block above the pad and airborne.
        assertTrue(p.getY() > 301.5 && !p.onGround());
        host.tick(40);
        // After 40 more ticks the player's feet rest exactly on top of the stone, at y 301.
        assertEquals(301, p.getY(), 1e-6);
        assertTrue(p.onGround());
    }

    /**
     * The player is placed on whichever of Lorwyn and Shadowmoor the aurora does not name right
     * now, and must be moved to the named one.
     */
    @Test
    void arrivingUnderTheOtherAuroraCarriesYouToTheSameSpotOnTheNamedPlane() {
        ModHost host = ModHost.get();
        ResourceKey<Level> named = AuroraFlip.current(host.level(PlaneGuard.LORWYN).getGameTime());
        ResourceKey<Level> other = named.equals(PlaneGuard.LORWYN) ? PlaneGuard.SHADOWMOOR : PlaneGuard.LORWYN;
        ServerLevel there = host.level(named);
        // The player starts at y 100 on the other plane. The stone at y 200 on the named plane
        // should end up under their feet, hence the expected y of 201 and the block-centred x and
        // z.
        there.setBlock(new BlockPos(-4100, 200, 4100), Blocks.STONE.defaultBlockState(), 3);
        ServerPlayer p = into(host, host.level(other), -4100, 100, 4100);
        // Runs the server's queued tasks, so any move the arrival scheduled happens before the
        // checks.
        host.server.runAllTasks();
        assertSame(there, p.level());
        assertEquals(new Vec3(-4099.5, 201, 4100.5), p.position());
        // Rounds the ticks until the turn up to whole 24000-tick days. For example, 1 gives 1,
        // 24000 gives 1, and 24001 gives 2.
        long days = (Aurora.untilTurn(there.getGameTime()) + 23999) / 24000;
        String to = named.equals(PlaneGuard.SHADOWMOOR) ? "to_shadowmoor" : "to_lorwyn";
        assertEquals("renbefen.aurora." + to + "[" + days + "]", said(p).getLast());
        // Arriving on the named plane itself moves no one.
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(p, named));
        // The count of aurora messages stays at the single one from the first arrival.
        assertEquals(1, said(p).stream().filter(m -> m.startsWith("renbefen.aurora.")).count());
    }

    /**
     * The operator's teleport must raise exactly one dimension-change event for the player, and a
     * Roil started by command must then reach them.
     */
    @Test
    void aPlayerTheOperatorPutsOnClosedZendikarSeesTheRoil() throws Exception {
        ModHost host = ModHost.get();
        ServerPlayer p = host.join();
        ServerLevel zendikar = host.level(PlaneGuard.ZENDIKAR);
        List<Level> arrived = new java.util.ArrayList<>();
        // Registers on the global NeoForge bus and records an arrival only for this player, so
        // other tests' players do not count.
        NeoForge.EVENT_BUS.addListener(PlayerEvent.PlayerChangedDimensionEvent.class, e -> { if (e.getEntity() == p) arrived.add(zendikar); });
        host.tp(p, zendikar, 9600, 9600);
        assertSame(zendikar, p.level());
        assertEquals(List.of(zendikar), arrived);
        // Runs the command as this player with the flag set to true, expecting a result of 1.
        assertEquals(1, host.type(p, true, "renbefen event start roil"));
        host.tick(20);
        assertTrue(said(p).contains("renbefen.event.roil.begins"));
    }
}
