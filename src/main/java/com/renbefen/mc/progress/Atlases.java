/*
 * Reads and updates a player's AtlasLog attachment and renders it as JSON. The card, mob and land
 * recorders each fetch the current log, derive a new one with its with* method and store it back;
 * card and land skip the store when the derived log is the same instance. The completion checks
 * compare the log with ForgeSets set lists and with BossProgress records. json() joins the log
 * with those set lists, the registry names of mobs and the full land list from LandDrops.
 */
package com.renbefen.mc.progress;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.renbefen.mc.core.atlas.AtlasLog;
import com.renbefen.mc.core.deck.CardInfo;
import com.renbefen.mc.core.npc.BossDef;
import com.renbefen.mc.data.RenbefenData;
import com.renbefen.mc.engine.forge.ForgeSets;
import com.renbefen.mc.loot.LandDrops;
import com.renbefen.mc.registry.ModAttachments;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/** A player's card atlas: cards held per set, the mobs they have met, and the lands they found,
 *  plus set-list math against the set data ([ForgeSets]). */
public final class Atlases {
    private Atlases() {
    }

    /** The player's atlas. */
    public static AtlasLog of(ServerPlayer p) {
        return p.getData(ModAttachments.ATLAS);
    }

    /** Notes a card into its set's page; cards without a set are ignored. */
    public static void card(ServerPlayer p, CardInfo info) {
        if (info == null || info.set() == null) return;
        AtlasLog had = of(p);
        // Pages are keyed by the lowercased set code, so "LEA" and "lea" fall on one page.
        AtlasLog next = had.withCard(info.set().toLowerCase(Locale.ROOT), info.name());
        if (next != had) p.setData(ModAttachments.ATLAS, next);
    }

    /** Records a mob by entity-type id; players and non-living entities are skipped. */
    public static void mob(ServerPlayer p, Entity mob) {
        if (!(mob instanceof LivingEntity) || mob instanceof Player) return;
        // Always stored, even when nothing changed. The key is the entity type's registry id in
        // namespace:path form.
        p.setData(ModAttachments.ATLAS, of(p).withMob(
                BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType()).toString()));
    }

    /** Records a found land. */
    public static void land(ServerPlayer p, String name) {
        AtlasLog had = of(p);
        AtlasLog next = had.withLand(name);
        if (next != had) p.setData(ModAttachments.ATLAS, next);
    }

    /** Whether the player holds every card of a set. */
    public static boolean setComplete(ServerPlayer p, String code) {
        // A set with no list in ForgeSets is never complete.
        return ForgeSets.of(code)
                .map(list -> AtlasLog.complete(of(p).held(code), list.names()))
                .orElse(false);
    }

    /** Whether every boss of a plane has been beaten. */
    public static boolean planeComplete(ServerPlayer p, String plane) {
        // Only bosses whose plane matches exactly are collected. A plane with no bosses in the
        // data passes two empty sets, and AtlasLog.planeComplete decides that case.
        Set<String> bosses = new HashSet<>();
        Set<String> beaten = new HashSet<>();
        for (BossDef b : RenbefenData.bosses()) {
            if (!b.plane().equals(plane)) continue;
            bosses.add(b.key());
            if (BossProgress.beaten(p, b)) beaten.add(b.key());
        }
        return AtlasLog.planeComplete(bosses, beaten);
    }

    /** The atlas as JSON: sets with per-number have/missing, mobs met and lands found. */
    public static JsonObject json(ServerPlayer p) {
        AtlasLog log = of(p);
        JsonObject out = new JsonObject();
        out.addProperty("cards", com.renbefen.mc.crafting.Collections.of(p).size());
        // Sets, sorted by name.
        List<JsonObject> sets = new ArrayList<>();
        for (var e : log.sets().entrySet()) {
            String code = e.getKey();
            Set<String> held = e.getValue();
            JsonObject s = new JsonObject();
            s.addProperty("code", code);
            Optional<ForgeSets.SetList> list = ForgeSets.of(code);
            // When ForgeSets has no list, the display name falls back to the uppercased code, so
            // "lea" shows as "LEA".
            s.addProperty("name", list.map(ForgeSets.SetList::name).orElse(code.toUpperCase(Locale.ROOT)));
            JsonArray have = new JsonArray();
            java.util.List<String> missing = new ArrayList<>();
            if (list.isPresent()) {
                s.addProperty("total", list.get().cards().size());
                Set<String> listed = new HashSet<>();
                for (ForgeSets.Entry c : list.get().cards()) {
                    listed.add(c.name());
                    // Each listed card lands either in have as a [number, name] pair or in missing
                    // by its number, so the two together cover the whole list.
                    if (held.contains(c.name())) have.add(pair(c.number(), c.name()));
                    else missing.add(c.number());
                }
                // Held cards not on this set's list are listed without a number.
                held.stream().filter(n -> !listed.contains(n)).sorted()
                        .forEach(n -> have.add(pair("", n)));
                // The complete and total fields are written only when the set list is known.
                s.addProperty("complete", missing.isEmpty());
            } else {
                // No set data: show what you hold, without totals.
                held.stream().sorted().forEach(n -> have.add(pair("", n)));
            }
            // Counts every held name, including ones not on the list, so it can exceed the number
            // of listed cards in have.
            s.addProperty("held", held.size());
            s.add("have", have);
            // Missing numbers are passed to AtlasLog.ranges in list order; for a set without data
            // this list is empty.
            s.addProperty("missing", AtlasLog.ranges(missing));
            sets.add(s);
        }
        // Sorting happens after building and uses the display name, so sets without data sort by
        // their uppercased code.
        sets.sort(java.util.Comparator.comparing(o -> o.get("name").getAsString()));
        JsonArray setArray = new JsonArray();
        sets.forEach(setArray::add);
        out.add("sets", setArray);
        // Mobs met.
        JsonArray mobs = new JsonArray();
        log.mobs().entrySet().stream().sorted(java.util.Map.Entry.comparingByKey()).forEach(e -> {
            JsonObject m = new JsonObject();
            m.addProperty("id", e.getKey());
            var type = Identifier.tryParse(e.getKey());
            // Uses the entity type's translated name when the stored id parses and is registered;
            // otherwise the raw id is shown.
            m.addProperty("name", type == null ? e.getKey()
                    : BuiltInRegistries.ENTITY_TYPE.getOptional(type)
                    .map(t -> t.getDescription().getString()).orElse(e.getKey()));
            m.addProperty("cards", e.getValue());
            mobs.add(m);
        });
        out.add("mobs", mobs);
        // Lands found out of all known lands.
        JsonObject lands = new JsonObject();
        JsonArray found = new JsonArray();
        log.lands().stream().sorted().forEach(found::add);
        lands.add("found", found);
        // The total counts every land LandDrops knows, not only those in this player's log.
        lands.addProperty("total", LandDrops.names().size());
        out.add("lands", lands);
        return out;
    }

    private static JsonArray pair(String number, String name) {
        JsonArray a = new JsonArray();
        a.add(number);
        a.add(name);
        return a;
    }
}
