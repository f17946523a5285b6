/* Plain stand-in for Minecraft's LootItemConditionalFunction: only the members this mod calls, and the hooks its functions override. */
package net.minecraft.world.level.storage.loot.functions;

import com.mojang.datafixers.Products;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.List;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

public abstract class LootItemConditionalFunction implements LootItemFunction {
    protected final List<LootItemCondition> predicates;

    protected LootItemConditionalFunction(List<LootItemCondition> predicates) { this.predicates = List.copyOf(predicates); }

    /** The "conditions" field: the host's condition types are not rebuilt here, so it is neither read nor written and a decoded function has none. */
    protected static <T extends LootItemConditionalFunction> Products.P1<RecordCodecBuilder.Mu<T>, List<LootItemCondition>> commonFields(RecordCodecBuilder.Instance<T> i) {
        return i.group(MapCodec.unit(List.<LootItemCondition>of()).forGetter(f -> f.predicates));
    }

    @Override public abstract MapCodec<? extends LootItemConditionalFunction> codec();
    protected abstract ItemStack run(ItemStack stack, LootContext context);

    @Override public final ItemStack apply(ItemStack stack, LootContext context) {
        for (LootItemCondition c : predicates) if (!c.test(context)) return stack;
        return run(stack, context);
    }
}
