/*
 * Builds a per-player almanac as JSON and pushes it to the client when the player logs in, or
 * whenever send is called. of() walks the plane files and keeps only open planes, recording each
 * plane's master boss in a local map. It then lists the bosses, keeping only those whose plane
 * made it into the planes array and tagging any master with the plane it masters. The player's
 * atlas and replays are appended last. send sends nothing when the player has no connection or the
 * client has not registered the almanac channel, so of() is never built for such clients.
 */
package com.renbefen.mc.progress;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.renbefen.mc.command.RenbefenCommands;
import com.renbefen.mc.core.format.GameFormat;
import com.renbefen.mc.core.guide.Almanac;
import com.renbefen.mc.core.mission.Mission;
import com.renbefen.mc.core.npc.BossDef;
import com.renbefen.mc.data.RenbefenData;
import com.renbefen.mc.duel.ReplayVault;
import com.renbefen.mc.net.GuidePayloads;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/** The Guidebook's Almanac, built for one player: the open planes, the bosses waiting on them,
 *  the atlas and the player's replays. Unlike the static book pages this reflects who is reading
 *  it. Pushed on login; the client only renders the JSON. */
@EventBusSubscriber(modid = "renbefen")
public final class GuideAlmanac {
    private GuideAlmanac() {}

    /** Push the almanac to {@code p} (a no-op when the client lacks the almanac channel). */
    public static void send(ServerPlayer p) {
        if (p.connection == null
                || !p.connection.hasChannel(GuidePayloads.Almanac.TYPE)) return;
        PacketDistributor.sendToPlayer(p, new GuidePayloads.Almanac(of(p).toString()));
    }

    @SubscribeEvent
    static void onLogin(PlayerEvent.PlayerLoggedInEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) send(p);
    }

    /** The almanac as JSON: planes, bosses, atlas and replays. */
    public static JsonObject of(ServerPlayer p) {
        Set<String> conquered = Progressions.conquered(p);
        String home = RenbefenData.campaign().home();
        Map<String, String> masters = new HashMap<>();
        JsonArray planes = new JsonArray();
        for (Map.Entry<String, JsonObject> e : RenbefenData.planeFiles().entrySet()) {
            String id = e.getKey();
            Identifier dim = Identifier.fromNamespaceAndPath("renbefen", id);
            // Plane file keys become dimension ids in the "renbefen" namespace; a plane whose
            // dimension is not in OPEN_PLANES is left out entirely, so none of its bosses can
            // appear either.
            if (!RenbefenCommands.OPEN_PLANES.contains(dim)) continue;
            JsonObject f = e.getValue();
            JsonObject o = new JsonObject();
            o.addProperty("id", id);
            // A missing name falls back to the titled id. "colors" is always written, as an empty
            // string when the file has none, so the client can read it unconditionally.
            o.addProperty("name", f.has("name") ? f.get("name").getAsString() : Almanac.title(id));
            if (f.has("blurb")) o.addProperty("blurb", f.get("blurb").getAsString());
            o.addProperty("colors", f.has("colors") ? f.get("colors").getAsString() : "");
            // deepCopy keeps the output from sharing JSON elements with the loaded plane file, so
            // changes to the almanac never reach the data.
            if (f.has("sets")) o.add("sets", f.getAsJsonArray("sets").deepCopy());
            // the capstone mission's boss names the plane master; remember which plane it masters
            String master = RenbefenData.missions(id).stream()
                    .filter(Mission::capstone).map(Mission::objective)
                    .filter(obj -> obj.type().equals("boss") && !obj.targets().isEmpty())
                    .map(obj -> obj.targets().getFirst()).findFirst().orElse("");
            // The master is the first target of the first capstone mission with a boss objective.
            // If one boss masters two planes, the later plane in iteration order overwrites the
            // earlier in masters.
            if (!master.isEmpty()) { o.addProperty("master", master); masters.put(master, id); }
            // the player's standing with the plane: home, conquered, open or closed
            o.addProperty("state", id.equals(home) ? "home"
                    : conquered.contains(id) ? "conquered"
                    : RenbefenCommands.planeswalkRefusal(p, dim).isEmpty() ? "open" : "closed");
            o.addProperty("complete", Atlases.planeComplete(p, id));
            planes.add(o);
        }
        // only bosses on the open planes listed above
        Set<String> open = new HashSet<>();
        // The open set is rebuilt from the planes array, so it holds exactly the planes that
        // passed the OPEN_PLANES filter above.
        planes.forEach(e -> open.add(e.getAsJsonObject().get("id").getAsString()));
        JsonArray bosses = new JsonArray();
        for (BossDef b : RenbefenData.bosses()) {
            if (!open.contains(b.plane())) continue;
            JsonObject o = new JsonObject();
            o.addProperty("id", b.key());
            o.addProperty("name", b.name());
            o.addProperty("plane", b.plane());
            JsonArray colors = new JsonArray();                       // WUBRG order
            // Colours are sorted by their index in "WUBRG". A colour not in that string gets index
            // -1 and sorts first. For example, G, W, R becomes W, R, G.
            b.colors().stream().sorted(Comparator.comparingInt("WUBRG"::indexOf)).forEach(colors::add);
            // The primary is placed first even if it is not among the boss's colours; the rest
            // keep WUBRG order minus the primary. For example, W, R, G with primary R becomes R,
            // W, G.
            if (!b.primary().isEmpty()) {                             // lead with the primary colour
                JsonArray ordered = new JsonArray();
                ordered.add(b.primary());
                colors.forEach(c -> { if (!c.getAsString().equals(b.primary())) ordered.add(c); });
                colors = ordered;
            }
            o.add("colors", colors);
            JsonArray formats = new JsonArray();                      // display names, not tokens
            // A format token with no known GameFormat is shown as the raw token.
            for (String f : b.formats()) formats.add(RenbefenData.formats().get(f)
                    .map(GameFormat::name).orElse(f));
            o.add("formats", formats);
            o.addProperty("boosters", b.boosters());
            o.addProperty("stars", b.netherStars());
            if (!b.taunt().isEmpty()) o.addProperty("taunt", b.taunt());
            // where the boss is found
            if (!b.rush().isEmpty()) {                                // a rush, at its sphere or the seedcore
                o.addProperty("where", "rush");
                o.addProperty("place", Almanac.title(b.sphere().isEmpty() ? "seedcore" : b.sphere()));
                JsonArray rush = new JsonArray();
                b.rush().forEach(rush::add);
                o.add("rush", rush);
            } else if (!b.sphere().isEmpty()) {                       // arises from a sphere
                o.addProperty("where", "sphere");
                o.addProperty("place", Almanac.title(b.sphere()));
            } else if (!b.structures().isEmpty()) {                   // tied to one of its structures
                o.addProperty("where", "structure");
                // Every structure is named and joined with " or ". For example,
                // "renbefen:x_ruins" on plane "x" and "renbefen:keep" become the titles of
                // "ruins" and "keep" joined by " or ".
                o.addProperty("place", String.join(" or ", b.structures().stream()
                        .map(s -> structureName(s, b.plane())).toList()));
            } else {
                o.addProperty("where", "roams");
            }
            if (masters.containsKey(b.key())) o.addProperty("master_of", masters.get(b.key()));
            o.addProperty("beaten", BossProgress.beaten(p, b));
            bosses.add(o);
        }
        JsonObject out = new JsonObject();
        out.add("planes", planes);
        out.add("bosses", bosses);
        out.add("atlas", Atlases.json(p));
        JsonArray replays = new JsonArray();
        // Replays are listed for this player's UUID in the order ReplayVault returns them, one
        // object per entry.
        for (ReplayVault.Entry r : ReplayVault.list(p.level().getServer(), p.getUUID())) {
            JsonObject o = new JsonObject();
            o.addProperty("id", r.id());
            o.addProperty("title", r.title());
            o.addProperty("when", r.when());
            o.addProperty("result", r.result());
            o.addProperty("starred", r.starred());
            o.addProperty("turns", r.turns());
            replays.add(o);
        }
        out.add("replays", replays);
        return out;
    }

    /** A structure id as the Book names it: strips the namespace and a repeated plane prefix,
     *  then titles the rest. */
    static String structureName(String id, String plane) {
        // Only the text after the first colon is kept, or the whole id when there is none. Then a
        // single leading "<plane>_" prefix is removed. For example, "renbefen:x_tower" on plane
        // "x" becomes "tower".
        String path = id.contains(":") ? id.substring(id.indexOf(':') + 1) : id;
        if (path.startsWith(plane + "_")) path = path.substring(plane.length() + 1);
        return Almanac.title(path);
    }
}
