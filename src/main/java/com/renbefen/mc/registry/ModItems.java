/*
 * Registers the mod's items under the renbefen namespace: booster and book items, fluid buckets,
 * a spawn egg, forged swords and armor, relics, devices, mana dusts and planar maps. Helpers such
 * as sword and relic register an item and also file it in a LinkedHashMap, so other code can look
 * up a whole family by name, in declaration order. Java runs the static fields and the static
 * block in text order, which is why each map is declared above the code that fills it. Lookups
 * into other registers, such as the buckets' fluids and the spawn egg's entity, sit inside the
 * item lambdas, which only run when the registry event builds the items.
 */
package com.renbefen.mc.registry;

import com.renbefen.mc.crafting.ScriptoriumValues;
import com.renbefen.mc.item.BoosterBoxItem;
import com.renbefen.mc.item.ForgedGearItem;
import com.renbefen.mc.item.GuideBookItem;
import com.renbefen.mc.item.JournalItem;
import com.renbefen.mc.item.LightningGreavesItem;
import com.renbefen.mc.item.ManaProjectorItem;
import com.renbefen.mc.item.PlanarMapItem;
import com.renbefen.mc.item.RelicItem;
import com.renbefen.mc.item.SealedCardItem;
import com.renbefen.mc.item.SecretLairItem;
import com.renbefen.mc.item.SilkPlaymatItem;
import com.renbefen.mc.item.SolRingItem;
import com.renbefen.mc.item.SpecialBoosterItem;
import com.renbefen.mc.item.UmezawasJitteItem;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.UnaryOperator;

import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Unit;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.item.ToolMaterial;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.equipment.ArmorMaterials;
import net.minecraft.world.item.equipment.ArmorType;
import net.minecraft.world.level.material.Fluid;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Item registrations.
 */
public final class ModItems {

    private ModItems() {}

    /**
     * Every item in this class goes through this register, so all of them must be added before
     * ModRegistries attaches it to the bus and the item registry event fires.
     */
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("renbefen");

    /**
     * Card mana-dust ({@code *_mana_dust}) items keyed by color letter, in the order of
     * {@link ScriptoriumValues#DUST}.
     */
    public static final Map<String, DeferredItem<Item>> MANA_DUST = new LinkedHashMap<>();

    /**
     * The booster, lair and sealed-card items stack to 16, while the box, guide and journal below
     * stack to 1.
     */
    public static final DeferredItem<SpecialBoosterItem> SPECIAL_BOOSTER =
            ITEMS.registerItem("special_booster",
                    props -> new SpecialBoosterItem(props.stacksTo(16)));

    public static final DeferredItem<BoosterBoxItem> BOOSTER_BOX =
            ITEMS.registerItem("booster_box",
                    props -> new BoosterBoxItem(props.stacksTo(1)));

    public static final DeferredItem<SecretLairItem> SECRET_LAIR =
            ITEMS.registerItem("secret_lair",
                    props -> new SecretLairItem(props.stacksTo(16)));

    public static final DeferredItem<SealedCardItem> SEALED_CARD =
            ITEMS.registerItem("sealed_card",
                    props -> new SealedCardItem(props.stacksTo(16)));

    public static final DeferredItem<GuideBookItem> GUIDE_BOOK =
            ITEMS.registerItem("planeswalkers_guide",
                    props -> new GuideBookItem(props.stacksTo(1)));

    public static final DeferredItem<JournalItem> JOURNAL =
            ITEMS.registerItem("planeswalkers_journal",
                    props -> new JournalItem(props.stacksTo(1)));

    /** Bucket of ichor. */
    public static final DeferredItem<BucketItem> ICHOR_BUCKET = ITEMS.registerItem("ichor_bucket",
            props -> new BucketItem(ModFluids.ICHOR.get(),
                    props.craftRemainder(Items.BUCKET).stacksTo(1)));

    /** Bucket of necrogen. */
    public static final DeferredItem<BucketItem> NECROGEN_BUCKET = ITEMS.registerItem("necrogen_bucket",
            props -> new BucketItem(ModFluids.NECROGEN.get(),
                    props.craftRemainder(Items.BUCKET).stacksTo(1)));

    /**
     * WANDERING_MAGE.get() is called inside the lambda, so the entity type is only read when the
     * item is built, not when this class loads.
     */
    public static final DeferredItem<SpawnEggItem> WANDERING_MAGE_SPAWN_EGG =
            ITEMS.registerItem("wandering_mage_spawn_egg",
                    props -> new SpawnEggItem(props.spawnEgg(ModEntities.WANDERING_MAGE.get())));

    // ========== Weapons & artifacts (Gear) ==========

    /** Swords keyed by registry name (no "renbefen:" prefix). */
    public static final Map<String, DeferredItem<ForgedGearItem>> SWORDS = new LinkedHashMap<>();

    /**
     * Each call both registers sword_of_<halves> and adds it to SWORDS. SWORDS is declared above
     * these lines for that reason: declared after them, it would still be null here and the first
     * put would throw a NullPointerException.
     */
    public static final DeferredItem<ForgedGearItem> SWORD_OF_FIRE_AND_ICE = sword("fire_and_ice");
    public static final DeferredItem<ForgedGearItem> SWORD_OF_LIGHT_AND_SHADOW = sword("light_and_shadow");
    public static final DeferredItem<ForgedGearItem> SWORD_OF_BODY_AND_MIND = sword("body_and_mind");
    public static final DeferredItem<ForgedGearItem> SWORD_OF_FEAST_AND_FAMINE = sword("feast_and_famine");
    public static final DeferredItem<ForgedGearItem> SWORD_OF_WAR_AND_PEACE = sword("war_and_peace");
    public static final DeferredItem<ForgedGearItem> SWORD_OF_TRUTH_AND_JUSTICE = sword("truth_and_justice");
    public static final DeferredItem<ForgedGearItem> SWORD_OF_SINEW_AND_STEEL = sword("sinew_and_steel");
    public static final DeferredItem<ForgedGearItem> SWORD_OF_HEARTH_AND_HOME = sword("hearth_and_home");
    public static final DeferredItem<ForgedGearItem> SWORD_OF_FORGE_AND_FRONTIER = sword("forge_and_frontier");
    public static final DeferredItem<ForgedGearItem> SWORD_OF_ONCE_AND_FUTURE = sword("once_and_future");
    public static final DeferredItem<ForgedGearItem> SWORD_OF_WEALTH_AND_POWER = sword("wealth_and_power");

    /** Registers an iron-tier rare sword {@code sword_of_<halves>} and records it in {@link #SWORDS}. */
    private static DeferredItem<ForgedGearItem> sword(String halves) {
        // The registry path becomes, for example, sword_of_fire_and_ice. props.sword sets
        // iron-tier tool properties with 3.0 attack damage and -2.4 attack speed, and the rarity
        // is then set to rare.
        DeferredItem<ForgedGearItem> item = ITEMS.registerItem("sword_of_" + halves,
                props -> new ForgedGearItem(props.sword(ToolMaterial.IRON, 3.0F, -2.4F)
                        .rarity(Rarity.RARE)));
        // The map key is the full registry path, the same string passed to registerItem, not the
        // bare halves.
        SWORDS.put("sword_of_" + halves, item);
        return item;
    }

    /**
     * humanoidArmor gives these boots the iron material's armor values, and the rarity is
     * uncommon.
     */
    public static final DeferredItem<ForgedGearItem> SWIFTFOOT_BOOTS =
            ITEMS.registerItem("swiftfoot_boots",
                    props -> new ForgedGearItem(props.humanoidArmor(ArmorMaterials.IRON, ArmorType.BOOTS)
                            .rarity(Rarity.UNCOMMON)));

    /**
     * sword first sets modifiers for 3.0 damage and -2.0 speed. The later attributes call replaces
     * that component with swordStats(5.0, -2.0, 0.0), so the jitte ends up with 5.0 added damage
     * and no max-health bonus.
     */
    public static final DeferredItem<UmezawasJitteItem> UMEZAWAS_JITTE =
            ITEMS.registerItem("umezawas_jitte",
                    props -> new UmezawasJitteItem(props.sword(ToolMaterial.IRON, 3.0F, -2.0F)
                            .attributes(swordStats(5.0, -2.0, 0.0)).rarity(Rarity.RARE)));

    /**
     * Attributes are set to EMPTY after humanoidArmor, so these gold boots keep the material's
     * other settings but grant no armor points or other modifiers when worn.
     */
    public static final DeferredItem<LightningGreavesItem> LIGHTNING_GREAVES =
            ITEMS.registerItem("lightning_greaves",
                    props -> new LightningGreavesItem(props.humanoidArmor(ArmorMaterials.GOLD,
                                    ArmorType.BOOTS)
                            .attributes(ItemAttributeModifiers.EMPTY).rarity(Rarity.UNCOMMON)));

    public static final DeferredItem<SolRingItem> SOL_RING =
            ITEMS.registerItem("sol_ring",
                    props -> new SolRingItem(props.stacksTo(1).rarity(Rarity.UNCOMMON)));

    /** The landmark relics by stable ({@code RelicItem.Kind}) id. */
    public static final Map<String, DeferredItem<RelicItem>> RELICS = new LinkedHashMap<>();

    /**
     * Each relic is named by its Kind id and filed in RELICS. RELICS is declared above for the
     * same null-order reason as SWORDS.
     */
    public static final DeferredItem<RelicItem> THE_OZOLITH =
            relic(RelicItem.Kind.OZOLITH, p -> p.stacksTo(1).fireResistant());

    /**
     * Kaldra Compleat is a gold helmet made unbreakable through the UNBREAKABLE component, and it
     * is also fire resistant.
     */
    public static final DeferredItem<RelicItem> KALDRA_COMPLEAT =
            relic(RelicItem.Kind.KALDRA_COMPLEAT,
                    p -> p.humanoidArmor(ArmorMaterials.GOLD, ArmorType.HELMET)
                            .component(DataComponents.UNBREAKABLE, Unit.INSTANCE).fireResistant());

    public static final DeferredItem<RelicItem> THE_IMMORTAL_SUN =
            relic(RelicItem.Kind.IMMORTAL_SUN, p -> p.stacksTo(1).fireResistant());

    /**
     * The lantern is the only relic here without fireResistant.
     */
    public static final DeferredItem<RelicItem> REITO_LANTERN =
            relic(RelicItem.Kind.REITO_LANTERN, p -> p.stacksTo(1));

    public static final DeferredItem<RelicItem> ALADDINS_LAMP =
            relic(RelicItem.Kind.ALADDINS_LAMP, p -> p.stacksTo(1).fireResistant());

    /**
     * The caller's operator customizes the base properties first and rarity EPIC is applied after
     * it, so every relic ends up epic whatever rarity the operator sets.
     */
    private static DeferredItem<RelicItem> relic(RelicItem.Kind kind,
                                                 UnaryOperator<Item.Properties> props) {
        // kind.id serves as both the registry path and the map key. The Kind is passed into the
        // item so one class can serve all the relics.
        DeferredItem<RelicItem> item = ITEMS.registerItem(kind.id,
                p -> new RelicItem(kind, props.apply(p).rarity(Rarity.EPIC)));
        RELICS.put(kind.id, item);
        return item;
    }

    public static final DeferredItem<SilkPlaymatItem> SILK_PLAYMAT =
            ITEMS.registerItem("silk_playmat",
                    props -> new SilkPlaymatItem(props.stacksTo(1).rarity(Rarity.UNCOMMON)));

    // ========== Utility devices ==========

    public static final DeferredItem<ManaProjectorItem> MANA_PROJECTOR =
            ITEMS.registerItem("mana_projector",
                    props -> new ManaProjectorItem(props.stacksTo(1).rarity(Rarity.UNCOMMON)));

    /** The plane-bearing maps, by plane id. */
    public static final Map<String, DeferredItem<PlanarMapItem>> PLANAR_MAPS = new LinkedHashMap<>();

    static {
        // Old item ids remapped to the current relic ids.
        for (Map.Entry<String, String> alias : Map.of(
                "amoeboid_shield", "the_ozolith",
                "phyrexian_core_fragment", "kaldra_compleat",
                "batterskull", "kaldra_compleat",
                "shard_of_the_immortal_sun", "the_immortal_sun",
                "kakuriyo_lantern", "reito_lantern",
                "djinns_lamp", "aladdins_lamp").entrySet()) {
            // Each old id becomes an alias of a current relic id, so lookups by the old id resolve
            // to the new item. Two old ids, phyrexian_core_fragment and batterskull, both point to
            // kaldra_compleat. Map.of has no fixed iteration order, which does not matter here
            // because each alias stands alone.
            ITEMS.addAlias(Identifier.fromNamespaceAndPath("renbefen", alias.getKey()),
                    Identifier.fromNamespaceAndPath("renbefen", alias.getValue()));
        }
        // One plain item is registered per DUST entry, named from the entry's value plus
        // _mana_dust and keyed by the entry's key, so MANA_DUST keeps whatever order DUST iterates
        // in.
        for (Map.Entry<String, String> dust : ScriptoriumValues.DUST.entrySet()) {
            MANA_DUST.put(dust.getKey(), ITEMS.registerSimpleItem(dust.getValue() + "_mana_dust"));
        }
        // Five plane ids each yield a planar_map_<plane> item. The enhanced-for variable is
        // effectively final, so each lambda captures its own plane for its PlanarMapItem.
        for (String plane : new String[]{"innistrad", "ixalan", "kamigawa_old",
                "kamigawa_new", "theros"}) {
            // The key in PLANAR_MAPS is the bare plane id, not the registry path.
            PLANAR_MAPS.put(plane,
                    ITEMS.registerItem("planar_map_" + plane,
                            props -> new PlanarMapItem(plane, props.stacksTo(1))));
        }
    }

    /**
     * Builds main-hand attribute modifiers from plain numbers. It is package-private so other
     * classes in this package can reuse it.
     */
    static ItemAttributeModifiers swordStats(double damage, double speed, double health) {
        // Both modifiers reuse the vanilla base ids with ADD_VALUE, so the numbers add to the
        // player's base values. For example, damage 5.0 gives 6 in total on top of the base 1, and
        // speed -2.0 leaves 2 attacks per second out of the base 4.
        ItemAttributeModifiers.Builder b = ItemAttributeModifiers.builder()
                .add(Attributes.ATTACK_DAMAGE,
                        new AttributeModifier(Item.BASE_ATTACK_DAMAGE_ID, damage,
                                AttributeModifier.Operation.ADD_VALUE),
                        EquipmentSlotGroup.MAINHAND)
                .add(Attributes.ATTACK_SPEED,
                        new AttributeModifier(Item.BASE_ATTACK_SPEED_ID, speed,
                                AttributeModifier.Operation.ADD_VALUE),
                        EquipmentSlotGroup.MAINHAND);
        // A health of zero or less adds no max-health modifier, so the jitte's 0.0 yields only two
        // modifiers. A positive value such as 4.0 adds 4 max health while the item is held in the
        // main hand.
        if (health > 0) {
            b.add(Attributes.MAX_HEALTH,
                    new AttributeModifier(
                            Identifier.fromNamespaceAndPath("renbefen", "forged_toughness"),
                            health, AttributeModifier.Operation.ADD_VALUE),
                    EquipmentSlotGroup.MAINHAND);
        }
        return b.build();
    }
}
