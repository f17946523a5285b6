/* Plain stand-in for Minecraft's StructurePoolElement: only the members this mod calls. */
package net.minecraft.world.level.levelgen.structure.pools;

import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.LiquidSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessorList;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/**
 * Base of jigsaw pool elements: each keeps the projection it was built with, and CODEC picks an
 * element's codec by the type named under element_type; single and legacy return factories that
 * build the element once given its projection.
 */
public abstract class StructurePoolElement {
    /** A pool element read through the element type its "element_type" names. */
    @SuppressWarnings("unchecked")
    public static final Codec<StructurePoolElement> CODEC = BuiltInRegistries.STRUCTURE_POOL_ELEMENT.byNameCodec()
            .dispatch("element_type", StructurePoolElement::getType, t -> (com.mojang.serialization.MapCodec<? extends StructurePoolElement>) t.codec());

    private final StructureTemplatePool.Projection projection;

    protected StructurePoolElement(StructureTemplatePool.Projection projection) {
        this.projection = projection;
    }

    protected static <E extends StructurePoolElement> RecordCodecBuilder<E, StructureTemplatePool.Projection> projectionCodec() {
        return StructureTemplatePool.Projection.CODEC.fieldOf("projection").forGetter(StructurePoolElement::getProjection);
    }

    public static Function<StructureTemplatePool.Projection, SinglePoolElement> single(String id) {
        return single(id, Holder.direct(new StructureProcessorList(List.of())));
    }

    public static Function<StructureTemplatePool.Projection, SinglePoolElement> single(String id,
            Holder<StructureProcessorList> processors) {
        return projection -> new SinglePoolElement(Either.left(Identifier.parse(id)), processors, projection, Optional.empty());
    }

    public static Function<StructureTemplatePool.Projection, LegacySinglePoolElement> legacy(String id,
            Holder<StructureProcessorList> processors) {
        return projection -> new LegacySinglePoolElement(Either.left(Identifier.parse(id)), processors, projection, Optional.empty());
    }

    public StructureTemplatePool.Projection getProjection() {
        return projection;
    }

    public abstract boolean place(StructureTemplateManager manager, WorldGenLevel level, StructureManager structures,
            ChunkGenerator generator, BlockPos pos, BlockPos pivot, Rotation rotation, BoundingBox box, RandomSource random,
            LiquidSettings liquid, boolean keepJigsaws);

    public abstract StructurePoolElementType<?> getType();
}
