/* Plain stand-in for Minecraft's MutableComponent: only the members this mod calls. A translatable one reads as the injected language's text for its key, else as its key and arguments. */
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.UnaryOperator;
import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;
import net.minecraft.util.FormattedCharSequence;

public class MutableComponent implements Component {
    private final String text, key, fallback;
    private final Object[] args;
    private Style style = Style.EMPTY;
    private final List<Component> siblings = new ArrayList<>();

    MutableComponent(String text, String key, Object[] args, String fallback) {
        this.text = text; this.key = key; this.args = args; this.fallback = fallback;
    }

    public MutableComponent append(Component c) { siblings.add(c); return this; }
    public MutableComponent append(String s) { return append(Component.literal(s)); }
    /**
     * Replaces the whole style, whereas Minecraft merges the given style over the current one.
     */
    public MutableComponent withStyle(Style s) { style = s; return this; }
    public MutableComponent withStyle(UnaryOperator<Style> f) { style = f.apply(style); return this; }
    public MutableComponent withStyle(ChatFormatting... formats) { for (ChatFormatting f : formats) style = style.applyFormat(f); return this; }
    public MutableComponent withColor(int rgb) { style = style.withColor(rgb); return this; }

    private String own() {
        if (key == null) return text;
        if (Language.getInstance().has(key)) return translated();
        if (fallback != null) return fallback;
        // For an unknown key with no fallback, Minecraft shows just the key; the bracketed
        // arguments below are this stub's own.
        if (args.length == 0) return key;
        StringBuilder b = new StringBuilder(key).append('[');
        for (int i = 0; i < args.length; i++) {
            if (i > 0) b.append(", ");
            b.append(args[i] instanceof Component c ? c.getString() : String.valueOf(args[i]));
        }
        return b.append(']').toString();
    }

    /** The language's text for the key, each %s (or %n$s) filled with an argument. */
    private String translated() {
        Object[] shown = new Object[args.length];
        for (int i = 0; i < args.length; i++) shown[i] = args[i] instanceof Component c ? c.getString() : String.valueOf(args[i]);
        try {
            return String.format(Language.getInstance().getOrDefault(key), shown);
        } catch (java.util.IllegalFormatException e) {
            return Language.getInstance().getOrDefault(key);
        }
    }

    @Override public String getString() {
        StringBuilder b = new StringBuilder(own());
        for (Component c : siblings) b.append(c.getString());
        return b.toString();
    }
    @Override public Style getStyle() { return style; }
    @Override public List<Component> getSiblings() { return siblings; }
    @Override public MutableComponent copy() {
        MutableComponent c = new MutableComponent(text, key, args.clone(), fallback);
        c.style = style; c.siblings.addAll(siblings);
        return c;
    }
    @Override public FormattedCharSequence getVisualOrderText() {
        FormattedCharSequence seq = FormattedCharSequence.forward(own(), style);
        // Siblings keep only their own style here; in Minecraft they inherit this component's
        // style.
        for (Component c : siblings) seq = FormattedCharSequence.composite(seq, c.getVisualOrderText());
        return seq;
    }

    @Override public boolean equals(Object o) {
        return o instanceof MutableComponent m && Objects.equals(text, m.text) && Objects.equals(key, m.key)
                && Arrays.equals(args, m.args) && Objects.equals(fallback, m.fallback) && style.equals(m.style) && siblings.equals(m.siblings);
    }
    @Override public int hashCode() { return Objects.hash(text, key, Arrays.hashCode(args), style, siblings); }
    /**
     * Minecraft's toString prints a debug form, not the plain text.
     */
    @Override public String toString() { return getString(); }
}
