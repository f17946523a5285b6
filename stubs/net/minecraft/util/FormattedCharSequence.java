/* Plain stand-in for Minecraft's FormattedCharSequence: only the members this mod calls. */
package net.minecraft.util;

import net.minecraft.network.chat.Style;

@FunctionalInterface
public interface FormattedCharSequence {
    boolean accept(FormattedCharSink sink);

    /**
     * Lone surrogates pass through unchanged here; Minecraft's forward sends the replacement
     * character instead.
     */
    static FormattedCharSequence codepoint(int codepoint, Style style) { return sink -> sink.accept(0, style, codepoint); }
    static FormattedCharSequence forward(String text, Style style) {
        return sink -> {
            for (int i = 0; i < text.length(); ) {
                int cp = text.codePointAt(i);
                if (!sink.accept(i, style, cp)) return false;
                i += Character.charCount(cp);
            }
            return true;
        };
    }
    static FormattedCharSequence composite(FormattedCharSequence a, FormattedCharSequence b) { return sink -> a.accept(sink) && b.accept(sink); }
}
