/* Plain stand-in for Minecraft's VerticalAnchor: a height read as absolute, above the bottom or below the top of the world. */
package net.minecraft.world.level.levelgen;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import java.util.List;
import java.util.Map;

public record VerticalAnchor(String from, int offset) {
    public static final Codec<VerticalAnchor> CODEC = Codec.unboundedMap(Codec.STRING, Codec.INT).comapFlatMap(
            m -> m.size() == 1 && List.of("absolute", "above_bottom", "below_top").contains(m.keySet().iterator().next())
                    ? DataResult.success(new VerticalAnchor(m.keySet().iterator().next(), m.values().iterator().next()))
                    : DataResult.error(() -> "Not a vertical anchor: " + m),
            a -> Map.of(a.from, a.offset));

    /** The y this anchor names in a world from minY, height blocks high. */
    public int resolveY(int minY, int height) {
        return switch (from) {
            case "above_bottom" -> minY + offset;
            case "below_top" -> minY + height - 1 - offset;
            default -> offset;
        };
    }
}
