/*
 * Supplies terrain adjustment under a template's occupied area as a set of pieces that place no
 * blocks. columns reads a template's saved block list once per id and caches the lowest non-air y
 * of each local column; Footprint reads the same table. under maps the occupied columns through
 * the piece's rotation onto an 8-block grid. It then turns each horizontal run of occupied cells
 * into one piece whose beardifier box is that run, clamped to the piece box, with the piece's full
 * height and its ground level delta.
 */
package com.renbefen.mc.world.structure;

import com.renbefen.mc.registry.ModStructures;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.TerrainAdjustment;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.neoforged.neoforge.common.world.PieceBeardifierModifier;

/**
 * An empty piece that only carries a beardifier box, so terrain is adjusted under
 * the cells a template actually occupies rather than under its whole bounding box.
 */
public final class FootprintBeard extends StructurePiece implements PieceBeardifierModifier {
    /** Side length of the grid cells the beard strips are cut on. */
    static final int CELL = 8;

    /**
     * Handed to the beardifier unchanged and saved by its serialized name.
     */
    private final TerrainAdjustment adjustment;
    private final int groundLevelDelta;

    FootprintBeard(BoundingBox box, TerrainAdjustment adjustment, int groundLevelDelta) {
        super(ModStructures.FOOTPRINT_BEARD.get(), 0, box);
        this.adjustment = adjustment;
        this.groundLevelDelta = groundLevelDelta;
    }

    /**
     * Rebuilds a saved piece; an absent or unrecognised adjustment name falls back to BEARD_THIN,
     * and a missing delta to 0.
     */
    public FootprintBeard(StructurePieceSerializationContext context, CompoundTag tag) {
        super(ModStructures.FOOTPRINT_BEARD.get(), tag);
        String name = tag.getStringOr("adjustment", "beard_thin");
        TerrainAdjustment found = TerrainAdjustment.BEARD_THIN;
        for (TerrainAdjustment t : TerrainAdjustment.values()) if (t.getSerializedName().equals(name)) found = t;
        adjustment = found;
        groundLevelDelta = tag.getIntOr("ground_level_delta", 0);
    }

    @Override
    protected void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag) {
        // These keys must match the ones the loading constructor reads.
        tag.putString("adjustment", adjustment.getSerializedName());
        tag.putInt("ground_level_delta", groundLevelDelta);
    }

    /**
     * Nothing is placed; the piece exists only for the three beardifier getters below.
     */
    @Override
    public void postProcess(WorldGenLevel level, StructureManager structures, ChunkGenerator generator,
                            RandomSource random, BoundingBox chunk, ChunkPos chunkPos, BlockPos reference) {
    }

    @Override public BoundingBox getBeardifierBox() { return boundingBox; }
    @Override public TerrainAdjustment getTerrainAdjustment() { return adjustment; }
    @Override public int getGroundLevelDelta() { return groundLevelDelta; }

    /**
     * Per template: the lowest template-local y of a non-air block in each column
     * (x,z), or -1 where the column is empty. Built from the template's own save data.
     */
    private static final Map<Identifier, int[][]> COLUMNS = new ConcurrentHashMap<>();
    /** The template instance each cached table in COLUMNS was built from. */
    private static final Map<Identifier, StructureTemplate> SOURCES = new ConcurrentHashMap<>();

    /**
     * computeIfAbsent builds each table once per id and template instance; the entry is rebuilt when
     * the manager returns a different template for the id. Callers get a shared array, which they
     * must not modify.
     */
    static int[][] columns(StructureTemplateManager manager, Identifier id) {
        StructureTemplate current = manager.getOrCreate(id);
        if (SOURCES.put(id, current) != current) COLUMNS.remove(id);
        return COLUMNS.computeIfAbsent(id, k -> {
            StructureTemplate t = current;
            Vec3i size = t.getSize();
            // At least 1x1, so callers can read cols[0].length even for an empty template.
            int[][] out = new int[Math.max(1, size.getX())][Math.max(1, size.getZ())];
            for (int[] row : out) Arrays.fill(row, -1);

            CompoundTag saved = t.save(new CompoundTag());
            ListTag palette = saved.getListOrEmpty("palette");
            // A template saved with several palettes keeps them under palettes; only the first is
            // used.
            if (palette.isEmpty()) palette = saved.getListOrEmpty("palettes").getListOrEmpty(0);
            boolean[] air = new boolean[palette.size()];
            for (int i = 0; i < palette.size(); i++) {
                String name = palette.getCompoundOrEmpty(i).getStringOr("Name", "");
                air[i] = name.equals("minecraft:air") || name.equals("minecraft:cave_air") || name.equals("minecraft:void_air");
            }
            ListTag blocks = saved.getListOrEmpty("blocks");
            for (int i = 0; i < blocks.size(); i++) {
                CompoundTag b = blocks.getCompoundOrEmpty(i);
                int state = b.getIntOr("state", 0);
                // A state index outside the palette is treated as non-air.
                if (state >= 0 && state < air.length && air[state]) continue;
                ListTag pos = b.getListOrEmpty("pos");
                int x = pos.getIntOr(0, 0), y = pos.getIntOr(1, 0), z = pos.getIntOr(2, 0);
                // Positions outside the template's size are ignored.
                if (x < 0 || z < 0 || x >= out.length || z >= out[0].length) continue;
                // Keeps the smallest y seen; the -1 marker is replaced by the first block found.
                if (out[x][z] < 0 || y < out[x][z]) out[x][z] = y;
            }
            return out;
        });
    }

    /**
     * Marks the 8-block cells the piece's template occupies and returns one beard per
     * run of adjacent occupied cells along x, clamped to the piece's box.
     */
    static List<FootprintBeard> under(StructureTemplateManager manager, Identifier template, PoolElementStructurePiece piece, TerrainAdjustment adjustment) {
        int[][] cols = columns(manager, template);
        BoundingBox box = piece.getBoundingBox();
        BlockPos origin = piece.getPosition();
        // floorDiv puts negative coordinates into the correct cell. Example: box x -5..12 gives
        // cells -1..1, so baseX is -1 and cellsX is 3.
        int cellsX = Math.floorDiv(box.maxX(), CELL) - Math.floorDiv(box.minX(), CELL) + 1;
        int cellsZ = Math.floorDiv(box.maxZ(), CELL) - Math.floorDiv(box.minZ(), CELL) + 1;
        int baseX = Math.floorDiv(box.minX(), CELL), baseZ = Math.floorDiv(box.minZ(), CELL);
        boolean[][] used = new boolean[cellsX][cellsZ];
        BlockPos.MutableBlockPos local = new BlockPos.MutableBlockPos();
        for (int x = 0; x < cols.length; x++) for (int z = 0; z < cols[0].length; z++) {
            if (cols[x][z] < 0) continue;
            BlockPos w = StructureTemplate.transform(local.set(x, 0, z), Mirror.NONE, piece.getRotation(), BlockPos.ZERO).offset(origin);
            // Cell index relative to the box's first cell; a column mapping outside the box is
            // dropped.
            int cx = Math.floorDiv(w.getX(), CELL) - baseX, cz = Math.floorDiv(w.getZ(), CELL) - baseZ;
            if (cx >= 0 && cz >= 0 && cx < cellsX && cz < cellsZ) used[cx][cz] = true;
        }
        List<FootprintBeard> out = new ArrayList<>();
        // Each z row is scanned on its own, so a rectangular footprint yields one strip per
        // 8-block row rather than one box.
        for (int cz = 0; cz < cellsZ; cz++) for (int cx = 0; cx < cellsX; cx++) {
            if (!used[cx][cz]) continue;
            int end = cx;
            while (end + 1 < cellsX && used[end + 1][cz]) end++;
            // Example: with baseX -1 and a run over cells 0..1, the strip spans x -8..7, which the
            // clamp to the box's minX -5 turns into -5..7. Y always covers the whole piece box.
            out.add(new FootprintBeard(new BoundingBox(
                Math.max(box.minX(), (baseX + cx) * CELL), box.minY(),
                Math.max(box.minZ(), (baseZ + cz) * CELL),
                Math.min(box.maxX(), (baseX + end + 1) * CELL - 1), box.maxY(),
                Math.min(box.maxZ(), (baseZ + cz + 1) * CELL - 1)),
                adjustment, piece.getGroundLevelDelta()));
            // Jumps to the run's last cell; the loop increment then lands on a cell that is either
            // unused or past the end.
            cx = end;
        }
        return out;
    }
}
