/* Plain stand-in for Minecraft's StructurePlaceSettings: only the members this mod calls; the turn, its pivot, the box writes are kept inside, the processors each block goes through and whether entities are left out. */
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import org.jspecify.annotations.Nullable;

public class StructurePlaceSettings {
    private Rotation rotation = Rotation.NONE;
    private BlockPos rotationPivot = BlockPos.ZERO;
    private @Nullable BoundingBox boundingBox;
    private final List<StructureProcessor> processors = new ArrayList<>();
    private boolean ignoreEntities;

    public StructurePlaceSettings setRotation(Rotation rotation) {
        this.rotation = rotation;
        return this;
    }

    public Rotation getRotation() {
        return rotation;
    }

    public StructurePlaceSettings setRotationPivot(BlockPos rotationPivot) {
        this.rotationPivot = rotationPivot;
        return this;
    }

    public BlockPos getRotationPivot() {
        return rotationPivot;
    }

    public StructurePlaceSettings setBoundingBox(BoundingBox box) {
        this.boundingBox = box;
        return this;
    }

    public @Nullable BoundingBox getBoundingBox() {
        return boundingBox;
    }

    public StructurePlaceSettings setRandom(RandomSource random) {
        // The random source is dropped here, unlike Minecraft, which keeps it for palette choice
        // and for processors such as block rot.
        return this;
    }

    public StructurePlaceSettings setIgnoreEntities(boolean ignoreEntities) {
        this.ignoreEntities = ignoreEntities;
        return this;
    }

    public boolean isIgnoreEntities() {
        return ignoreEntities;
    }

    public StructurePlaceSettings addProcessor(StructureProcessor processor) {
        processors.add(processor);
        return this;
    }

    public List<StructureProcessor> getProcessors() {
        return processors;
    }
}
