/*
 * Opens packs of each booster kind from the Test Set and checks slot counts, rarities and foils.
 * The class extension boots the engine before these tests and restores its state after them.
 */
package com.renbefen.mc.engine.forge;

import com.renbefen.mc.core.booster.BoosterKind;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

/** Packs opened from the small Test Set [TST] (twelve commons, three uncommons, a rare, a mythic, a basic land). */
@ExtendWith(ForgeRes.Booted.class)
class ForgeBoostersTest {

    /**
     * Counts a pack's cards per rarity name; for example, a draft pack has eleven "common".
     */
    static Map<String, Long> rarities(List<ForgeBoosters.PackCard> pack) {
        return pack.stream().collect(Collectors.groupingBy(ForgeBoosters.PackCard::rarity, Collectors.counting()));
    }

    @Test
    void aDraftBoosterHoldsTenCommonsThreeUncommonsARareAndABasicLand() {
        List<ForgeBoosters.PackCard> pack = ForgeBoosters.open("tst", BoosterKind.DRAFT, new Random(1));
        assertEquals(15, pack.size());
        assertEquals(11, rarities(pack).get("common")); // ten, and the basic land, which reads as common
        assertEquals(3, rarities(pack).get("uncommon"));
        // The rare slot holds either a rare or a mythic, so the two are counted together.
        assertEquals(1, pack.stream().filter(c -> c.rarity().equals("rare") || c.rarity().equals("mythic")).count());
        // The basic land is expected in the pack's last place.
        ForgeBoosters.PackCard land = pack.getLast();
        assertEquals(List.of("Mountain", "tst", "18", "Basic Land Mountain"), List.of(land.name(), land.set(), land.collectorNumber(), land.typeLine()));
        // Ten commons out of twelve, none twice; the three uncommons are the set's three.
        assertEquals(13, pack.stream().filter(c -> !c.rarity().equals("rare") && !c.rarity().equals("mythic")
                && !c.name().equals("Mountain")).map(ForgeBoosters.PackCard::name).distinct().count());
        // A draft pack holds no foil.
        assertTrue(pack.stream().noneMatch(ForgeBoosters.PackCard::foil));
    }

    @Test
    void theOtherKindsHaveTheirSizesAndFoils() {
        // For each kind, the wanted pack size and number of foils: a play pack has 14 with one
        // foil, a set pack 12 with one, a collector pack 15 with twelve.
        Map<BoosterKind, List<Integer>> sizeAndFoils = Map.of(BoosterKind.PLAY, List.of(14, 1),
                BoosterKind.SET, List.of(12, 1), BoosterKind.COLLECTOR, List.of(15, 12));
        sizeAndFoils.forEach((kind, want) -> {
            // The set code is given as "TST" here and "tst" elsewhere, and both open the same set.
            List<ForgeBoosters.PackCard> pack = ForgeBoosters.open("TST", kind, new Random(2));
            // kind.id() labels a failure with the kind that broke.
            assertEquals(want, List.of(pack.size(), (int) pack.stream().filter(ForgeBoosters.PackCard::foil).count()), kind.id());
        });
    }

    @Test
    void aMythicTakesTheRareSlotOneTimeInEightAndWildSlotsRollTheirRarity() {
        Random rng = new Random(3);
        int mythics = 0, wildRares = 0, wildUncommons = 0, packs = 2000;
        for (int i = 0; i < packs; i++) {
            List<ForgeBoosters.PackCard> play = ForgeBoosters.open("tst", BoosterKind.PLAY, rng);
            // Index 10 is the rare slot; a mythic there counts toward the one in eight.
            if (play.get(10).rarity().equals("mythic")) mythics++;
            // The eleventh card is the wild slot (a rare or mythic one in eight, an uncommon two in eight).
            String wild = play.get(11).rarity();
            if (wild.equals("rare") || wild.equals("mythic")) wildRares++;
            if (wild.equals("uncommon")) wildUncommons++;
        }
        // With 2000 packs, 250 mythics are expected, give or take 50.
        assertEquals(packs / 8.0, mythics, packs / 40.0);
        assertEquals(packs / 8.0, wildRares, packs / 40.0);
        // Uncommons in the wild slot: 500 are expected, give or take about 67.
        assertEquals(packs / 4.0, wildUncommons, packs / 30.0);
    }

    @Test
    void noPackComesFromAnUnknownSetOrBeforeForgeIsReady() {
        // An unknown code and a blank code both yield an empty pack rather than an error.
        assertEquals(List.of(), ForgeBoosters.open("zzz", BoosterKind.DRAFT, new Random()));
        assertEquals(List.of(), ForgeBoosters.open(" ", BoosterKind.DRAFT, new Random()));
        // With the state forced to FAILED, opening yields an empty pack. The ready state is put
        // back in finally with set, which leaves the set catalog in place.
        ForgeRuntime.State ready = ForgeRes.set(ForgeRuntime.State.FAILED);
        try {
            assertEquals(List.of(), ForgeBoosters.open("tst", BoosterKind.DRAFT, new Random()));
        } finally {
            ForgeRes.set(ready);
        }
    }
}
