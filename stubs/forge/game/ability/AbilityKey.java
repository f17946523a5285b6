/* Plain stand-in for the Forge MTG engine's AbilityKey: only the members this mod calls. */
package forge.game.ability;

/** The keys of the parameters a move hands on to what it triggers; plain: nothing triggers, so there are none. */
public enum AbilityKey {
}
