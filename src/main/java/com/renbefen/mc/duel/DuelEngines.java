package com.renbefen.mc.duel;

import com.renbefen.mc.RenbefenConfig;
import com.renbefen.mc.core.duel.DuelEngine;
import com.renbefen.mc.core.duel.TabletopEngine;
import com.renbefen.mc.engine.forge.ForgeEngine;
import com.renbefen.mc.engine.forge.ForgeRuntime;

import java.util.LinkedHashMap;
import java.util.Map;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.event.server.ServerStartedEvent;

/**
 * The duel engines by id, and the one duels run on: the server config's duel_engine, or the one
 * an operator selected, with tabletop standing in while Forge has failed to load. Forge's boot
 * starts in the background when the server has started, with its cache under the game directory.
 */
@EventBusSubscriber(modid = "renbefen")
public final class DuelEngines {

    private static final Map<String, DuelEngine> ENGINES = new LinkedHashMap<>();
    private static final String TABLETOP = "tabletop";
    /** Chosen with /renbefen engine use; null until then, when the config decides. */
    private static volatile String selected;

    static {
        DuelEngine forge = new ForgeEngine(), tabletop = new TabletopEngine();
        ENGINES.put(forge.id(), forge);
        ENGINES.put(tabletop.id(), tabletop);
    }

    private DuelEngines() {
    }

    @SubscribeEvent
    static void onServerStarted(ServerStartedEvent event) {
        ForgeRuntime.startAsync(FMLPaths.GAMEDIR.get().resolve("renbefen").resolve("forge"));
    }

    /** The engine duels start on now. */
    public static DuelEngine current() {
        String id = selected != null ? selected : RenbefenConfig.DUEL_ENGINE.get();
        DuelEngine engine = ENGINES.getOrDefault(id, ENGINES.get("forge"));
        // Falls back to tabletop when Forge failed to load, as the config says.
        if (engine instanceof ForgeEngine && ForgeRuntime.state() == ForgeRuntime.State.FAILED) {
            return ENGINES.get(TABLETOP);
        }
        return engine;
    }

    /** Every engine, by id. */
    public static Map<String, DuelEngine> all() {
        return java.util.Collections.unmodifiableMap(ENGINES);
    }

    /** Runs duels on the engine with this id from now on; false for an unknown id. */
    public static boolean select(String id) {
        if (!ENGINES.containsKey(id)) return false;
        selected = id;
        return true;
    }
}
