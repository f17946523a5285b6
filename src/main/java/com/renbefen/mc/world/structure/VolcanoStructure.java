/*
 * Builds a volcano structure: a noise-shaped cone with a bowl-shaped crater that holds lava. The
 * structure picks a centre, radius, height and base level for each chunk, then hands them to a
 * single Piece. The Piece stores those values with a noise seed and the four block states, and
 * reloads them from NBT. Its postProcess redraws the whole shape from the seed inside each chunk's
 * box. The cone method supplies the surface height both for placing blocks and for finding the
 * crater's depth.
 */
package com.renbefen.mc.world.structure;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.renbefen.mc.registry.ModStructures;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.synth.ImprovedNoise;

/** A volcanic cone with a lava-filled crater, shaped from noise. */
public final class VolcanoStructure extends Structure {

    /**
     * Both radii must lie in 16..90. Nothing requires min_radius to be at most max_radius;
     * findGenerationPoint copes with either order.
     */
    public static final MapCodec<VolcanoStructure> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            settingsCodec(i),
            BlockState.CODEC.fieldOf("rock").forGetter(s -> s.rock),
            BlockState.CODEC.fieldOf("streak").forGetter(s -> s.streak),
            BlockState.CODEC.fieldOf("rim").forGetter(s -> s.rim),
            BlockState.CODEC.fieldOf("lava").forGetter(s -> s.lava),
            Codec.intRange(16, 90).fieldOf("min_radius").forGetter(s -> s.minRadius),
            Codec.intRange(16, 90).fieldOf("max_radius").forGetter(s -> s.maxRadius)
    ).apply(i, VolcanoStructure::new));

    /**
     * Copied into every Piece, so these states are saved with the world alongside the structure.
     */
    final BlockState rock; final BlockState streak; final BlockState rim; final BlockState lava;
    final int minRadius; final int maxRadius;

    public VolcanoStructure(Structure.StructureSettings settings, BlockState rock, BlockState streak,
                            BlockState rim, BlockState lava, int minRadius, int maxRadius) {
        super(settings);
        this.rock = rock; this.streak = streak; this.rim = rim; this.lava = lava;
        this.minRadius = minRadius; this.maxRadius = maxRadius;
    }

    @Override
    protected Optional<Structure.GenerationStub> findGenerationPoint(Structure.GenerationContext ctx) {
        int x = ctx.chunkPos().getMiddleBlockX(), z = ctx.chunkPos().getMiddleBlockZ();
        RandomSource random = ctx.random();
        // With min 20 and max 40 this is nextInt(21), giving 20..40. If max is below min, the
        // bound falls to 1 and the radius is always minRadius.
        int radius = minRadius + random.nextInt(Math.max(1, maxRadius - minRadius + 1));

        // Takes the lowest surface among the centre and four points half a radius away, so the
        // cone starts at the lowest nearby ground.
        int base = Integer.MAX_VALUE;
        for (int[] o : new int[][]{{0, 0}, {radius / 2, 0}, {-radius / 2, 0}, {0, radius / 2}, {0, -radius / 2}}) {
            base = Math.min(base, ctx.chunkGenerator().getFirstOccupiedHeight(x + o[0], z + o[1],
                    Heightmap.Types.WORLD_SURFACE_WG, ctx.heightAccessor(), ctx.randomState()));
        }
        // Sites whose lowest sample is at or just above sea level produce no volcano.
        if (base <= ctx.chunkGenerator().getSeaLevel() + 1) return Optional.empty();
        // Height is 1.2 to 1.6 times the radius; radius 30 gives 36..48.
        int height = (int) Math.round(radius * (1.2 + 0.4 * random.nextDouble()));
        // A height of 40 lowers the base by 10 blocks.
        base -= Math.round(height * 0.25f);     // sink into the ground

        // Drawn once here and saved in the piece, so every chunk rebuilds the same noise.
        long seed = random.nextLong();
        Piece piece = new Piece(x, z, base, radius, height, seed, this);
        return Optional.of(new Structure.GenerationStub(new BlockPos(x, base, z), b -> b.addPiece(piece)));
    }

    @Override public StructureType<?> type() { return ModStructures.VOLCANO.get(); }

    /** Shaped from noise inside postProcess, anchored at the centre. */
    public static final class Piece extends StructurePiece {
        private final int x, z, base, radius, height;
        private final long seed;
        private final BlockState rock, streak, rim, lava;

        Piece(int x, int z, int base, int radius, int height, long seed, VolcanoStructure s) {
            this(x, z, base, radius, height, seed, s.rock, s.streak, s.rim, s.lava);
        }

        private Piece(int x, int z, int base, int radius, int height, long seed,
                      BlockState rock, BlockState streak, BlockState rim, BlockState lava) {
            // The box reaches a seventh of the radius plus 4 blocks past the radius on each side,
            // 8 below the base and 4 above the peak. The cone's noisy rim can extend up to 14% past
            // the radius, so cone width depends on this margin.
            super(ModStructures.VOLCANO_PIECE.get(), 0,
                    new BoundingBox(x - radius - radius / 7 - 4, base - 8, z - radius - radius / 7 - 4,
                            x + radius + radius / 7 + 4, base + height + 4, z + radius + radius / 7 + 4));
            this.x = x; this.z = z; this.base = base; this.radius = radius; this.height = height;
            this.seed = seed; this.rock = rock; this.streak = streak; this.rim = rim; this.lava = lava;
        }

        /**
         * Missing keys fall back to defaults such as base 64 and radius 32. The block states are
         * resolved against the block registry.
         */
        public Piece(StructurePieceSerializationContext ctx, CompoundTag tag) {
            super(ModStructures.VOLCANO_PIECE.get(), tag);
            this.x = tag.getIntOr("x", 0); this.z = tag.getIntOr("z", 0); this.base = tag.getIntOr("base", 64);
            this.radius = tag.getIntOr("radius", 32); this.height = tag.getIntOr("height", 32);
            this.seed = tag.getLongOr("seed", 0L);
            Registry<Block> lookup = ctx.registryAccess().lookupOrThrow(Registries.BLOCK);
            this.rock = NbtUtils.readBlockState(lookup, tag.getCompoundOrEmpty("rock"));
            this.streak = NbtUtils.readBlockState(lookup, tag.getCompoundOrEmpty("streak"));
            this.rim = NbtUtils.readBlockState(lookup, tag.getCompoundOrEmpty("rim"));
            this.lava = NbtUtils.readBlockState(lookup, tag.getCompoundOrEmpty("lava"));
        }

        /**
         * Keys must match those read by the loading constructor.
         */
        @Override
        protected void addAdditionalSaveData(StructurePieceSerializationContext ctx, CompoundTag tag) {
            tag.putInt("x", x); tag.putInt("z", z); tag.putInt("base", base);
            tag.putInt("radius", radius); tag.putInt("height", height); tag.putLong("seed", seed);
            tag.put("rock", NbtUtils.writeBlockState(rock));
            tag.put("streak", NbtUtils.writeBlockState(streak));
            tag.put("rim", NbtUtils.writeBlockState(rim));
            tag.put("lava", NbtUtils.writeBlockState(lava));
        }

        /** Surface height (above base), or -1 outside. Shared by the cone and the crater. */
        double cone(ImprovedNoise noise, int ox, int oz) {
            // The rim radius wobbles by up to about 14% with angle. Its noise is sampled on a
            // circle of radius 2.2, so the wobble stays continuous around the cone.
            double r = Math.hypot(ox, oz);
            double ang = Math.atan2(oz, ox);
            double rimR = radius * (1 + 0.14 * noise.noise(Math.cos(ang) * 2.2, 0.5, Math.sin(ang) * 2.2));
            if (r >= rimR) return -1;
            // t runs from 1 at the centre to 0 at the rim; the power 1.3 gives a concave slope.
            double t = 1.0 - r / rimR;
            // Adds nine angular ribs whose strength shrinks to zero at the rim.
            double ribs = 0.06 * Math.sin(ang * 9
                    + 3.0 * noise.noise(r / 14.0, 1.5 + Math.cos(ang), Math.sin(ang))) * t;
            // The final term adds up to about 2.5 blocks of roughness. It can push the result
            // below zero inside the rim, and postProcess then skips that column as outside.
            return height * (Math.pow(t, 1.3) + ribs) + 2.5 * noise.noise(ox / 9.0, 2.5, oz / 9.0);
        }

        @Override
        public void postProcess(WorldGenLevel level, StructureManager structures, ChunkGenerator generator,
                                RandomSource random, BoundingBox chunk, ChunkPos chunkPos, BlockPos reference) {
            // Rebuilt from the stored seed on every call, so the shapes in neighbouring chunks
            // line up.
            var noise = new ImprovedNoise(new LegacyRandomSource(seed));
            double craterR = radius * 0.3;

            // crater: an actual bowl (inverted sphere) carved into the cone, with lava to near the lip.
            double bowlRadius = craterR;
            // Lowest cone height found on 64 points around the crater circle; radius 30 gives a
            // crater radius of 9.
            double bowlBase = Double.MAX_VALUE;
            for (int a = 0; a < 64; a++) {
                double ang = a * Math.PI / 32;
                bowlBase = Math.min(bowlBase, cone(noise,
                        (int) Math.round(Math.cos(ang) * craterR), (int) Math.round(Math.sin(ang) * craterR)));
            }
            // The bowl surface is sphereY minus sqrt(R² − r²). With R 9 and a lowest lip height of
            // 20, the centre of the floor sits at 13, the edge at 22, and lava fills up to 18.
            double sphereY = bowlBase + 2.0;
            int lavaTop = (int) Math.floor(bowlBase - 2.0);

            BlockPos.MutableBlockPos cur = new BlockPos.MutableBlockPos();
            // Each call covers only the part of the volcano inside the current chunk's box.
            for (int wx = Math.max(chunk.minX(), x - radius - radius / 7 - 4); wx <= Math.min(chunk.maxX(), x + radius + radius / 7 + 4); wx++) {
                for (int wz = Math.max(chunk.minZ(), z - radius - radius / 7 - 4); wz <= Math.min(chunk.maxZ(), z + radius + radius / 7 + 4); wz++) {
                    int ox = wx - x, oz = wz - z;
                    double h = cone(noise, ox, oz);
                    if (h < 0) continue;
                    double r = Math.hypot(ox, oz);
                    double bowl = r < bowlRadius
                            ? sphereY - Math.sqrt(bowlRadius * bowlRadius - r * r) : Double.MAX_VALUE;
                    // Inside the crater, the lower of the cone surface and the bowl surface sets
                    // the top.
                    int top = (int) Math.floor(Math.min(h, bowl));
                    int ground = level.getHeight(Heightmap.Types.WORLD_SURFACE_WG, wx, wz) - 1;
                    // Starts filling at the existing ground, or at the top if the top lies lower,
                    // so a column sunk into terrain touches only one level.
                    for (int y = Math.min(ground, base + top); y <= base + top; y++) {
                        // below the surface, only fill replaceable blocks so existing terrain is kept
                        if (y < ground && !level.getBlockState(cur.set(wx, y, wz)).canBeReplaced()) continue;
                        // About where the noise tops 0.35, streak blocks replace the plain rock.
                        double s = noise.noise(wx / 5.0, y / 7.0, wz / 5.0);
                        BlockState st = s > 0.35 ? streak : rock;
                        // The top two layers within three blocks of the crater edge become rim
                        // blocks.
                        if (r < bowlRadius + 3 && y >= base + top - 1) st = rim;
                        // Flag 2 sends the change to clients without neighbour updates.
                        level.setBlock(cur.set(wx, y, wz), st, Block.UPDATE_CLIENTS);
                    }
                    // crater bowl: lava up to lavaTop, everything else above the floor is cleared
                    if (r < bowlRadius) {
                        // Runs from just above the bowl floor to six blocks above the sphere
                        // centre. Lava fills up to lavaTop and anything solid above it is cleared
                        // to air.
                        for (int y = base + top + 1; y <= base + (int) Math.ceil(sphereY) + 6; y++) {
                            boolean molten = y <= base + lavaTop;
                            BlockState now = level.getBlockState(cur.set(wx, y, wz));
                            if (molten) level.setBlock(cur, lava, Block.UPDATE_CLIENTS);
                            else if (!now.isAir()) level.setBlock(cur, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
                        }
                    }
                }
            }
        }
    }
}
