/* Plain stand-in for Minecraft's StructureTemplatePool: only the members this mod calls; a template pool file's elements with their weights (its fallback is read, not kept). */
package net.minecraft.world.level.levelgen.structure.pools;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.List;
import java.util.Locale;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.util.StringRepresentable;
import org.jspecify.annotations.Nullable;

public class StructureTemplatePool {
    public static final Codec<StructureTemplatePool> DIRECT_CODEC = RecordCodecBuilder.create(i -> i.group(
            Identifier.CODEC.fieldOf("fallback").forGetter(p -> Identifier.withDefaultNamespace("empty")),
            RecordCodecBuilder.<Pair<StructurePoolElement, Integer>>create(e -> e.group(
                    StructurePoolElement.CODEC.fieldOf("element").forGetter(Pair::getFirst),
                    Codec.intRange(1, 150).fieldOf("weight").forGetter(Pair::getSecond)
            ).apply(e, Pair::of)).listOf().fieldOf("elements").forGetter(p -> p.elements)
    ).apply(i, (fallback, elements) -> new StructureTemplatePool(elements)));

    private final List<Pair<StructurePoolElement, Integer>> elements;

    StructureTemplatePool(List<Pair<StructurePoolElement, Integer>> elements) {
        this.elements = elements;
    }

    /** An element drawn by weight, or null from an empty pool. */
    public @Nullable StructurePoolElement getRandomTemplate(RandomSource random) {
        int total = elements.stream().mapToInt(Pair::getSecond).sum();
        // An empty pool gives null here, unlike Minecraft, which returns its empty pool element.
        if (total <= 0) return null;
        int n = random.nextInt(total);
        for (Pair<StructurePoolElement, Integer> e : elements) if ((n -= e.getSecond()) < 0) return e.getFirst();
        return null;
    }

    public enum Projection implements StringRepresentable {
        TERRAIN_MATCHING, RIGID;

        public static final Codec<Projection> CODEC = StringRepresentable.fromEnum(Projection::values);

        @Override
        public String getSerializedName() {
            return name().toLowerCase(Locale.ROOT);
        }
    }
}
