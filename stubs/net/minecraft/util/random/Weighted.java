/* Plain stand-in for Minecraft's Weighted: only the members this mod calls. */
package net.minecraft.util.random;

public record Weighted<T>(T value, int weight) {
}
