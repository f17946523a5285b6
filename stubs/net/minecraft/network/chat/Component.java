/* Plain stand-in for Minecraft's Component: only the members this mod calls. */
package net.minecraft.network.chat;

import com.mojang.brigadier.Message;
import java.util.List;
import net.minecraft.util.FormattedCharSequence;

public interface Component extends Message {
    static MutableComponent literal(String text) { return new MutableComponent(text, null, new Object[0], null); }
    static MutableComponent translatable(String key, Object... args) { return new MutableComponent(null, key, args, null); }
    static MutableComponent translatableWithFallback(String key, String fallback) { return new MutableComponent(null, key, new Object[0], fallback); }
    static MutableComponent empty() { return literal(""); }

    /** The literal text, or a translatable's key with its arguments (its fallback if it has one), siblings appended. */
    @Override String getString();
    Style getStyle();
    List<Component> getSiblings();
    MutableComponent copy();
    FormattedCharSequence getVisualOrderText();
}
