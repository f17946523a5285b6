/* Plain stand-in for Minecraft's SinglePoolElement: only the members this mod calls; it places its template. */
package net.minecraft.world.level.levelgen.structure.pools;

import com.mojang.datafixers.util.Either;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Vec3i;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.LiquidSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessorList;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessorType;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public class SinglePoolElement extends StructurePoolElement {
    public static final MapCodec<SinglePoolElement> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            templateCodec(), processorsCodec(), projectionCodec(), overrideLiquidSettingsCodec()
    ).apply(i, SinglePoolElement::new));

    protected final Either<Identifier, StructureTemplate> template;
    protected final Holder<StructureProcessorList> processors;
    protected final Optional<LiquidSettings> overrideLiquidSettings;

    protected SinglePoolElement(Either<Identifier, StructureTemplate> template, Holder<StructureProcessorList> processors,
            StructureTemplatePool.Projection projection, Optional<LiquidSettings> overrideLiquidSettings) {
        super(projection);
        this.template = template;
        this.processors = processors;
        this.overrideLiquidSettings = overrideLiquidSettings;
    }

    /** Templates are named by id; an inline template has no id to write. */
    protected static <E extends SinglePoolElement> RecordCodecBuilder<E, Either<Identifier, StructureTemplate>> templateCodec() {
        return Identifier.CODEC.<Either<Identifier, StructureTemplate>>xmap(Either::left, e -> e.map(id -> id, t -> {
            // Encoding an inline template throws in this stub, whereas Minecraft's codec returns
            // an error result.
            throw new UnsupportedOperationException("stand-in: an inline template has no id");
        })).fieldOf("location").forGetter(e -> e.template);
    }

    protected static <E extends SinglePoolElement> RecordCodecBuilder<E, Holder<StructureProcessorList>> processorsCodec() {
        return StructureProcessorType.LIST_CODEC.fieldOf("processors").forGetter(e -> e.processors);
    }

    protected static <E extends SinglePoolElement> RecordCodecBuilder<E, Optional<LiquidSettings>> overrideLiquidSettingsCodec() {
        return LiquidSettings.CODEC.optionalFieldOf("override_liquid_settings").forGetter(e -> e.overrideLiquidSettings);
    }

    private StructureTemplate template(StructureTemplateManager manager) {
        return template.map(manager::getOrCreate, t -> t);
    }

    public Identifier getTemplateLocation() {
        return template.map(id -> id, t -> {
            throw new IllegalStateException("stand-in: an inline template has no id");
        });
    }

    public Vec3i getSize(StructureTemplateManager manager, Rotation rotation) {
        return template(manager).getSize(rotation);
    }

    public BoundingBox getBoundingBox(StructureTemplateManager manager, BlockPos pos, Rotation rotation) {
        return template(manager).getBoundingBox(new StructurePlaceSettings().setRotation(rotation), pos);
    }

    /**
     * This stub uses only rotation, box and the processor list; liquid, keepJigsaws and
     * overrideLiquidSettings have no effect. Minecraft also applies the override or the given
     * liquid settings and skips structure blocks. Unless keepJigsaws is set, it also turns jigsaw
     * blocks into their final blocks.
     */
    protected StructurePlaceSettings getSettings(Rotation rotation, BoundingBox box, LiquidSettings liquid, boolean keepJigsaws) {
        StructurePlaceSettings settings = new StructurePlaceSettings().setRotation(rotation).setBoundingBox(box);
        processors.value().list().forEach(settings::addProcessor);
        return settings;
    }

    @Override
    public boolean place(StructureTemplateManager manager, WorldGenLevel level, StructureManager structures,
            ChunkGenerator generator, BlockPos pos, BlockPos pivot, Rotation rotation, BoundingBox box, RandomSource random,
            LiquidSettings liquid, boolean keepJigsaws) {
        return template(manager).placeInWorld(level, pos, pivot, getSettings(rotation, box, liquid, keepJigsaws), random, 18);
    }

    @Override
    public StructurePoolElementType<?> getType() {
        return StructurePoolElementType.SINGLE;
    }
}
