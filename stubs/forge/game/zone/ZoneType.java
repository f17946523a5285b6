/* Plain stand-in for the Forge MTG engine's ZoneType: only the members this mod calls. */
package forge.game.zone;

public enum ZoneType {
    Library, Hand, Battlefield, Graveyard, Exile, Stack, Command
}
