/* Plain stand-in for the Forge MTG engine's LobbyPlayerAi: only the members this mod calls. */
package forge.ai;

import forge.LobbyPlayer;
import forge.game.Game;
import forge.game.player.IGameEntitiesFactory;
import forge.game.player.Player;
import forge.game.player.PlayerController;

import java.util.Set;

/** A seat played by the AI under a named profile. */
public class LobbyPlayerAi extends LobbyPlayer implements IGameEntitiesFactory {
    private String aiProfile = "";

    public LobbyPlayerAi(String name, Set<String> options) {
        super(name);
    }

    public void setAiProfile(String profile) {
        this.aiProfile = profile;
    }

    public String getAiProfile() {
        return aiProfile;
    }

    @Override
    public PlayerController createMindSlaveController(Player master, Player slave) {
        return new PlayerControllerAi(slave.getGame(), slave, this);
    }

    @Override
    public Player createIngamePlayer(Game game, int id) {
        Player ai = new Player(getName(), game, id);
        ai.setFirstController(new PlayerControllerAi(game, ai, this));
        return ai;
    }

    /** Plain: the AI hears nothing. */
    @Override
    public void hear(LobbyPlayer player, String message) {
    }
}
