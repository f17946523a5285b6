/*
 * Checks how DuelEngines.current picks an engine from the configured id and the forge runtime's
 * state. The private static field selected is read and written by reflection; the saved engine,
 * config value and runtime state are restored in the finally block.
 */
package com.renbefen.mc.duel;

import com.renbefen.mc.RenbefenConfig;
import com.renbefen.mc.core.duel.DuelEngine;
import com.renbefen.mc.engine.forge.ForgeRes;
import com.renbefen.mc.engine.forge.ForgeRuntime;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Field;

import static org.junit.jupiter.api.Assertions.*;

class DuelEnginesTest {

    @Test
    void duelsRunOnTheConfiguredEngineAndOnTheTableWhileForgeHasFailed() throws Exception {
        Field selected = DuelEngines.class.getDeclaredField("selected");
        selected.setAccessible(true);
        Object engineBefore = selected.get(null);
        String configBefore = RenbefenConfig.DUEL_ENGINE.get();
        DuelEngine forge = DuelEngines.all().get("forge");
        ForgeRuntime.State boot = ForgeRes.set(ForgeRuntime.State.READY);
        try {
            // Clearing selected makes current follow the config value.
            selected.set(null, null);
            RenbefenConfig.DUEL_ENGINE.set("forge");
            assertSame(forge, DuelEngines.current());
            assertEquals(DuelEngine.Availability.OK, forge.availability());
            RenbefenConfig.DUEL_ENGINE.set("tabletop");
            assertEquals("tabletop", DuelEngines.current().id());
            // While the forge runtime is READY, an unknown id resolves to the forge engine.
            RenbefenConfig.DUEL_ENGINE.set("nonsense");
            assertSame(forge, DuelEngines.current());

            // Once the runtime has FAILED, current falls back to tabletop, and availability
            // reports a failure that is neither ok nor temporary, with a reason starting with a
            // fixed prefix.
            ForgeRes.set(ForgeRuntime.State.FAILED);
            assertEquals("tabletop", DuelEngines.current().id());
            assertFalse(forge.availability().ok() || forge.availability().temporary());
            assertTrue(forge.availability().reason().startsWith("the Forge rules engine failed to load: "));
        } finally {
            selected.set(null, engineBefore);
            RenbefenConfig.DUEL_ENGINE.set(configBefore);
            ForgeRes.set(boot);
        }
    }
}
