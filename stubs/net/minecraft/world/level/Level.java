/* Plain stand-in for Minecraft's Level: only the members this mod calls. It keeps its blocks (per chunk, in sections of 16 high), block entities, entities, dimension, clock and weather. */
package net.minecraft.world.level;

import com.mojang.serialization.Codec;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.jspecify.annotations.Nullable;

public class Level implements LevelAccessor {
    public static final Codec<ResourceKey<Level>> RESOURCE_KEY_CODEC = ResourceKey.codec(Registries.DIMENSION);
    private static final long DAY = 24000L;

    private final ResourceKey<Level> dimension;
    private final boolean clientSide;
    /** Each chunk's blocks by its packed position: sections of 16 x 16 x 16 from the bottom up, null where all air. */
    private final Map<Long, BlockState[][]> chunks = new HashMap<>();
    protected final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    private final List<Entity> entities = new ArrayList<>();
    private final RandomSource random = RandomSource.create();
    private final GameRules gameRules = new GameRules();
    private final Holder<Biome> biome = Holder.direct(new Biome());
    /** Ticks since the start; no time is set here, so the time of day runs with it. */
    protected long gameTime;
    private final RegistryAccess registryAccess = new RegistryAccess();

    public Level(ResourceKey<Level> dimension, boolean clientSide) {
        this.dimension = dimension;
        this.clientSide = clientSide;
    }

    public ResourceKey<Level> dimension() { return dimension; }
    @Override public boolean isClientSide() { return clientSide; }
    @Override public @Nullable MinecraftServer getServer() { return null; }
    @Override public RandomSource getRandom() { return random; }
    @Override public RegistryAccess registryAccess() { return registryAccess; }
    public GameRules getGameRules() { return gameRules; }
    public DamageSources damageSources() { return new DamageSources(); }
    /**
     * The range is fixed to the overworld's in every dimension, while Minecraft takes it from the
     * dimension type, so the Nether's runs from 0 to 255.
     */
    @Override public int getMinY() { return -64; }
    @Override public int getMaxY() { return 319; }

    // Blocks and block entities.
    @Override public BlockState getBlockState(BlockPos pos) {
        load(pos.getX() >> 4, pos.getZ() >> 4);
        return stored(pos.getX(), pos.getY(), pos.getZ());
    }
    /** Makes the chunk ready before its blocks are read or written; a plain level holds what it is given. */
    protected void load(int chunkX, int chunkZ) {}
    /** The block kept at a position, without loading its chunk. */
    protected BlockState stored(int x, int y, int z) {
        BlockState[][] sections = chunks.get(ChunkPos.pack(x >> 4, z >> 4));
        int i = y - getMinY();
        BlockState[] section = sections == null || i < 0 || i >> 4 >= sections.length ? null : sections[i >> 4];
        BlockState s = section == null ? null : section[(i & 15) << 8 | (z & 15) << 4 | (x & 15)];
        return s == null ? Blocks.AIR.defaultBlockState() : s;
    }
    /** Keeps a block at a position, without loading its chunk or touching block entities. */
    protected void store(int x, int y, int z, BlockState state) {
        int i = y - getMinY();
        if (i < 0 || i > getMaxY() - getMinY()) return;
        BlockState[][] sections = chunks.computeIfAbsent(ChunkPos.pack(x >> 4, z >> 4), k -> new BlockState[(getMaxY() - getMinY()) / 16 + 1][]);
        if (sections[i >> 4] == null) {
            if (state.isAir()) return;
            sections[i >> 4] = new BlockState[4096];
        }
        sections[i >> 4][(i & 15) << 8 | (z & 15) << 4 | (x & 15)] = state;
    }
    @Override public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        pos = pos.immutable();
        BlockState old = getBlockState(pos);
        store(pos.getX(), pos.getY(), pos.getZ(), state);
        if (old.getBlock() != state.getBlock()) blockEntities.remove(pos);
        if (state.getBlock() instanceof EntityBlock eb && !blockEntities.containsKey(pos)) {
            BlockEntity be = eb.newBlockEntity(pos, state);
            if (be != null) setBlockEntity(be);
        }
        BlockEntity be = blockEntities.get(pos);
        if (be != null) be.setBlockState(state);
        return true;
    }
    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) { return setBlock(pos, state, Block.UPDATE_ALL); }
    public void setBlockEntity(BlockEntity be) {
        be.setLevel(this);
        blockEntities.put(be.getBlockPos(), be);
    }
    @Override public @Nullable BlockEntity getBlockEntity(BlockPos pos) { return blockEntities.get(pos); }
    /**
     * Every position counts as loaded here.
     */
    public boolean isLoaded(BlockPos pos) { return true; }
    public boolean hasChunkAt(BlockPos pos) { return true; }
    public boolean hasChunk(int x, int z) { return true; }
    /**
     * A new chunk is made on every call, holding only the block entities inside it, whereas
     * Minecraft hands back the loaded chunk itself.
     */
    public LevelChunk getChunk(int x, int z) {
        Map<BlockPos, BlockEntity> in = new HashMap<>();
        blockEntities.forEach((p, be) -> { if (p.getX() >> 4 == x && p.getZ() >> 4 == z) in.put(p, be); });
        return new LevelChunk(this, new ChunkPos(x, z), in);
    }
    public @Nullable ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean load) { return getChunk(x, z); }

    /** The highest block of the column (plus one) that the heightmap counts: any block, or for the ocean floor any block that is no fluid. */
    @Override public int getHeight(Heightmap.Types type, int x, int z) {
        load(x >> 4, z >> 4);
        // Only the ocean floor types skip anything here; every other type counts any non-air
        // block, so flowers count for MOTION_BLOCKING, unlike Minecraft.
        boolean floor = type == Heightmap.Types.OCEAN_FLOOR || type == Heightmap.Types.OCEAN_FLOOR_WG;
        for (int y = getMaxY(); y >= getMinY(); y--) {
            BlockState s = stored(x, y, z);
            if (!s.isAir() && !(floor && !s.getFluidState().isEmpty())) return y + 1;
        }
        return getMinY();
    }
    public boolean canSeeSky(BlockPos pos) {
        load(pos.getX() >> 4, pos.getZ() >> 4);
        for (int y = pos.getY(); y <= getMaxY(); y++) if (!stored(pos.getX(), y, pos.getZ()).isAir()) return false;
        return true;
    }
    /** The sky's light, 15 under the open sky; or the blocks' light, spread as Minecraft's does: one less for each block it crosses. */
    public int getBrightness(LightLayer layer, BlockPos pos) { return layer == LightLayer.SKY ? (canSeeSky(pos) ? 15 : 0) : blockLight(pos); }
    /** The brightest of the light-giving blocks reached from a position through the blocks that let light through, less the blocks crossed on the way. */
    private int blockLight(BlockPos from) {
        int best = 0;
        Map<BlockPos, Integer> crossed = new HashMap<>(Map.of(from, 0));
        ArrayDeque<BlockPos> open = new ArrayDeque<>(List.of(from));
        while (!open.isEmpty()) {
            BlockPos at = open.poll();
            int d = crossed.get(at);
            BlockState s = stored(at.getX(), at.getY(), at.getZ());
            best = Math.max(best, s.getLightEmission() - d);
            // A block that dims light only partly still costs one step here, while Minecraft
            // subtracts its dampening.
            if (d > 0 && s.getLightDampening() >= 15 || 15 - (d + 1) <= best) continue;
            for (Direction side : Direction.values()) {
                BlockPos next = at.relative(side);
                if (crossed.putIfAbsent(next, d + 1) == null) open.add(next);
            }
        }
        return best;
    }
    /**
     * One biome serves every position here.
     */
    @Override public Holder<Biome> getBiome(BlockPos pos) { return biome; }
    public Holder<Biome> getUncachedNoiseBiome(int x, int y, int z) { return biome; }

    /** Walks the segment in small steps and reports the first block it meets. */
    public BlockHitResult clip(ClipContext c) {
        Vec3 from = c.getFrom(), to = c.getTo();
        double dx = to.x - from.x, dy = to.y - from.y, dz = to.z - from.z;
        int steps = (int) Math.ceil(Math.sqrt(dx * dx + dy * dy + dz * dz) * 10);
        for (int i = 0; i <= steps; i++) {
            double t = steps == 0 ? 0 : (double) i / steps;
            Vec3 at = new Vec3(from.x + dx * t, from.y + dy * t, from.z + dz * t);
            BlockPos pos = BlockPos.containing(at);
            // The block mode is ignored and any non-air block stops the ray, SOURCE_ONLY also
            // stops at flowing fluid, and the face is always UP, unlike Minecraft.
            if (!getBlockState(pos).isAir() || c.fluid() != ClipContext.Fluid.NONE && !getFluidState(pos).isEmpty())
                return new BlockHitResult(at, Direction.UP, pos, false);
        }
        return BlockHitResult.miss(to, Direction.UP, BlockPos.containing(to));
    }
    public boolean noCollision(AABB box) {
        // Any block with collision fills its whole cell here, so a slab counts as a full block,
        // and entities do not collide, unlike Minecraft.
        for (int x = (int) Math.floor(box.minX); x < box.maxX; x++)
            for (int y = (int) Math.floor(box.minY); y < box.maxY; y++)
                for (int z = (int) Math.floor(box.minZ); z < box.maxZ; z++) {
                    if (getBlockState(new BlockPos(x, y, z)).getBlock().hasCollision()) return false;
                }
        return true;
    }
    public boolean noCollision(Entity entity) { return noCollision(entity.getBoundingBox()); }
    public boolean noCollision(Entity entity, AABB box) { return noCollision(box); }

    // Entities.
    /** A new entity joins the level, and NeoForge posts that it joined. */
    @Override public boolean addFreshEntity(Entity entity) {
        if (entities.contains(entity)) return true;
        entities.add(entity);
        // The entity is added first and a cancelled event is not checked, while in NeoForge
        // cancelling it keeps the entity out.
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.EntityJoinLevelEvent(entity, this, false));
        return true;
    }
    /** The entities still here: not removed, and not moved on to another level. */
    protected List<Entity> entities() {
        entities.removeIf(e -> e.isRemoved() || e.level() != this);
        return List.copyOf(entities);
    }
    public List<? extends Player> players() {
        List<Player> out = new ArrayList<>();
        for (Entity e : entities()) if (e instanceof Player p) out.add(p);
        return out;
    }
    public @Nullable Entity getEntity(int id) {
        for (Entity e : entities()) if (e.getId() == id) return e;
        return null;
    }
    public @Nullable Entity getEntity(UUID id) {
        for (Entity e : entities()) if (e.getUUID().equals(id)) return e;
        return null;
    }
    public Iterable<Entity> entitiesForRendering() { return entities(); }
    public List<Entity> getEntities(@Nullable Entity except, AABB box, Predicate<? super Entity> test) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : entities()) if (e != except && box.intersects(e.getBoundingBox()) && test.test(e)) out.add(e);
        return out;
    }
    public List<Entity> getEntities(@Nullable Entity except, AABB box) { return getEntities(except, box, e -> true); }
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> test) {
        List<T> out = new ArrayList<>();
        for (Entity e : getEntities(null, box)) if (type.isInstance(e) && test.test(type.cast(e))) out.add(type.cast(e));
        return out;
    }
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) { return getEntitiesOfClass(type, box, e -> true); }
    @Override public DifficultyInstance getCurrentDifficultyAt(BlockPos pos) { return new DifficultyInstance(); }

    // Clock and weather.
    public long getGameTime() { return gameTime; }
    public long getDefaultClockTime() { return gameTime; }
    public boolean isDarkOutside() {
        long t = Math.floorMod(gameTime, DAY);
        return t >= 13000 && t < 23000;
    }
    public float getMoonBrightness(BlockPos pos) {
        return new float[] {1.0F, 0.75F, 0.5F, 0.25F, 0.0F, 0.25F, 0.5F, 0.75F}[(int) Math.floorMod(gameTime / DAY, 8L)];
    }
    // No weather is set here: the sky stays clear.
    public float getRainLevel(float partialTick) { return 0.0F; }
    public float getThunderLevel(float partialTick) { return 0.0F; }
    public boolean isRaining() { return false; }
    public boolean isThundering() { return false; }
    public boolean isRainingAt(BlockPos pos) { return false; }

    // What a level shows and plays has no one to reach here.
    public void playSound(@Nullable Entity source, BlockPos pos, SoundEvent sound, SoundSource category, float volume, float pitch) {}
    public void playSound(@Nullable Entity source, BlockPos pos, Holder<SoundEvent> sound, SoundSource category, float volume, float pitch) {}
    public void playSound(@Nullable Entity source, double x, double y, double z, SoundEvent sound, SoundSource category, float volume, float pitch) {}
    public void playSound(@Nullable Entity source, double x, double y, double z, Holder<SoundEvent> sound, SoundSource category, float volume, float pitch) {}
    public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {}
}
