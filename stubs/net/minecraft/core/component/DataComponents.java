/* Plain stand-in for Minecraft's DataComponents: only the members this mod calls. */
package net.minecraft.core.component;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Unit;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.component.BundleContents;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.component.LodestoneTracker;
import net.minecraft.world.item.component.WrittenBookContent;
import net.minecraft.world.level.saveddata.maps.MapId;

public final class DataComponents {
    private DataComponents() {}
    public static final DataComponentType<CustomData> CUSTOM_DATA = type();
    public static final DataComponentType<Component> CUSTOM_NAME = type();
    public static final DataComponentType<Component> ITEM_NAME = type();
    public static final DataComponentType<ItemLore> LORE = type();
    public static final DataComponentType<Identifier> ITEM_MODEL = type();
    public static final DataComponentType<ItemContainerContents> CONTAINER = type();
    public static final DataComponentType<BundleContents> BUNDLE_CONTENTS = type();
    public static final DataComponentType<Boolean> ENCHANTMENT_GLINT_OVERRIDE = type();
    public static final DataComponentType<Unit> UNBREAKABLE = type();
    public static final DataComponentType<ItemAttributeModifiers> ATTRIBUTE_MODIFIERS = type();
    public static final DataComponentType<MapId> MAP_ID = type();
    public static final DataComponentType<PotionContents> POTION_CONTENTS = type();
    public static final DataComponentType<WrittenBookContent> WRITTEN_BOOK_CONTENT = type();
    public static final DataComponentType<LodestoneTracker> LODESTONE_TRACKER = type();
    // Only tested for presence by this mod.
    public static final DataComponentType<?> FOOD = type();
    public static final DataComponentType<?> DYED_COLOR = type();
    public static final DataComponentType<?> STORED_ENCHANTMENTS = type();

    /**
     * Types here are unregistered and built without codecs, so nothing saves or syncs them, unlike
     * Minecraft's.
     */
    private static <T> DataComponentType<T> type() { return DataComponentType.<T>builder().build(); }
}
