/*
 * Turns duel log entries into coloured chat components, or into plain strings with the same card
 * tags. Each entry becomes a kind symbol coloured for its actor, followed by its spans. Spans that
 * name a seat use that seat's colour relative to the viewing seat, card spans use the card colour
 * plus a tag from CardNumbers, and other text takes a colour chosen by entry kind.
 */
package com.renbefen.mc.duel;

import com.renbefen.mc.core.duel.CardNumbers;
import com.renbefen.mc.core.duel.DuelLog;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * Duel-log colouring by participant: the viewer's seat shows green,
 * other seats take red / light_purple / blue / dark_aqua in seat
 * order, skipping the viewer. Cards show yellow, and the remaining
 * text is coloured by the kind of log entry.
 */
final class DuelChat {

    static final ChatFormatting YOU = ChatFormatting.GREEN;
    static final ChatFormatting CARD = ChatFormatting.YELLOW;
    /**
     * Used for a negative seat, meaning no participant.
     */
    static final ChatFormatting NOBODY = ChatFormatting.GRAY;
    static final ChatFormatting[] OTHERS = {
            ChatFormatting.RED, ChatFormatting.LIGHT_PURPLE,
            ChatFormatting.BLUE, ChatFormatting.DARK_AQUA};

    private DuelChat() {
    }

    /**
     * With viewer 1, seat 0 maps to RED and seat 2 shifts down to index 1, LIGHT_PURPLE. A
     * negative viewer shifts no seat, and a fifth other seat wraps back to RED.
     */
    static ChatFormatting seatColor(int seat, int viewer) {
        if (seat < 0) return NOBODY;
        if (seat == viewer) return YOU;
        int n = viewer >= 0 && seat > viewer ? seat - 1 : seat;
        return OTHERS[n % OTHERS.length];
    }

    static String mark(DuelLog.Kind kind) {
        // The switch expression has no default, so adding a Kind without a case here fails to
        // compile.
        return switch (kind) {
            case TURN -> "»";
            case MULLIGAN -> "↺";
            case LAND -> "◆";
            case CAST -> "✦";
            case ACTIVATED -> "⚙";
            case TRIGGERED -> "⚡";
            case COMBAT -> "⚔";
            case DAMAGE -> "✸";
            case LIFE -> "♥";
            case OUTCOME -> "★";
            case NOTE -> "•";
        };
    }

    static ChatFormatting body(DuelLog.Kind kind) {
        return switch (kind) {
            // Like mark(), every kind must appear here.
            case TURN, DAMAGE, OUTCOME -> ChatFormatting.GOLD;
            case NOTE -> ChatFormatting.YELLOW;
            case CAST, COMBAT, LIFE -> ChatFormatting.WHITE;
            case MULLIGAN, LAND, ACTIVATED, TRIGGERED -> ChatFormatting.GRAY;
        };
    }

    /** One colour-coded line. */
    static Component line(DuelLog log, int viewer, CardNumbers numbers) {
        // Turn and outcome lines are bold on the symbol and on every span.
        boolean loud = log.kind() == DuelLog.Kind.TURN || log.kind() == DuelLog.Kind.OUTCOME;
        MutableComponent out = Component.literal(mark(log.kind()) + " ")
                .withStyle(seatColor(log.actor(), viewer));
        if (loud) out.withStyle(ChatFormatting.BOLD);
        for (DuelLog.Span s : log.spans()) {
            MutableComponent part;
            // A seat reference wins over a card id, which wins over plain body text.
            if (s.seat() >= 0)
                part = Component.literal(name(s.text())).withStyle(seatColor(s.seat(), viewer));
            else if (s.cardId() >= 0) {
                // CardNumbers supplies the card's tag, which may be empty
                String tag = numbers.tag(s.cardId(), s.text());
                part = Component.literal(tag.isEmpty() ? s.text() : s.text() + " " + tag)
                        .withStyle(CARD);
            } else
                part = Component.literal(s.text()).withStyle(body(log.kind()));
            if (loud) part.withStyle(ChatFormatting.BOLD);
            out.append(part);
        }
        return out;
    }

    /** Plain text, with the same card tags attached. */
    static String plain(DuelLog log, CardNumbers numbers) {
        StringBuilder out = new StringBuilder();
        for (DuelLog.Span s : log.spans()) {
            if (s.seat() >= 0) out.append(name(s.text()));
            else if (s.cardId() >= 0) {
                String tag = numbers.tag(s.cardId(), s.text());
                out.append(tag.isEmpty() ? s.text() : s.text() + " " + tag);
            } else out.append(s.text());
        }
        return out.toString();
    }

    /** A seat's log name may carry a suffix after " · " — keep only the name. */
    static String name(String seatName) {
        int cut = seatName.indexOf(" · ");
        // Requiring cut > 0 keeps a name that begins with the separator intact; "Mage · 3 cards"
        // becomes "Mage".
        return (cut > 0 ? seatName.substring(0, cut) : seatName).strip();
    }
}
