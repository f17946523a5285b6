/* Plain stand-in for Minecraft's VillagerProfession: only the members this mod calls. */
package net.minecraft.world.entity.npc.villager;

public class VillagerProfession {
}
