/* Plain stand-in for Minecraft's Item: only the members this mod calls; it keeps its Properties and the components they set; armour is put on when used. */
package net.minecraft.world.item;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.equipment.ArmorMaterial;
import net.minecraft.world.item.equipment.ArmorType;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import org.jspecify.annotations.Nullable;

public class Item implements ItemLike {
    public static final Identifier BASE_ATTACK_DAMAGE_ID = Identifier.withDefaultNamespace("base_attack_damage");
    public static final Identifier BASE_ATTACK_SPEED_ID = Identifier.withDefaultNamespace("base_attack_speed");

    private final Properties properties;

    public Item(Properties properties) { this.properties = properties; }

    @Override public Item asItem() { return this; }
    public Map<DataComponentType<?>, Object> components() { return properties.components; }
    public int getDefaultMaxStackSize() { return properties.maxStackSize; }
    public int getMaxDamage() { return properties.maxDamage; }
    public String getDescriptionId() {
        // With no id in the Properties, this stub falls back to the registry key and then to
        // "item.unregistered", while Minecraft's Item needs the id set.
        Identifier id = properties.id != null ? properties.id.identifier() : BuiltInRegistries.ITEM.getKey(this);
        return id == null ? "item.unregistered" : "item." + id.getNamespace() + "." + id.getPath();
    }
    public Component getName(ItemStack stack) { return Component.translatable(getDescriptionId()); }
    public ItemStack getDefaultInstance() { return new ItemStack(this); }

    // What subclasses override.
    /** Armour changes places with what its slot holds; other items do nothing. */
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        if (properties.worn == null) return InteractionResult.PASS;
        ItemStack held = player.getItemInHand(hand);
        player.setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, player.getItemBySlot(properties.worn));
        player.setItemSlot(properties.worn, held);
        return InteractionResult.SUCCESS;
    }
    public InteractionResult useOn(UseOnContext context) { return InteractionResult.PASS; }
    public void inventoryTick(ItemStack stack, ServerLevel level, Entity owner, @Nullable EquipmentSlot slot) {}
    public void postHurtEnemy(ItemStack stack, LivingEntity target, LivingEntity attacker) {}
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display, Consumer<Component> out, TooltipFlag flag) {}
    public boolean isBarVisible(ItemStack stack) { return stack.isDamaged(); }
    /**
     * Minecraft clamps this width to 0..13, but this stub does not, and it divides by at least 1,
     * so an item with no max damage gives 13 minus damage times 13.
     */
    public int getBarWidth(ItemStack stack) { return Math.round(13.0f - stack.getDamageValue() * 13.0f / Math.max(1, stack.getMaxDamage())); }
    /**
     * The bar is always white in this stub, while Minecraft shades it from green towards red as
     * damage grows.
     */
    public int getBarColor(ItemStack stack) { return 0xFFFFFF; }
    /**
     * Never glints in this stub, while Minecraft's glints when the stack is enchanted.
     */
    public boolean isFoil(ItemStack stack) { return false; }

    public interface TooltipContext {
    }

    public static class Properties {
        private final Map<DataComponentType<?>, Object> components = new LinkedHashMap<>();
        private int maxStackSize = 64, maxDamage;
        private Rarity rarity = Rarity.COMMON;
        private boolean fireResistant;
        private @Nullable Item craftRemainder;
        @Nullable EntityType<?> spawnEgg;
        private @Nullable EquipmentSlot worn;
        private @Nullable ResourceKey<Item> id;

        public <T> Properties component(DataComponentType<T> type, T value) { components.put(type, value); return this; }
        public Properties stacksTo(int size) { maxStackSize = size; return this; }
        public Properties durability(int damage) { maxDamage = damage; maxStackSize = 1; return this; }
        public Properties rarity(Rarity rarity) { this.rarity = rarity; return this; }
        public Properties fireResistant() { fireResistant = true; return this; }
        public Properties craftRemainder(Item item) { craftRemainder = item; return this; }
        public Properties attributes(ItemAttributeModifiers attributes) { return component(DataComponents.ATTRIBUTE_MODIFIERS, attributes); }
        /** A sword's durability and its main-hand attack damage and speed, added to the wielder's base. */
        public Properties sword(ToolMaterial material, float attackDamage, float attackSpeed) {
            return durability(material.durability()).attributes(ItemAttributeModifiers.builder()
                    .add(Attributes.ATTACK_DAMAGE, new AttributeModifier(BASE_ATTACK_DAMAGE_ID, attackDamage + material.attackDamageBonus(), AttributeModifier.Operation.ADD_VALUE), EquipmentSlotGroup.MAINHAND)
                    .add(Attributes.ATTACK_SPEED, new AttributeModifier(BASE_ATTACK_SPEED_ID, attackSpeed, AttributeModifier.Operation.ADD_VALUE), EquipmentSlotGroup.MAINHAND).build());
        }
        /**
         * Only the worn slot and the durability are kept, while Minecraft's also gives the
         * armour's attribute modifiers and an equippable component.
         */
        public Properties humanoidArmor(ArmorMaterial material, ArmorType type) { worn = type.getSlot(); return durability(material.durability()); }
        public Properties spawnEgg(EntityType<?> type) { spawnEgg = type; return this; }
        public Properties setId(ResourceKey<Item> id) { this.id = id; return this; }
    }
}
