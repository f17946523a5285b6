/* Plain stand-in for Minecraft's ArmorMaterials: only the members this mod calls. */
package net.minecraft.world.item.equipment;

public class ArmorMaterials {
    public static final ArmorMaterial IRON = new ArmorMaterial(15), GOLD = new ArmorMaterial(7);
}
