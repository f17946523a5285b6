/* Plain stand-in for the Forge MTG engine's LobbyPlayer: only the members this mod calls. */
package forge;

/** Someone who takes a seat in a match; the in-game player comes from its IGameEntitiesFactory. */
public abstract class LobbyPlayer {
    private final String name;

    protected LobbyPlayer(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** A message another lobby player sent this one. */
    public abstract void hear(LobbyPlayer player, String message);
}
