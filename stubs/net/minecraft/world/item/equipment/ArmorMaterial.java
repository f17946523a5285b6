/* Plain stand-in for Minecraft's ArmorMaterial: only the members this mod calls; it keeps its durability factor. */
package net.minecraft.world.item.equipment;

public record ArmorMaterial(int durability) {
}
