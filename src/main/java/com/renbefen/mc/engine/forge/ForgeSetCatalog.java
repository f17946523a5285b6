package com.renbefen.mc.engine.forge;

import com.renbefen.mc.core.deck.SetCatalog;

import forge.StaticData;
import forge.card.CardEdition;

import java.time.ZoneOffset;
import java.util.Iterator;
import java.util.Locale;
import java.util.Optional;

/**
 * {@link SetCatalog} backed by Forge's editions. A set is only known here once Forge is ready and
 * the edition carries a release date. Lookup tries the Forge code first and then falls back to
 * matching Scryfall codes.
 */
final class ForgeSetCatalog implements SetCatalog {

    @Override
    public boolean ready() {
        return ForgeRuntime.state() == ForgeRuntime.State.READY;
    }

    @Override
    public Optional<Facts> find(String setCode) {
        // Before Forge is ready there are no editions to ask, so every lookup is empty, as is a
        // null or blank code.
        if (!ready() || setCode == null || setCode.isBlank()) return Optional.empty();
        var all = StaticData.instance().getEditions();
        // The Forge lookup uses the upper-cased code; the Scryfall fallback compares ignoring
        // case.
        String code = setCode.toUpperCase(Locale.ROOT);
        CardEdition e = all.get(code);
        if (e == null) {
            // Fall back to the edition whose Scryfall code matches.
            Iterator<CardEdition> iterator = all.iterator();
            // Scans every edition in order; the first matching Scryfall code wins.
            while (iterator.hasNext()) {
                CardEdition c = iterator.next();
                if (code.equalsIgnoreCase(c.getScryfallCode())) { e = c; break; }
            }
        }
        // An edition without a release date counts as unknown.
        if (e == null || e.getDate() == null) return Optional.empty();
        // Joke sets are flagged either by their type or by a silver border.
        boolean joke = e.getType() == CardEdition.Type.FUNNY
                || e.getBorderColor() == CardEdition.BorderColor.SILVER;
        // The release date becomes its UTC calendar day.
        return Optional.of(new Facts(
                e.getDate().toInstant().atZone(ZoneOffset.UTC).toLocalDate(),
                joke));
    }
}
