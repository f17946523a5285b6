/*
 * Registers one creative-inventory tab under the "renbefen" namespace and fills its contents in a
 * fixed order: journey items and machines, wargear, relics, dueling gear, shrines, hand-placed
 * blocks and buckets, mana dust, planar maps, booster packs and boxes, Secret Lair drops, and
 * boosters built through MTGBridge. Both booster sections call bundledSets, which reads the
 * bundled default.json again on each call. If that file is missing or unreadable, bundledSets
 * returns an empty list, so those sections add nothing. register must be given the mod event bus
 * before the tab exists.
 */
package com.renbefen.mc.registry;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renbefen.mc.RenbefenMod;
import com.renbefen.mc.api.MTGBridge;
import com.renbefen.mc.core.booster.BoosterKind;
import com.renbefen.mc.core.booster.BoosterPool;
import com.renbefen.mc.item.Boosters;
import com.renbefen.mc.item.RelicItem;
import com.renbefen.mc.item.SecretLairs;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** The single Renbefen creative-inventory tab. */
public final class CreativeTabs {
    private CreativeTabs() { }

    /**
     * The tab is only created once TABS is registered on the mod bus in register, so
     * RENBEFEN.get() fails before then.
     */
    public static final DeferredRegister<CreativeModeTab> TABS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "renbefen");

    /**
     * The displayItems lambda runs when the tab's contents are built, not when the class loads, so
     * every item and block holder is read only at that time. The order of the accept calls is the
     * order the player sees.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> RENBEFEN = TABS.register("renbefen",
            () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.renbefen"))
                    .icon(() -> new ItemStack(ModRegistries.SCRIPTORIUM.get()))
                    .displayItems((params, out) -> {
                        // === The journey ===
                        out.accept(ModItems.GUIDE_BOOK.get());
                        out.accept(ModItems.JOURNAL.get());
                        out.accept(ModRegistries.SCRIPTORIUM.get());
                        out.accept(ModRegistries.DUELING_ALTAR.get());
                        out.accept(ModBlocks.CARD_SHREDDER.get());
                        out.accept(ModBlocks.PRINTING_PRESS.get());

                        // === Wargear ===
                        ModItems.SWORDS.values().forEach(s -> out.accept(s.get()));
                        out.accept(ModItems.SWIFTFOOT_BOOTS.get());
                        out.accept(ModItems.UMEZAWAS_JITTE.get());
                        out.accept(ModItems.LIGHTNING_GREAVES.get());
                        out.accept(ModItems.SOL_RING.get());

                        // === Planar relics ===
                        ModItems.RELICS.values().forEach(r ->
                                out.accept(RelicItem.make(r.get(), params.holders())));

                        // === Dueling ===
                        out.accept(ModItems.SILK_PLAYMAT.get());
                        out.accept(ModItems.MANA_PROJECTOR.get());

                        // === Magical artifacts ===
                        ModRegistries.SHRINES.values().forEach(s -> out.accept(s.get()));
                        out.accept(ModItems.WANDERING_MAGE_SPAWN_EGG.get());

                        // === Blocks placed by hand ===
                        List.of(ModBlocks.CANOPY_MOSS, ModBlocks.CANOPY_SOIL,
                                ModBlocks.CANOPY_STONE, ModBlocks.CANOPY_SHELL,
                                ModBlocks.CLOUD, ModBlocks.TAR)
                                .forEach(b -> out.accept(b.get()));
                        // Buckets
                        out.accept(ModItems.ICHOR_BUCKET.get());
                        out.accept(ModItems.NECROGEN_BUCKET.get());

                        // === Mana Dust ===
                        ModRegistries.MANA_DUST.values().forEach(d -> out.accept(d.get()));

                        // === Planar maps ===
                        ModItems.PLANAR_MAPS.values().forEach(m -> out.accept(m.get()));

                        // === Booster packs + boxes ===
                        for (var set : bundledSets()) {
                            // Every kind that Boosters.kinds returns gets a box, but DRAFT gets no
                            // loose pack. For example, kinds [DRAFT, K] add a DRAFT box, then a K
                            // pack, then a K box.
                            for (var kind : Boosters.kinds(set.code())) {
                                if (kind != BoosterKind.DRAFT) out.accept(Boosters.pack(set.code(), kind));
                                out.accept(Boosters.box(set.code(), kind));
                            }
                        }

                        // === Secret Lair drops, sorted by name ===
                        SecretLairs.all().values().stream()
                                .sorted(Comparator.comparing(
                                        SecretLairs.Drop::name, String.CASE_INSENSITIVE_ORDER))
                                .forEach(d -> out.accept(SecretLairs.stack(d)));

                        // === Boosters of bundled sets built through the MTG bridge ===
                        for (var set : bundledSets()) {
                            // Each set is tried on its own, so a RuntimeException from makeBooster
                            // for one set skips only that set.
                            try {
                                out.accept(MTGBridge.makeBooster(set));
                            } catch (RuntimeException e) {
                                // The failure is logged at debug level only, so a set that gets no
                                // booster leaves no visible trace at the default log level.
                                RenbefenMod.LOGGER.debug("No creative booster for {}: {}", set.code(), e.toString());
                            }
                        }
                    })
                    .build());

    /**
     * Must be called with the mod event bus, not the game bus, for the deferred tab to be
     * registered.
     */
    public static void register(IEventBus modBus) {
        TABS.register(modBus);
    }

    /** Minimal reader for the bundled default.json. */
    static List<BoosterPool.BoosterSet> bundledSets() {
        // Sets are added in the order of the file's "sets" array, which fixes their order in the
        // tab.
        List<BoosterPool.BoosterSet> out = new ArrayList<>();
        // The leading slash makes this an absolute classpath path, and try-with-resources closes
        // the stream on every exit.
        try (var in = CreativeTabs.class.getResourceAsStream("/data/renbefen/booster_sets/default.json")) {
            // A missing resource is treated as "no sets" rather than as an error, so nothing is
            // logged.
            if (in == null) return out;
            JsonObject root = JsonParser.parseReader(
                    new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            for (JsonElement el : root.getAsJsonArray("sets")) {
                JsonObject o = el.getAsJsonObject();
                // "tier" is optional and defaults to COMMON. It is upper-cased with Locale.ROOT,
                // so a lowercase name in the file still matches the enum constant. An unknown name
                // throws from valueOf and is caught below.
                BoosterPool.Tier tier = o.has("tier")
                        ? BoosterPool.Tier.valueOf(o.get("tier").getAsString().toUpperCase(Locale.ROOT))
                        : BoosterPool.Tier.COMMON;
                // "code" and "name" are required, and a missing one throws and stops the read.
                // "weight" defaults to 1.0, and the sprite flag is true only when "sprite" is
                // present and true.
                out.add(new BoosterPool.BoosterSet(
                        o.get("code").getAsString(), o.get("name").getAsString(),
                        o.has("weight") ? o.get("weight").getAsDouble() : 1.0, tier,
                        o.has("sprite") && o.get("sprite").getAsBoolean()));
            }
        } catch (Exception e) {
            // Because out is returned after the catch, any sets parsed before the failing entry
            // are kept. For example, a bad third entry still leaves the first two in the tab.
            RenbefenMod.LOGGER.warn("Couldn't read the bundled booster list for the creative tab: {}", e.toString());
        }
        return out;
    }
}
