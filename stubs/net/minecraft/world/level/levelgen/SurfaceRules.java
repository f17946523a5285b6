/*
 * Plain stand-in for Minecraft's SurfaceRules: only the members this mod calls, and the rule and
 * condition types the shipped noise settings use. A rule is bound to a context once; the generator
 * then moves the context from block to block down each column and asks the rule for the block.
 */
package net.minecraft.world.level.levelgen;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.List;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.synth.ImprovedNoise;
import org.jspecify.annotations.Nullable;

public class SurfaceRules {
    public static void bootstrap(Registry<MapCodec<? extends ConditionSource>> conditions, Registry<MapCodec<? extends RuleSource>> rules) {
        Registry.register(conditions, Identifier.withDefaultNamespace("stone_depth"), StoneDepthCheck.CODEC);
        Registry.register(conditions, Identifier.withDefaultNamespace("water"), WaterCheck.CODEC);
        Registry.register(conditions, Identifier.withDefaultNamespace("y_above"), YCheck.CODEC);
        Registry.register(conditions, Identifier.withDefaultNamespace("vertical_gradient"), VerticalGradient.CODEC);
        Registry.register(conditions, Identifier.withDefaultNamespace("noise_threshold"), NoiseThreshold.CODEC);
        Registry.register(conditions, Identifier.withDefaultNamespace("not"), NotCondition.CODEC);
        Registry.register(rules, Identifier.withDefaultNamespace("block"), BlockRule.CODEC);
        Registry.register(rules, Identifier.withDefaultNamespace("sequence"), SequenceRule.CODEC);
        Registry.register(rules, Identifier.withDefaultNamespace("condition"), TestRule.CODEC);
    }

    public interface ConditionSource {
        Codec<ConditionSource> CODEC = BuiltInRegistries.MATERIAL_CONDITION.byNameCodec().dispatch("type", ConditionSource::codec, c -> c);

        MapCodec<? extends ConditionSource> codec();

        Condition apply(Context context);
    }

    public interface Condition {
        boolean test();
    }

    public interface RuleSource {
        Codec<RuleSource> CODEC = BuiltInRegistries.MATERIAL_RULE.byNameCodec().dispatch("type", RuleSource::codec, c -> c);

        MapCodec<? extends RuleSource> codec();

        SurfaceRule apply(Context context);
    }

    /** The block for the context's position, or null to keep what is there. */
    public interface SurfaceRule {
        @Nullable BlockState tryApply();
    }

    /** The block a rule is asked about; the generator moves it from block to block. */
    public static final class Context {
        public int blockX;
        public int blockY;
        public int blockZ;
        /** Solid blocks from the top of this block's run of solid blocks down to it (1 on the top), and up from the run's bottom. */
        public int stoneDepthAbove, stoneDepthBelow;
        /** The y above the water over this run of solid blocks, or Integer.MIN_VALUE with none. */
        public int waterHeight = Integer.MIN_VALUE;
        /** How deep the soil of this column reaches. */
        public int surfaceDepth = 3;
        public int minY = -64, height = 384;
        public long seed;
    }

    record StoneDepthCheck(int offset, boolean addSurfaceDepth, int secondaryDepthRange, String surfaceType) implements ConditionSource {
        static final MapCodec<StoneDepthCheck> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.INT.fieldOf("offset").forGetter(StoneDepthCheck::offset),
                Codec.BOOL.fieldOf("add_surface_depth").forGetter(StoneDepthCheck::addSurfaceDepth),
                Codec.INT.fieldOf("secondary_depth_range").forGetter(StoneDepthCheck::secondaryDepthRange),
                Codec.STRING.fieldOf("surface_type").forGetter(StoneDepthCheck::surfaceType)
        ).apply(i, StoneDepthCheck::new));

        public MapCodec<? extends ConditionSource> codec() { return CODEC; }
        public Condition apply(Context c) {
            boolean ceiling = surfaceType.equals("ceiling");
            return () -> (ceiling ? c.stoneDepthBelow : c.stoneDepthAbove) <= 1 + offset + (addSurfaceDepth ? c.surfaceDepth : 0);
        }
    }

    record WaterCheck(int offset, int surfaceDepthMultiplier, boolean addStoneDepth) implements ConditionSource {
        static final MapCodec<WaterCheck> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.INT.fieldOf("offset").forGetter(WaterCheck::offset),
                Codec.INT.fieldOf("surface_depth_multiplier").forGetter(WaterCheck::surfaceDepthMultiplier),
                Codec.BOOL.fieldOf("add_stone_depth").forGetter(WaterCheck::addStoneDepth)
        ).apply(i, WaterCheck::new));

        public MapCodec<? extends ConditionSource> codec() { return CODEC; }
        public Condition apply(Context c) {
            return () -> c.waterHeight == Integer.MIN_VALUE || c.blockY + (addStoneDepth ? c.stoneDepthAbove : 0)
                    >= c.waterHeight + offset + c.surfaceDepth * surfaceDepthMultiplier;
        }
    }

    record YCheck(VerticalAnchor anchor, int surfaceDepthMultiplier, boolean addStoneDepth) implements ConditionSource {
        static final MapCodec<YCheck> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                VerticalAnchor.CODEC.fieldOf("anchor").forGetter(YCheck::anchor),
                Codec.INT.fieldOf("surface_depth_multiplier").forGetter(YCheck::surfaceDepthMultiplier),
                Codec.BOOL.fieldOf("add_stone_depth").forGetter(YCheck::addStoneDepth)
        ).apply(i, YCheck::new));

        public MapCodec<? extends ConditionSource> codec() { return CODEC; }
        public Condition apply(Context c) {
            return () -> c.blockY + (addStoneDepth ? c.stoneDepthAbove : 0)
                    >= anchor.resolveY(c.minY, c.height) + c.surfaceDepth * surfaceDepthMultiplier;
        }
    }

    /** True at and below one height, false at and above another, and by chance in between, less so the higher. */
    record VerticalGradient(Identifier randomName, VerticalAnchor trueAtAndBelow, VerticalAnchor falseAtAndAbove) implements ConditionSource {
        static final MapCodec<VerticalGradient> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                Identifier.CODEC.fieldOf("random_name").forGetter(VerticalGradient::randomName),
                VerticalAnchor.CODEC.fieldOf("true_at_and_below").forGetter(VerticalGradient::trueAtAndBelow),
                VerticalAnchor.CODEC.fieldOf("false_at_and_above").forGetter(VerticalGradient::falseAtAndAbove)
        ).apply(i, VerticalGradient::new));

        public MapCodec<? extends ConditionSource> codec() { return CODEC; }
        public Condition apply(Context c) {
            return () -> {
                int low = trueAtAndBelow.resolveY(c.minY, c.height), high = falseAtAndAbove.resolveY(c.minY, c.height);
                if (c.blockY <= low) return true;
                if (c.blockY >= high) return false;
                long h = (c.seed ^ randomName.hashCode()) * 0x9E3779B97F4A7C15L + c.blockX * 341873128712L + c.blockY * 132897987541L + c.blockZ;
                h = (h ^ h >>> 31) * 0xBF58476D1CE4E5B9L;
                return ((h ^ h >>> 29) >>> 11) * 0x1.0p-53 < (double) (high - c.blockY) / (high - low);
            };
        }
    }

    /** True where the noise its id names, a smooth field over x and z (32 blocks a wave, seeded by the world and the id), lies between two thresholds. */
    record NoiseThreshold(Identifier noise, double minThreshold, double maxThreshold) implements ConditionSource {
        static final MapCodec<NoiseThreshold> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                Identifier.CODEC.fieldOf("noise").forGetter(NoiseThreshold::noise),
                Codec.DOUBLE.fieldOf("min_threshold").forGetter(NoiseThreshold::minThreshold),
                Codec.DOUBLE.fieldOf("max_threshold").forGetter(NoiseThreshold::maxThreshold)
        ).apply(i, NoiseThreshold::new));

        public MapCodec<? extends ConditionSource> codec() { return CODEC; }
        public Condition apply(Context c) {
            ImprovedNoise field = new ImprovedNoise(new LegacyRandomSource(c.seed ^ noise.hashCode()));
            return () -> {
                double v = field.noise(c.blockX / 32.0, 0, c.blockZ / 32.0);
                return v >= minThreshold && v <= maxThreshold;
            };
        }
    }

    /** True where the condition it inverts is false. */
    record NotCondition(ConditionSource invert) implements ConditionSource {
        static final MapCodec<NotCondition> CODEC = ConditionSource.CODEC.fieldOf("invert").xmap(NotCondition::new, NotCondition::invert);

        public MapCodec<? extends ConditionSource> codec() { return CODEC; }
        public Condition apply(Context c) {
            Condition inverted = invert.apply(c);
            return () -> !inverted.test();
        }
    }

    record BlockRule(BlockState resultState) implements RuleSource {
        static final MapCodec<BlockRule> CODEC = BlockState.CODEC.fieldOf("result_state").xmap(BlockRule::new, BlockRule::resultState);

        public MapCodec<? extends RuleSource> codec() { return CODEC; }
        public SurfaceRule apply(Context c) { return () -> resultState; }
    }

    /** The first rule that gives a block. */
    record SequenceRule(List<RuleSource> sequence) implements RuleSource {
        static final MapCodec<SequenceRule> CODEC = RuleSource.CODEC.listOf().fieldOf("sequence").xmap(SequenceRule::new, SequenceRule::sequence);

        public MapCodec<? extends RuleSource> codec() { return CODEC; }
        public SurfaceRule apply(Context c) {
            List<SurfaceRule> rules = sequence.stream().map(r -> r.apply(c)).toList();
            return () -> {
                for (SurfaceRule r : rules) {
                    BlockState s = r.tryApply();
                    if (s != null) return s;
                }
                return null;
            };
        }
    }

    /** A rule run only where its condition holds (conditions only read the context, so the rule is asked first and the condition only when it gives a block). */
    record TestRule(ConditionSource ifTrue, RuleSource thenRun) implements RuleSource {
        static final MapCodec<TestRule> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                ConditionSource.CODEC.fieldOf("if_true").forGetter(TestRule::ifTrue),
                RuleSource.CODEC.fieldOf("then_run").forGetter(TestRule::thenRun)
        ).apply(i, TestRule::new));

        public MapCodec<? extends RuleSource> codec() { return CODEC; }
        public SurfaceRule apply(Context c) {
            Condition test = ifTrue.apply(c);
            SurfaceRule rule = thenRun.apply(c);
            return () -> {
                BlockState s = rule.tryApply();
                return s != null && test.test() ? s : null;
            };
        }
    }
}
