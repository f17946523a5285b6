/* Plain stand-in for Minecraft's FormattedCharSink: only the members this mod calls. */
package net.minecraft.util;

import net.minecraft.network.chat.Style;

@FunctionalInterface
public interface FormattedCharSink {
    boolean accept(int index, Style style, int codepoint);
}
