/* Plain stand-in for Minecraft's Font: only the members this mod calls. No glyphs here: every character is counted as one fixed advance. */
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    private static final int ADVANCE = 6;

    public int width(String text) { return text.codePointCount(0, text.length()) * ADVANCE; }
    public int width(Component text) { return width(text.getString()); }
    public int width(FormattedCharSequence text) {
        int[] n = {0};
        text.accept((i, style, cp) -> ++n[0] > 0);
        return n[0] * ADVANCE;
    }

    public String plainSubstrByWidth(String text, int maxWidth) {
        int n = Math.max(0, Math.min(text.codePointCount(0, text.length()), maxWidth / ADVANCE));
        return text.substring(0, text.offsetByCodePoints(0, n));
    }

    public Component substrByWidth(Component text, int maxWidth) { return text; }

    /** Wraps at the fixed advance: at a newline, after the last space that fits, else mid-word; each character keeps its style. */
    public List<FormattedCharSequence> split(Component text, int maxWidth) {
        List<Integer> cps = new ArrayList<>();
        List<Style> styles = new ArrayList<>();
        text.getVisualOrderText().accept((i, style, cp) -> cps.add(cp) & styles.add(style));
        List<FormattedCharSequence> out = new ArrayList<>();
        int per = Math.max(1, maxWidth / ADVANCE), n = cps.size();
        for (int start = 0; start < n; ) {
            int end = Math.min(n, start + per), next = end;
            int nl = cps.subList(start, Math.min(n, end + 1)).indexOf((int) '\n');
            int space = end < n ? cps.subList(start + 1, end + 1).lastIndexOf((int) ' ') : -1;
            if (nl >= 0) next = (end = start + nl) + 1;
            else if (space >= 0) next = (end = start + 1 + space) + 1;
            int from = start, to = end;
            out.add(sink -> {
                for (int k = from; k < to; k++) if (!sink.accept(k - from, styles.get(k), cps.get(k))) return false;
                return true;
            });
            start = next;
        }
        return out;
    }
}
