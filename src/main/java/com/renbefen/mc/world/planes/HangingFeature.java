/*
 * Places another configured feature upside down by handing it a proxy of the real level that
 * reflects every BlockPos through Y = turn. place reflects the origin once, so the wrapped feature
 * works in reflected coordinates. The proxy reflects each position back as it reaches the real
 * level and flips each block state written through it with turnOver. The two reflections cancel:
 * with turn 192 and origin y 100 the feature starts at 92, and a block it puts one above, at 93,
 * lands at 99, one below the real origin.
 */
package com.renbefen.mc.world.planes;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.VineBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration;

/**
 * Runs a configured feature upside-down about a fixed height.
 * <p>
 * The real level is wrapped in a proxy that reports in inverted coordinates and flips the
 * blocks it is handed (up/down facings, vertical directions and hanging flags are reversed;
 * vines are dropped). The wrapped feature runs untouched against that proxy.
 */
public final class HangingFeature extends Feature<HangingFeature.Config> {

    /**
     * Holds the feature to run upside down; it is reached through the Holder's value each time
     * place runs.
     */
    public record Config(Holder<ConfiguredFeature<?, ?>> feature) implements FeatureConfiguration {
        public static final Codec<Config> CODEC = RecordCodecBuilder.create(i -> i.group(
                ConfiguredFeature.CODEC.fieldOf("feature").forGetter(Config::feature)
        ).apply(i, Config::new));
    }

    /**
     * Uses Config.CODEC, so the data form is a single "feature" field holding a configured
     * feature.
     */
    public HangingFeature() {
        super(Config.CODEC);
    }

    @Override
    public boolean place(FeaturePlaceContext<Config> ctx) {
        int turn = 192;
        // The proxy and the reflected origin below must use the same turn; the two reflections
        // only cancel when both do.
        WorldGenLevel mirrored = mirror(ctx.level(), turn);
        BlockPos at = ctx.origin();
        return ctx.config().feature().value().place(mirrored, ctx.chunkGenerator(),
                ctx.random(), new BlockPos(at.getX(), turn - at.getY(), at.getZ()));
    }

    /**
     * A level that looks upside-down about {@code Y = turn}: every position argument is
     * reflected on the way in, every returned position on the way out, and every state passed
     * to {@code setBlock} is turned over. Written as a dynamic proxy because
     * {@link WorldGenLevel} is a long chain of interfaces; every other call passes straight
     * through.
     */
    static WorldGenLevel mirror(WorldGenLevel real, int turn) {
        // Runs for every method called on the proxy, including the ones inherited from Object.
        InvocationHandler handler = (proxy, method, args) -> {
            String name = method.getName();
            // Object methods never reach the real level: equality and hash go by proxy identity,
            // and the remaining case, toString, names the wrapped level.
            if (method.getDeclaringClass() == Object.class) {
                return switch (name) {
                    case "equals" -> proxy == args[0];
                    case "hashCode" -> System.identityHashCode(proxy);
                    default -> "Mirrored(" + real + ")";
                };
            }
            // The caller's array is cloned so that reflecting positions does not rewrite arguments
            // the caller still holds; a call with no arguments arrives with null and passes null
            // on.
            Object[] callArgs = args == null ? null : args.clone();
            if (callArgs != null) {
                for (int i = 0; i < callArgs.length; i++) {
                    // A BlockPos in any slot is reflected, e.g. y 130 with turn 192 becomes 62;
                    // arguments of other types pass through unchanged.
                    if (callArgs[i] instanceof BlockPos p) {
                        callArgs[i] = new BlockPos(p.getX(), turn - p.getY(), p.getZ());
                    }
                }
                // The state is setBlock's second argument; the position in slot 0 has already been
                // reflected above.
                if (name.equals("setBlock") && callArgs.length >= 2 && callArgs[1] instanceof BlockState state) {
                    if (state.getBlock() instanceof VineBlock) {
                        // The true result reports success to the feature even though the real
                        // level is left unchanged.
                        return true; // vines are dropped rather than flipped
                    }
                    callArgs[1] = turnOver(state);
                }
            }
            try {
                // Calls the same interface method on the real level; a returned BlockPos is
                // reflected back so the feature keeps working in its own frame.
                Object result = method.invoke(real, callArgs);
                // Heightmap heights and build height bounds are reflected into the same frame.
                if (result instanceof Integer h) {
                    if (name.equals("getHeight") && callArgs != null && callArgs.length == 3) {
                        return turn - h;
                    }
                    if (name.equals("getMinY")) {
                        return turn - real.getMaxY();
                    }
                    if (name.equals("getMaxY")) {
                        return turn - real.getMinY();
                    }
                }
                return result instanceof BlockPos p ? new BlockPos(p.getX(), turn - p.getY(), p.getZ()) : result;
            } catch (InvocationTargetException e) {
                // Rethrows the real level's own exception instead of the reflection wrapper, so
                // callers see the same exception they would get without the proxy.
                throw e.getCause();
            }
        };
        // The proxy implements only WorldGenLevel, so it can be cast to that interface and its
        // supertypes and nothing else.
        return (WorldGenLevel) Proxy.newProxyInstance(WorldGenLevel.class.getClassLoader(),
                new Class<?>[]{WorldGenLevel.class}, handler);
    }

    /** Flips the properties that mean "which way is down". */
    static BlockState turnOver(BlockState state) {
        // Only up/down facings are reversed; horizontal facings stay as they are.
        if (state.hasProperty(BlockStateProperties.FACING)) {
            // For example FACING up becomes down, while north stays north.
            Direction d = state.getValue(BlockStateProperties.FACING);
            if (d.getAxis() == Direction.Axis.Y) {
                state = state.setValue(BlockStateProperties.FACING, d.getOpposite());
            }
        }
        if (state.hasProperty(BlockStateProperties.VERTICAL_DIRECTION)) {
            state = state.setValue(BlockStateProperties.VERTICAL_DIRECTION,
                    state.getValue(BlockStateProperties.VERTICAL_DIRECTION).getOpposite());
        }
        // Toggles the flag, so a hanging block becomes a standing one and a standing one becomes
        // hanging.
        if (state.hasProperty(BlockStateProperties.HANGING)) {
            state = state.setValue(BlockStateProperties.HANGING, !state.getValue(BlockStateProperties.HANGING));
        }
        return state;
    }
}
