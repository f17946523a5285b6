/* Plain stand-in for Minecraft's ProfilerFiller: only the members this mod calls (none: it is only handed in). */
package net.minecraft.util.profiling;

public interface ProfilerFiller {
}
