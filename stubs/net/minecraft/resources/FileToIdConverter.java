/* Plain stand-in for Minecraft's FileToIdConverter: only the members this mod calls. */
package net.minecraft.resources;

public record FileToIdConverter(String prefix, String extension) {
    public static FileToIdConverter json(String dir) { return new FileToIdConverter(dir, ".json"); }
}
