/* Plain stand-in for Minecraft's StructureManager: only the members this mod calls. No structures generate here, so no position lies in one. */
package net.minecraft.world.level;

import it.unimi.dsi.fastutil.longs.LongSet;
import java.util.Map;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

public class StructureManager {
    public Map<Structure, LongSet> getAllStructuresAt(BlockPos pos) { return Map.of(); }
    public StructureStart getStructureWithPieceAt(BlockPos pos, Structure structure) { return StructureStart.INVALID_START; }
    public StructureStart getStructureWithPieceAt(BlockPos pos, TagKey<Structure> tag) { return StructureStart.INVALID_START; }
    public StructureStart getStructureWithPieceAt(BlockPos pos, Predicate<Holder<Structure>> test) { return StructureStart.INVALID_START; }
    public boolean hasAnyStructureAt(BlockPos pos) { return false; }
}
