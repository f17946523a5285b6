/* Plain stand-in for Minecraft's Villager: only the members this mod calls; it keeps its villager data. */
package net.minecraft.world.entity.npc.villager;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

public class Villager extends PathfinderMob {
    private final VillagerData villagerData = new VillagerData(Holder.direct(new VillagerProfession()), 1);

    public Villager(EntityType<? extends Villager> type, Level level) { super(type, level); }

    public VillagerData getVillagerData() { return villagerData; }
}
