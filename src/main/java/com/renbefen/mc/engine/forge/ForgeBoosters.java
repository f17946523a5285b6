/*
 * Opens booster packs from Forge's edition data once ForgeRuntime has loaded it. A pack of a kind
 * is a list of slots, each a count of cards from one pool of the set: commons, uncommons, rares
 * (a mythic one time in eight), basic lands, or any of the first three by a rarity roll, some in
 * foil. A pool the set lacks falls back to the whole set; a pack avoids repeating a card while the
 * pool has others. The edition is read under the card database lock, as in ForgeSets.
 */
package com.renbefen.mc.engine.forge;

import com.renbefen.mc.core.booster.BoosterKind;

import forge.StaticData;
import forge.card.CardEdition;
import forge.card.CardRarity;
import forge.card.ICardFace;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/** Booster packs of a set, drawn from the printings Forge lists for it. */
public final class ForgeBoosters {

    private ForgeBoosters() {}

    /** One card of a pack; {@code rarity} is "common", "uncommon", "rare" or "mythic". */
    public record PackCard(String name, String set, String collectorNumber, String typeLine, String rarity,
                           boolean foil) {}

    /** {@code n} cards from pool C, U, R, L (basic land) or A (any of C, U, R by a rarity roll). */
    private record Slot(int n, char pool, boolean foil) {}

    private static final Map<BoosterKind, List<Slot>> SLOTS = Map.of(
            BoosterKind.DRAFT, List.of(new Slot(10, 'C', false), new Slot(3, 'U', false),
                    new Slot(1, 'R', false), new Slot(1, 'L', false)),
            BoosterKind.PLAY, List.of(new Slot(7, 'C', false), new Slot(3, 'U', false), new Slot(1, 'R', false),
                    new Slot(1, 'A', false), new Slot(1, 'A', true), new Slot(1, 'L', false)),
            BoosterKind.SET, List.of(new Slot(4, 'C', false), new Slot(3, 'U', false), new Slot(2, 'A', false),
                    new Slot(1, 'R', false), new Slot(1, 'A', true), new Slot(1, 'L', false)),
            BoosterKind.COLLECTOR, List.of(new Slot(5, 'C', true), new Slot(3, 'U', true), new Slot(3, 'R', false),
                    new Slot(2, 'R', true), new Slot(1, 'A', true), new Slot(1, 'L', true)));

    /** True once Forge's card data is loaded. */
    public static boolean ready() {
        return ForgeRuntime.state() == ForgeRuntime.State.READY;
    }

    /** A pack of that kind from the set with that (Scryfall) code; empty for an unknown set or before Forge is ready. */
    public static List<PackCard> open(String setCode, BoosterKind kind, Random rng) {
        if (setCode == null || setCode.isBlank() || !ready()) return List.of();
        ForgeRuntime.CARD_DB.lock();
        try {
            CardEdition ed = ForgeSets.edition(setCode.toLowerCase(Locale.ROOT));
            if (ed == null || ed.getCards() == null || ed.getCards().isEmpty()) return List.of();
            List<PackCard> pack = new ArrayList<>();
            for (Slot slot : SLOTS.get(kind)) {
                for (int i = 0; i < slot.n(); i++) {
                    char pool = slot.pool() != 'A' ? slot.pool() : switch (rng.nextInt(8)) {
                        case 0 -> 'R';
                        case 1, 2 -> 'U';
                        default -> 'C';
                    };
                    pack.add(draw(ed, pool, slot.foil(), rng, pack));
                }
            }
            return pack;
        } finally {
            ForgeRuntime.CARD_DB.unlock();
        }
    }

    private static PackCard draw(CardEdition ed, char pool, boolean foil, Random rng, List<PackCard> pack) {
        Set<CardRarity> rarities = switch (pool) {
            case 'U' -> Set.of(CardRarity.Uncommon);
            case 'L' -> Set.of(CardRarity.BasicLand);
            case 'R' -> {
                boolean mythics = ed.getCards().stream().anyMatch(e -> e.rarity() == CardRarity.MythicRare);
                yield Set.of(mythics && rng.nextInt(8) == 0 ? CardRarity.MythicRare : CardRarity.Rare);
            }
            default -> Set.of(CardRarity.Common);
        };
        List<CardEdition.EditionEntry> cards = ed.getCards().stream().filter(e -> rarities.contains(e.rarity())).toList();
        if (cards.isEmpty()) cards = ed.getCards();
        List<CardEdition.EditionEntry> fresh = cards.stream()
                .filter(e -> pack.stream().noneMatch(p -> p.name().equals(e.name()))).toList();
        CardEdition.EditionEntry e = (fresh.isEmpty() ? cards : fresh).get(rng.nextInt((fresh.isEmpty() ? cards : fresh).size()));
        ICardFace face = StaticData.instance().getCommonCards().getFaceByName(e.name());
        return new PackCard(e.name(), ed.getScryfallCode().toLowerCase(Locale.ROOT), e.collectorNumber(),
                face == null || face.getType() == null ? "" : face.getType().toString().replace(" - ", " — "),
                switch (e.rarity()) {
                    case Uncommon -> "uncommon";
                    case Rare -> "rare";
                    case MythicRare -> "mythic";
                    default -> "common";
                }, foil);
    }
}
