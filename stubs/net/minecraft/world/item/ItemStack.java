/* Plain stand-in for Minecraft's ItemStack: only the members this mod calls; it keeps its item, count, damage, enchantments and data components. */
package net.minecraft.world.item;

import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.JsonOps;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;
import net.minecraft.network.chat.Component;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.component.BundleContents;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.ItemLike;
import org.jspecify.annotations.Nullable;

public final class ItemStack implements ItemInstance {
    public static final ItemStack EMPTY = new ItemStack((ItemLike) null, 0);
    /** A non-empty stack as {id, count, components}. */
    public static final Codec<ItemStack> CODEC = new Codec<>() {
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, ItemStack stack) {
            if (stack.isEmpty()) return DataResult.error(() -> "Empty stack");
            Identifier id = BuiltInRegistries.ITEM.getKey(stack.getItem());
            if (id == null) return DataResult.error(() -> "Unregistered item " + stack.getItem());
            Map<String, T> components = new LinkedHashMap<>();
            for (Saved<?> saved : SAVED) saved.write(ops, stack, components);
            Map<String, T> out = new LinkedHashMap<>();
            out.put("id", ops.createString(id.toString()));
            out.put("count", ops.createNumeric(stack.getCount()));
            if (stack.damage > 0) out.put("damage", ops.createNumeric(stack.damage));
            if (!components.isEmpty()) out.put("components", ops.createMap(components));
            return DataResult.success(ops.createMap(out));
        }
        public <T> DataResult<ItemStack> parse(DynamicOps<T> ops, T input) {
            return ops.getMap(input).flatMap(map -> {
                Identifier id = map.containsKey("id") ? ops.getStringValue(map.get("id")).result().map(Identifier::tryParse).orElse(null) : null;
                Item item = id == null ? null : BuiltInRegistries.ITEM.getValue(id);
                if (item == null) return DataResult.error(() -> "Unknown item " + id);
                int count = map.containsKey("count") ? ops.getNumberValue(map.get("count")).result().map(Number::intValue).orElse(1) : 1;
                ItemStack stack = new ItemStack(item, count);
                if (map.containsKey("damage")) stack.damage = ops.getNumberValue(map.get("damage")).result().map(Number::intValue).orElse(0);
                Map<String, T> components = map.containsKey("components") ? ops.getMap(map.get("components")).result().orElse(Map.of()) : Map.of();
                for (Saved<?> saved : SAVED) saved.read(ops, components, stack);
                return DataResult.success(stack);
            });
        }
    };
    /** The data components saved with a stack: those that carry its identity, name and bundled items (declared after CODEC, which the bundle's entry uses). */
    private static final List<Saved<?>> SAVED = List.of(new Saved<>("minecraft:custom_data", DataComponents.CUSTOM_DATA, CustomData.CODEC),
            new Saved<>("minecraft:custom_name", DataComponents.CUSTOM_NAME, ComponentSerialization.CODEC),
            new Saved<>("minecraft:item_name", DataComponents.ITEM_NAME, ComponentSerialization.CODEC),
            new Saved<>("minecraft:bundle_contents", DataComponents.BUNDLE_CONTENTS, CODEC.listOf().xmap(
                    l -> new BundleContents(l.stream().map(ItemStackTemplate::fromNonEmptyStack).toList()), b -> b.itemCopyStream().toList())));
    /** Any stack, the empty one included, sent as its codec's JSON text ("" when empty). */
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> OPTIONAL_STREAM_CODEC = StreamCodec.of(
            (buf, stack) -> ByteBufCodecs.STRING_UTF8.encode(buf, stack.isEmpty() ? "" : CODEC.encodeStart(JsonOps.INSTANCE, stack).getOrThrow().toString()),
            buf -> {
                // Minecraft sends a stack as binary fields, but this stub sends the JSON text of
                // CODEC. Only what CODEC keeps arrives, and text that fails to parse gives EMPTY.
                String json = ByteBufCodecs.STRING_UTF8.decode(buf);
                return json.isEmpty() ? EMPTY : CODEC.parse(JsonOps.INSTANCE, JsonParser.parseString(json)).result().orElse(EMPTY);
            });

    private record Saved<V>(String name, DataComponentType<V> type, Codec<V> codec) {
        <T> void write(DynamicOps<T> ops, ItemStack stack, Map<String, T> out) {
            V value = stack.get(type);
            if (value != null) codec.encodeStart(ops, value).result().ifPresent(t -> out.put(name, t));
        }
        <T> void read(DynamicOps<T> ops, Map<String, T> in, ItemStack stack) {
            if (in.containsKey(name)) codec.parse(ops, in.get(name)).result().ifPresent(v -> stack.set(type, v));
        }
    }

    private final @Nullable Item item;
    private int count;
    /**
     * Damage lives in this field in this stub, while in Minecraft it is the damage data component.
     */
    private int damage;
    private final Map<DataComponentType<?>, Object> components;
    /**
     * Enchantments sit outside the component map in this stub, whereas Minecraft stores them as a
     * data component.
     */
    private final ItemEnchantments enchantments;

    public ItemStack(@Nullable ItemLike item) { this(item, 1); }
    public ItemStack(@Nullable ItemLike item, int count) {
        // Each stack copies its item's component map, while Minecraft lays a patch over the item's
        // shared prototype instead.
        this(item == null ? null : item.asItem(), count, item == null ? new LinkedHashMap<>() : new LinkedHashMap<>(item.asItem().components()), new ItemEnchantments());
    }
    private ItemStack(@Nullable Item item, int count, Map<DataComponentType<?>, Object> components, ItemEnchantments enchantments) {
        this.item = item; this.count = count; this.components = components; this.enchantments = enchantments;
    }

    public static boolean isSameItem(ItemStack a, ItemStack b) { return a.getItem() == b.getItem(); }
    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        return isSameItem(a, b) && (a.isEmpty() && b.isEmpty() || a.components.equals(b.components) && a.damage == b.damage && a.enchantments.equals(b.enchantments));
    }

    public Item getItem() { return isEmpty() ? Items.AIR : item; }
    public boolean isEmpty() { return item == null || item == Items.AIR || count <= 0; }
    public boolean is(Item other) { return getItem() == other; }
    public boolean is(TagKey<Item> tag) { return BuiltInRegistries.ITEM.wrapAsHolder(getItem()).is(tag); }
    public int getCount() { return isEmpty() ? 0 : count; }
    public void setCount(int count) { this.count = count; }
    public void grow(int n) { setCount(count + n); }
    public void shrink(int n) { grow(-n); }
    public int getMaxStackSize() { return getItem().getDefaultMaxStackSize(); }

    public ItemStack copy() { return isEmpty() ? EMPTY : copyWithCount(count); }
    public ItemStack copyWithCount(int n) { return isEmpty() ? EMPTY : new ItemStack(item, n, new LinkedHashMap<>(components), enchantments.copy()).withDamage(damage); }
    public ItemStack split(int n) {
        int taken = Math.min(n, getCount());
        ItemStack out = copyWithCount(taken);
        shrink(taken);
        return out;
    }
    private ItemStack withDamage(int damage) { this.damage = damage; return this; }

    // Data components.
    @SuppressWarnings("unchecked")
    public <T> @Nullable T get(DataComponentType<? extends T> type) { return (T) components.get(type); }
    public <T> @Nullable T get(Supplier<? extends DataComponentType<? extends T>> type) { return get(type.get()); }
    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) { T v = get(type); return v == null ? fallback : v; }
    public <T> T getOrDefault(Supplier<? extends DataComponentType<? extends T>> type, T fallback) { return getOrDefault(type.get(), fallback); }
    public boolean has(DataComponentType<?> type) { return components.containsKey(type); }
    public boolean has(Supplier<? extends DataComponentType<?>> type) { return has(type.get()); }
    @SuppressWarnings("unchecked")
    public <T> @Nullable T set(DataComponentType<T> type, @Nullable T value) { return (T) (value == null ? components.remove(type) : components.put(type, value)); }
    public <T> @Nullable T set(Supplier<? extends DataComponentType<T>> type, @Nullable T value) { return set(type.get(), value); }
    @SuppressWarnings("unchecked")
    public <T> @Nullable T remove(DataComponentType<? extends T> type) { return (T) components.remove(type); }
    public <T> @Nullable T remove(Supplier<? extends DataComponentType<? extends T>> type) { return remove(type.get()); }
    public <T> @Nullable T update(DataComponentType<T> type, T fallback, UnaryOperator<T> updater) { return set(type, updater.apply(getOrDefault(type, fallback))); }

    // Names, damage and enchantments.
    public Component getHoverName() {
        Component custom = get(DataComponents.CUSTOM_NAME);
        if (custom != null) return custom;
        Component name = get(DataComponents.ITEM_NAME);
        return name != null ? name : getItem().getName(this);
    }
    public int getMaxDamage() { return getItem().getMaxDamage(); }
    public boolean isDamageableItem() { return getMaxDamage() > 0 && !has(DataComponents.UNBREAKABLE); }
    public boolean isDamaged() { return isDamageableItem() && damage > 0; }
    public int getDamageValue() { return damage; }
    public void setDamageValue(int damage) { this.damage = Math.max(0, Math.min(damage, getMaxDamage())); }
    public ItemEnchantments getEnchantments() { return enchantments; }
    public void enchant(Holder<Enchantment> enchantment, int level) { enchantments.set(enchantment, level); }

    @Override public String toString() { return getCount() + " " + getItem().getDescriptionId(); }
}
