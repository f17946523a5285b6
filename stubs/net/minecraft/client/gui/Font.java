/* Plain stand-in for Minecraft's Font: only the members this mod calls. No glyphs here: every character is counted as one fixed advance. */
package net.minecraft.client.gui;

import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    private static final int ADVANCE = 6;

    public int width(String text) { return text.codePointCount(0, text.length()) * ADVANCE; }
    public int width(Component text) { return width(text.getString()); }
    public int width(FormattedCharSequence text) { return 0; }

    public String plainSubstrByWidth(String text, int maxWidth) {
        int n = Math.max(0, Math.min(text.codePointCount(0, text.length()), maxWidth / ADVANCE));
        return text.substring(0, text.offsetByCodePoints(0, n));
    }

    public Component substrByWidth(Component text, int maxWidth) { return text; }

    /** Wrapping needs glyph layout, which no renderer provides here: nothing to lay out. */
    public List<FormattedCharSequence> split(Component text, int maxWidth) { return List.of(); }
}
