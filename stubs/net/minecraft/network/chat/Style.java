/* Plain stand-in for Minecraft's Style: only the members this mod calls. */
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public record Style(Object color, boolean bold, boolean italic, boolean underlined, ClickEvent clickEvent, HoverEvent hoverEvent, String insertion) {
    public static final Style EMPTY = new Style(null, false, false, false, null, null, null);

    public Style withColor(ChatFormatting f) { return new Style(f, bold, italic, underlined, clickEvent, hoverEvent, insertion); }
    public Style withColor(int rgb) { return new Style(rgb, bold, italic, underlined, clickEvent, hoverEvent, insertion); }
    public Style withBold(boolean b) { return new Style(color, b, italic, underlined, clickEvent, hoverEvent, insertion); }
    public Style withItalic(boolean i) { return new Style(color, bold, i, underlined, clickEvent, hoverEvent, insertion); }
    public Style withUnderlined(boolean u) { return new Style(color, bold, italic, u, clickEvent, hoverEvent, insertion); }
    public Style withClickEvent(ClickEvent e) { return new Style(color, bold, italic, underlined, e, hoverEvent, insertion); }
    public Style withHoverEvent(HoverEvent e) { return new Style(color, bold, italic, underlined, clickEvent, e, insertion); }
    public Style withInsertion(String s) { return new Style(color, bold, italic, underlined, clickEvent, hoverEvent, s); }
    public String getInsertion() { return insertion; }

    /**
     * Only BOLD and ITALIC set flags; other formats, underline and reset included, become the
     * colour, where Minecraft sets those flags and makes reset an empty style.
     */
    Style applyFormat(ChatFormatting f) {
        return switch (f) {
            case BOLD -> withBold(true);
            case ITALIC -> withItalic(true);
            default -> withColor(f);
        };
    }
}
