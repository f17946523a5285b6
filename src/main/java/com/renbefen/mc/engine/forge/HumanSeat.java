/*
 * The Forge lobby player behind a human seat. ForgeSession creates one per human seat with itself
 * and the seat's index, and tells human seats from AI seats by this type; in the game it makes its
 * player with a HumanController, which puts the seat's decisions to the person through the session.
 */
package com.renbefen.mc.engine.forge;

import forge.LobbyPlayer;
import forge.game.Game;
import forge.game.player.IGameEntitiesFactory;
import forge.game.player.Player;
import forge.game.player.PlayerController;

/** A seat played by a person, answering through the session's prompts. */
final class HumanSeat extends LobbyPlayer implements IGameEntitiesFactory {

    private final ForgeSession session;
    private final int seat;

    HumanSeat(String name, ForgeSession session, int seat) {
        super(name);
        this.session = session;
        this.seat = seat;
    }

    @Override
    public Player createIngamePlayer(Game game, int id) {
        Player player = new Player(getName(), game, id);
        player.setFirstController(new HumanController(game, player, this, session, seat));
        return player;
    }

    /** The person decides for the player they control. */
    @Override
    public PlayerController createMindSlaveController(Player master, Player slave) {
        return new HumanController(slave.getGame(), slave, this, session, seat);
    }

    /** A duel has no lobby chat: nothing is heard. */
    @Override
    public void hear(LobbyPlayer player, String message) {
    }
}
