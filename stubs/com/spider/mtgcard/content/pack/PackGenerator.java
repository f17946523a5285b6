/* Small working replacement for the mtgcard mod's PackGenerator, written from this mod's calls: it reads a pack's stamped set, and opens a pack into cards of that set, looked up on the card service (the address the setting renbefen.scryfallApi names). */
package com.spider.mtgcard.content.pack;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.spider.mtgcard.content.pack.cache.ScryfallModels;
import com.spider.mtgcard.util.CardStackBuilders;
import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import org.jspecify.annotations.Nullable;

public final class PackGenerator {
    private PackGenerator() {}

    /** The set in the pack's mtg_pack compound, or null when none is stamped. */
    public static @Nullable String detectPackSetPublic(ItemStack pack) {
        CustomData data = pack.get(DataComponents.CUSTOM_DATA);
        return data == null ? null : data.copyTag().getCompound("mtg_pack").flatMap(p -> p.getString("set")).orElse(null);
    }

    /** A pack's slots: one rare (a mythic one time in eight), three uncommons, eleven commons. */
    private static final List<String> SLOTS = List.of("rare", "uncommon", "uncommon", "uncommon", "common", "common",
            "common", "common", "common", "common", "common", "common", "common", "common", "common");

    /** The cards of a pack of that set, each slot drawn from the set's printings of its rarity (of any, when the set has none); none when the card service doesn't know the set. */
    public static List<ItemStack> open(String set, Random rng) {
        String api = System.getProperty("renbefen.scryfallApi", "https://api.scryfall.com");
        List<JsonObject> printings = new ArrayList<>();
        try {
            HttpResponse<String> r = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(api + "/cards/search?q="
                    + URLEncoder.encode("set:" + set, StandardCharsets.UTF_8))).build(), HttpResponse.BodyHandlers.ofString());
            if (r.statusCode() != 200) return List.of();
            for (JsonElement e : JsonParser.parseString(r.body()).getAsJsonObject().getAsJsonArray("data")) printings.add(e.getAsJsonObject());
        } catch (IOException | RuntimeException e) {
            return List.of();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return List.of();
        }
        List<ItemStack> pack = new ArrayList<>();
        for (String slot : SLOTS) {
            String rarity = slot.equals("rare") && rng.nextInt(8) == 0 ? "mythic" : slot;
            List<JsonObject> pool = printings.stream().filter(c -> string(c, "rarity").equals(rarity)).toList();
            if (pool.isEmpty()) pool = printings;
            if (!pool.isEmpty()) pack.add(CardStackBuilders.buildScryfallStackFromModel(model(pool.get(rng.nextInt(pool.size()))), false));
        }
        return pack;
    }

    private static ScryfallModels.Card model(JsonObject c) {
        ScryfallModels.Card m = new ScryfallModels.Card();
        m.id = m.oracleId = string(c, "id");
        m.lang = "en";
        m.name = string(c, "name");
        m.set = string(c, "set");
        m.collectorNumber = string(c, "collector_number");
        m.rarity = string(c, "rarity");
        m.layout = string(c, "layout");
        m.typeLine = string(c, "type_line");
        m.colors = strings(c, "colors");
        m.colorIdentity = strings(c, "color_identity");
        return m;
    }

    private static List<String> strings(JsonObject o, String key) {
        return o.has(key) ? o.getAsJsonArray(key).asList().stream().map(JsonElement::getAsString).toList() : List.of();
    }

    private static String string(JsonObject o, String key) {
        return o.has(key) ? o.get(key).getAsString() : "";
    }
}
