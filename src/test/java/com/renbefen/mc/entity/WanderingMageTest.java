/*
 * Exercises the wandering mage on the shared ModHost server. It covers deck assignment by bracket
 * and format, switching to a deck of the land's colours, scoring ground by colour and by liquids,
 * resting at an Eldraine village centre by night, wandering, and challenging or calling over
 * nearby players. Tests that change the NPC format policy reset it in a finally block, because
 * later tests see the same settings. Several tests move to distant coordinates so that mages
 * spawned by other tests are not picked up.
 */
package com.renbefen.mc.entity;

import com.renbefen.host.ModHost;
import com.renbefen.mc.core.npc.Bracket;
import com.renbefen.mc.data.RenbefenData;
import com.renbefen.mc.registry.ModRegistries;
import com.renbefen.mc.world.NpcFormatSettings;
import com.renbefen.mc.world.PlaneGuard;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Random;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import static org.junit.jupiter.api.Assertions.*;

/** Mages on the shipped decks of data/renbefen/npc_decks/modern/ (a Rakdos deck at 2, green ones at 3 and 4). */
class WanderingMageTest {

    /**
     * Worlds persist between tests, so spawned mages and changed settings can carry into later
     * tests unless they are undone.
     */
    private final ModHost host = ModHost.get();

    /**
     * Creates a mage in the overworld without adding it to the level; the assignment tests call
     * its methods directly.
     */
    private WanderingMage mage() {
        return ModRegistries.WANDERING_MAGE.get().create(host.server.overworld(), EntitySpawnReason.COMMAND);
    }

    /** A mage spawned where the player stands (mages of other tests may stand near). */
    private WanderingMage spawn(ServerPlayer p) throws Exception {
        // The spawn command, run as the player, must report a result of 1.
        assertEquals(1, host.type(p, true, "renbefen npc spawn 2 commander"));
        // Keeps only a mage whose position equals the player's exactly, so that a nearby mage from
        // another test is not taken.
        return p.level().getEntitiesOfClass(WanderingMage.class, new AABB(p.blockPosition()).inflate(1), m -> m.position().equals(p.position())).getFirst();
    }

    private void npcFormats(List<String> ids) {
        // Restricts the NPC format policy to these ids; callers reset it in finally.
        NpcFormatSettings.get(host.server).edit(p -> p.only(ids));
    }

    @Test
    void assignTakesADeckOfTheWantedBracketFromAnEnabledFormatAndDressesForIt() {
        try {
            // Seed 5 fixes which eligible deck is drawn, so the expected id depends on both the
            // shipped deck list and the Random sequence.
            npcFormats(List.of("brawl", "modern"));
            WanderingMage m = mage();
            assertTrue(m.assign(Bracket.CORE, null, new Random(5)));
            assertEquals("renbefen:modern/rakdos_burn", m.deckId());
            assertEquals("modern", m.format());
            assertEquals(Bracket.CORE, m.bracket());
            // The skin of the deck's colours, and its name without the bracketed part.
            assertEquals("renbefen:textures/entity/npc/warlock.png", m.skinTexture());
            assertTrue(m.slim());
            // The test host renders an untranslated name as its key followed by its arguments in
            // brackets.
            assertEquals("entity.renbefen.wandering_mage.named[Warlock, Apprentice, Modern]", m.getCustomName().getString());
        } finally {
            NpcFormatSettings.get(host.server).edit(p -> p.reset());
        }
    }

    @Test
    void aForcedFormatOverridesThePolicyAndNoDeckMeansNoAssignment() {
        try {
            npcFormats(List.of("brawl"));
            WanderingMage m = mage();
            // With only brawl enabled, no CORE deck is found and assign returns false.
            assertFalse(m.assign(Bracket.CORE, null, new Random(1)));
            // Forcing brawl still finds no deck, and a failed assign leaves deckId empty.
            assertFalse(m.assign(Bracket.CORE, "brawl", new Random(1)));
            assertEquals("", m.deckId());
            // The forced format wins even though modern is outside the policy.
            assertTrue(m.assign(Bracket.OPTIMIZED, "modern", new Random(1)));
            assertEquals("renbefen:modern/stompy", m.deckId());
        } finally {
            NpcFormatSettings.get(host.server).edit(p -> p.reset());
        }
    }

    @Test
    void aMageTakesUpADeckOfTheLandsColoursOnlyWhenItsOwnDoesNotFit() {
        WanderingMage m = mage();
        // Seed 2 picks a modern CORE deck that does not fit green, because adoptTheLand switches
        // away from it on the next line.
        assertTrue(m.assign(Bracket.CORE, "modern", new Random(2)));
        // Within a bracket of its own, plane-bound decks included.
        assertTrue(m.adoptTheLand(Set.of("G"), new Random(2)));
        assertEquals("renbefen:modern/lorwyn_elves", m.deckId());
        // A false result leaves the deck unchanged, as the following assert confirms.
        assertFalse(m.adoptTheLand(Set.of("G", "W"), new Random(2)));
        assertFalse(m.adoptTheLand(Set.of("W"), new Random(2)));
        assertEquals("renbefen:modern/lorwyn_elves", m.deckId());
    }

    @Test
    void groundIsScoredByTheMagesColoursAndLiquidsAreShunned() {
        ServerLevel sl = host.server.overworld();
        // The far-off coordinates keep this patch of ground apart from blocks placed by other
        // tests.
        BlockPos top = new BlockPos(7300, 70, 7300);
        sl.setBlockAndUpdate(top.below(), Blocks.STONE.defaultBlockState());
        // Bare stone with nothing matching the mage's colours scores no more than 0.5.
        double plain = MageLife.score(sl, top, Set.of("B"));
        assertTrue(plain >= 0 && plain <= 0.5, "" + plain);
        // A bone block two east and one north of the spot counts for a black mage and lifts the
        // score by about 2.
        sl.setBlockAndUpdate(top.offset(2, 0, -1), Blocks.BONE_BLOCK.defaultBlockState());
        double bones = MageLife.score(sl, top, Set.of("B"));
        assertTrue(bones >= 2 && bones <= 2.5, "" + bones);
        // Water turns away all but blue mages; lava turns away everyone.
        sl.setBlockAndUpdate(top, Blocks.WATER.defaultBlockState());
        // -100 is the exact value for shunned ground.
        assertEquals(-100.0, MageLife.score(sl, top, Set.of("B")));
        assertTrue(MageLife.score(sl, top, Set.of("U")) >= 0);
        sl.setBlockAndUpdate(top.below(), Blocks.LAVA.defaultBlockState());
        assertEquals(-100.0, MageLife.score(sl, top, Set.of("U")));
    }

    @Test
    void aWhiteMageScoresEldrainesVillageAndAMageRestsAtItsCentreByNight() {
        ServerLevel eldraine = host.level(PlaneGuard.plane("eldraine"));
        var village = eldraine.registryAccess().lookupOrThrow(Registries.STRUCTURE)
                .getOrThrow(ResourceKey.create(Registries.STRUCTURE, Identifier.fromNamespaceAndPath("renbefen", "eldraine_village")));
        // Finds the nearest Eldraine village within a search radius of 100 around the origin;
        // getFirst is the position from the returned pair.
        BlockPos found = eldraine.getChunkSource().getGenerator().findNearestMapStructure(eldraine, HolderSet.direct(village), BlockPos.ZERO, 100, false).getFirst();
        // On the village square's street, beside its post: the village, and the biome's colour and the height if they suit.
        BlockPos street = eldraine.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, found.offset(8, 0, 6));
        Set<String> land = RenbefenData.biomeColors(eldraine.getBiome(street), "eldraine");
        // Expected score: 4 for the village, plus 3 if the biome's colours include W, plus 2 if
        // the street lies more than 30 above sea level; a white biome at sea level, for example,
        // gives 7.
        double suits = 4 + (land.contains("W") ? 3 : 0) + (street.getY() > eldraine.getSeaLevel() + 30 ? 2 : 0);
        double white = MageLife.score(eldraine, street, Set.of("W"));
        assertTrue(white >= suits && white <= suits + 0.5, white + " for " + suits);
        // By night a mage with no camp and no fellow near rests at the village's centre.
        var box = eldraine.structureManager().getStructureWithPieceAt(street, village.value()).getBoundingBox();
        // The centre is the midpoint of the structure's bounding box, lifted to the surface by the
        // heightmap.
        BlockPos centre = eldraine.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, new BlockPos((box.minX() + box.maxX()) / 2, 0, (box.minZ() + box.maxZ()) / 2));
        // Records the start time so that the finally block can tick on to the same time of day.
        long day = eldraine.getGameTime();
        while (!eldraine.isDarkOutside()) eldraine.tick(() -> true);
        WanderingMage m = ModRegistries.WANDERING_MAGE.get().create(eldraine, EntitySpawnReason.COMMAND);
        // Starts the mage twelve blocks east of the street.
        m.snapTo(Vec3.atBottomCenterOf(eldraine.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, street.offset(12, 0, 0))));
        eldraine.addFreshEntity(m);
        host.tp(host.join(), eldraine, street.getX() + 64, street.getZ());     // a player near enough for mobs to tick, out of the mage's sight
        try {
            // 200 ticks, ten seconds, for the mage to walk to the centre.
            host.tick(200);
            assertTrue(m.position().distanceTo(Vec3.atCenterOf(centre)) < 3, () -> m.position() + " from " + centre + " " + box);
        } finally {
            m.discard();
            while (Math.floorMod(eldraine.getGameTime() - day, 24000) != 0) eldraine.tick(() -> true);
        }
    }

    @Test
    void aSpawnedMageGoesAboutItsGoalsAndWalksOffOverTime() throws Exception {
        ServerPlayer p = host.join();
        WanderingMage m = spawn(p);
        Vec3 from = m.position();
        // In ten seconds the mage must move more than three blocks from its spawn point.
        host.tick(200);
        assertTrue(m.position().distanceTo(from) > 3, () -> "still at " + m.position() + ", time " + p.level().getGameTime());
    }

    @Test
    void aMageHatchedFromItsEggChallengesThePlayerWhoWalksIntoIt() {
        ServerPlayer p = host.join();
        // x 7600 keeps this egg's mage apart from the mages of other tests.
        host.tp(p, host.server.overworld(), 7600, 0);
        host.take(p, "wandering_mage_spawn_egg", 1);
        // Uses the egg on the block one below and two south of the player, the ground just ahead.
        assertEquals(net.minecraft.world.InteractionResult.SUCCESS, host.use(p, p.blockPosition().offset(0, -1, 2)));
        WanderingMage mage = host.server.overworld().getEntitiesOfClass(WanderingMage.class, p.getBoundingBox().inflate(4)).getFirst();
        // With no AI the mage holds still, so the walk is sure to reach it.
        mage.setNoAi(true);
        assertEquals(0, mage.challengeCooldownTicks());
        // The count taken before the walk lets only new messages count as the challenge.
        int told = p.systemMessages().size();
        // Walks to half a block north of the mage's position, into its box.
        host.walk(p, mage.getX(), mage.getZ() - 0.5);
        assertTrue(mage.challengeCooldownTicks() > 0);
        assertTrue(p.systemMessages().size() > told);
    }

    @Test
    void aMageCallsAnIdlePlayerStandingNearOverWithADuelLink() throws Exception {
        ServerPlayer p = host.join();
        host.tp(p, host.server.overworld(), 7800, 0);                 // away from the mages of other tests
        WanderingMage m = spawn(p);
        // Its first leg, should it travel before it notices, goes a short way from the player: it stays
        // within sight and never walks into them. Arriving, it lingers; both hold the look Notice must win.
        m.headFor(m.blockPosition().offset(-7, 0, 0));
        host.tp(p, p.level(), p.getBlockX() + 6, p.getBlockZ());       // near, out of its reach
        host.tick(200);
        // The clickable link must run exactly this command, carrying the mage's UUID.
        String duel = "/renbefen duel mage " + m.getUUID();
        // Searches the siblings of each message, because the click event sits on a child
        // component.
        assertTrue(p.systemMessages().stream().flatMap(c -> c.getSiblings().stream())
                .anyMatch(c -> c.getStyle().clickEvent() instanceof ClickEvent.RunCommand run && run.command().equals(duel)), () -> p.systemMessages().toString());
    }
}
