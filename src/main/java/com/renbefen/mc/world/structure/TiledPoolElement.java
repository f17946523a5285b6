/*
 * Places very wide templates as a jigsaw element by cutting them into 32×32 columns. On first
 * placement, the whole template is saved to NBT and its blocks and entities are sorted by x and z
 * into per-tile lists. Each tile is then reloaded as its own template and cached per template
 * object. place() asks TileRange for the tile index bounds that the piece's box reaches. It places
 * only those tiles, all with the same position, pivot and settings, so each block lands where it
 * would in the whole template.
 */
package com.renbefen.mc.world.structure;

import com.mojang.datafixers.util.Either;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.renbefen.mc.registry.ModStructures;

import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.pools.SinglePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElementType;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;
import net.minecraft.world.level.levelgen.structure.templatesystem.LiquidSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessorList;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/**
 * A jigsaw pool element for templates wider than {@link #WIDE}.
 *
 * The whole template is split once, through its own {@code save}/{@code load}
 * round-trip, into templates of {@link #TILE}-block tiles holding only their own
 * blocks and entities. Placement then places only the tiles the piece's bounding
 * box reaches.
 */
public final class TiledPoolElement extends SinglePoolElement {
    /**
     * Reuses SinglePoolElement's field codecs, so the element serializes with the same fields as a
     * vanilla single element.
     */
    public static final MapCodec<TiledPoolElement> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            templateCodec(), processorsCodec(), projectionCodec(), overrideLiquidSettingsCodec()
    ).apply(i, TiledPoolElement::new));

    /** Tile edge in blocks. */
    static final int TILE = 32;

    /** Footprint edge beyond which an entry is wide enough to serve tiled. */
    static final int WIDE = TILE + TILE / 2;

    /** Tiled splits of whole templates, keyed by the template object itself. */
    private static final Map<StructureTemplate, StructureTemplate[][]> TILES =
            new WeakHashMap<>();

    private TiledPoolElement(Either<Identifier, StructureTemplate> template, Holder<StructureProcessorList> processors,
                             StructureTemplatePool.Projection projection, Optional<LiquidSettings> liquid) {
        super(template, processors, projection, liquid);
    }

    static TiledPoolElement of(Identifier template, Holder<StructureProcessorList> processors,
                               StructureTemplatePool.Projection projection) {
        return new TiledPoolElement(Either.left(template), processors, projection, Optional.empty());
    }

    @Override
    public boolean place(StructureTemplateManager manager, WorldGenLevel level, StructureManager structures,
                         ChunkGenerator generator, BlockPos pos, BlockPos pivot, Rotation rotation,
                         BoundingBox box, RandomSource random, LiquidSettings liquid, boolean keepJigsaws) {
        // The template is either an id resolved through the manager or a template held directly.
        StructureTemplate whole = template.map(manager::getOrCreate, t -> t);
        StructureTemplate[][] tiles = tiles(whole, level);
        StructurePlaceSettings settings = getSettings(rotation, box, liquid, keepJigsaws);
        // Only the tiles the piece's box can reach.
        int[] r = TileRange.of(box, pos, settings.getRotationPivot(), rotation);
        boolean placed = false;
        for (int tx = Math.max(0, r[0]); tx <= Math.min(tiles.length - 1, r[1]); tx++) {
            for (int tz = Math.max(0, r[2]); tz <= Math.min(tiles[tx].length - 1, r[3]); tz++) {
                if (tiles[tx][tz] != null) {
                    // flag 18 = UPDATE_CLIENTS | UPDATE_KNOWN_SHAPE
                    placed |= tiles[tx][tz].placeInWorld(level, pos, pivot, settings, random, 18);
                }
            }
        }
        // The split always has at least one row, so this always returns true.
        return placed || tiles.length > 0;
    }

    /** Split {@code whole}'s blocks and entities into per-tile templates, once per template. */
    private static StructureTemplate[][] tiles(StructureTemplate whole, WorldGenLevel level) {
        // The lookup and the store lock separately and the split runs unlocked. Two threads can
        // both build the same split; the later put wins, and both results hold the same tiles.
        synchronized (TILES) {
            StructureTemplate[][] cached = TILES.get(whole);
            if (cached != null) return cached;
        }
        StructureTemplate[][] out;
        {
            CompoundTag saved = whole.save(new CompoundTag());
            Vec3i size = whole.getSize();
            // Ceiling division. Example: an x size of 70 gives 3 tiles, covering 0–31, 32–63 and
            // 64–95. The minimum of 1 covers a zero size.
            int nx = Math.max(1, (size.getX() + TILE - 1) / TILE);
            int nz = Math.max(1, (size.getZ() + TILE - 1) / TILE);
            ListTag[][] blocks = new ListTag[nx][nz];
            ListTag[][] entities = new ListTag[nx][nz];
            for (int x = 0; x < nx; x++) for (int z = 0; z < nz; z++) {
                blocks[x][z] = new ListTag();
                entities[x][z] = new ListTag();
            }
            // Block pos and entity blockPos are both [x,y,z] ints in the tag.
            for (Tag t : saved.getListOrEmpty("blocks")) {
                CompoundTag b = (CompoundTag) t;
                ListTag p = b.getListOrEmpty("pos");
                // A missing coordinate reads as 0, and clamping keeps stray positions in the edge
                // tiles. Example: x 45 goes to tile 1.
                blocks[Math.clamp(p.getIntOr(0, 0) / TILE, 0, nx - 1)]
                        [Math.clamp(p.getIntOr(2, 0) / TILE, 0, nz - 1)].add(b);
            }
            for (Tag t : saved.getListOrEmpty("entities")) {
                CompoundTag e = (CompoundTag) t;
                ListTag p = e.getListOrEmpty("blockPos");
                entities[Math.clamp(p.getIntOr(0, 0) / TILE, 0, nx - 1)]
                        [Math.clamp(p.getIntOr(2, 0) / TILE, 0, nz - 1)].add(e);
            }
            Registry<Block> blockLookup = level.registryAccess().lookupOrThrow(Registries.BLOCK);
            out = new StructureTemplate[nx][nz];
            for (int x = 0; x < nx; x++) for (int z = 0; z < nz; z++) {
                // Tiles with no blocks and no entities stay null, and place() skips them.
                if (blocks[x][z].isEmpty() && entities[x][z].isEmpty()) continue;
                CompoundTag tile = new CompoundTag();
                // Every tile copies the whole size and palettes, so the palette indices in its
                // block entries still resolve and rotation uses the same size as the whole
                // template.
                for (String key : new String[]{"size", "palette", "palettes", "DataVersion"}) {
                    Tag v = saved.get(key);
                    if (v != null) tile.put(key, v);
                }
                tile.put("blocks", blocks[x][z]);
                tile.put("entities", entities[x][z]);
                StructureTemplate t = new StructureTemplate();
                // Loading needs the block registry to rebuild the palette states.
                t.load(blockLookup, tile);
                out[x][z] = t;
            }
        }
        synchronized (TILES) { TILES.put(whole, out); }
        return out;
    }

    @Override
    public StructurePoolElementType<?> getType() {
        return ModStructures.TILED.get();
    }

    @Override
    public String toString() {
        return "Tiled[" + template + "]";
    }
}
