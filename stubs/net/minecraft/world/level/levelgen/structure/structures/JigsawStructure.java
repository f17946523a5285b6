/* Plain stand-in for Minecraft's JigsawStructure: only the members this mod calls; it lays out the start pool's element alone (no jigsaw connections are followed), turned at random, centred on the chunk, at its start height above the heightmap it is projected to. */
package net.minecraft.world.level.levelgen.structure.structures;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryFileCodec;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.VerticalAnchor;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pools.SinglePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;
import net.minecraft.world.level.levelgen.structure.templatesystem.LiquidSettings;

public final class JigsawStructure extends Structure {
    public static final LiquidSettings DEFAULT_LIQUID_SETTINGS = LiquidSettings.APPLY_WATERLOGGING;

    public static final class Type {
        /**
         * start_height is read as one vertical anchor here, where Minecraft reads a height
         * provider, so a ranged start height does not decode.
         */
        static final MapCodec<JigsawStructure> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                settingsCodec(i),
                RegistryFileCodec.create(Registries.TEMPLATE_POOL, StructureTemplatePool.DIRECT_CODEC, false).fieldOf("start_pool").forGetter(s -> s.startPool),
                VerticalAnchor.CODEC.fieldOf("start_height").forGetter(s -> s.startHeight),
                Codec.STRING.optionalFieldOf("project_start_to_heightmap").forGetter(s -> s.projectTo.map(Heightmap.Types::name))
        ).apply(i, (settings, pool, height, project) -> new JigsawStructure(settings, pool, height, project.map(Heightmap.Types::valueOf))));
        public static final StructureType<JigsawStructure> TYPE = () -> CODEC;
    }

    private final Holder<StructureTemplatePool> startPool;
    private final VerticalAnchor startHeight;
    private final Optional<Heightmap.Types> projectTo;

    JigsawStructure(StructureSettings settings, Holder<StructureTemplatePool> startPool, VerticalAnchor startHeight,
            Optional<Heightmap.Types> projectTo) {
        super(settings);
        this.startPool = startPool;
        this.startHeight = startHeight;
        this.projectTo = projectTo;
    }

    @Override
    public Optional<GenerationStub> findGenerationPoint(GenerationContext context) {
        StructurePoolElement element = startPool.value().getRandomTemplate(context.random());
        // Only a single element, or a subclass of it, starts a structure here; Minecraft lays out
        // other element kinds too and gives up only on the empty element.
        if (!(element instanceof SinglePoolElement single)) return Optional.empty();
        Rotation rotation = Rotation.getRandom(context.random());
        Vec3i size = single.getSize(context.structureTemplateManager(), rotation);
        int x = context.chunkPos().getMiddleBlockX(), z = context.chunkPos().getMiddleBlockZ();
        int y = startHeight.resolveY(context.heightAccessor().getMinY(), context.heightAccessor().getMaxY() - context.heightAccessor().getMinY() + 1)
                + projectTo.map(t -> context.chunkGenerator().getFirstOccupiedHeight(x, z, t, context.heightAccessor(), context.randomState()) + 1).orElse(0);
        BlockPos corner = new BlockPos(x - size.getX() / 2, y, z - size.getZ() / 2);
        BoundingBox turned = single.getBoundingBox(context.structureTemplateManager(), BlockPos.ZERO, rotation);
        BlockPos origin = corner.offset(-turned.minX(), 0, -turned.minZ());
        PoolElementStructurePiece piece = new PoolElementStructurePiece(context.structureTemplateManager(), element, origin, 0, rotation,
                single.getBoundingBox(context.structureTemplateManager(), origin, rotation), DEFAULT_LIQUID_SETTINGS);
        return Optional.of(new GenerationStub(corner, builder -> builder.addPiece(piece)));
    }

    @Override
    public StructureType<?> type() {
        return Type.TYPE;
    }
}
