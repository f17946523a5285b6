package com.renbefen.mc.item;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renbefen.mc.RenbefenMod;
import com.renbefen.mc.api.MTGBridge;
import com.renbefen.mc.core.booster.BoosterKind;
import com.renbefen.mc.core.booster.BoosterPool;
import com.renbefen.mc.registry.ModItems;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.ItemLike;

/**
 * The vanilla side of booster products: which sets make which boosters and boxes, what they call
 * themselves, and the item stacks that carry them.
 *
 * <p>Sets are read once from {@code data/renbefen/booster_sets/default.json}. Non-draft packs and
 * boxes are stamped in their custom data with the set code and booster kind, named after the set
 * and kind, and given a curated item model when the set lists a sprite for that kind.
 */
public final class Boosters {

    /** Custom-data keys under which packs and boxes carry their set/kind stamp. */
    static final String PACK = "renbefen_booster";
    static final String BOX = "renbefen_box";

    /**
     * tier defaults to "common"; sprite marks a shared pack model; packSprites and boxSprites list
     * kind ids with their own models.
     */
    private record SetInfo(String code, String name, String tier, boolean sprite,
                           List<BoosterKind> kinds, List<String> packSprites, List<String> boxSprites) {}

    /**
     * Loaded on first use and cached; volatile so every thread sees the finished map. Two threads
     * may both load, and the later write wins.
     */
    private static volatile Map<String, SetInfo> sets;

    private Boosters() {
    }

    private static Map<String, SetInfo> sets() {
        Map<String, SetInfo> s = sets;
        if (s != null) return s;
        // Keeps the file's set order; codes are keyed lower case.
        Map<String, SetInfo> out = new LinkedHashMap<>();
        try (InputStream in = Boosters.class.getResourceAsStream("/data/renbefen/booster_sets/default.json")) {
            // Without the resource the map stays empty, so every set is unknown and draft-only.
            if (in != null) {
                JsonObject root = JsonParser.parseReader(
                        new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                for (JsonElement el : root.getAsJsonArray("sets")) {
                    JsonObject o = el.getAsJsonObject();
                    String code = o.get("code").getAsString().toLowerCase(Locale.ROOT);
                    // Only the kinds listed under "prices" exist; a set without prices is draft-only.
                    List<BoosterKind> kinds = new ArrayList<>();
                    JsonObject prices = o.has("prices") ? o.getAsJsonObject("prices") : new JsonObject();
                    for (BoosterKind k : BoosterKind.values())
                        if (prices.has(k.id()) || (k == BoosterKind.DRAFT && prices.isEmpty())) kinds.add(k);
                    // Prices naming no known kind still leave the set draft-only.
                    if (kinds.isEmpty()) kinds.add(BoosterKind.DRAFT);
                    // Which kinds have their own pack and box sprite; anything not listed keeps the
                    // generic model.
                    List<String> packSprites = new ArrayList<>();
                    List<String> boxSprites = new ArrayList<>();
                    if (o.has("sprites")) {
                        // A sprites object needs both a pack and a box array, or reading fails
                        // there.
                        o.getAsJsonObject("sprites").getAsJsonArray("pack")
                                .forEach(sp -> packSprites.add(sp.getAsString()));
                        o.getAsJsonObject("sprites").getAsJsonArray("box")
                                .forEach(sp -> boxSprites.add(sp.getAsString()));
                    }
                    out.put(code, new SetInfo(code, o.get("name").getAsString(),
                            o.has("tier") ? o.get("tier").getAsString() : "common",
                            o.has("sprite") && o.get("sprite").getAsBoolean(),
                            List.copyOf(kinds), List.copyOf(packSprites), List.copyOf(boxSprites)));
                }
            }
        } catch (Exception e) {
            // Any error ends the read: sets parsed before it are kept, later ones stay unknown,
            // and the partial map is cached, so the file is not read again.
            RenbefenMod.LOGGER.warn("Couldn't read the booster sets: {}", e.toString());
        }
        sets = out;
        return out;
    }

    /** The kinds this set makes (unknown sets are draft-only). */
    public static List<BoosterKind> kinds(String code) {
        // code must not be null; lookups ignore case.
        SetInfo s = sets().get(code.toLowerCase(Locale.ROOT));
        return s == null ? List.of(BoosterKind.DRAFT) : s.kinds();
    }

    public static Optional<String> name(String code) {
        return Optional.ofNullable(sets().get(code.toLowerCase(Locale.ROOT))).map(SetInfo::name);
    }

    /**
     * A booster stack for a set and kind. Draft boosters are built by the bridge; other kinds are a
     * stamped special booster item.
     */
    public static ItemStack pack(String code, BoosterKind kind) {
        SetInfo s = sets().get(code.toLowerCase(Locale.ROOT));
        String name = s == null ? code.toUpperCase(Locale.ROOT) : s.name();
        // Draft boosters carry no stamp; the bridge builds them from the set's name, tier and
        // sprite flag.
        if (kind == BoosterKind.DRAFT) {
            // An unknown or unparsable tier falls back to common.
            var tier = BoosterPool.Tier.COMMON;
            try { if (s != null) tier = BoosterPool.Tier.valueOf(
                    s.tier().toUpperCase(Locale.ROOT)); } catch (IllegalArgumentException ignored) {}
            return MTGBridge.makeBooster(
                    new BoosterPool.BoosterSet(code, name, 1.0, tier,
                            s != null && s.sprite()));
        }
        ItemStack stack = new ItemStack(ModItems.SPECIAL_BOOSTER.get());
        stamp(stack, PACK, code, kind);
        // Named "<set name> <kind label> [CODE]", e.g. set "abc" named "Abc Set" gives "Abc Set
        // <label> [ABC]"; collector packs are light purple, others aqua.
        stack.set(DataComponents.ITEM_NAME,
                Component.literal(name + " " + kind.label + " [" + code.toUpperCase(Locale.ROOT) + "]")
                        .withStyle(kind == BoosterKind.COLLECTOR ? ChatFormatting.LIGHT_PURPLE : ChatFormatting.AQUA));
        packModel(code, kind).ifPresent(m -> stack.set(DataComponents.ITEM_MODEL, m));
        return stack;
    }

    /** A box stack that opens into the set's boosters of the given kind. */
    public static ItemStack box(String code, BoosterKind kind) {
        ItemStack stack = new ItemStack(ModItems.BOOSTER_BOX.get());
        stamp(stack, BOX, code, kind);
        boxModel(code, kind).ifPresent(m -> stack.set(DataComponents.ITEM_MODEL, m));
        // An unknown set is named by its upper-cased code.
        String name = name(code).orElse(code.toUpperCase(Locale.ROOT));
        stack.set(DataComponents.ITEM_NAME,
                Component.literal(name + " " + kind.label + " Box [" + code.toUpperCase(Locale.ROOT) + "]")
                        .withStyle(kind == BoosterKind.COLLECTOR ? ChatFormatting.LIGHT_PURPLE : ChatFormatting.GOLD));
        return stack;
    }

    /** The curated pack model for a set/kind, or empty for the generic one. */
    public static Optional<Identifier> packModel(String code, BoosterKind kind) {
        SetInfo s = sets().get(code.toLowerCase(Locale.ROOT));
        if (s == null) return Optional.empty();
        // A kind-specific sprite wins over the set's shared sprite.
        if (s.packSprites().contains(kind.id()))
            return Optional.of(Identifier.fromNamespaceAndPath("renbefen", "booster/" + s.code() + "_" + kind.id()));
        return s.sprite()
                ? Optional.of(Identifier.fromNamespaceAndPath("renbefen", "booster/" + s.code()))
                : Optional.empty();
    }

    /** The curated box model for a set/kind, or empty for the generic box. */
    public static Optional<Identifier> boxModel(String code, BoosterKind kind) {
        SetInfo s = sets().get(code.toLowerCase(Locale.ROOT));
        // Boxes have no shared-sprite fallback: only kinds listed under box get a model.
        return (s != null && s.boxSprites().contains(kind.id()))
                ? Optional.of(Identifier.fromNamespaceAndPath("renbefen", "box/" + s.code() + "_" + kind.id()))
                : Optional.empty();
    }

    private static void stamp(ItemStack stack, String key, String code, BoosterKind kind) {
        // Other custom data on the stack is kept; only this key's entry is replaced.
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
            CompoundTag t = new CompoundTag();
            // Stored lower case, so read returns the set code lower case.
            t.putString("set", code.toLowerCase(Locale.ROOT));
            t.putString("kind", kind.id());
            tag.put(key, t);
        });
    }

    /** set code, kind id from a booster/box custom-data stamp. */
    static Optional<String[]> read(ItemStack stack, String key) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        if (data == null) return Optional.empty();
        // Works on a copy, so reading never changes the stack.
        var tag = data.copyTag().getCompound(key).orElse(null);
        if (tag == null) return Optional.empty();
        String set = tag.getStringOr("set", ""), kind = tag.getStringOr("kind", "");
        // A stamp without a set counts as unstamped; kind is passed through even when missing.
        return set.isEmpty() ? Optional.empty() : Optional.of(new String[]{set, kind});
    }
}
