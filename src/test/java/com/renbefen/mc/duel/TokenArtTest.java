/*
 * Boots the engine on the stub res folder to learn the soldier token's printings, then has
 * TokenArt look them up online one after another. It checks which printing list yields an art id.
 * The boot state and the forgeRes property are saved first and put back in finally, so other tests
 * see them unchanged.
 */
package com.renbefen.mc.duel;

import com.renbefen.host.ModHost;
import com.renbefen.mc.core.duel.DuelEngine;
import com.renbefen.mc.engine.forge.ForgeRes;
import com.renbefen.mc.engine.forge.ForgeRuntime;
import com.renbefen.mc.engine.forge.TokenPrintings;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

class TokenArtTest {

    /**
     * A token card ref whose printings are passed in; every other field is fixed.
     */
    static DuelEngine.CardRef soldier(List<String> printings) {
        return new DuelEngine.CardRef(1, "Soldier Token", "", "", true, "", "Creature — Soldier", Set.of("W"),
                "w_1_1_soldier", printings);
    }

    @Test
    void aTokensArtIsAPrintingTheCardApiShowsAsThatToken() throws Exception {
        ModHost.get();
        // The engine boots on the res folder the host's card API answers from.
        ForgeRuntime.State before = ForgeRes.set(ForgeRuntime.State.NOT_STARTED);
        // setProperty returns the previous value, or null, which the finally block uses to either
        // restore or clear the property.
        String res = System.setProperty("renbefen.forgeRes", "stubs/forge-res");
        List<String> printings = new ArrayList<>(List.of("m19/273"));
        try {
            assertEquals(ForgeRuntime.State.READY, ForgeRuntime.loadNow(Files.createTempDirectory("renbefen-forge")));
            printings.addAll(TokenPrintings.of("t:w_1_1_soldier"));
        } finally {
            if (res == null) System.clearProperty("renbefen.forgeRes");
            else System.setProperty("renbefen.forgeRes", res);
            ForgeRes.restore(before);
        }
        // A basic land first, then the soldier token's printings: looked up one after the other.
        var ref = soldier(printings);
        CountDownLatch found = new CountDownLatch(1);
        // Online lookups are switched on only around this call and off again in finally.
        DuelManager.tokenArtOnlineForTest(true);
        try {
            TokenArt.lookUp(ref, found::countDown);
            assertTrue(found.await(20, TimeUnit.SECONDS));
        } finally {
            DuelManager.tokenArtOnlineForTest(false);
        }
        // The id is 36 characters long, and a ref holding only the first token printing maps to
        // the same id.
        assertEquals(36, TokenArt.idFor(ref).length());
        assertEquals(TokenArt.idFor(ref), TokenArt.idFor(soldier(printings.subList(1, 2))));
        // The land was answered first, and is no soldier token.
        assertNull(TokenArt.idFor(soldier(List.of("m19/273"))));
    }
}
