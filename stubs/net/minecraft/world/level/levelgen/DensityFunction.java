/* Plain stand-in for Minecraft's DensityFunction: only the members this mod calls. */
package net.minecraft.world.level.levelgen;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import java.util.Optional;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.util.KeyDispatchDataCodec;

/**
 * Computes a double per block position; simple functions fill arrays one point at a time through
 * the provider and hand themselves to the visitor directly.
 */
public interface DensityFunction {
    /**
     * Reads a number as a constant, a string as a function named by its id (a data pack's, else
     * the game's own), and an object through the density function type its "type" names.
     * Functions are not written.
     */
    Codec<DensityFunction> CODEC = new Codec<>() {
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, DensityFunction input) {
            return DataResult.error(() -> "stand-in: density functions are not written");
        }

        public <T> DataResult<DensityFunction> parse(DynamicOps<T> ops, T input) {
            DataResult<Number> number = ops.getNumberValue(input);
            if (!number.isError()) return number.map(n -> new Constant(n.doubleValue()));
            DataResult<String> name = ops.getStringValue(input);
            if (!name.isError()) return name.flatMap(n -> {
                Identifier id = Identifier.tryParse(n);
                if (id == null) return DataResult.error(() -> "Not a valid id: " + n);
                Optional<DensityFunction> named = ops instanceof RegistryOps<T> r ? r.<DensityFunction>getter(Registries.DENSITY_FUNCTION)
                        .flatMap(g -> g.get(id)).map(h -> (DensityFunction) new DensityFunctions.HolderHolder(h)) : Optional.empty();
                return named.or(() -> DensityFunctions.builtIn(id)).map(DataResult::success)
                        .orElseGet(() -> DataResult.error(() -> "Unknown density function " + id));
            });
            return ops.getMap(input).flatMap(map -> {
                Identifier type = map.containsKey("type") ? ops.getStringValue(map.get("type")).result().map(Identifier::tryParse).orElse(null) : null;
                MapCodec<? extends DensityFunction> codec = type == null ? null : BuiltInRegistries.DENSITY_FUNCTION_TYPE.getValue(type);
                if (codec == null) return DataResult.error(() -> "Unknown density function type " + type);
                return codec.decode(ops, map).map(f -> f);
            });
        }
    };

    /** A function read as one value everywhere. */
    record Constant(double value) implements SimpleFunction {
        public double compute(FunctionContext context) { return value; }
        public double minValue() { return value; }
        public double maxValue() { return value; }
        /**
         * Null in this stub; in Minecraft every density function, constants included, returns a
         * codec.
         */
        public KeyDispatchDataCodec<? extends DensityFunction> codec() { return null; }
    }

    double compute(FunctionContext context);

    void fillArray(double[] array, ContextProvider provider);

    DensityFunction mapChildren(Visitor visitor);

    double minValue();

    double maxValue();

    KeyDispatchDataCodec<? extends DensityFunction> codec();

    interface FunctionContext {
        int blockX();

        int blockY();

        int blockZ();
    }

    interface ContextProvider {
        void fillAllDirectly(double[] array, DensityFunction function);
    }

    interface Visitor {
        DensityFunction apply(DensityFunction function);
    }

    /** A function without child functions, filled point by point. */
    interface SimpleFunction extends DensityFunction {
        @Override
        default void fillArray(double[] array, ContextProvider provider) {
            provider.fillAllDirectly(array, this);
        }

        @Override
        default DensityFunction mapChildren(Visitor visitor) {
            return visitor.apply(this);
        }
    }

    record SinglePointContext(int blockX, int blockY, int blockZ) implements FunctionContext {
    }
}
