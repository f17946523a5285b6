/* Plain stand-in for Minecraft's StructureSet: only the members this mod calls. */
package net.minecraft.world.level.levelgen.structure;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;

public record StructureSet(List<StructureSelectionEntry> structures, StructurePlacement placement) {
    /** The stand-in reads no inline structure sets from data: decoding reports an error. */
    public static final Codec<StructureSet> DIRECT_CODEC = Codec.STRING.comapFlatMap(
            s -> DataResult.error(() -> "stand-in: no structure sets from data"), s -> "");

    public record StructureSelectionEntry(Holder<Structure> structure) {
    }
}
