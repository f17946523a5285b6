/*
 * Covers mission parsing, MissionLog progress and radiant trials. MissionLog is used as a value:
 * each call returns a log that is assigned back to log. The tests cover how a plane's missions
 * open in order and how the capstone conquers the plane, and how radiant templates build missions
 * from seeds. They also check that specs carry template, seed, target and cache, and that losing
 * the last plane undoes its records.
 */
package com.renbefen.mc.core.mission;

import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

class MissionTest {

    /**
     * The objective type is written as "Kill", the reward lists only cards, and map is given as a
     * string for wolves and as a list for the capstone.
     */
    static final List<Mission> PLANE = Mission.parsePlane("innistrad", JsonParser.parseString("""
            {"missions":[
               {"id":"wolves","title":"Wolves","objective":{"type":"Kill","targets":["minecraft:wolf"],"count":3,"where":{"night":true}},
                "reward":{"cards":["Moonmist"]},"map":"village"},
               {"id":"graves","title":"Graves","objective":{"type":"mine","count":2}}],
             "capstone":{"id":"sorin","title":"Sorin","objective":{"type":"boss"},"map":["a","b"]}}
            """).getAsJsonObject());

    @Test
    void parsesAPlaneFile() {
        // Mission keys are "plane/id", with the capstone last.
        assertEquals(List.of("innistrad/wolves", "innistrad/graves", "innistrad/sorin"), PLANE.stream().map(Mission::key).toList());
        Mission wolves = PLANE.getFirst();
        // The type is lower-cased, the night flag is read from where, and a where key that is
        // absent returns the given default "day".
        assertEquals("kill", wolves.objective().type());
        assertTrue(wolves.objective().flag("night"));
        assertEquals("day", wolves.objective().where("time", "day"));
        // A reward that lists only cards still reports one paid booster.
        assertEquals(1, wolves.reward().paidBoosters());
        // A single map string becomes a one-element places list.
        assertEquals(List.of("village"), wolves.places());
        assertTrue(PLANE.getLast().capstone());
        assertEquals(List.of("a", "b"), PLANE.getLast().places());
        // An unknown objective type is rejected when the objective is built.
        assertThrows(IllegalArgumentException.class, () -> new Mission.Objective("dance", List.of(), 1));
    }

    @Test
    void theSpineOpensMissionsInOrderAndTheCapstoneConquers() {
        Mission wolves = PLANE.get(0), graves = PLANE.get(1), sorin = PLANE.get(2);
        MissionLog log = MissionLog.EMPTY;
        // A fresh log offers the first mission.
        assertEquals(wolves, log.next(PLANE).orElseThrow());
        // While wolves is active, next offers nothing.
        log = log.give(wolves).activate(wolves);
        assertTrue(log.active(wolves));
        assertTrue(log.next(PLANE).isEmpty());
        // Adding 2 and then 5 caps progress at the count of 3, which completes the mission and
        // clears its active flag.
        log = log.add(wolves, 2);
        assertEquals(2, log.progress(wolves));
        log = log.add(wolves, 5);
        assertTrue(log.done(wolves));
        assertFalse(log.active(wolves));
        assertEquals(3, log.progress(wolves));
        assertEquals(graves, log.next(PLANE).orElseThrow());
        // The capstone is not available while graves is still open.
        assertFalse(log.available(sorin, PLANE));
        // Marking index 0 twice counts only once, and marking 4 then reaches the count of 2.
        log = log.give(graves).mark(graves, 0).mark(graves, 0);
        assertEquals(1, log.progress(graves));
        log = log.mark(graves, 4);
        assertTrue(log.done(graves) && log.marked(graves, 4));
        assertEquals(sorin, log.next(PLANE).orElseThrow());
        assertFalse(log.conquered(PLANE));
        // Setting the capstone's progress to 1 conquers the plane, and a list without its capstone
        // is not conquered by an empty log.
        log = log.give(sorin).set(sorin, 1);
        assertTrue(log.conquered(PLANE));
        assertFalse(MissionLog.EMPTY.conquered(PLANE.subList(0, 2)));
    }

    @Test
    void radiantTrialsAreCountedRememberedAndTakenBackOnDeath() {
        Radiant.Template t = new Radiant.Template("hunt", "red", "Hunt", "Kill {count}", "kill", List.of("zombie"),
                2, 5, Map.of(), List.of("A", "B", "C"), 2, List.of(), 0, List.of(), 1);
        // The same template and seed 42 build equal missions.
        Mission m = Radiant.build("innistrad", 1, t, 42L);
        assertEquals(m, Radiant.build("innistrad", 1, t, 42L));
        assertTrue(Radiant.radiant(m));
        // {count} in the text is replaced by the rolled count.
        assertEquals("Kill " + m.objective().count(), m.text());
        assertEquals(2, m.reward().cards().size());

        // The spec records the template, seed 42 and the target 10, -20.
        String spec = Radiant.spec(t, 42L, 10, -20);
        MissionLog log = MissionLog.EMPTY.giveRadiant(m, spec);
        // giveRadiant opens radiant_1, adds the template id to recent and raises the plane's
        // radiant count to 1.
        assertEquals(Set.of("innistrad/radiant_1"), Set.of(log.radiantOpen("innistrad").orElseThrow()));
        assertEquals(List.of("hunt"), log.recent("innistrad"));
        assertEquals(1, log.radiantCount("innistrad"));
        // Forgetting the trial closes it, but the count stays at 1 and the plane stays in history.
        log = log.forgetRadiant(m, true);
        assertTrue(log.radiantOpen("innistrad").isEmpty());
        assertEquals(1, log.radiantCount("innistrad"));
        assertEquals(List.of("innistrad"), log.history());

        Mission sorin = PLANE.getLast();
        // loseLast undoes the last plane in history: its radiant count drops to 0, the capstone is
        // no longer given, and history empties. On an empty history there is no plane to report.
        log = log.give(sorin).set(sorin, 0);
        MissionLog.Lost lost = log.loseLast(p -> PLANE);
        assertEquals("innistrad", lost.plane().orElseThrow());
        assertEquals(0, lost.log().radiantCount("innistrad"));
        assertFalse(lost.log().given(sorin));
        assertTrue(lost.log().history().isEmpty());
        assertTrue(lost.log().loseLast(p -> PLANE).plane().isEmpty());
    }

    @Test
    void recencyWindowKeepsFourTemplates() {
        MissionLog log = MissionLog.EMPTY;
        for (int i = 0; i < 6; i++) {
            Mission m = new Mission("p", "radiant_" + i, "t", "", new Mission.Objective("kill", List.of(), 1), Mission.Reward.NONE, false);
            // The template id is the part of each spec before "|".
            log = log.giveRadiant(m, "t" + i + "|1");
        }
        // Only the last four of the six templates remain.
        assertEquals(List.of("t2", "t3", "t4", "t5"), log.recent("p"));
    }

    @Test
    void radiantPickPrefersFreshTemplatesAndSpecsCarryTargets() {
        Radiant.Template a = tpl("a", "kill", List.of()), b = tpl("b", "kill", List.of()), needy = tpl("c", "mine", List.of("caves"));
        Random rng = new Random(9);
        // a is skipped as recent and needy needs caves, which ANY lacks, so b is always drawn.
        // When the only candidate is a, it is returned anyway, and needy alone gives nothing.
        for (int i = 0; i < 20; i++) assertEquals("b", Radiant.pick(List.of(a, b, needy), Radiant.PlaneDraw.ANY, rng, Set.of("a")).orElseThrow().id());
        assertEquals("a", Radiant.pick(List.of(a), Radiant.PlaneDraw.ANY, rng, Set.of("a")).orElseThrow().id());
        assertTrue(Radiant.pick(List.of(needy), Radiant.PlaneDraw.ANY, rng, Set.of()).isEmpty());
        assertTrue(Radiant.fits(needy, new Radiant.PlaneDraw(Set.of("caves"))));
        // The pair 3, 2 in the count positions is rejected.
        assertThrows(IllegalArgumentException.class, () -> new Radiant.Template("x", "r", "t", "", "kill", List.of(), 3, 2,
                Map.of(), List.of(), 1, List.of(), 0, List.of(), 1));

        // withCache adds cache 99, and every part reads back from the spec.
        String spec = Radiant.withCache(Radiant.spec(a, 7L, 3, 4), 99L);
        assertEquals("a", Radiant.templateOf(spec));
        assertEquals(7L, Radiant.seedOf(spec));
        assertArrayEquals(new int[]{3, 4}, Radiant.target(spec).orElseThrow());
        assertEquals(99L, Radiant.cache(spec).orElseThrow());
        // A spec built without coordinates has no target.
        assertTrue(Radiant.target(Radiant.spec(a, 1L)).isEmpty());
    }

    @Test
    void radiantFilesParseQuestsErrandsAndPlanes() {
        var quests = Radiant.parseFile(JsonParser.parseString(
                "{\"color\":\"green\",\"quests\":[{\"id\":\"q\",\"title\":\"Q\",\"objective\":{\"type\":\"mine\",\"count\":[2,4]}}]}").getAsJsonObject());
        // A count array [2, 4] gives a minimum of 2 and a maximum of 4.
        assertEquals(List.of(2, 4), List.of(quests.getFirst().minCount(), quests.getFirst().maxCount()));
        var errands = Radiant.parseFile(JsonParser.parseString(
                "{\"plane\":\"ixalan\",\"errands\":[{\"id\":\"e\",\"title\":\"E\",\"card\":\"Map\",\"spot\":\"underwater\"}]}").getAsJsonObject());
        Radiant.Template e = errands.getFirst();
        // Errand ids get the prefix "errand/<plane>/", and the underwater spot adds min 120 and
        // max 320 to where.
        assertEquals("errand/ixalan/e", e.id());
        assertEquals(Map.of("spot", "underwater", "min", "120", "max", "320"), e.where());
        assertEquals("underwater", Radiant.depth(Radiant.build("ixalan", 2, e, 1L)).orElseThrow());
        // An unknown spot such as "moon" is rejected.
        assertThrows(IllegalArgumentException.class, () -> Radiant.parseErrands(JsonParser.parseString(
                "{\"plane\":\"x\",\"errands\":[{\"id\":\"e\",\"title\":\"E\",\"card\":\"M\",\"spot\":\"moon\"}]}").getAsJsonObject()));
        // The "_note" key is left out, so only innistrad remains.
        assertEquals(Set.of("innistrad"), Radiant.parsePlanes(JsonParser.parseString(
                "{\"_note\":{},\"innistrad\":{\"has\":[\"caves\"]}}").getAsJsonObject()).keySet());
    }

    static Radiant.Template tpl(String id, String type, List<String> needs) {
        return new Radiant.Template(id, "red", id, "", type, List.of(), 1, 1, Map.of(), List.of(), 1, List.of(), 0, needs, 1);
    }
}
