/*
 * Plain stand-in for Minecraft's NoiseBasedChunkGenerator: a dimension's generator as its file
 * gives it (a biome source and noise settings), generating a chunk in the game's order and no
 * more: its blocks from the final density (solid: the default block; else the default fluid below
 * sea level; else air), the surface rule down each column, the biomes' carvers; then, once the
 * terrain around it stands, the pieces of the structure starts near it and the biomes' placed
 * features, step by step. Heights and columns that structures ask for before a chunk exists come
 * from the density alone.
 */
package net.minecraft.world.level.levelgen;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryFileCodec;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.carver.ConfiguredWorldCarver;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;
import net.minecraft.world.level.levelgen.synth.ImprovedNoise;
import org.jspecify.annotations.Nullable;

public class NoiseBasedChunkGenerator extends ChunkGenerator {
    /** How far, in chunks, a structure's pieces may reach from the chunk it starts in. */
    private static final int STRUCTURE_REACH = 8;

    public static final class Type {
        public static final MapCodec<NoiseBasedChunkGenerator> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                BiomeSource.CODEC.fieldOf("biome_source").forGetter(ChunkGenerator::getBiomeSource),
                RegistryFileCodec.create(Registries.NOISE_SETTINGS, NoiseGeneratorSettings.CODEC, false).fieldOf("settings")
                        .forGetter(g -> g.settings)
        ).apply(i, NoiseBasedChunkGenerator::new));
    }

    private final Holder<NoiseGeneratorSettings> settings;
    /** The structure starts of the level's chunks, by packed start chunk, made when first needed. */
    private final Map<Long, List<StructureStart>> starts = new HashMap<>();
    private @Nullable List<StructureSet> sets;

    public NoiseBasedChunkGenerator(BiomeSource biomeSource, Holder<NoiseGeneratorSettings> settings) {
        super(biomeSource, null);
        this.settings = settings;
    }

    @Override protected MapCodec<? extends ChunkGenerator> codec() { return Type.CODEC; }
    public Holder<NoiseGeneratorSettings> generatorSettings() { return settings; }
    @Override public int getSeaLevel() { return settings.value().seaLevel(); }
    @Override public int getMinY() { return settings.value().noiseSettings().minY(); }
    @Override public int getGenDepth() { return settings.value().noiseSettings().height(); }

    /** The block the density alone puts at a position: the default block, the default fluid, or air (null). */
    private @Nullable BlockState noiseBlock(RandomState random, int x, int y, int z) {
        NoiseGeneratorSettings s = settings.value();
        // The final density is computed here at each block on its own, where Minecraft
        // interpolates it across noise cells in a noise chunk.
        if (random.router().finalDensity().compute(new DensityFunction.SinglePointContext(x, y, z)) > 0) return s.defaultBlock();
        return y < s.seaLevel() && !s.defaultFluid().isAir() ? s.defaultFluid() : null;
    }

    @Override
    public void generate(ServerLevel level, int chunkX, int chunkZ) {
        RandomState random = level.getChunkSource().randomState();
        NoiseGeneratorSettings s = settings.value();
        int minY = getMinY(), height = getGenDepth();
        SurfaceRules.Context context = new SurfaceRules.Context();
        context.minY = minY;
        context.height = height;
        context.seed = level.getSeed();
        SurfaceRules.SurfaceRule rule = s.surfaceRule().apply(context);
        ImprovedNoise soil = new ImprovedNoise(new LegacyRandomSource(level.getSeed() ^ 0x50115L));
        BlockState[] column = new BlockState[height];
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = chunkX * 16; x < chunkX * 16 + 16; x++)
            for (int z = chunkZ * 16; z < chunkZ * 16 + 16; z++) {
                for (int i = 0; i < height; i++) column[i] = noiseBlock(random, x, minY + i, z);
                // The surface rule runs on the default block, down each run of it from the top.
                context.blockX = x;
                context.blockZ = z;
                // Soil depth here comes from its own noise as 3 + floor(1.5 * (1 + n)), about 3 to
                // 6 (n = 0 gives 3 + floor(1.5) = 4), where Minecraft takes it from its surface
                // noise.
                context.surfaceDepth = 3 + (int) Math.floor(1.5 * (1 + soil.noise(x / 16.0, 0, z / 16.0)));
                int runTop = 0, runBottom = 0;
                for (int i = height - 1; i >= 0; i--) {
                    if (column[i] != s.defaultBlock()) continue;
                    if (i == height - 1 || column[i + 1] == null || !column[i + 1].getFluidState().isEmpty()) {
                        runTop = i;
                        for (runBottom = i; runBottom > 0 && column[runBottom - 1] != null && column[runBottom - 1].getFluidState().isEmpty(); runBottom--);
                        int water = i + 1;
                        while (water < height && column[water] != null && !column[water].getFluidState().isEmpty()) water++;
                        context.waterHeight = water == i + 1 ? Integer.MIN_VALUE : minY + water;
                    }
                    context.blockY = minY + i;
                    context.stoneDepthAbove = runTop - i + 1;
                    context.stoneDepthBelow = i - runBottom + 1;
                    BlockState surface = rule.tryApply();
                    if (surface != null) column[i] = surface;
                }
                for (int i = 0; i < height; i++) if (column[i] != null) level.setBlock(pos.set(x, minY + i, z), column[i], 2);
            }
        carve(level, chunkX, chunkZ);
    }

    /** Runs the carvers of the biome at the middle of each chunk around, into this chunk. */
    private void carve(ServerLevel level, int chunkX, int chunkZ) {
        for (int dx = -ConfiguredWorldCarver.REACH; dx <= ConfiguredWorldCarver.REACH; dx++)
            for (int dz = -ConfiguredWorldCarver.REACH; dz <= ConfiguredWorldCarver.REACH; dz++) {
                ChunkPos from = new ChunkPos(chunkX + dx, chunkZ + dz);
                Holder<Biome> biome = biomeAt(level, from.getMiddleBlockX(), getSeaLevel(), from.getMiddleBlockZ());
                int index = 0;
                for (Holder<ConfiguredWorldCarver<?>> carver : biome.value().carvers()) {
                    // Carver seeds come from mix, not Minecraft's setLargeFeatureSeed, so one
                    // world seed carves different caves here than in the game.
                    WorldgenRandom random = new WorldgenRandom(mix(level.getSeed(), from.x(), from.z(), 7, index++));
                    carver.value().carve(level, from, new ChunkPos(chunkX, chunkZ), random);
                }
            }
    }

    @Override
    public void decorate(ServerLevel level, int chunkX, int chunkZ) {
        ChunkPos chunk = new ChunkPos(chunkX, chunkZ);
        BoundingBox box = new BoundingBox(chunk.getMinBlockX(), getMinY(), chunk.getMinBlockZ(), chunk.getMaxBlockX(),
                getMinY() + getGenDepth() - 1, chunk.getMaxBlockZ());
        // Every structure piece is placed before any feature here, where Minecraft interleaves
        // them, placing each step's structures and then that same step's features.
        for (StructureStart start : startsNear(level, chunkX, chunkZ))
            if (start.getBoundingBox().intersects(box))
                start.placeInChunk(level, level.structureManager(), this, new WorldgenRandom(mix(level.getSeed(), chunkX, chunkZ, 3, 0)), box, chunk);
        // The biomes in the chunk, sampled every 4 blocks, and their features, step by step.
        Set<Biome> biomes = new LinkedHashSet<>();
        for (int y = getMinY(); y < getMinY() + getGenDepth(); y += 4)
            for (int x = 0; x < 16; x += 4) for (int z = 0; z < 16; z += 4) biomes.add(biomeAt(level, chunk.getMinBlockX() + x, y, chunk.getMinBlockZ() + z).value());
        BlockPos origin = new BlockPos(chunk.getMinBlockX(), getMinY(), chunk.getMinBlockZ());
        int steps = biomes.stream().mapToInt(b -> b.features().size()).max().orElse(0);
        for (int step = 0; step < steps; step++) {
            Set<Holder<PlacedFeature>> features = new LinkedHashSet<>();
            for (Biome b : biomes) if (step < b.features().size()) features.addAll(b.features().get(step));
            int index = 0;
            for (Holder<PlacedFeature> feature : features)
                feature.value().placeWithBiomeCheck(level, this, new WorldgenRandom(mix(level.getSeed(), chunkX, chunkZ, step, index++)), origin, feature);
        }
    }

    private Holder<Biome> biomeAt(ServerLevel level, int x, int y, int z) {
        RandomState random = level.getChunkSource().randomState();
        return biomeSource.getNoiseBiome(x >> 2, y >> 2, z >> 2, random == null ? null : random.sampler());
    }

    /** A seed for one use of the world seed at one chunk. */
    private static long mix(long seed, int chunkX, int chunkZ, int use, int index) {
        long h = seed ^ chunkX * 341873128712L ^ chunkZ * 132897987541L ^ (use * 1_000_003L + index) * 0x9E3779B97F4A7C15L;
        h = (h ^ h >>> 33) * 0xFF51AFD7ED558CCDL;
        return h ^ h >>> 33;
    }

    // Structures.

    /** The structure sets whose structures may stand in a biome this generator's biome source gives. */
    private List<StructureSet> sets(ServerLevel level) {
        if (sets == null) {
            Set<Holder<Biome>> possible = biomeSource.possibleBiomes();
            sets = level.registryAccess().lookupOrThrow(Registries.STRUCTURE_SET).stream()
                    .filter(set -> set.structures().stream().anyMatch(e -> e.structure().value().biomes().stream().anyMatch(possible::contains)))
                    .toList();
        }
        return sets;
    }

    @Override
    public List<StructureStart> startsNear(ServerLevel level, int chunkX, int chunkZ) {
        List<StructureStart> out = new ArrayList<>();
        for (int dx = -STRUCTURE_REACH; dx <= STRUCTURE_REACH; dx++)
            for (int dz = -STRUCTURE_REACH; dz <= STRUCTURE_REACH; dz++) out.addAll(startsIn(level, chunkX + dx, chunkZ + dz));
        return out;
    }

    /** The starts in a chunk, one per set whose placement starts a structure there that finds its spot in a fitting biome. */
    private List<StructureStart> startsIn(ServerLevel level, int chunkX, int chunkZ) {
        long key = ChunkPos.pack(chunkX, chunkZ);
        List<StructureStart> found = starts.get(key);
        if (found != null) return found;
        found = new ArrayList<>();
        ChunkGeneratorStructureState state = level.getChunkSource().getGeneratorState();
        for (StructureSet set : sets(level)) {
            StructureStart start = set.placement().isStructureChunk(state, chunkX, chunkZ) ? start(level, set, chunkX, chunkZ) : null;
            if (start != null) found.add(start);
        }
        // Starts are kept in this generator's map by packed chunk, where Minecraft stores them on
        // each chunk as that chunk generates.
        starts.put(key, found);
        return found;
    }

    private @Nullable StructureStart start(ServerLevel level, StructureSet set, int chunkX, int chunkZ) {
        // Entries are tried in list order and the first valid start is kept, where Minecraft draws
        // entries by weight and redraws among the rest when one fails.
        for (StructureSet.StructureSelectionEntry entry : set.structures()) {
            Structure structure = entry.structure().value();
            Structure.GenerationContext context = new Structure.GenerationContext(level.registryAccess(), this,
                    level.getChunkSource().randomState(), level.getStructureManager(),
                    new WorldgenRandom(mix(level.getSeed(), chunkX, chunkZ, 5, set.placement().salt())), new ChunkPos(chunkX, chunkZ), level);
            StructureStart start = structure.generate(context, pos -> structure.biomes().contains(biomeAt(level, pos.getX(), pos.getY(), pos.getZ())));
            if (start.isValid()) return start;
        }
        return null;
    }

    /** The nearest start of one of these structures, by the sets that place them, in rings of chunks out to {@code radius}. */
    @Override
    public @Nullable Pair<BlockPos, Holder<Structure>> findNearestMapStructure(ServerLevel level, HolderSet<Structure> structures,
            BlockPos from, int radius, boolean skipKnown) {
        // skipKnown is never read here, where Minecraft uses it to pass over starts already
        // referenced; concentric-ring placements also get the same ring search here, where
        // Minecraft checks their precomputed ring positions.
        int cx = from.getX() >> 4, cz = from.getZ() >> 4;
        ChunkGeneratorStructureState state = level.getChunkSource().getGeneratorState();
        List<StructureSet> wanted = sets(level).stream()
                .filter(set -> set.structures().stream().anyMatch(e -> structures.contains(e.structure()))).toList();
        if (wanted.isEmpty()) return null;
        for (int r = 0; r <= radius; r++) {
            Pair<BlockPos, Holder<Structure>> best = null;
            for (int dx = -r; dx <= r; dx++)
                for (int dz = -r; dz <= r; dz += Math.abs(dx) == r ? 1 : 2 * r) {
                    for (StructureSet set : wanted) {
                        StructurePlacement placement = set.placement();
                        if (!placement.isStructureChunk(state, cx + dx, cz + dz)) continue;
                        for (StructureStart start : startsIn(level, cx + dx, cz + dz)) {
                            Holder<Structure> holder = set.structures().stream().map(StructureSet.StructureSelectionEntry::structure)
                                    .filter(h -> h.value() == start.getStructure() && structures.contains(h)).findFirst().orElse(null);
                            if (holder == null) continue;
                            BlockPos at = new BlockPos(start.getChunkPos().getMinBlockX(), 0, start.getChunkPos().getMinBlockZ()).offset(placement.locateOffset());
                            if (best == null || at.distSqr(from) < best.getFirst().distSqr(from)) best = Pair.of(at, holder);
                        }
                    }
                    if (r == 0) break;
                }
            if (best != null) return best;
        }
        return null;
    }

    // Heights and columns from the density alone.

    @Override
    public int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState random) {
        boolean floor = type == Heightmap.Types.OCEAN_FLOOR || type == Heightmap.Types.OCEAN_FLOOR_WG;
        for (int y = getMinY() + getGenDepth() - 1; y >= getMinY(); y--) {
            BlockState s = noiseBlock(random, x, y, z);
            if (s != null && !(floor && !s.getFluidState().isEmpty())) return y + 1;
        }
        return getMinY();
    }

    @Override
    public NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor level, RandomState random) {
        BlockState[] column = new BlockState[getGenDepth()];
        for (int i = 0; i < column.length; i++) {
            BlockState s = noiseBlock(random, x, getMinY() + i, z);
            column[i] = s == null ? Blocks.AIR.defaultBlockState() : s;
        }
        return new NoiseColumn(getMinY(), column);
    }
}
