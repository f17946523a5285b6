/*
 * Checks GuideBook parsing, link and subject lookup, the splitting of inline runs, the merging of
 * generated entries into hand-written ones, and GuideSearch ranking. The tests share one BOOK
 * fixture: one chapter, one declared category, and three entries.
 */
package com.renbefen.mc.core.guide;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class GuideBookTest {

    /**
     * Ring matches an exact item id and has the alias "band", logs uses a * wildcard subject, and
     * altar's category "blocks" is not declared in categories.
     */
    static final GuideBook BOOK = GuideBook.parse(JsonParser.parseString("""
            {"title":"Guide","chapters":[{"id":"planes","title":"Planes","text":["# Planes","See [[ring]] and `/renbefen planes`"]}],
             "categories":[{"id":"items","title":"Items"}],
             "entries":[
               {"id":"ring","category":"items","title":"The Ring","subjects":["renbefen:ring"],"aliases":["band"],"text":["Worn on a finger."]},
               {"id":"logs","category":"items","title":"Logs","subjects":["minecraft:*_log"],"text":["Burns. Like a [[ring]]."]},
               {"id":"altar","category":"blocks","title":"Dueling Altar","text":["Challenge mages here."]}]}
            """).getAsJsonObject());

    @Test
    void parsesTheBookAndResolvesLinksAndSubjects() {
        // A missing subtitle reads as the empty string, and a chapter with no icon gets
        // minecraft:book.
        assertEquals("", BOOK.subtitle());
        assertEquals("minecraft:book", BOOK.chapters().getFirst().icon());
        // The *_log wildcard matches oak_log but not oak_planks.
        assertEquals("logs", BOOK.entryFor("minecraft:oak_log").orElseThrow().id());
        assertTrue(BOOK.entryFor("minecraft:oak_planks").isEmpty());
        assertEquals("ring", BOOK.entryFor("renbefen:ring").orElseThrow().id());
        // titleOf resolves bare entry ids as well as the chapter: and category: prefixes.
        assertEquals(List.of("The Ring", "Planes", "Items"),
                List.of(BOOK.titleOf("ring").orElseThrow(), BOOK.titleOf("chapter:planes").orElseThrow(),
                        BOOK.titleOf("category:items").orElseThrow()));
        // links collects link targets from the chapter and the entries, keeping duplicates.
        assertEquals(List.of("ring", "ring"), BOOK.links());
        // inCategory returns logs before ring, which is not the order they appear in the file.
        assertEquals(List.of("logs", "ring"), BOOK.inCategory("items").stream().map(GuideBook.Entry::id).toList());
    }

    @Test
    void runsSplitCommandsAndLinks() {
        // "[[id|label]]" becomes a run showing the label and linking to id. A backtick command
        // becomes a command run whose brackets stay literal, and an unclosed "[[" stays plain
        // text.
        var runs = GuideBook.runs("See [[ring|the band]] and `/x [[y]]` [[broken");
        assertEquals(List.of(
                new GuideBook.Run("See ", false), new GuideBook.Run("the band", false, "ring"),
                new GuideBook.Run(" and ", false), new GuideBook.Run("/x [[y]]", true),
                new GuideBook.Run(" [[broken", false)), runs);
        // plain replaces each link with the title of the entry it points to.
        assertEquals("Burns. Like a The Ring.", BOOK.plain("Burns. Like a [[ring]]."));
        // A link with an empty label produces no runs at all.
        assertTrue(GuideBook.runs("[[x|]]").isEmpty());
    }

    @Test
    void madeEntriesMergeWithHandWrittenOnes() {
        JsonObject made = JsonParser.parseString(
                "{\"id\":\"ring\",\"title\":\"One Ring\",\"icon\":\"x:y\",\"aliases\":[\"loop\",\"band\"],\"text\":[\"Made.\"]}").getAsJsonObject();
        // The made "ring" merges onto the existing entry, and the made "new", which has no match,
        // is added at the end.
        GuideBook merged = BOOK.with(List.of(GuideBook.entry(made), GuideBook.entry(JsonParser.parseString("{\"id\":\"new\"}").getAsJsonObject())));
        GuideBook.Entry ring = merged.entry("ring").orElseThrow();
        assertEquals("One Ring", ring.title());
        // Made fields override the hand-written ones, while a field the made entry lacks, such as
        // category, is kept. Lines are the made text, a blank line, then the hand-written text.
        assertEquals("items", ring.category());
        assertEquals("x:y", ring.icon());
        assertEquals(List.of("loop", "band"), ring.aliases());
        assertEquals(List.of("Made.", "", "Worn on a finger."), ring.lines());
        assertEquals("new", merged.entries().getLast().id());
        // with leaves BOOK itself unchanged.
        assertEquals("The Ring", BOOK.entry("ring").orElseThrow().title());
    }

    @Test
    void searchRanksTitlesOverAliasesOverBodyText() {
        // "ring" returns ring first, by its title, then logs, through its body link.
        assertEquals(List.of("ring", "logs"), ids(GuideSearch.search(BOOK, "ring", 5)));
        assertEquals(List.of("ring"), ids(GuideSearch.search(BOOK, "band", 5)));
        assertEquals(List.of("altar"), ids(GuideSearch.search(BOOK, "mages", 5)));
        // "items" finds both entries filed under the Items category.
        assertEquals(List.of("logs", "ring"), ids(GuideSearch.search(BOOK, "items", 5)));
        // A two-word query needs an entry matching both words, and no entry does.
        assertEquals(List.of(), ids(GuideSearch.search(BOOK, "ring altar", 5)));
        // A query made only of punctuation finds nothing, and the last argument caps how many
        // results come back.
        assertEquals(List.of(), ids(GuideSearch.search(BOOK, " !? ", 5)));
        assertEquals(List.of("logs"), ids(GuideSearch.search(BOOK, "burns", 1)));
    }

    static List<String> ids(List<GuideBook.Entry> es) {
        return es.stream().map(GuideBook.Entry::id).toList();
    }
}
