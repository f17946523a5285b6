/* Plain stand-in for Minecraft's ExtraCodecs: only the members this mod calls. */
package net.minecraft.util;

import com.google.gson.JsonElement;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.JsonOps;

public final class ExtraCodecs {
    private ExtraCodecs() {}

    /** A JSON value kept as it is (JSON ops only). */
    public static final Codec<JsonElement> JSON = new Codec<>() {
        @SuppressWarnings("unchecked")
        @Override public <T> DataResult<T> encodeStart(DynamicOps<T> ops, JsonElement input) {
            return ops == JsonOps.INSTANCE ? DataResult.success((T) input) : DataResult.error(() -> "JSON values are only written as JSON");
        }
        @Override public <T> DataResult<JsonElement> parse(DynamicOps<T> ops, T input) {
            return input instanceof JsonElement e ? DataResult.success(e) : DataResult.error(() -> "Not a JSON value: " + input);
        }
    };
}
