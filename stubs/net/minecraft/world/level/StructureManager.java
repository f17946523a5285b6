/* Plain stand-in for Minecraft's StructureManager: only the members this mod calls. It answers from the structure starts the level's chunk generator made around a position: a start holds the position when its box does, and has a piece there when one of its pieces' boxes does. */
package net.minecraft.world.level;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

public class StructureManager {
    private final ServerLevel level;

    public StructureManager(ServerLevel level) { this.level = level; }

    /** The starts whose box holds the position. */
    private List<StructureStart> startsAt(BlockPos pos) {
        return level.getChunkSource().getGenerator().startsNear(level, pos.getX() >> 4, pos.getZ() >> 4).stream()
                .filter(start -> start.getBoundingBox().isInside(pos)).toList();
    }

    /** Each structure whose box holds the position, with the packed chunks its starts there begin in. */
    public Map<Structure, LongSet> getAllStructuresAt(BlockPos pos) {
        Map<Structure, LongSet> out = new LinkedHashMap<>();
        for (StructureStart start : startsAt(pos)) out.computeIfAbsent(start.getStructure(), s -> new LongOpenHashSet()).add(start.getChunkPos().pack());
        return out;
    }
    public StructureStart getStructureWithPieceAt(BlockPos pos, Structure structure) { return getStructureWithPieceAt(pos, h -> h.value() == structure); }
    public StructureStart getStructureWithPieceAt(BlockPos pos, TagKey<Structure> tag) { return getStructureWithPieceAt(pos, h -> h.is(tag)); }
    /** The first start around whose structure passes the test and one of whose pieces holds the position; the invalid start when none does. */
    public StructureStart getStructureWithPieceAt(BlockPos pos, Predicate<Holder<Structure>> test) {
        for (StructureStart start : startsAt(pos))
            if (test.test(level.registryAccess().lookupOrThrow(Registries.STRUCTURE).wrapAsHolder(start.getStructure()))
                    && start.getPieces().stream().anyMatch(piece -> piece.getBoundingBox().isInside(pos))) return start;
        return StructureStart.INVALID_START;
    }
    public boolean hasAnyStructureAt(BlockPos pos) { return !startsAt(pos).isEmpty(); }
}
