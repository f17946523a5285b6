package com.renbefen.mc.duel;

import com.renbefen.host.ModHost;
import com.renbefen.mc.core.duel.DuelEngine;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

class TokenArtTest {

    static DuelEngine.CardRef soldier(List<String> printings) {
        return new DuelEngine.CardRef(1, "Soldier Token", "", "", true, "", "Creature — Soldier", Set.of("W"),
                "w_1_1_soldier", printings);
    }

    @Test
    void aTokensArtIsThePrintingTheCardApiShowsAsThatToken() throws InterruptedException {
        ModHost.get();
        // A basic land of the core set, then the set's soldier token: looked up one after the other.
        var ref = soldier(List.of("m19/261", "tm19/1"));
        CountDownLatch found = new CountDownLatch(1);
        DuelManager.tokenArtOnlineForTest(true);
        try {
            TokenArt.lookUp(ref, found::countDown);
            assertTrue(found.await(20, TimeUnit.SECONDS));
        } finally {
            DuelManager.tokenArtOnlineForTest(false);
        }
        assertEquals(36, TokenArt.idFor(ref).length());
        assertEquals(TokenArt.idFor(ref), TokenArt.idFor(soldier(List.of("tm19/1"))));
        // The land was answered first, and is no soldier token.
        assertNull(TokenArt.idFor(soldier(List.of("m19/261"))));
    }
}
