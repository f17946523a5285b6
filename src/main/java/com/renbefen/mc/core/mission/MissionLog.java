/*
 * Holds all of a player's mission state as one immutable value, where every change returns a new
 * log and leaves the old one untouched. The plane quests follow a spine: a mission opens only when
 * every earlier mission on its plane is done, and it then moves from offered to active to done
 * through give, activate and add, set or mark. Radiant trials are kept by key in the radiant map
 * and leave through forgetRadiant, which counts them and records them in the history. loseLast
 * reads that history to take one trial back and reset a plane's capstone.
 */
package com.renbefen.mc.core.mission;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

/**
 * The player's mission state as one immutable value: progress, finished and offered
 * missions, the active mission per plane, open Radiant trials, escort marks, finished
 * trial counts, recently used templates and the history of finished trials.
 */
public record MissionLog(
		Map<String, Integer> progress,
		Set<String> done,
		Set<String> given,
		Map<String, String> active,
		Map<String, String> radiant,
		Map<String, Integer> marks,
		Map<String, Integer> radiantDone,
		Map<String, String> recent,
		List<String> history) {

	/**
	 * The starting log, with no progress, offers or Radiant state.
	 */
	public static final MissionLog EMPTY = new MissionLog(Map.of(), Set.of(), Set.of(), Map.of(), Map.of(), Map.of(), Map.of(), Map.of(), List.of());

	/**
	 * Copying every collection makes the record deeply immutable, so callers may keep handing in
	 * mutable maps; the copyOf calls also reject null keys, values or elements.
	 */
	public MissionLog {
		progress = Map.copyOf(progress);
		done = Set.copyOf(done);
		given = Set.copyOf(given);
		active = Map.copyOf(active);
		radiant = Map.copyOf(radiant);
		marks = Map.copyOf(marks);
		radiantDone = Map.copyOf(radiantDone);
		recent = Map.copyOf(recent);
		history = List.copyOf(history);
	}

	// Without a history of finished trials.
	public MissionLog(Map<String, Integer> progress, Set<String> done, Set<String> given,
			Map<String, String> active, Map<String, String> radiant, Map<String, Integer> marks,
			Map<String, Integer> radiantDone, Map<String, String> recent) {
		// Both shorter constructors pass through the canonical one, so their inputs are copied as
		// well.
		this(progress, done, given, active, radiant, marks, radiantDone, recent, List.of());
	}

	// Only the plane-quest state; everything Radiant starts empty.
	public MissionLog(Map<String, Integer> progress, Set<String> done, Set<String> given, Map<String, String> active) {
		this(progress, done, given, active, Map.of(), Map.of(), Map.of(), Map.of(), List.of());
	}

	/**
	 * Changes everything except the history, which only forgetRadiant and loseLast rewrite.
	 */
	private MissionLog with(Map<String, Integer> p, Set<String> d, Set<String> g, Map<String, String> a,
			Map<String, String> r, Map<String, Integer> m, Map<String, Integer> rd, Map<String, String> rc) {
		return new MissionLog(p, d, g, a, r, m, rd, rc, history);
	}

	// ---------- progress ----------

	public int progress(Mission m) {
		// A finished mission has no entry in progress because set removes it, so its full
		// objective count is reported instead.
		return done.contains(m.key()) ? m.objective().count() : progress.getOrDefault(m.key(), 0);
	}
	public boolean done(Mission m) { return done.contains(m.key()); }
	public boolean given(Mission m) { return given.contains(m.key()) || done(m); }   // offered, or finished
	/**
	 * The active map is keyed by plane, so each plane has at most one active mission; one that is
	 * already done never counts as active.
	 */
	public boolean active(Mission m) { return m.key().equals(active.get(m.plane())) && !done(m); }

	// ---------- the spine ----------

	public boolean available(Mission m, List<Mission> plane) {
		// A mission is available only if it is not yet offered, belongs to the list, and follows
		// only done missions. A capstone also waits for every non-capstone, even one listed after
		// it. For example, with [A, B, Cap], B opens once A is done, and Cap opens once A and B
		// are.
		if (given(m)) return false;
		int i = plane.indexOf(m);
		if (i < 0 || !plane.subList(0, i).stream().allMatch(this::done)) return false;
		if (m.capstone()) return plane.stream().filter(x -> !x.capstone()).allMatch(this::done);
		return true;
	}

	public Optional<Mission> next(List<Mission> plane) {
		// Returns empty when an earlier mission is offered but not finished, because every later
		// one then fails the prefix check.
		return plane.stream().filter(m -> available(m, plane)).findFirst();
	}

	// ---------- changes ----------

	/** Marks the mission as offered. */
	public MissionLog give(Mission m) {
		// Offering twice, or offering a finished mission, returns this log unchanged.
		if (given(m)) return this;
		Set<String> g = new LinkedHashSet<>(given); g.add(m.key());
		return with(progress, done, g, active, radiant, marks, radiantDone, recent);
	}

	/** Pick up an accepted quest as the PLANE's active quest (one per plane). */
	public MissionLog activate(Mission m) {
		// Replaces whatever mission the plane had active before; a mission that is not offered or
		// already done is ignored.
		if (!given(m) || done(m)) return this;
		Map<String, String> a = new HashMap<>(active); a.put(m.plane(), m.key());
		return with(progress, done, given, a, radiant, marks, radiantDone, recent);
	}

	public MissionLog add(Mission m, int amount) {
		// A negative amount counts as zero and the total is capped at the objective. With count 5
		// and progress 3, adding 4 gives min(5, 7) = 5, and set then finishes the mission.
		int next = Math.min(m.objective().count(), progress(m) + Math.max(0, amount));
		return set(m, next);
	}

	public MissionLog set(Mission m, int value) {
		// Once done, a mission's progress is frozen.
		if (done(m)) return this;
		Map<String, Integer> p = new HashMap<>(progress);
		Set<String> d = new LinkedHashSet<>(done);
		Map<String, String> a = new HashMap<>(active);
		// On reaching the count, the progress entry gives way to the done set. The active entry is
		// cleared only if it still points at this mission, because the two-argument remove matches
		// the value too. A value below zero is stored as 0.
		if (value >= m.objective().count()) { p.remove(m.key()); d.add(m.key()); a.remove(m.plane(), m.key()); }
		else p.put(m.key(), Math.max(0, value));
		return with(p, d, given, a, radiant, marks, radiantDone, recent);
	}

	/** Sets one mark bit; progress becomes the number of marks set. */
	public MissionLog mark(Mission m, int index) {
		// Indices above 30 all map to bit 30, so they share one mark. For example, bits 0b101 with
		// index 1 become 0b111, and progress is set to 3.
		int bits = marks.getOrDefault(m.key(), 0) | (1 << Math.min(30, index));
		Map<String, Integer> mk = new HashMap<>(marks); mk.put(m.key(), bits);
		// The mark bits are saved even when the mission is already done, though set then leaves
		// progress alone.
		return with(progress, done, given, active, radiant, mk, radiantDone, recent).set(m, Integer.bitCount(bits));
	}

	public boolean marked(Mission m, int index) {
		return (marks.getOrDefault(m.key(), 0) & (1 << Math.min(30, index))) != 0;
	}

	/** The plane has at least one capstone and every capstone is done. */
	public boolean conquered(List<Mission> plane) {
		// allMatch is true on a plane with no capstones, so anyMatch is needed to demand at least
		// one.
		return !plane.isEmpty() && plane.stream().filter(Mission::capstone).allMatch(this::done)
				&& plane.stream().anyMatch(Mission::capstone);
	}

	// ---------- radiant quests ----------

	/** The plane's open Radiant quest key, if any. */
	public Optional<String> radiantOpen(String plane) {
		// Matches radiant keys that begin with the plane name and a slash; if several match, which
		// one is found depends on the immutable map's iteration order.
		return radiant.keySet().stream().filter(k -> k.startsWith(plane + "/")).findFirst();
	}

	public int radiantCount(String plane) {
		// Counts the open trial along with the finished ones.
		return radiantDone.getOrDefault(plane, 0) + (radiantOpen(plane).isPresent() ? 1 : 0);
	}

	/** Recency window: the last few templates given on this plane. */
	public List<String> recent(String plane) {
		// The window is stored as one comma-joined string per plane, and a missing entry means no
		// recent templates.
		String r = recent.getOrDefault(plane, "");
		return r.isEmpty() ? List.of() : Arrays.asList(r.split(","));
	}

	/**
	 * The size of the per-plane recency window.
	 */
	static final int RECENT = 4;

	/** Records a Radiant trial's spec, remembers its template as recent, and offers it. */
	public MissionLog giveRadiant(Mission m, String spec) {
		Map<String, String> r = new HashMap<>(radiant); r.put(m.key(), spec);
		// Appends the new template and drops the oldest until four remain, so [a, b, c, d] plus e
		// becomes [b, c, d, e].
		List<String> last = new ArrayList<>(recent(m.plane()));
		last.add(Radiant.templateOf(spec));
		while (last.size() > RECENT) last.removeFirst();
		Map<String, String> rc = new HashMap<>(recent); rc.put(m.plane(), String.join(",", last));
		// The trial is also offered through give, so given and available treat it like any offered
		// mission.
		return with(progress, done, given, active, r, marks, radiantDone, rc).give(m);
	}

	/** Replaces the open trial's spec: same slot, new terms. */
	public MissionLog respec(Mission m, String spec) {
		// Keeps progress, marks and the recency window; only the stored spec changes.
		Map<String, String> r = new HashMap<>(radiant); r.put(m.key(), spec);
		return with(progress, done, given, active, r, marks, radiantDone, recent);
	}

	/** Removes a Radiant trial from every map. If it was finished, the plane's trial count
	 * goes up and the plane is appended to the history. */
	public MissionLog forgetRadiant(Mission m, boolean finished) {
		Map<String, Integer> p = new HashMap<>(progress); Set<String> d = new LinkedHashSet<>(done);
		Set<String> g = new LinkedHashSet<>(given); Map<String, String> a = new HashMap<>(active);
		Map<String, String> r = new HashMap<>(radiant); Map<String, Integer> mk = new HashMap<>(marks);
		Map<String, Integer> rd = new HashMap<>(radiantDone);
		// One loop over the three maps keyed by mission key, using a wildcard value type.
		for (Map<String, ?> map : List.of(p, r, mk)) map.remove(m.key());
		d.remove(m.key()); g.remove(m.key()); a.remove(m.plane(), m.key());
		List<String> h = new ArrayList<>(history);
		if (finished) {
			// The finished-trial count goes up and the plane is appended to the history. The
			// history keeps only its last sixteen entries, dropping the oldest first.
			rd.merge(m.plane(), 1, Integer::sum);
			h.add(m.plane());
			while (h.size() > HISTORY) h.removeFirst();
		}
		// Built directly rather than through with, because the history changes here.
		return new MissionLog(p, d, g, a, r, mk, rd, recent, h);
	}

	// ---------- death (the only subtraction) ----------

	/**
	 * Drops the last history entry. If that plane has a capstone, is not conquered and has
	 * finished trials, one trial is taken back and the capstone is reset (progress, offer,
	 * activation, marks); the plane is then returned, otherwise the plane is empty.
	 */
	public record Lost(MissionLog log, Optional<String> plane) {}

	/**
	 * fixed maps a plane name to that plane's fixed mission list, which is searched for the
	 * capstone.
	 */
	public Lost loseLast(Function<String, List<Mission>> fixed) {
		if (history.isEmpty()) return new Lost(this, Optional.empty());
		String plane = history.getLast();
		// The last history entry is always consumed, whether or not anything is taken back.
		List<String> h = new ArrayList<>(history.subList(0, history.size() - 1));
		List<Mission> missions = fixed.apply(plane);
		Optional<Mission> master = missions.stream().filter(Mission::capstone).findFirst();
		int trials = radiantDone.getOrDefault(plane, 0);
		// With no capstone, a conquered plane or no finished trials, only the history shrinks and
		// no plane is reported.
		if (master.isEmpty() || conquered(missions) || trials == 0) {
			return new Lost(new MissionLog(progress, done, given, active, radiant, marks, radiantDone, recent, h), Optional.empty());
		}
		// trials is at least 1 here, so the count never goes below zero.
		Map<String, Integer> rd = new HashMap<>(radiantDone); rd.put(plane, trials - 1);
		Map<String, Integer> p = new HashMap<>(progress); Set<String> g = new LinkedHashSet<>(given);
		Map<String, String> a = new HashMap<>(active); Map<String, Integer> mk = new HashMap<>(marks);
		String key = master.get().key();
		// Only the first capstone is reset; its progress, offer, activation and marks go, while
		// the done set is left as it was.
		p.remove(key); g.remove(key); a.remove(plane, key); mk.remove(key);
		return new Lost(new MissionLog(p, done, g, a, radiant, mk, rd, recent, h), Optional.of(plane));
	}

	/** How many finished trials the history keeps. */
	static final int HISTORY = 16;
}
