/* Plain stand-in for Minecraft's ToolMaterial: only the members this mod calls; it keeps its durability and attack damage bonus. */
package net.minecraft.world.item;

public record ToolMaterial(int durability, float attackDamageBonus) {
    public static final ToolMaterial IRON = new ToolMaterial(250, 2), DIAMOND = new ToolMaterial(1561, 3);
}
