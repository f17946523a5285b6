/*
 * Checks the dueling altar as a player meets it: taken from the creative tab, placed, used to open
 * a table, sneak-used to change its format, and used to run a tournament whose next opponent
 * appears at the altar. placeAltar places the block and returns its position, and opponents finds
 * the mages tagged as this player's opponent near it. The tournament test sets the tabletop engine
 * through the private selected field and restores it in the finally block.
 */
package com.renbefen.mc.duel;

import com.renbefen.host.ModHost;
import com.renbefen.mc.entity.WanderingMage;
import com.renbefen.mc.registry.ModRegistries;
import org.junit.jupiter.api.Test;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

import static org.junit.jupiter.api.Assertions.*;

/** A dueling altar taken from the creative tab and placed on the ground by the player, as a player of the console does. */
class DuelingAltarTest {

    static final ModHost host = ModHost.get();

    /** Takes the altar from the tab, holds it and places it on the ground two blocks east; returns where it stands. */
    static BlockPos placeAltar(ServerPlayer p) {
        host.take(p, "dueling_altar", 1);
        // The OCEAN_FLOOR heightmap gives the position just above the top solid block, so below is
        // the ground block that gets clicked.
        BlockPos ground = p.level().getHeightmapPos(Heightmap.Types.OCEAN_FLOOR, p.blockPosition().offset(2, 0, 0)).below();
        assertEquals(InteractionResult.SUCCESS, host.use(p, ground));
        assertTrue(p.level().getBlockState(ground.above()).is(ModRegistries.DUELING_ALTAR.get()));
        // Placing uses up the single altar, leaving the hand empty.
        assertTrue(p.getMainHandItem().isEmpty());
        return ground.above();
    }

    static List<WanderingMage> opponents(ServerPlayer p, BlockPos altar) {
        // Matches mages within 8 blocks whose persistent OPPONENT tag equals the player's UUID; a
        // mage with no tag reads as blank and never matches.
        return p.level().getEntitiesOfClass(WanderingMage.class, new AABB(altar).inflate(8),
                m -> p.getUUID().toString().equals(m.getPersistentData().getStringOr(Tournaments.OPPONENT, "")));
    }

    @Test
    void anAltarTakenFromTheTabAndPlacedOpensATableWhenUsedAndSneakingCyclesItsFormat() throws Exception {
        ServerPlayer p = host.join();
        BlockPos altar = placeAltar(p);
        // Using the altar opens a Commander table, which is left again before the sneaking use.
        assertEquals(InteractionResult.SUCCESS_SERVER, host.use(p, altar));
        assertTrue(p.systemMessages().stream().map(Component::getString).anyMatch(m -> m.equals("renbefen.pod.created[Commander]")));
        assertEquals(1, host.type(p, false, "renbefen duel table leave"));
        // Shift is held for one use only; the overlay then names the format the altar is set to.
        p.setShiftKeyDown(true);
        host.use(p, altar);
        p.setShiftKeyDown(false);
        assertEquals("renbefen.altar.setting[Modern]", p.overlayMessages().getLast().getString());
    }

    @Test
    void aTournamentJoinedAtAPlacedAltarWithEmeraldsReachesRoundTwoWithANewOpponentByTheAltar() throws Exception {
        ServerPlayer p = host.join();
        BlockPos altar = placeAltar(p);
        // Exactly the fee in emeralds, so none should be left after joining.
        host.take(p, "emerald", Tournaments.FEE);
        java.lang.reflect.Field selected = DuelEngines.class.getDeclaredField("selected");
        selected.setAccessible(true);
        Object engine = selected.get(null);
        try {
            assertEquals(1, host.type(p, true, "renbefen engine use tabletop"));
            assertEquals(1, host.type(p, false, "renbefen tournament join"));
            assertTrue(p.getInventory().getNonEquipmentItems().stream().noneMatch(s -> s.is(Items.EMERALD)));
            WanderingMage first = opponents(p, altar).getFirst();
            assertEquals(1, host.type(p, false, "renbefen duel mage " + first.getUUID()));
            assertEquals(1, host.type(p, true, "renbefen duel win"));
            // The next opponent comes on a later task of the server thread, once the player is back by the altar.
            assertEquals(2, Tournaments.round(p));
            assertSame(host.server.overworld(), p.level());
            assertTrue(first.isRemoved());
            // Exactly one new opponent stands by the altar for round two.
            assertEquals(1, opponents(p, altar).size());
            assertEquals(1, host.type(p, false, "renbefen tournament leave"));
        } finally {
            selected.set(null, engine);
        }
    }
}
