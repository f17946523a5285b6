/* Plain stand-in for Minecraft's VillagerData: only the members this mod calls. */
package net.minecraft.world.entity.npc.villager;

import net.minecraft.core.Holder;

public record VillagerData(Holder<VillagerProfession> profession, int level) {
}
