/* Plain stand-in for the Forge MTG engine's IGameEntitiesFactory: only the members this mod implements. */
package forge.game.player;

import forge.game.Game;

/** A lobby player that makes its in-game player, with the controller that decides for it. */
public interface IGameEntitiesFactory {
    PlayerController createMindSlaveController(Player master, Player slave);

    Player createIngamePlayer(Game game, int id);
}
