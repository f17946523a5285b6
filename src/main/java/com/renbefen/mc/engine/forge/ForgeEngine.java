package com.renbefen.mc.engine.forge;

import com.renbefen.mc.core.duel.DuelEngine;
import com.renbefen.mc.core.duel.DuelSession;

/** The duel engine backed by the Forge rules engine: full rules and AI opponents once Forge has loaded. */
public final class ForgeEngine implements DuelEngine {

    @Override
    public String id() {
        return "forge";
    }

    @Override
    public Availability availability() {
        return switch (ForgeRuntime.state()) {
            case READY -> Availability.OK;
            case NOT_STARTED, LOADING -> Availability.loading("the Forge rules engine is still loading");
            case FAILED -> Availability.missing("the Forge rules engine failed to load: " + ForgeRuntime.error());
        };
    }

    @Override
    public DuelSession start(Setup setup, Listener listener) {
        ForgeSession session = new ForgeSession(setup, listener);
        session.start();
        return session;
    }
}
