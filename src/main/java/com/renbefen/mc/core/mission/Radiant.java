/*
 * Turns JSON quest, errand and plane files into templates, then picks and builds Radiant missions
 * from them. parse, parseErrands and parsePlanes read the data into Template and PlaneDraw values.
 * pick chooses a template for a plane by weighted chance, taking plane fit and the recency window
 * into account. build turns a template and a seed into a Mission. The spec helpers store and read
 * a trial as a pipe-separated string holding a template id, a seed and optionally target
 * coordinates and a packed cache key. Because build draws only from a Random made from the seed,
 * the same spec always rebuilds the same mission.
 */
package com.renbefen.mc.core.mission;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;

/**
 * Procedural Radiant quests. Each template instantiates only on planes whose {@link PlaneDraw}
 * supplies its needs. A seed picks the instance, and the same seed always rebuilds the same
 * mission, so a Radiant quest is stored as a plain string: {@code <templateId>|<seed>}.
 *
 * Two kinds share the pool:
 *   ERRAND — a plane's own fetch quests.
 *   DUEL   — plane-free duel templates.
 */
public final class Radiant {
	/**
	 * Only static helpers; never instantiated.
	 */
	private Radiant() {}

	/** A quest template. {@code needs} is what a plane must supply for it to instantiate
	 * there; {@code plane} is empty for templates bound to no plane. */
	public record Template(String id, String color, String title, String text, String type,
			List<String> targets, int minCount, int maxCount, Map<String, String> where,
			List<String> cards, int pick, List<String> pools, int boosters,
			List<String> needs, int weight, String plane) {
		/** A template bound to no plane. */
		public Template(String id, String color, String title, String text, String type,
				List<String> targets, int minCount, int maxCount, Map<String, String> where,
				List<String> cards, int pick, List<String> pools, int boosters, List<String> needs,
				int weight) {
			// An empty plane string marks a plane-free template, which the pick filters test with
			// isEmpty.
			this(id, color, title, text, type, targets, minCount, maxCount, where, cards, pick,
					pools, boosters, needs, weight, "");
		}

		/**
		 * Lists and the where map are copied, and an unknown objective type or a backwards count
		 * range is rejected when the template is built.
		 */
		public Template {
			targets = List.copyOf(targets);
			where = Map.copyOf(where);
			cards = List.copyOf(cards);
			pools = List.copyOf(pools);
			needs = List.copyOf(needs);
			if (!Mission.TYPES.contains(type)) throw new IllegalArgumentException(id + ": unknown objective type " + type);
			if (maxCount < minCount) throw new IllegalArgumentException(id + ": count range backwards");
		}
	}

	/** What one plane can supply — a template instantiates only where it fits. */
	public record PlaneDraw(Set<String> has) {
		/** Supplies nothing: only templates without needs fit. */
		public static final PlaneDraw ANY = new PlaneDraw(Set.of());
	}

	/** Where an errand's quarry waits. */
	public static final List<String> SPOTS =
			List.of("bush", "tree", "flowers", "shore", "rock", "mushroom", "underwater", "underground");

	/** Spots below the surface. */
	public static final Set<String> DEPTHS = Set.of("underwater", "underground");

	/** The errand color, and the chances used when picking errands and duels. */
	public static final String ERRAND = "errand";
	/**
	 * Both are compared against nextDouble, so a duel is picked first a quarter of the time, and a
	 * plane errand three times in four after that.
	 */
	public static final double ERRAND_SHARE = 0.75;
	public static final double DUEL_SHARE = 0.25;

	/** Parses a color's quest file. */
	public static List<Template> parse(JsonObject file) {
		// A missing count means exactly 1, a two-element array gives min and max, and a single
		// number fixes both.
		String color = file.get("color").getAsString();
		List<Template> out = new ArrayList<>();
		for (JsonElement el : file.getAsJsonArray("quests")) {
			JsonObject q = el.getAsJsonObject();
			JsonObject obj = q.getAsJsonObject("objective");
			JsonElement c = obj.get("count");
			int min, max;
			if (c == null) { min = max = 1; }
			else if (c.isJsonArray()) { min = c.getAsJsonArray().get(0).getAsInt(); max = c.getAsJsonArray().get(1).getAsInt(); }
			else { min = max = c.getAsInt(); }

			Map<String, String> where = new LinkedHashMap<>();
			// Every where value is kept as its string form.
			if (obj.has("where")) obj.getAsJsonObject("where").entrySet().forEach(e -> where.put(e.getKey(), e.getValue().getAsString()));

			// A missing reward becomes an empty object, so the reward lists read as empty and
			// pick, boosters and weight take their defaults of 1, 0 and 1.
			JsonObject r = q.has("reward") ? q.getAsJsonObject("reward") : new JsonObject();
			out.add(new Template(
					q.get("id").getAsString(), color, q.get("title").getAsString(),
					q.has("text") ? q.get("text").getAsString() : "",
					obj.get("type").getAsString(), strings(obj.getAsJsonArray("targets")),
					min, max, where,
					strings(r.getAsJsonArray("cards")),
					r.has("pick") ? r.get("pick").getAsInt() : 1,
					strings(r.getAsJsonArray("pools")),
					r.has("boosters") ? r.get("boosters").getAsInt() : 0,
					strings(q.getAsJsonArray("needs")),
					q.has("weight") ? q.get("weight").getAsInt() : 1));
		}
		return out;
	}

	/** An errands file: one plane's fetch quests, ids prefixed with "errand/<plane>/". Spot
	 * and distance (default 120 to 320) go into "where", and so does an optional giver. */
	public static List<Template> parseErrands(JsonObject file) {
		String plane = file.get("plane").getAsString();
		List<Template> out = new ArrayList<>();
		for (JsonElement el : file.getAsJsonArray("errands")) {
			JsonObject e = el.getAsJsonObject();
			// The spot defaults to bush and must be one of SPOTS, otherwise parsing fails with the
			// plane and errand id.
			String spot = e.has("spot") ? e.get("spot").getAsString() : "bush";
			if (!SPOTS.contains(spot)) throw new IllegalArgumentException(plane + "/" + e.get("id").getAsString() + ": no such spot " + spot);
			Map<String, String> where = new LinkedHashMap<>();
			where.put("spot", spot);
			// Without a distance array, the range is 120 to 320.
			JsonArray d = e.has("distance") ? e.getAsJsonArray("distance") : null;
			where.put("min", Integer.toString(d == null ? 120 : d.get(0).getAsInt()));
			where.put("max", Integer.toString(d == null ? 320 : d.get(1).getAsInt()));
			if (e.has("giver")) where.put("giver", e.get("giver").getAsString());
			JsonObject r = e.has("reward") ? e.getAsJsonObject("reward") : new JsonObject();
			// Each errand becomes a fetch of its one card with count 1. It grants no fixed cards
			// and has no needs, so fits accepts it on any plane, and its plane field ties it to
			// its own plane.
			out.add(new Template("errand/" + plane + "/" + e.get("id").getAsString(), ERRAND,
					e.get("title").getAsString(), e.has("text") ? e.get("text").getAsString() : "",
					"fetch", List.of(e.get("card").getAsString()), 1, 1, where,
					List.of(),
					0, strings(r.getAsJsonArray("pools")),
					r.has("boosters") ? r.get("boosters").getAsInt() : 0, List.of(),
					e.has("weight") ? e.get("weight").getAsInt() : 1, plane));
		}
		return out;
	}

	/** Dispatch by the file's shape: an errands file or a quests file. */
	public static List<Template> parseFile(JsonObject file) {
		// A file counts as an errands file only if it has an errands key.
		return file.has("errands") ? parseErrands(file) : parse(file);
	}

	/** planes.json -> what each plane supplies; "_"-prefixed keys are skipped. Keeps file order. */
	public static Map<String, PlaneDraw> parsePlanes(JsonObject file) {
		Map<String, PlaneDraw> out = new LinkedHashMap<>();
		for (Map.Entry<String, JsonElement> e : file.entrySet()) {
			// Keys starting with an underscore are skipped rather than read as planes.
			if (e.getKey().startsWith("_")) continue;
			JsonObject o = e.getValue().getAsJsonObject();
			out.put(e.getKey(), new PlaneDraw(new LinkedHashSet<>(strings(o.getAsJsonArray("has")))));
		}
		return out;
	}

	/** True if every capability the template needs is available in this plane. */
	public static boolean fits(Template t, PlaneDraw draw) {
		// A template with no needs fits every plane, including ANY.
		return draw.has().containsAll(t.needs());
	}

	/** Picks a template without any plane's errands. */
	public static Optional<Template> pick(List<Template> all, PlaneDraw draw, Random r, Set<String> recent) {
		// An empty plane leaves the errand pool empty, so only duels and plane-free quests can be
		// picked.
		return pick(all, draw, r, recent, "");
	}

	/** A fitting duel by DUEL_SHARE; else a non-recent errand of the plane by ERRAND_SHARE;
	 * else a fitting plane-free template, preferring ones not recent (errands if none fit).
	 * Empty if nothing is left. */
	public static Optional<Template> pick(List<Template> all, PlaneDraw draw, Random r,
			Set<String> recent, String plane) {
		List<Template> duels = all.stream()
				.filter(t -> t.plane().isEmpty() && t.type().equals("duel") && fits(t, draw)).toList();
		// The random draw happens only when a fitting duel exists, so the number of draws taken
		// from r depends on the pools.
		if (!duels.isEmpty() && r.nextDouble() < DUEL_SHARE) {
			List<Template> fresh = duels.stream().filter(t -> !recent.contains(t.id())).toList();
			// Falls back to recently used duels when every duel is recent.
			return Optional.of(weighted(fresh.isEmpty() ? duels : fresh, r));
		}
		List<Template> errands = plane.isEmpty() ? List.of()
				: all.stream().filter(t -> t.plane().equals(plane)).toList();
		List<Template> fresh = errands.stream().filter(t -> !recent.contains(t.id())).toList();
		// Errands are tried only if at least one is not recent.
		if (!fresh.isEmpty() && r.nextDouble() < ERRAND_SHARE) return Optional.of(weighted(fresh, r));
		List<Template> quests = all.stream().filter(t -> t.plane().isEmpty() && fits(t, draw)).toList();
		// With no fitting plane-free quest, the plane's errands are used even if they are all
		// recent, and the result is empty only when there are none.
		if (quests.isEmpty()) return errands.isEmpty() ? Optional.empty()
				: Optional.of(weighted(fresh.isEmpty() ? errands : fresh, r));
		List<Template> notRecent = quests.stream().filter(t -> !recent.contains(t.id())).toList();
		return Optional.of(weighted(notRecent.isEmpty() ? quests : notRecent, r));
	}

	private static Template weighted(List<Template> pool, Random r) {
		int sum = pool.stream().mapToInt(Template::weight).sum();
		// Walks the cumulative weights. For weights [3, 1], w is 0 to 3: values 0 to 2 land on the
		// first template and 3 on the second. A total of zero draws from 1 and falls through to
		// the last template.
		int w = r.nextInt(Math.max(1, sum));
		for (Template t : pool) { w -= t.weight(); if (w < 0) return t; }
		return pool.getLast();
	}

	/** A contract as a storable string: "<id>|<seed>". */
	public static String spec(Template t, long seed) { return t.id() + "|" + seed; }

	/** A contract plus its target coordinates: "<id>|<seed>|<x>|<z>". */
	public static String spec(Template t, long seed, int x, int z) {
		// The seed and coordinates follow the id in a fixed order, which target and cache rely on.
		return t.id() + "|" + seed + "|" + x + "|" + z;
	}

	/**
	 * The spec must contain a pipe, and everything before the first one is the template id.
	 */
	public static String templateOf(String spec) { return spec.substring(0, spec.indexOf('|')); }
	/**
	 * The seed is always the second pipe-separated field.
	 */
	public static long seedOf(String spec) { return Long.parseLong(spec.split("\\|")[1]); }

	/** The mission's depth spot, if it has one (underwater / underground). */
	public static Optional<String> depth(Mission m) {
		// Missions with no spot, or a spot above ground, give empty.
		String spot = m.objective().where("spot", "");
		return DEPTHS.contains(spot) ? Optional.of(spot) : Optional.empty();
	}

	/** The target coordinates, if the spec names them ("<id>|<seed>|<x>|<z>"). */
	public static Optional<int[]> target(String spec) {
		String[] f = spec.split("\\|");
		// Only specs with at least four fields carry coordinates.
		return f.length >= 4 ? Optional.of(new int[]{Integer.parseInt(f[2]), Integer.parseInt(f[3])})
				: Optional.empty();
	}

	/** The packed cache key, if the spec carries one ("<id>|<seed>|<x>|<z>|<packed>"). */
	public static Optional<Long> cache(String spec) {
		String[] f = spec.split("\\|");
		// The cache key is read only when there is a fifth field.
		return f.length >= 5 ? Optional.of(Long.parseLong(f[4])) : Optional.empty();
	}

	/** The spec's first four fields followed by the packed cache key. */
	public static String withCache(String spec, long packed) {
		String[] f = spec.split("\\|");
		// Needs at least four fields; any existing fifth field is replaced.
		return String.join("|", f[0], f[1], f[2], f[3], Long.toString(packed));
	}

	/**
	 * Instantiate the template for (serial, seed): roll the count, put it into the text, pick
	 * the granted cards, and id the result radiant_N. Same inputs, same quest — always.
	 */
	public static Mission build(String plane, int n, Template t, long seed) {
		// The count roll comes before the card shuffle, and that order sets which values a given
		// seed produces. For example, min 2 and max 5 draw nextInt(4), so the count is 2 to 5.
		Random r = new Random(seed);
		int count = t.minCount() + r.nextInt(t.maxCount() - t.minCount() + 1);
		List<String> cards = new ArrayList<>(t.cards());
		Collections.shuffle(cards, r);
		// A negative pick grants nothing, and a pick larger than the list grants every card.
		cards = cards.subList(0, Math.min(Math.max(0, t.pick()), cards.size()));
		String text = t.text().replace("{count}", Integer.toString(count));
		// Radiant missions are never capstones, and their id comes from the serial n rather than
		// the template.
		return new Mission(plane, "radiant_" + n, t.title(), text,
				new Mission.Objective(t.type(), t.targets(), count, t.where()),
				new Mission.Reward(cards, t.pools(), t.boosters()), false);
	}

	/** True for missions built from a Radiant template. */
	public static boolean radiant(Mission m) { return m.id().startsWith("radiant_"); }

	/** The strings of a JSON array; a missing array gives an empty list. */
	private static List<String> strings(JsonArray a) {
		// A missing array gives an empty list, so the callers can pass absent JSON fields straight
		// in.
		List<String> out = new ArrayList<>();
		if (a != null) a.forEach(e -> out.add(e.getAsString()));
		return out;
	}

}
