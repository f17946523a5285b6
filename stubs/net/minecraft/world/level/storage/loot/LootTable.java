/*
 * Plain stand-in for Minecraft's LootTable: only the members this mod calls, and what the host rolls loot with. A table is
 * read from data with only the parts the mod's shipped tables use (item and empty entries with their weights, rolls as a
 * number or a uniform range, the survives_explosion condition, the set_count and set_custom_data functions; any other
 * function through the codec registered for its type), and rolled into stacks. The host applies the global loot modifiers.
 */
package net.minecraft.world.level.storage.loot;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.MapCodec;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.ToIntFunction;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.storage.loot.functions.LootItemFunction;

public class LootTable {
    public static final Codec<ResourceKey<LootTable>> KEY_CODEC = ResourceKey.codec(Registries.LOOT_TABLE);

    private record Entry(int weight, Item item, List<BiFunction<ItemStack, LootContext, ItemStack>> functions) {}

    private record Pool(ToIntFunction<RandomSource> rolls, List<Entry> entries) {}

    private final List<Pool> pools;

    private LootTable(List<Pool> pools) { this.pools = pools; }

    /** Reads a table file; a function of a type other than set_count and set_custom_data is read by the codec {@code functions} holds for it. */
    public static LootTable read(JsonObject json, Registry<MapCodec<? extends LootItemFunction>> functions) {
        List<Pool> pools = new ArrayList<>();
        for (JsonElement p : json.has("pools") ? json.getAsJsonArray("pools") : new JsonArray()) {
            JsonObject pool = p.getAsJsonObject();
            for (JsonElement c : pool.has("conditions") ? pool.getAsJsonArray("conditions") : new JsonArray()) {
                // Nothing here explodes, so a block always survives.
                String condition = c.getAsJsonObject().get("condition").getAsString();
                if (!condition.equals("minecraft:survives_explosion")) throw new IllegalArgumentException("Unknown loot condition " + condition);
            }
            List<Entry> entries = new ArrayList<>();
            for (JsonElement e : pool.getAsJsonArray("entries")) {
                JsonObject entry = e.getAsJsonObject();
                int weight = entry.has("weight") ? entry.get("weight").getAsInt() : 1;
                String type = entry.get("type").getAsString();
                if (type.equals("minecraft:empty")) {
                    entries.add(new Entry(weight, null, List.of()));
                    continue;
                }
                if (!type.equals("minecraft:item")) throw new IllegalArgumentException("Unknown loot entry " + type);
                Identifier name = Identifier.parse(entry.get("name").getAsString());
                Item item = BuiltInRegistries.ITEM.getValue(name);
                if (item == null) throw new IllegalArgumentException("Unknown item " + name);
                List<BiFunction<ItemStack, LootContext, ItemStack>> made = new ArrayList<>();
                for (JsonElement f : entry.has("functions") ? entry.getAsJsonArray("functions") : new JsonArray())
                    made.add(function(f.getAsJsonObject(), functions));
                entries.add(new Entry(weight, item, made));
            }
            pools.add(new Pool(number(pool.get("rolls")), entries));
        }
        return new LootTable(pools);
    }

    private static BiFunction<ItemStack, LootContext, ItemStack> function(JsonObject f, Registry<MapCodec<? extends LootItemFunction>> functions) {
        Identifier type = Identifier.parse(f.get("function").getAsString());
        if (type.equals(Identifier.withDefaultNamespace("set_count"))) {
            ToIntFunction<RandomSource> count = number(f.get("count"));
            return (stack, context) -> stack.copyWithCount(count.applyAsInt(context.getRandom()));
        }
        if (type.equals(Identifier.withDefaultNamespace("set_custom_data"))) {
            CustomData data = CustomData.CODEC.parse(JsonOps.INSTANCE, f.get("tag")).getOrThrow();
            return (stack, context) -> {
                stack.set(DataComponents.CUSTOM_DATA, data);
                return stack;
            };
        }
        MapCodec<? extends LootItemFunction> codec = functions.getValue(type);
        if (codec == null) throw new IllegalArgumentException("Unknown loot function " + type);
        return codec.codec().parse(JsonOps.INSTANCE, f).getOrThrow();
    }

    /** A number, or a uniform range {min, max} drawn as a whole number. */
    private static ToIntFunction<RandomSource> number(JsonElement n) {
        if (n.isJsonPrimitive()) return random -> n.getAsInt();
        int min = n.getAsJsonObject().get("min").getAsInt(), max = n.getAsJsonObject().get("max").getAsInt();
        return random -> min + random.nextInt(max - min + 1);
    }

    /** Rolls each pool its number of times: one entry by weight, its item through its functions. */
    public ObjectArrayList<ItemStack> getRandomItems(LootContext context) {
        ObjectArrayList<ItemStack> out = new ObjectArrayList<>();
        for (Pool pool : pools) {
            int total = pool.entries().stream().mapToInt(Entry::weight).sum();
            for (int i = pool.rolls().applyAsInt(context.getRandom()); i > 0 && total > 0; i--) {
                int at = context.getRandom().nextInt(total);
                Entry entry = pool.entries().getFirst();
                for (Entry e : pool.entries()) {
                    if ((at -= e.weight()) < 0) {
                        entry = e;
                        break;
                    }
                }
                if (entry.item() == null) continue;
                ItemStack stack = new ItemStack(entry.item());
                for (var f : entry.functions()) stack = f.apply(stack, context);
                if (!stack.isEmpty()) out.add(stack);
            }
        }
        return out;
    }
}
