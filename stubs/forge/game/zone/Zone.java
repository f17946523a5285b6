/* Plain stand-in for the Forge MTG engine's Zone: only the members this mod calls. */
package forge.game.zone;

/** The zone a card is in. */
public class Zone {
    private final ZoneType zoneType;

    public Zone(ZoneType zoneType) {
        this.zoneType = zoneType;
    }

    public final ZoneType getZoneType() {
        return zoneType;
    }
}
