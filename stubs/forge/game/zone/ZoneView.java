/* Plain stand-in for the Forge MTG engine's ZoneView: only the members this mod calls. */
package forge.game.zone;

/** What players see of a zone. */
public record ZoneView(ZoneType zoneType) {
}
