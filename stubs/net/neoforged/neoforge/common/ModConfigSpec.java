/* Plain stand-in for NeoForge's ModConfigSpec: only the members this mod calls. */
package net.neoforged.neoforge.common;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.Supplier;

/** Config values keep their default and whatever they are later set to; nothing is read from or written to files. */
public class ModConfigSpec {
    private final Map<String, ConfigValue<?>> values;

    ModConfigSpec(Map<String, ConfigValue<?>> values) {
        this.values = values;
    }

    /** Each value by its path, in the order defined: what the config file and the config screen list. */
    public Map<String, ConfigValue<?>> getValues() {
        return values;
    }

    /** Nothing is written: the values live in memory only. */
    public void save() {
    }

    public static class Builder {
        private final Map<String, ConfigValue<?>> values = new LinkedHashMap<>();

        private <V extends ConfigValue<?>> V keep(String path, V value) {
            values.put(path, value);
            return value;
        }

        /**
         * The comment lines are dropped here, whereas NeoForge keeps them with the next value for
         * the config file.
         */
        public Builder comment(String... lines) {
            return this;
        }

        public <T> ConfigValue<T> define(String path, T defaultValue) {
            return keep(path, new ConfigValue<>(defaultValue));
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return keep(path, new BooleanValue(defaultValue));
        }

        /**
         * Here and in the two range overloads below, min and max are ignored, so no value is
         * checked or corrected; NeoForge corrects a loaded value that falls outside its range.
         */
        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            return keep(path, new IntValue(defaultValue));
        }

        public LongValue defineInRange(String path, long defaultValue, long min, long max) {
            return keep(path, new LongValue(defaultValue));
        }

        public DoubleValue defineInRange(String path, double defaultValue, double min, double max) {
            return keep(path, new DoubleValue(defaultValue));
        }

        public <E extends Enum<E>> EnumValue<E> defineEnum(String path, E defaultValue) {
            return keep(path, new EnumValue<>(defaultValue));
        }

        /**
         * newElement and elementValidator are ignored here; NeoForge checks each list element with
         * the validator.
         */
        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(String path, List<? extends T> defaultValue,
                Supplier<T> newElement, Predicate<Object> elementValidator) {
            return keep(path, new ConfigValue<>(defaultValue));
        }

        public ModConfigSpec build() {
            return new ModConfigSpec(values);
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        private volatile T value;

        ConfigValue(T defaultValue) {
            this.value = defaultValue;
        }

        @Override
        public T get() {
            return value;
        }

        public void set(T value) {
            this.value = value;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(boolean defaultValue) { super(defaultValue); }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(int defaultValue) { super(defaultValue); }
    }

    public static class LongValue extends ConfigValue<Long> {
        LongValue(long defaultValue) { super(defaultValue); }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(double defaultValue) { super(defaultValue); }
    }

    public static class EnumValue<E extends Enum<E>> extends ConfigValue<E> {
        EnumValue(E defaultValue) { super(defaultValue); }
    }
}
