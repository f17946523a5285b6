/*
 * The Forge lobby player behind a human seat. ForgeSession creates one per human seat with itself
 * and the seat's index, and tells human seats from AI seats by this type; in the game it hands its
 * player a HumanController, which puts the seat's decisions to the person through the session.
 */
package com.renbefen.mc.engine.forge;

import forge.LobbyPlayer;
import forge.ai.PlayerControllerAi;
import forge.game.Game;
import forge.game.player.Player;

/** A seat played by a person, answering through the session's prompts. */
final class HumanSeat extends LobbyPlayer {

    private final ForgeSession session;
    private final int seat;

    HumanSeat(String name, ForgeSession session, int seat) {
        super(name);
        this.session = session;
        this.seat = seat;
    }

    @Override
    public PlayerControllerAi createController(Game game, Player player) {
        return new HumanController(game, player, session, seat);
    }
}
