/* Plain stand-in for Minecraft's numeric NBT tags (byte, int, long, float, double): only the members this mod calls; the boxed value keeps its kind. */
package net.minecraft.nbt;

public record NumericTag(Number value) implements Tag {
    @Override public NumericTag copy() { return this; }
}
