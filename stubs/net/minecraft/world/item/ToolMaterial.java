/* Plain stand-in for Minecraft's ToolMaterial: only the members this mod calls; it keeps its durability. */
package net.minecraft.world.item;

public record ToolMaterial(int durability) {
    public static final ToolMaterial IRON = new ToolMaterial(250);
}
