/* Plain stand-in for Minecraft's StatType: only the members this mod calls. */
package net.minecraft.stats;

public class StatType<T> {
    public Stat<T> get(T value) { return new Stat<>(this, value); }
}
