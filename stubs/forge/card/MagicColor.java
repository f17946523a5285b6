/* Plain stand-in for the Forge MTG engine's MagicColor: only the members this mod calls. */
package forge.card;

public final class MagicColor {
    private MagicColor() {}

    private static final String LETTERS = "WUBRG";
    public static final byte[] WUBRG = {1, 2, 4, 8, 16};

    /** The color's letter, e.g. "W"; "C" for none. */
    public static String toShortString(byte color) {
        int i = Integer.numberOfTrailingZeros(color);
        return color != 0 && i < LETTERS.length() ? String.valueOf(LETTERS.charAt(i)) : "C";
    }

    /** The bit of a color letter (W, U, B, R, G), or 0. */
    public static byte fromLetter(char c) {
        int i = LETTERS.indexOf(Character.toUpperCase(c));
        return i < 0 ? 0 : WUBRG[i];
    }
}
