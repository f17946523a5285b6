/* Plain stand-in for the Forge MTG engine's ColorSet: only the members this mod calls. */
package forge.card;

/** A set of colors as a mask of {@link MagicColor} bits. */
public final class ColorSet {
    private final byte mask;

    private ColorSet(byte mask) {
        this.mask = mask;
    }

    public static ColorSet fromMask(int mask) {
        return new ColorSet((byte) mask);
    }

    public boolean hasAnyColor(byte colors) {
        return (mask & colors) != 0;
    }
}
