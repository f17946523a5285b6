/* Plain stand-in for Minecraft's numeric NBT tags (byte, int, long, float, double): only the members this mod calls; the boxed value keeps its kind, and two tags are equal when their numbers are. */
package net.minecraft.nbt;

public record NumericTag(Number value) implements Tag {
    @Override public NumericTag copy() { return this; }

    // A number read back from a saved file comes boxed differently from the one written.
    @Override public boolean equals(Object o) {
        return o instanceof NumericTag t && Double.compare(value.doubleValue(), t.value.doubleValue()) == 0;
    }

    @Override public int hashCode() { return Double.hashCode(value.doubleValue()); }
}
