/*
 * Plain stand-in for Minecraft's PlacedFeature: a configured feature and the modifiers that pick
 * where it is tried, as a placed feature file gives them, and the game's own modifier types the
 * shipped data uses: count, in_square, rarity_filter, heightmap, height_range and biome (each
 * modifier's codec is held by a class of its own, so that the game's types register in any order).
 * Modifiers are read, not written.
 */
package net.minecraft.world.level.levelgen.placement;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.List;
import java.util.Optional;
import java.util.stream.IntStream;
import java.util.stream.Stream;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;
import net.minecraft.world.level.levelgen.heightproviders.HeightProvider;

public record PlacedFeature(Holder<ConfiguredFeature<?, ?>> feature, List<PlacementModifier> placement) {
    public static final Codec<PlacedFeature> DIRECT_CODEC = RecordCodecBuilder.create(i -> i.group(
            ConfiguredFeature.CODEC.fieldOf("feature").forGetter(PlacedFeature::feature),
            PlacementModifier.CODEC.listOf().fieldOf("placement").forGetter(PlacedFeature::placement)
    ).apply(i, PlacedFeature::new));

    public static void bootstrap(Registry<PlacementModifierType<?>> registry) {
        register(registry, "count", Count.CODEC);
        register(registry, "in_square", InSquare.CODEC);
        register(registry, "rarity_filter", Rarity.CODEC);
        register(registry, "heightmap", HeightmapPlacement.CODEC);
        register(registry, "height_range", HeightRange.CODEC);
        register(registry, "biome", BiomeFilter.CODEC);
    }

    private static <P extends PlacementModifier> void register(Registry<PlacementModifierType<?>> registry, String id, MapCodec<P> codec) {
        PlacementModifierType<P> type = () -> codec;
        Registry.register(registry, Identifier.withDefaultNamespace(id), type);
    }

    private static PlacementModifierType<?> type(String id) {
        return net.minecraft.core.registries.BuiltInRegistries.PLACEMENT_MODIFIER_TYPE.getValue(Identifier.withDefaultNamespace(id));
    }

    /** Places the feature at every position the modifiers give from the origin; {@code self} is this feature's holder, for the biome filter. */
    public boolean placeWithBiomeCheck(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos origin, Holder<PlacedFeature> self) {
        PlacementContext context = new PlacementContext(level, Optional.of(self));
        Stream<BlockPos> positions = Stream.of(origin);
        for (PlacementModifier modifier : placement) positions = positions.flatMap(p -> modifier.getPositions(context, random, p));
        boolean placed = false;
        for (BlockPos p : positions.toList()) placed |= feature.value().place(level, generator, random, p);
        return placed;
    }

    static final class Count {
        static final MapCodec<Placement> CODEC = Codec.intRange(0, 256).fieldOf("count").xmap(
                n -> new Placement("count", (c, r, p) -> IntStream.range(0, n).mapToObj(k -> p)), p -> 0);
    }

    static final class InSquare {
        static final MapCodec<Placement> CODEC = MapCodec.unit(new Placement("in_square",
                (c, r, p) -> Stream.of(p.offset(r.nextInt(16), 0, r.nextInt(16)))));
    }

    static final class Rarity {
        static final MapCodec<Placement> CODEC = Codec.intRange(1, Integer.MAX_VALUE).fieldOf("chance").xmap(
                n -> new Placement("rarity_filter", (c, r, p) -> r.nextFloat() < 1.0F / n ? Stream.of(p) : Stream.empty()), p -> 1);
    }

    static final class HeightmapPlacement {
        static final MapCodec<Placement> CODEC = Codec.STRING.fieldOf("heightmap").xmap(name -> {
            Heightmap.Types type = Heightmap.Types.valueOf(name);
            return new Placement("heightmap", (c, r, p) -> {
                int y = c.getLevel().getHeight(type, p.getX(), p.getZ());
                return y > c.getLevel().getMinY() ? Stream.of(p.atY(y)) : Stream.empty();
            });
        }, p -> "");
    }

    static final class HeightRange {
        static final MapCodec<Placement> CODEC = HeightProvider.CODEC.fieldOf("height").xmap(h -> new Placement("height_range",
                (c, r, p) -> Stream.of(p.atY(h.sample(r, c.getLevel().getMinY(), c.getLevel().getMaxY() - c.getLevel().getMinY() + 1)))), p -> null);
    }

    /** Keeps a position whose biome lists the feature being placed. */
    static final class BiomeFilter {
        static final MapCodec<Placement> CODEC = MapCodec.unit(new Placement("biome", (c, r, p) -> c.topFeature().isEmpty()
                || c.getLevel().getBiome(p).value().features().stream().anyMatch(l -> l.contains(c.topFeature().get())) ? Stream.of(p) : Stream.empty()));
    }

    /** One of the game's own modifiers: its type's id and what it does to a position. */
    static final class Placement extends PlacementModifier {
        interface Positions {
            Stream<BlockPos> apply(PlacementContext context, RandomSource random, BlockPos pos);
        }

        private final String id;
        private final Positions positions;

        Placement(String id, Positions positions) {
            this.id = id;
            this.positions = positions;
        }

        @Override public Stream<BlockPos> getPositions(PlacementContext context, RandomSource random, BlockPos pos) { return positions.apply(context, random, pos); }
        @Override public PlacementModifierType<?> type() { return PlacedFeature.type(id); }
    }
}
