/*
 * Turns the journal's almanac JSON into guidebook entries: one per plane, one per boss, the Atlas
 * pages and the replay pages, all returned as a single list. The public entries method is the only
 * driver, calling plane, boss, atlas and replays in that order, so plane pages always come first
 * and the Replay Vault, when present, comes last. The str, array and object helpers turn a missing
 * or mistyped key into an empty value, so sparse payloads produce shorter pages rather than
 * exceptions. The lore method appends excerpt lines into the caller's own list, and it is shared
 * by the plane pages and the set pages.
 */
package com.renbefen.mc.core.guide;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Builds the almanac chapter of the guidebook out of the journal's
 * {@code ["almanac"]} payload: one entry per plane, one per planeswalker, the
 * Atlas's overview and ledger pages with one page per set, and the Replay Vault.
 * Pure data in, pure entries out.
 *
 * <h2>Titles and autolinks</h2>
 * Ids without an entry are shown as titles ("ice_age" reads "Ice Age"); small
 * words stay lowercase. [[plane:&lt;id&gt;]] and [[boss:&lt;id&gt;]] link to
 * their entries.
 */
public final class Almanac {
	/**
	 * Only static members exist, so the class is never instantiated.
	 */
	private Almanac() {}

	// Entry ids.
	public static final String BOSS = "boss:";
	/**
	 * The plane and boss prefixes are spelled out again by hand inside the link text below
	 * ("[[plane:" and "[[boss:"), so changing one here means changing those strings too.
	 */
	public static final String PLANE = "plane:";
	public static final String ATLAS = "atlas";
	public static final String SET = "atlas:set:";
	public static final String BESTIARY = "atlas:bestiary";
	public static final String LANDS = "atlas:lands";
	public static final String WALKERS = "atlas:planeswalkers";

	/** The planes with their own planar map icon; the rest use a filled map. */
	static final Set<String> MAPPED = Set.of("innistrad", "ixalan", "kamigawa_old", "kamigawa_new", "theros");

	/**
	 * Keys are single upper-case letters; colours upper-cases its input before the lookup, but the
	 * boss icon lookup uses the letter exactly as given.
	 */
	private static final Map<String, String> COLOUR = Map.of(
		"W", "white", "U", "blue", "B", "black", "R", "red", "G", "green");

	/** Every almanac entry, without lore excerpts. */
	public static List<GuideBook.Entry> entries(JsonObject almanac) {
		// With an empty lore object, every nested object lookup yields an empty object, so
		// complete planes and sets get no art, text or source line.
		return entries(almanac, new JsonObject());
	}

	/**
	 * The same, with the lore excerpts: {@code lore["planes"]} keyed by plane id
	 * and {@code lore["sets"]} keyed by set code, shown once the plane or set is
	 * complete.
	 */
	public static List<GuideBook.Entry> entries(JsonObject almanac, JsonObject lore) {
		List<GuideBook.Entry> out = new ArrayList<>();
		JsonArray planes = array(almanac, "planes");
		JsonArray bosses = array(almanac, "bosses");
		// Plane ids are collected before any boss is built, so boss can choose between a plane
		// link and a plain title.
		Set<String> planeIds = new HashSet<>();
		for (JsonElement el : planes) planeIds.add(str(el.getAsJsonObject(), "id"));
		JsonObject planeLore = object(lore, "planes");
		// Each plane receives only its own lore object, looked up by id; a plane with no lore gets
		// an empty object.
		for (JsonElement el : planes) out.add(plane(el.getAsJsonObject(), bosses,
			object(planeLore, str(el.getAsJsonObject(), "id"))));
		for (JsonElement el : bosses) out.add(boss(el.getAsJsonObject(), planeIds));
		// A missing or non-object atlas value skips all Atlas pages. A replays key that is present
		// but not an array still yields a vault, with the placeholder line.
		if (almanac.has("atlas") && almanac.get("atlas").isJsonObject())
			out.addAll(atlas(almanac.getAsJsonObject("atlas"), planes, bosses, lore));
		if (almanac.has("replays"))
			out.addAll(replays(array(almanac, "replays")));
		return out;
	}

	/** Id prefix of a kept replay's entry, and the Replay Vault's own id. */
	public static final String REPLAY = "replay:";
	public static final String VAULT = "replays";

	/**
	 * Returns one entry per kept replay, in input order, followed by the vault entry that links to
	 * them all.
	 */
	static List<GuideBook.Entry> replays(JsonArray replays) {
		List<GuideBook.Entry> out = new ArrayList<>();
		List<String> lines = new ArrayList<>();
		if (replays.isEmpty()) lines.add("No duels kept yet: every duel you sit in comes here when it ends.");
		// The system default zone is used, so the same timestamp can render as a different day or
		// hour on different machines.
		DateTimeFormatter day = DateTimeFormatter.ofPattern("d MMM yyyy, HH:mm", Locale.ENGLISH);
		for (JsonElement el : replays) {
			JsonObject r = el.getAsJsonObject();
			String id = str(r, "id"), title = str(r, "title");
			boolean starred = r.has("starred") && r.get("starred").getAsBoolean();
			int turns = r.has("turns") ? r.get("turns").getAsInt() : 0;
			// A missing "when" leaves the date out of the link line and the title, but the entry's
			// "= Played:" line is still added with nothing after it.
			String when = r.has("when") ? Instant.ofEpochMilli(r.get("when").getAsLong())
				.atZone(ZoneId.systemDefault()).format(day) : "";
			String label = (starred ? "\u2605 " : "") + title;
			// Example: result "Won" with 1 turn and no date gives "- [[replay:<id>|<label>]]: Won,
			// 1 turn". A missing turns value reads "0 turns".
			lines.add("- [[" + REPLAY + id + "|" + label + "]]: " + str(r, "result")
				+ ", " + turns + " turn" + (turns == 1 ? "" : "s")
				+ (when.isEmpty() ? "" : ", " + when));
			out.add(new GuideBook.Entry(REPLAY + id, VAULT, label + (when.isEmpty() ? "" : " (" + when + ")"),
				"minecraft:spyglass", List.of(), List.of("replay"),
				List.of("= Result: " + str(r, "result"), "= Turns: " + turns, "= Played: " + when), List.of(VAULT)));
		}
		// The vault entry is added after the per-replay entries, so it is always the last element
		// of the returned list.
		out.add(new GuideBook.Entry(VAULT, VAULT, "Replay Vault", "minecraft:spyglass", List.of(),
			List.of("replays", "vault", "watch"), lines, List.of()));
		return out;
	}

	/**
	 * No-lore overload, so a complete plane gets the Atlas line but no excerpt.
	 */
	static GuideBook.Entry plane(JsonObject p, JsonArray bosses) {
		return plane(p, bosses, new JsonObject());
	}

	static GuideBook.Entry plane(JsonObject p, JsonArray bosses, JsonObject lore) {
		String id = str(p, "id");
		List<String> lines = new ArrayList<>();
		if (!str(p, "blurb").isEmpty()) lines.add("> " + str(p, "blurb"));
		// The colour string is split into one-letter pieces, so "WRG" reads "White, red and green"
		// and an empty string reads "Colourless".
		lines.add("= Colours: " + colours(letters(str(p, "colors"))));
		List<String> sets = new ArrayList<>();
		for (JsonElement s : array(p, "sets")) sets.add(s.getAsString().toUpperCase(Locale.ROOT));
		if (!sets.isEmpty()) lines.add("= Sets: " + String.join(", ", sets));
		String master = str(p, "master");
		if (!master.isEmpty()) lines.add("= Master: [[boss:" + master + "]]");
		List<String> others = new ArrayList<>();
		for (JsonElement el : bosses) {
			JsonObject b = el.getAsJsonObject();
			// Skips bosses of other planes and skips the master, who already has a line of its own
			// and would otherwise be listed twice.
			if (!str(b, "plane").equals(id) || str(b, "id").equals(master)) continue;
			others.add("[[boss:" + str(b, "id") + "]]");
		}
		if (!others.isEmpty()) lines.add("= Bosses: " + String.join(", ", others));
		// An unknown or missing state yields an empty string, and then no "You" line is added.
		String state = switch (str(p, "state")) {
			case "home" -> "home: always open to you";
			case "open" -> "open to you";
			case "closed" -> "not open to you yet (your journal says what opens it)";
			case "conquered" -> "conquered";
			default -> "";
		};
		if (!state.isEmpty()) lines.add("= You: " + state);
		// The whole Atlas block depends only on whether the key is present. Completion itself
		// comes from the data and is not recomputed from the beaten count. Example: three bosses
		// on this plane, master included, one beaten, not complete, gives "1 of 3 planeswalkers
		// beaten".
		if (p.has("complete")) {
			int walkers = 0, beaten = 0;
			for (JsonElement el : bosses) {
				JsonObject b = el.getAsJsonObject();
				if (!str(b, "plane").equals(id)) continue;
				walkers++;
				if (b.has("beaten") && b.get("beaten").getAsBoolean()) beaten++;
			}
			boolean complete = p.get("complete").getAsBoolean();
			lines.add("= [[atlas|Atlas]]: "
				+ (complete ? "complete" : beaten + " of " + walkers + " planeswalkers beaten"));
			// The lore opens only once every planeswalker of the plane is beaten.
			if (complete) lore(lines, lore, "Lore");
			else lines.add("> Beat every planeswalker met here to unlock this plane's artwork and lore.");
		}
		// Only planes listed in MAPPED get a per-plane icon id built from their own id.
		String icon = MAPPED.contains(id) ? "renbefen:planar_map_" + id : "minecraft:filled_map";
		return new GuideBook.Entry(PLANE + id, "planes", str(p, "name"), icon,
			List.of(), List.of("plane"), lines, List.of("chapter:planes", "planeswalking"));
	}

	static GuideBook.Entry boss(JsonObject b, Set<String> planes) {
		String id = str(b, "id"), plane = str(b, "plane");
		List<String> lines = new ArrayList<>();
		if (!str(b, "taunt").isEmpty()) lines.add("> \u201C" + str(b, "taunt") + "\u201D");
		// An unknown plane is shown as a title without a link, so "ice_age" reads "Ice Age".
		lines.add("= Plane: " + (planes.contains(plane) ? "[[plane:" + plane + "]]" : title(plane)));
		List<String> colours = new ArrayList<>();
		for (JsonElement c : array(b, "colors")) colours.add(c.getAsString());
		lines.add("= Colours: " + colours(colours));
		String place = str(b, "place");
		// A "where" value outside these cases shows a lair hint only when the plane is known;
		// otherwise no "Found" line is added.
		String where = switch (str(b, "where")) {
			case "structure" -> place;
			case "sphere" -> "guarding the way down out of the " + place + ", in New Phyrexia";
			case "rush" -> {
				List<String> rush = new ArrayList<>();
				// Rush opponents are linked in the order listed in the payload.
				for (JsonElement r : array(b, "rush")) rush.add("[[boss:" + r.getAsString() + "]]");
				yield "the " + place + ", where you face " + String.join(", ", rush) + ", one after another";
			}
			default -> planes.contains(plane) ? "now and then guarding a lair or ruin of [[plane:" + plane + "]]" : "";
		};
		if (!where.isEmpty()) lines.add("= Found: " + where);
		String masterOf = str(b, "master_of");
		if (!masterOf.isEmpty()) lines.add("= Master of: [[plane:" + masterOf + "]]");
		List<String> formats = new ArrayList<>();
		for (JsonElement f : array(b, "formats")) formats.add(f.getAsString());
		if (!formats.isEmpty()) lines.add("= Plays: " + String.join(", ", formats));
		// Missing counts read as zero, and the plural follows each count separately, e.g. "1
		// booster, 0 nether stars".
		int boosters = b.has("boosters") ? b.get("boosters").getAsInt() : 0;
		int stars = b.has("stars") ? b.get("stars").getAsInt() : 0;
		lines.add("= Spoils: " + boosters + " booster" + (boosters == 1 ? "" : "s") + ", "
			+ stars + " nether star" + (stars == 1 ? "" : "s") + " and one of its signature cards, the first time");
		// The line appears only when the beaten key exists, so a missing key says nothing instead
		// of "not beaten yet".
		if (b.has("beaten"))
			lines.add("= You: " + (b.get("beaten").getAsBoolean() ? "beaten" : "not beaten yet"));
		// The icon is the mana dust of the boss's first colour.
		String primary = colours.isEmpty() ? "" : colours.getFirst();
		// Any first colour not found as a key in COLOUR, including none at all, gives
		// "renbefen:colorless_mana_dust".
		String icon = "renbefen:" + COLOUR.getOrDefault(primary, "colorless") + "_mana_dust";
		List<String> see = new ArrayList<>(List.of("bosses"));
		if (planes.contains(plane)) see.add(PLANE + plane);
		return new GuideBook.Entry(BOSS + id, "bosses", str(b, "name"), icon,
			List.of(), List.of("boss", "planeswalker", "legend"), lines, see);
	}

	/**
	 * The Atlas: one page per set, the overview page, and its bestiary, named
	 * lands and planeswalkers pages.
	 */
	static List<GuideBook.Entry> atlas(JsonObject a, JsonArray planes, JsonArray bosses, JsonObject lore) {
		// Set pages are added first, then the overview, bestiary, lands and planeswalkers pages,
		// in that order.
		List<GuideBook.Entry> out = new ArrayList<>();
		JsonArray sets = array(a, "sets"), mobs = array(a, "mobs");
		JsonObject lands = object(a, "lands");
		JsonObject setLore = object(lore, "sets");
		int complete = 0;
		for (JsonElement el : sets) {
			JsonObject s = el.getAsJsonObject();
			if (s.has("complete") && s.get("complete").getAsBoolean()) complete++;
			out.add(set(s, object(setLore, str(s, "code"))));
		}
		int beaten = 0, walkers = 0, planesDone = 0;
		List<String> beatenLinks = new ArrayList<>(), left = new ArrayList<>();
		// Every boss counts toward the total. Beaten ones become bullet links, and the rest are
		// gathered for one comma-separated line.
		for (JsonElement el : bosses) {
			JsonObject b = el.getAsJsonObject();
			walkers++;
			if (b.has("beaten") && b.get("beaten").getAsBoolean()) {
				beaten++;
				beatenLinks.add("- [[boss:" + str(b, "id") + "]]");
			} else left.add("[[boss:" + str(b, "id") + "]]");
		}
		for (JsonElement el : planes) {
			JsonObject p = el.getAsJsonObject();
			if (p.has("complete") && p.get("complete").getAsBoolean()) planesDone++;
		}
		// Found is the length of the found list, while the total comes from its own key and
		// defaults to zero.
		int found = array(lands, "found").size();
		int landTotal = lands.has("total") ? lands.get("total").getAsInt() : 0;
		int cards = a.has("cards") ? a.get("cards").getAsInt() : 0;

		List<String> lines = new ArrayList<>();
		lines.add("= Cards held: " + cards + " (each name once, whatever its printing)");
		lines.add("= Sets: held from " + sets.size() + ", " + complete + " complete ([[category:atlas_sets|by set]])");
		lines.add("= [[atlas:bestiary|Bestiary]]: " + mobs.size() + " kind"
			+ (mobs.size() == 1 ? "" : "s") + " of creature have given you cards");
		lines.add("= [[atlas:lands|Named lands]]: " + found + " of " + landTotal + " found");
		lines.add("= [[atlas:planeswalkers|Planeswalkers]]: " + beaten + " of " + walkers + " beaten");
		lines.add("= Planes complete: " + planesDone + " of " + planes.size());
		// The overview's tallies are computed from the same arrays that produce the sub-pages, so
		// the counts shown here match those pages.
		out.add(new GuideBook.Entry(ATLAS, "atlas", "Card Atlas", "minecraft:writable_book",
			List.of(), List.of("pokedex", "collection", "atlas"), lines,
			List.of("atlas:bestiary", "atlas:lands", "atlas:planeswalkers")));

		List<String> mobLines = new ArrayList<>();
		if (mobs.isEmpty()) mobLines.add(
			"No creature has given you a card yet. Most drop one now and then to the one who kills them.");
		for (JsonElement el : mobs) {
			JsonObject m = el.getAsJsonObject();
			int n = m.has("cards") ? m.get("cards").getAsInt() : 0;
			// A mob without a name falls back to its id; for example, 1 card reads "1 card" and 2
			// cards read "2 cards".
			mobLines.add("- " + (str(m, "name").isEmpty() ? str(m, "id") : str(m, "name"))
				+ ": " + n + " card" + (n == 1 ? "" : "s"));
		}
		out.add(new GuideBook.Entry(BESTIARY, "atlas", "Traveler's Bestiary", "minecraft:bone",
			List.of(), List.of("bestiary", "mobs"), mobLines, List.of(ATLAS)));

		List<String> landLines = new ArrayList<>();
		landLines.add("= Found: " + found + " of " + landTotal);
		for (JsonElement el : array(lands, "found")) landLines.add("- " + el.getAsString());
		// The hint appears only while fewer are found than the stated total.
		if (found < landTotal) landLines.add(
			"> The rest are still out there, each in the one place that makes it.");
		out.add(new GuideBook.Entry(LANDS, "atlas", "Named Lands Found", "minecraft:grass_block",
			List.of(), List.of("lands"), landLines, List.of(ATLAS)));

		List<String> walkerLines = new ArrayList<>();
		walkerLines.add("= Beaten: " + beaten + " of " + walkers);
		walkerLines.addAll(beatenLinks);
		if (!left.isEmpty())
			walkerLines.add("= Still to beat: " + String.join(", ", left));
		out.add(new GuideBook.Entry(WALKERS, "atlas", "Planeswalkers Defeated", "minecraft:nether_star",
			List.of(), List.of("bosses"), walkerLines, List.of(ATLAS)));
		return out;
	}

	/**
	 * One set's page, {@code atlas_sets} chapter: the count held, the missing
	 * collector numbers ("#114"), the lore once the set is complete, and the
	 * cards held.
	 */
	static GuideBook.Entry set(JsonObject s, JsonObject lore) {
		String code = str(s, "code");
		List<String> lines = new ArrayList<>();
		int held = s.has("held") ? s.get("held").getAsInt() : 0;
		lines.add("= Set: " + str(s, "name") + " (" + code.toUpperCase(Locale.ROOT) + ")");
		boolean complete = s.has("complete") && s.get("complete").getAsBoolean();
		// When a total is known, only pairs with a non-empty collector number are counted, so
		// [["114","X"],["","Y"]] counts 1. The "held" figure is used only when the total is
		// missing.
		if (s.has("total")) {
			int have = 0;
			for (JsonElement el : array(s, "have"))
				if (!el.getAsJsonArray().get(0).getAsString().isEmpty()) have++;
			lines.add("= Held: " + have + " of " + s.get("total").getAsInt()
				+ (complete ? ", complete" : ""));
			// The missing value is taken as one preformatted string, with a single "#" put in
			// front of it.
			if (!str(s, "missing").isEmpty())
				lines.add("= Missing: #" + str(s, "missing"));
		} else {
			lines.add("= Held: " + held + " (the set's list isn't known yet)");
		}
		// Set excerpts appear under "Story", while plane excerpts use "Lore".
		if (complete) lore(lines, lore, "Story");
		else
			lines.add("> Hold every card of this set, printed in it, to unlock its artwork and lore.");
		lines.add("# Held");
		// Each element is a [number, name] pair; an empty number is printed without "#", leaving
		// just the name.
		for (JsonElement el : array(s, "have")) {
			JsonArray pair = el.getAsJsonArray();
			String number = pair.get(0).getAsString();
			lines.add("- " + (number.isEmpty() ? "" : "#" + number + " ") + pair.get(1).getAsString());
		}
		return new GuideBook.Entry(SET + code, "atlas_sets", str(s, "name"), "minecraft:paper",
			List.of(), List.of(code, "set"), lines, List.of(ATLAS));
	}

	/**
	 * The lore: its art line with caption, then its text under the heading and
	 * a source line. Absent keys append nothing.
	 */
	static void lore(List<String> lines, JsonObject lore, String heading) {
		// The caption is the card name followed by the artist when one is given; with neither, the
		// art line carries no " | " part.
		if (lore.has("art")) {
			String caption = str(lore, "card") + (str(lore, "artist").isEmpty() ? ""
				: ", art by " + str(lore, "artist"));
			lines.add("! art:" + str(lore, "art") + (caption.isEmpty() ? "" : " | " + caption));
		}
		JsonArray text = array(lore, "text");
		// With no text there is no heading and no source line, though an art line may already have
		// been added.
		if (text.isEmpty()) return;
		lines.add("# " + heading);
		for (JsonElement p : text) {
			lines.add(p.getAsString());
			// A blank line follows every paragraph, including the last one before the source line.
			lines.add("");
		}
		// Attribution for the Wiki excerpts, shown with them.
		lines.add("= Source: the MTG Wiki's \u201C" + str(lore, "page") + "\u201D (mtg.fandom.com), by its contributors, CC BY-SA 3.0; excerpted");
	}

	/**
	 * A missing or non-object value becomes a new empty object, so lookups can be chained without
	 * null checks.
	 */
	private static JsonObject object(JsonObject o, String key) {
		return o.has(key) && o.get(key).isJsonObject() ? o.getAsJsonObject(key) : new JsonObject();
	}

	/** Colour letters to a phrase: "White, red and green", "Colourless". */
	static String colours(List<String> letters) {
		// Letters not in COLOUR pass through unchanged. For example, ["W","R","G"] joins "white,
		// red" with " and green", and only the first letter of the whole phrase is then
		// capitalised.
		List<String> names = letters.stream()
			.map(l -> COLOUR.getOrDefault(l.toUpperCase(Locale.ROOT), l))
			.toList();
		if (names.isEmpty()) return "Colourless";
		if (names.size() == 1) return cap(names.getFirst());
		return cap(String.join(", ", names.subList(0, names.size() - 1))
			+ " and " + names.getLast());
	}

	/**
	 * Each character becomes its own one-letter string, in order.
	 */
	private static List<String> letters(String s) {
		List<String> out = new ArrayList<>();
		for (char c : s.toCharArray()) out.add(String.valueOf(c));
		return out;
	}

	// Small words stay lowercase mid-title.
	private static final Set<String> SMALL = Set.of("of", "the", "and", "in", "on", "at", "to");

	/** A page id as a title: "urza's_saga" becomes "Urza's Saga". */
	public static String title(String id) {
		// Empty pieces from doubled or edge underscores are skipped. The first word is always
		// capitalised, and SMALL words stay lowercase only after it, so "lord_of_the_pit" reads
		// "Lord of the Pit".
		StringBuilder b = new StringBuilder();
		for (String w : id.split("_")) {
			if (w.isEmpty()) continue;
			boolean first = b.isEmpty();
			if (!first) b.append(' ');
			b.append(first || !SMALL.contains(w) ? cap(w) : w);
		}
		return b.toString();
	}

	/**
	 * Only the first character changes; the rest of the word keeps its original case.
	 */
	private static String cap(String s) {
		return s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
	}

	private static JsonArray array(JsonObject o, String key) {
		return o.has(key) && o.get(key).isJsonArray() ? o.getAsJsonArray(key) : new JsonArray();
	}

	/**
	 * A missing key or JSON null gives "", which the callers use as their "absent" test
	 * throughout.
	 */
	private static String str(JsonObject o, String key) {
		return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
	}
}
