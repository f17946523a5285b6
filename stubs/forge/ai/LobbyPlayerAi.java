/* Plain stand-in for the Forge MTG engine's LobbyPlayerAi: only the members this mod calls. */
package forge.ai;

import forge.LobbyPlayer;
import forge.game.Game;
import forge.game.player.Player;

import java.util.Set;

/** A seat played by the AI under a named profile. */
public class LobbyPlayerAi extends LobbyPlayer {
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
    public PlayerControllerAi createController(Game game, Player player) {
        return new PlayerControllerAi(game, player);
    }
}
