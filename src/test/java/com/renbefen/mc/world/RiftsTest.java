/*
 * Checks the rifts kept in the server's Rifts saved data. openAt sets a rift on the ground under a
 * given point and spawns its heralds, heraldDefeated removes beaten heralds until the rift seals,
 * and the codec carries open rifts through JSON. Further tests check where the command stands
 * heralds and that no rift opens without ground.
 */
package com.renbefen.mc.world;

import com.google.gson.JsonElement;
import com.mojang.serialization.JsonOps;
import com.renbefen.host.ModHost;
import com.renbefen.mc.entity.WanderingMage;
import org.junit.jupiter.api.Test;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;

import static org.junit.jupiter.api.Assertions.*;

class RiftsTest {

    /**
     * Encodes the saved data to a JSON tree, which is used both to look for a rift's id and to
     * compare two saves.
     */
    private static JsonElement saved(Rifts rifts) {
        return Rifts.TYPE.codec().encodeStart(JsonOps.INSTANCE, rifts).getOrThrow();
    }

    @Test
    void aRiftOpensOnTheSurfaceUnderThreeHeraldsAndSealsWhenTheLastIsBeaten() {
        ModHost host = ModHost.get();
        ServerLevel level = host.server.overworld();
        for (int x = 7000; x <= 7002; x++) {
            for (int z = 7000; z <= 7002; z++) level.setBlock(new BlockPos(x, 70, z), Blocks.STONE.defaultBlockState(), 3);
        }
        Rifts.Rift rift = Rifts.openAt(level, new BlockPos(7001, 90, 7001), RandomSource.create(5)).orElseThrow();
        // Opening from y 90 over the stone platform at y 70 puts the centre at 71, one block above
        // the stone, not at the point passed in.
        assertEquals(new BlockPos(7001, 71, 7001), rift.center());
        assertEquals(Rifts.HERALDS, rift.heralds().size());
        for (UUID h : rift.heralds()) assertInstanceOf(WanderingMage.class, level.getEntity(h));
        // The open rift and its heralds are kept in the overworld's saved data, and load back.
        Rifts data = Rifts.get(host.server);
        assertTrue(data.isDirty());
        JsonElement json = saved(data);
        assertTrue(json.toString().contains(rift.id().toString()));
        // Decoding the JSON and encoding it again must give the same tree, so no field of an open
        // rift is lost on load.
        assertEquals(json, saved(Rifts.TYPE.codec().parse(JsonOps.INSTANCE, json).getOrThrow()));

        ServerPlayer winner = host.join();
        UUID first = rift.heralds().getFirst();
        Rifts.heraldDefeated(host.server, rift.id(), first, winner);
        Rifts.heraldDefeated(host.server, rift.id(), first, winner); // beaten again: nothing more
        Rifts.heraldDefeated(host.server, rift.id(), UUID.randomUUID(), winner); // not one of its heralds
        // Of the three calls, only the first removes a herald; the repeat and the stranger leave
        // the list at two.
        assertEquals(2, rift.heralds().size());
        Rifts.heraldDefeated(host.server, rift.id(), rift.heralds().getFirst(), winner);
        assertFalse(winner.systemMessages().stream().anyMatch(m -> m.getString().contains("renbefen.rift.sealed")));
        Rifts.heraldDefeated(host.server, rift.id(), rift.heralds().getFirst(), winner);
        // Beating the last herald sends the sealed message exactly once and drops the rift from
        // the saved data.
        assertEquals(1, winner.systemMessages().stream().map(Component::getString).filter(s -> s.equals("renbefen.rift.sealed")).count());
        assertFalse(saved(data).toString().contains(rift.id().toString()));
        // A sealed rift stays sealed: its heralds change nothing.
        Rifts.heraldDefeated(host.server, rift.id(), first, winner);
        assertEquals(1, winner.systemMessages().stream().filter(m -> m.getString().equals("renbefen.rift.sealed")).count());
    }

    @Test
    void theRiftCommandStandsItsHeraldsAroundTheCallerNotOnItsBlock() throws Exception {
        ModHost host = ModHost.get();
        ServerPlayer p = host.join();
        host.tp(p, host.server.overworld(), 9700, 9700);
        assertEquals(1, host.type(p, true, "renbefen npc rift"));
        // The heralds are looked for only after five ticks, within 8 blocks of the player's box.
        host.tick(5);
        var heralds = p.level().getEntitiesOfClass(WanderingMage.class, p.getBoundingBox().inflate(8), m -> m.rift().isPresent());
        assertEquals(Rifts.HERALDS, heralds.size());
        for (WanderingMage h : heralds) assertNotEquals(p.blockPosition(), h.blockPosition());
        // Touched before their decks come, they would say so.
        assertTrue(p.systemMessages().stream().noneMatch(m -> m.getString().contains("renbefen.duel.mage_has_no_deck")));
    }

    @Test
    void noRiftOpensWhereThereIsNoSafeGround() {
        ServerLevel empty = ModHost.get().level(PlaneGuard.plane("test_rifts_void"));
        // With no ground under the point, openAt returns empty and no mage appears anywhere in the
        // 200 by 200 box.
        assertTrue(Rifts.openAt(empty, new BlockPos(0, 64, 0), RandomSource.create(1)).isEmpty());
        assertTrue(empty.getEntitiesOfClass(WanderingMage.class, new net.minecraft.world.phys.AABB(-100, -64, -100, 100, 320, 100)).isEmpty());
    }
}
