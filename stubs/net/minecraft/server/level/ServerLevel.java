/* Plain stand-in for Minecraft's ServerLevel: only the members this mod calls. It keeps its server, saved data, maps, forced and generated chunks besides what a Level keeps; a chunk is generated the first time it is read, written or asked for. */
package net.minecraft.server.level;

import com.mojang.datafixers.util.Pair;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelData;
import org.jspecify.annotations.Nullable;

public class ServerLevel extends Level implements WorldGenLevel {
    private final MinecraftServer server;
    private final long seed;
    private final ServerChunkCache chunkSource;
    private final StructureManager structureManager = new StructureManager(this);
    private final DimensionDataStorage dataStorage = new DimensionDataStorage();
    private final Map<MapId, MapItemSavedData> maps = new HashMap<>();
    private final Set<ChunkPos> forced = new HashSet<>();
    /** How far each chunk is generated, by its packed position: 1 its terrain, 2 also its structures and features. */
    private final Map<Long, Integer> generated = new HashMap<>();
    /** Above 0 while a chunk generates: what it reads or writes elsewhere needs only that chunk's terrain. */
    private int generating;
    private int nextMapId;
    private final LevelData.RespawnData respawnData;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, long seed, ChunkGenerator generator, @Nullable RandomState randomState) {
        super(dimension, false);
        this.server = server;
        this.seed = seed;
        this.chunkSource = new ServerChunkCache(generator, randomState, seed);
        this.respawnData = new LevelData.RespawnData(dimension, BlockPos.ZERO);
    }
    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) { this(server, dimension, 0L, new ChunkGenerator(), null); }

    @Override public MinecraftServer getServer() { return server; }
    @Override public RegistryAccess registryAccess() { return server.registryAccess(); }
    @Override public ServerLevel getLevel() { return this; }
    @Override public long getSeed() { return seed; }
    public ServerChunkCache getChunkSource() { return chunkSource; }
    @Override public int getSeaLevel() { return chunkSource.getGenerator().getSeaLevel(); }
    @Override public int getMinY() { return chunkSource.getGenerator().getMinY(); }
    @Override public int getMaxY() { return getMinY() + chunkSource.getGenerator().getGenDepth() - 1; }
    @Override public LevelChunk getChunk(int x, int z) {
        load(x, z);
        return super.getChunk(x, z);
    }
    @Override protected void load(int x, int z) { generate(x, z, generating == 0); }
    /** How many chunks have been generated this far (their terrain at least). */
    public int generatedChunks() { return generated.size(); }

    /**
     * Generates a chunk by the level's generator as far as asked: its terrain; for a full chunk
     * also its structures and features. What those read or write in another chunk generates that
     * chunk's terrain first.
     */
    private void generate(int x, int z, boolean full) {
        long key = ChunkPos.pack(x, z);
        int done = generated.getOrDefault(key, 0);
        if (done >= (full ? 2 : 1)) return;
        ChunkGenerator generator = chunkSource.getGenerator();
        generating++;
        try {
            generated.put(key, full ? 2 : 1);
            if (done == 0) generator.generate(this, x, z);
            if (full) generator.decorate(this, x, z);
        } finally {
            generating--;
        }
    }
    /** The biome the level's generator gives the position. */
    @Override public Holder<Biome> getBiome(BlockPos pos) { return getUncachedNoiseBiome(pos.getX() >> 2, pos.getY() >> 2, pos.getZ() >> 2); }
    @Override public Holder<Biome> getUncachedNoiseBiome(int x, int y, int z) {
        return chunkSource.getGenerator().getBiomeSource().getNoiseBiome(x, y, z, chunkSource.randomState() == null ? null : chunkSource.randomState().sampler());
    }
    public StructureTemplateManager getStructureManager() { return server.getStructureManager(); }
    public StructureManager structureManager() { return structureManager; }
    public DimensionDataStorage getDataStorage() { return dataStorage; }
    public LevelData.RespawnData getRespawnData() { return respawnData; }

    @Override public List<ServerPlayer> players() {
        List<ServerPlayer> out = new ArrayList<>();
        for (Entity e : entities()) if (e instanceof ServerPlayer p) out.add(p);
        return out;
    }
    /** Every entity of the level that the test casts and that passes. */
    public <T extends Entity> List<? extends T> getEntities(EntityTypeTest<Entity, T> test, Predicate<? super T> pass) {
        List<T> out = new ArrayList<>();
        for (Entity e : entities()) {
            T t = test.tryCast(e);
            if (t != null && pass.test(t)) out.add(t);
        }
        return out;
    }
    public boolean isPositionEntityTicking(BlockPos pos) { return true; }
    /** The nearest position, in rings of {@code horizontalStep} out to {@code radius}, at any height a {@code verticalStep} apart, whose biome passes. */
    public @Nullable Pair<BlockPos, Holder<Biome>> findClosestBiome3d(Predicate<Holder<Biome>> test, BlockPos from, int radius, int horizontalStep, int verticalStep) {
        for (int r = 0; r <= radius; r += horizontalStep)
            for (int dx = -r; dx <= r; dx += horizontalStep)
                for (int dz = -r; dz <= r; dz += Math.abs(dx) == r ? horizontalStep : 2 * r)
                    for (int y = getMinY(); y <= getMaxY(); y += verticalStep) {
                        BlockPos at = new BlockPos(from.getX() + dx, y, from.getZ() + dz);
                        Holder<Biome> biome = getBiome(at);
                        if (test.test(biome)) return Pair.of(at, biome);
                    }
        return null;
    }

    public MapId getFreeMapId() { return new MapId(nextMapId++); }
    public void setMapData(MapId id, MapItemSavedData data) { maps.put(id, data); }
    public @Nullable MapItemSavedData getMapData(MapId id) { return maps.get(id); }

    public boolean setChunkForced(int x, int z, boolean forced) {
        ChunkPos at = new ChunkPos(x, z);
        return forced ? this.forced.add(at) : this.forced.remove(at);
    }

    // Particles go to the clients, and there are none here.
    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count, double dx, double dy, double dz, double speed) { return 0; }
    public <T extends ParticleOptions> int sendParticles(T particle, boolean overrideLimiter, boolean alwaysShow, double x, double y, double z, int count, double dx, double dy, double dz, double speed) { return 0; }
    public <T extends ParticleOptions> boolean sendParticles(ServerPlayer player, T particle, boolean overrideLimiter, boolean alwaysShow, double x, double y, double z, int count, double dx, double dy, double dz, double speed) { return false; }

    /** One server tick: the clock moves on and the block entities with a ticker run. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void tick(BooleanSupplier hasTime) {
        gameTime++;
        for (BlockEntity be : new ArrayList<>(blockEntities.values()))
            if (be.getBlockState().getBlock() instanceof EntityBlock eb) {
                BlockEntityTicker t = eb.getTicker(this, be.getBlockState(), be.getType());
                if (t != null) t.tick(this, be.getBlockPos(), be.getBlockState(), be);
            }
    }
}
