/*
 * Lays out a straight elevated avenue as a chain of fixed-length segments along one compass axis
 * from a configured centre point, with one StructurePiece per segment. findGenerationPoint
 * projects the chunk's middle onto that axis, snaps the distance down to a segment boundary and
 * builds a Piece for that stretch. It flags the piece that ends at `to`, so that piece also
 * carries the ramp. Each Piece keeps only coordinates, the deck height and the palette, and saves
 * them to NBT. At postProcess it walks its stretch block by block, writing only into the chunk box
 * it is handed.
 */
package com.renbefen.mc.world.structure;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.renbefen.mc.registry.ModStructures;

import java.util.List;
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
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;

/**
 * A straight elevated avenue running from a fixed centre in one compass direction, between the
 * distances {@code from} and {@code to}, built one piece per segment. The footprint is 7 wide:
 * deck blocks flanked by edge blocks, a parapet on the edges with a glowing post and a crystal on
 * top every eighth block, the walkway cleared overhead, two-block-thick piers every sixteen
 * blocks carried down into the ground beneath, and, in the piece that reaches the avenue's end,
 * a ramp descending until it meets the ground.
 */
public final class BoulevardStructure extends Structure {

    /**
     * centre must be exactly two ints, read as block x then z. direction is free text that step
     * maps, so anything other than north, south or east becomes west. segment defaults to 48 when
     * absent. from and to are range-checked separately, so when from is at or past to, a0 starts
     * at or beyond to and findGenerationPoint never yields a piece.
     */
    public static final MapCodec<BoulevardStructure> CODEC = RecordCodecBuilder.mapCodec(i ->
            i.group(
                    settingsCodec(i),
                    Codec.INT.listOf(2, 2).fieldOf("centre").forGetter(s -> s.centre),
                    Codec.STRING.fieldOf("direction").forGetter(s -> s.direction),
                    Codec.intRange(0, 1024).fieldOf("from").forGetter(s -> s.from),
                    Codec.intRange(16, 1024).fieldOf("to").forGetter(s -> s.to),
                    Codec.intRange(16, 96).optionalFieldOf("segment", 48).forGetter(s -> s.segment),
                    Codec.intRange(-64, 320).fieldOf("deck").forGetter(s -> s.deck),
                    Blocks.CODEC.fieldOf("blocks").forGetter(s -> s.blocks)
            ).apply(i, BoulevardStructure::new));

    /**
     * The block palette the avenue is built from.
     */
    public record Blocks(BlockState deck, BlockState edge, BlockState parapet, BlockState pier,
                         BlockState crystal, BlockState glow, BlockState stairs) {
        /**
         * All seven states are required fields with no defaults, so a palette missing any key
         * fails to decode.
         */
        public static final Codec<Blocks> CODEC = RecordCodecBuilder.create(i ->
                i.group(
                        BlockState.CODEC.fieldOf("deck").forGetter(Blocks::deck),
                        BlockState.CODEC.fieldOf("edge").forGetter(Blocks::edge),
                        BlockState.CODEC.fieldOf("parapet").forGetter(Blocks::parapet),
                        BlockState.CODEC.fieldOf("pier").forGetter(Blocks::pier),
                        BlockState.CODEC.fieldOf("crystal").forGetter(Blocks::crystal),
                        BlockState.CODEC.fieldOf("glow").forGetter(Blocks::glow),
                        BlockState.CODEC.fieldOf("stairs").forGetter(Blocks::stairs)
                ).apply(i, Blocks::new));
    }

    /**
     * Odd, so the deck has a centre column: half = (WIDTH - 1) / 2 = 3 columns lie either side of
     * the axis, and the outermost on each side is the edge.
     */
    static final int WIDTH = 7;  // deck blocks, edge to edge
    /**
     * Tested on the absolute distance a, at floorMod 0 and 1, so piers fall at a = 32, 33, 48, 49
     * and so on, lining up across segment boundaries whatever the segment length.
     */
    static final int PIERS = 16; // a pier every this many blocks
    /**
     * Also tested on the absolute distance, so posts sit at a = 0, 8, 16 and so on, regardless of
     * where a segment starts.
     */
    static final int LAMPS = 8;  // a glowing post with a crystal every this many blocks
    /**
     * Added past a1 only for the last piece, both in the bounding box and in the postProcess loop;
     * since the ramp drops one block per step, it can reach at most 32 blocks below the deck.
     */
    static final int RAMP = 32;  // the closing ramp's length

    /**
     * Index 0 is block x and index 1 is block z; this is the point where the distance along the
     * avenue is zero.
     */
    private final List<Integer> centre;
    private final String direction;
    private final int from;
    private final int to;
    private final int segment;
    /**
     * Y of the walking surface; the ramp starts one block below it.
     */
    private final int deck;
    private final Blocks blocks;

    public BoulevardStructure(StructureSettings settings, List<Integer> centre, String direction,
                              int from, int to, int segment, int deck, Blocks blocks) {
        super(settings);
        // List.copyOf rejects null elements, so a centre holding null fails at construction rather
        // than during generation.
        this.centre = List.copyOf(centre);
        this.direction = direction;
        this.from = from;
        this.to = to;
        this.segment = segment;
        this.deck = deck;
        this.blocks = blocks;
    }

    /** The avenue's unit step along it, toward {@code to}. */
    static int[] step(String direction) {
        // The result is (dx, dz); postProcess derives the sideways vector (-dz, dx) from it for
        // the deck width.
        return switch (direction) {
            case "north" -> new int[]{0, -1};
            case "south" -> new int[]{0, 1};
            case "east" -> new int[]{1, 0};
            default -> new int[]{-1, 0}; // west
        };
    }

    @Override
    protected Optional<GenerationStub> findGenerationPoint(GenerationContext ctx) {
        // Each chunk is tested at its middle block only, so the segment chosen depends on where
        // that one point falls along the axis.
        int x = ctx.chunkPos().getMiddleBlockX();
        int z = ctx.chunkPos().getMiddleBlockZ();
        int[] d = step(this.direction);
        // Dot product of the offset from centre with the unit step, giving the signed distance
        // along the avenue. For example, centre (0, 0) heading north with a chunk middle at z =
        // -72 gives along = 72.
        int along = (x - this.centre.get(0)) * d[0] + (z - this.centre.get(1)) * d[1];
        // A margin of one segment on either side lets chunks just before from and just past to
        // still place the first and last segments.
        if (along < this.from - this.segment || along > this.to + this.segment) {
            return Optional.empty();
        }
        // A start is looked up only from chunks within eight chunks of it, so a chunk farther to
        // the side of the centreline would start a piece that no chunk builds.
        int side = (x - this.centre.get(0)) * d[1] - (z - this.centre.get(1)) * d[0];
        if (Math.abs(side) > 8 * 16) {
            return Optional.empty();
        }
        // Snaps along down to the start of its segment; floorDiv rounds negative offsets down, and
        // max clamps chunks before from to the first segment. For example, with from 0, to 100,
        // segment 48: along 60 gives a0 48, a1 96; along 110 gives k 2, a0 96, a1 min(100, 144) =
        // 100, so last is true.
        int k = Math.max(0, Math.floorDiv(along - this.from, this.segment));
        int a0 = this.from + k * this.segment;
        int a1 = Math.min(this.to, a0 + this.segment);
        // Hit inside the trailing margin when the snapped start lands on or past to. For example,
        // from 0, to 96, segment 48, along 140 gives k 2 and a0 96.
        if (a0 >= this.to) {
            return Optional.empty();
        }
        // last marks the piece whose stretch ends exactly at to; only that piece grows the ramp.
        Piece piece = new Piece(this.centre.get(0), this.centre.get(1), d[0], d[1], a0, a1,
                a1 == this.to, this.deck, this.blocks);
        // The stub sits at the chunk middle at deck height, while the piece carries absolute
        // coordinates of its own.
        return Optional.of(new GenerationStub(new BlockPos(x, this.deck, z), b -> b.addPiece(piece)));
    }

    @Override
    public StructureType<?> type() {
        return ModStructures.BOULEVARD.get();
    }

    /** One segment of deck and the piers under it, possibly ramping down at the avenue's end. */
    public static final class Piece extends StructurePiece {
        /**
         * The centre, the unit step and the half-open stretch [a0, a1) of distances along the axis
         * fully define the piece's geometry.
         */
        private final int cx;
        private final int cz;
        private final int dx;
        private final int dz;
        private final int a0;
        private final int a1;
        private final int deck;
        private final boolean last;
        private final Blocks blocks;

        Piece(int cx, int cz, int dx, int dz, int a0, int a1, boolean last, int deck, Blocks blocks) {
            // genDepth is 0, and the bounding box is computed from the same geometry postProcess
            // walks, so the two must be changed together.
            super(ModStructures.BOULEVARD_PIECE.get(), 0, box(cx, cz, dx, dz, a0, a1, last, deck));
            this.cx = cx;
            this.cz = cz;
            this.dx = dx;
            this.dz = dz;
            this.a0 = a0;
            this.a1 = a1;
            this.last = last;
            this.deck = deck;
            this.blocks = blocks;
        }

        /**
         * Rebuilds a saved piece. The fallbacks apply only when a tag lacks a key, and block
         * states resolve against the block registry from the context.
         */
        public Piece(StructurePieceSerializationContext ctx, CompoundTag tag) {
            super(ModStructures.BOULEVARD_PIECE.get(), tag);
            this.cx = tag.getIntOr("cx", 0);
            this.cz = tag.getIntOr("cz", 0);
            this.dx = tag.getIntOr("dx", 1);
            this.dz = tag.getIntOr("dz", 0);
            this.a0 = tag.getIntOr("a0", 0);
            this.a1 = tag.getIntOr("a1", 16);
            this.last = tag.getBooleanOr("last", false);
            this.deck = tag.getIntOr("deck", 80);
            Registry<Block> lookup = ctx.registryAccess().lookupOrThrow(Registries.BLOCK);
            // The deck state is read from deck_block because the plain key deck already holds the
            // deck height; these keys must match addAdditionalSaveData.
            this.blocks = new Blocks(
                    NbtUtils.readBlockState(lookup, tag.getCompoundOrEmpty("deck_block")),
                    NbtUtils.readBlockState(lookup, tag.getCompoundOrEmpty("edge")),
                    NbtUtils.readBlockState(lookup, tag.getCompoundOrEmpty("parapet")),
                    NbtUtils.readBlockState(lookup, tag.getCompoundOrEmpty("pier")),
                    NbtUtils.readBlockState(lookup, tag.getCompoundOrEmpty("crystal")),
                    NbtUtils.readBlockState(lookup, tag.getCompoundOrEmpty("glow")),
                    NbtUtils.readBlockState(lookup, tag.getCompoundOrEmpty("stairs")));
        }

        private static BoundingBox box(int cx, int cz, int dx, int dz, int a0, int a1,
                                       boolean last, int deck) {
            // Spans a0 to end inclusive along the axis and half blocks either side across it,
            // putting the sideways margin on x when dz is non-zero and on z otherwise. Vertically
            // it runs from -64 to deck + 3, enough for the crystal and the cleared air above the
            // deck. Example: centre (0, 0) heading east, a0 48, a1 96, not last, gives x 48..96
            // and z -3..3.
            int end = last ? a1 + RAMP : a1;
            int half = (WIDTH - 1) / 2;
            int x0 = cx + dx * a0;
            int z0 = cz + dz * a0;
            int x1 = cx + dx * end;
            int z1 = cz + dz * end;
            return new BoundingBox(
                    Math.min(x0, x1) - (dz != 0 ? half : 0), -64,
                    Math.min(z0, z1) - (dx != 0 ? half : 0),
                    Math.max(x0, x1) + (dz != 0 ? half : 0), deck + 3,
                    Math.max(z0, z1) + (dx != 0 ? half : 0));
        }

        @Override
        protected void addAdditionalSaveData(StructurePieceSerializationContext ctx, CompoundTag tag) {
            // Writes every field the NBT constructor reads, under the same keys.
            tag.putInt("cx", this.cx);
            tag.putInt("cz", this.cz);
            tag.putInt("dx", this.dx);
            tag.putInt("dz", this.dz);
            tag.putInt("a0", this.a0);
            tag.putInt("a1", this.a1);
            tag.putBoolean("last", this.last);
            tag.putInt("deck", this.deck);
            tag.put("deck_block", NbtUtils.writeBlockState(this.blocks.deck()));
            tag.put("edge", NbtUtils.writeBlockState(this.blocks.edge()));
            tag.put("parapet", NbtUtils.writeBlockState(this.blocks.parapet()));
            tag.put("pier", NbtUtils.writeBlockState(this.blocks.pier()));
            tag.put("crystal", NbtUtils.writeBlockState(this.blocks.crystal()));
            tag.put("glow", NbtUtils.writeBlockState(this.blocks.glow()));
            tag.put("stairs", NbtUtils.writeBlockState(this.blocks.stairs()));
        }

        @Override
        public void postProcess(WorldGenLevel level, StructureManager structures,
                                ChunkGenerator generator, RandomSource random, BoundingBox chunk,
                                ChunkPos chunkPos, BlockPos reference) {
            int half = (WIDTH - 1) / 2;
            // On the last piece the walk runs on past a1 for the ramp; the loop stops one short of
            // end, while the box includes it.
            int end = this.last ? this.a1 + RAMP : this.a1;
            for (int a = this.a0; a < end; a++) {
                // At a = a1 the ramp is already one block below the deck, and at a = a1 + 31 it is
                // 32 below.
                boolean ramp = this.last && a >= this.a1;
                // The ramp descends one block per step and stops where it meets the ground.
                int y = ramp ? this.deck - (a - this.a1 + 1) : this.deck;
                for (int s = -half; s <= half; s++) {
                    // (-dz, dx) points across the avenue, so s moves sideways. Heading east gives
                    // x = cx + a and z = cz + s; heading north gives x = cx + s and z = cz - a.
                    int x = this.cx + this.dx * a - this.dz * s;
                    int z = this.cz + this.dz * a + this.dx * s;
                    // A column outside the chunk being generated is left to the postProcess call
                    // for its own chunk. A ramp column from the step where the ramp met the ground
                    // on is skipped whole, clearance included.
                    if (!chunk.isInside(x, y, z) || (ramp && grounded(level, chunkPos, s, a))) {
                        continue;
                    }
                    // Only the outermost columns, s = ±3, are edges; they get the edge block, the
                    // parapet and, below the deck, a lip or pier.
                    boolean edge = Math.abs(s) == half;
                    put(level, chunk, x, y, z, edge ? this.blocks.edge()
                            : (ramp ? this.blocks.stairs() : this.blocks.deck()));
                    if (edge && !ramp) {
                        // floorMod keeps negative distances on the same eight-block rhythm; ramp
                        // steps get no parapet at all.
                        boolean post = Math.floorMod(a, LAMPS) == 0;
                        put(level, chunk, x, y + 1, z, post ? this.blocks.glow() : this.blocks.parapet());
                        if (post) {
                            put(level, chunk, x, y + 2, z, this.blocks.crystal());
                        }
                    }
                    // Keep the walkway clear overhead.
                    for (int up = y + 1; up <= y + 3 && !edge; up++) {
                        put(level, chunk, x, up, z, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState());
                    }
                    // Piers two blocks thick every PIERS blocks (not on the ramp), each
                    // carried down into the ground it stands over rather than left floating.
                    if (!ramp && (Math.floorMod(a, PIERS) == 0 || Math.floorMod(a, PIERS) == 1)) {
                        int ground = groundAt(level, x, z);
                        // Fills from just under the deck down to two blocks below the top ground
                        // block, but never to the world's minimum Y. For example, a deck at 80
                        // over ground at 64 fills y 79 down to 62.
                        for (int py = y - 1; py > ground - 3 && py > level.getMinY(); py--) {
                            put(level, chunk, x, py, z, this.blocks.pier());
                        }
                    } else if (edge && !ramp) {
                        // Edge columns between piers get a single edge block under the deck as a
                        // lip; the centre columns stay open beneath.
                        put(level, chunk, x, y - 1, z, this.blocks.edge());
                    }
                }
            }
        }

        /**
         * Whether the ramp, at sideways offset s, has met the ground by step a: it stops there, even
         * where the ground drops away again further along.
         */
        private boolean grounded(WorldGenLevel level, ChunkPos chunkPos, int s, int a) {
            // A step the ramp was laid on tops its column with the ramp's own block.
            BlockState own = Math.abs(s) == (WIDTH - 1) / 2 ? this.blocks.edge() : this.blocks.stairs();
            for (int b = this.a1; b <= a; b++) {
                int x = this.cx + this.dx * b - this.dz * s;
                int y = this.deck - (b - this.a1 + 1);
                int z = this.cz + this.dz * b + this.dx * s;
                // While a chunk generates only its neighbours can be read, so steps farther back
                // are not.
                if (Math.abs((x >> 4) - chunkPos.x()) <= 1 && Math.abs((z >> 4) - chunkPos.z()) <= 1
                        && y <= groundAt(level, x, z) && !level.getBlockState(new BlockPos(x, y, z)).equals(own)) {
                    return true;
                }
            }
            return false;
        }

        /** The topmost solid block of the column, from the worldgen ocean-floor heightmap. */
        private static int groundAt(WorldGenLevel level, int x, int z) {
            // The worldgen heightmap holds the first free Y above the column, so subtracting one
            // gives the top block that the ramp and piers compare against.
            return level.getHeight(Heightmap.Types.OCEAN_FLOOR_WG, x, z) - 1;
        }

        private static void put(WorldGenLevel level, BoundingBox chunk, int x, int y, int z,
                                net.minecraft.world.level.block.state.BlockState state) {
            // Clips every write to the chunk box passed to postProcess. Flag 2 sends the change to
            // clients without triggering neighbour updates.
            if (chunk.isInside(x, y, z)) {
                level.setBlock(new BlockPos(x, y, z), state, Block.UPDATE_CLIENTS);
            }
        }
    }
}
