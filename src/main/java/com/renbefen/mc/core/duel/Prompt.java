/*
 * Describes one decision put to a seat, with its fallback answer and the legality check for
 * replies. The wither methods return a copy with one field replaced, so a prompt is built once and
 * then adjusted. defaultAnswer supplies the reply that the listener's default ask returns, and
 * accepts checks any reply against the prompt's buttons, option ids and min and max.
 */
package com.renbefen.mc.core.duel;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import org.jspecify.annotations.Nullable;

/**
 * A decision the engine needs from a seat.
 *
 * [preferred] is the button taken when nobody answers, if any; [suggest] offers completions for
 * typed text, if any.
 */
public record Prompt(Kind kind, String title, List<Option> options, int min, int max,
                     Set<Button> buttons, Context context, @Nullable Button preferred,
                     @Nullable Function<String, List<String>> suggest) {

    public enum Kind { PRIORITY, MULLIGAN, ATTACK, BLOCK, TARGET, CHOOSE, CONFIRM, TEXT }

    public enum Button { PASS, END_TURN, CONFIRM, CANCEL, YES, NO, KEEP, MULLIGAN, ALL }

    public record Option(int id, String label, Optional<DuelEngine.CardRef> card, String detail) {
    }

    /**
     * The decision's setting: the seat's hand, its command zone, a status line, and any other
     * named piles of cards worth showing with it.
     */
    public record Context(List<DuelEngine.CardRef> hand, List<DuelEngine.CardRef> command, String status,
                          List<Pile> piles) {
        public static final Context NONE = new Context(List.of(), List.of(), "", List.of());
        public Context(List<DuelEngine.CardRef> hand, List<DuelEngine.CardRef> command, String status) {
            this(hand, command, status, List.of());
        }
    }

    /** A named pile of cards. */
    public record Pile(String name, List<DuelEngine.CardRef> cards) {}

    /** No context, no preference, no suggestions. */
    public Prompt(Kind kind, String title, List<Option> options, int min, int max, Set<Button> buttons) {
        // The short form uses Context.NONE and leaves preferred and suggest null.
        this(kind, title, options, min, max, buttons, Context.NONE, null, null);
    }

    public Prompt withContext(Context c) {
        return new Prompt(kind, title, options, min, max, buttons, c, preferred, suggest);
    }

    /** The button taken when nobody answers. */
    public Prompt preferring(Button b) {
        return new Prompt(kind, title, options, min, max, buttons, context, b, suggest);
    }

    public Prompt withSuggestions(Function<String, List<String>> suggester) {
        return new Prompt(kind, title, options, min, max, buttons, context, preferred, suggester);
    }

    /**
     * The answer given when the seat does not answer: the preferred button, else PASS, KEEP or
     * NO when offered, else the first [min] options.
     */
    public static Answer defaultAnswer(Prompt p) {
        // An explicitly preferred button wins even when it is not among the offered buttons.
        if (p.preferred != null) return Answer.of(p.preferred);
        if (p.buttons.contains(Button.PASS)) return Answer.of(Button.PASS);
        if (p.buttons.contains(Button.KEEP)) return Answer.of(Button.KEEP);
        if (p.buttons.contains(Button.NO)) return Answer.of(Button.NO);
        // With none of those buttons, the first min options in list order are picked: a CHOOSE
        // prompt with min 2 and options 5, 7, 9 answers CONFIRM with [5, 7], and min 0 picks
        // nothing.
        return Answer.pick(p.options.stream().limit(p.min).map(Option::id).toList());
    }

    /**
     * Whether an answer is a legal one for this prompt: a button it offers, or CONFIRM with
     * between [min] and [max] distinct offered options and no more than 200 characters of text,
     * text being allowed only on a TEXT prompt.
     */
    public boolean accepts(Answer a) {
        if (a == null) return false;
        // Picking options confirms even where no CONFIRM button is offered.
        boolean picking = a.button() == Button.CONFIRM && !options.isEmpty() && max >= 1;
        if (!buttons.contains(a.button()) && !picking) return false;
        // Any other offered button is legal with whatever chosen ids and text it carries.
        if (a.button() != Button.CONFIRM) return true;
        // The && binds first: text over 200 characters always fails, and any text fails unless the
        // kind is TEXT.
        if (a.text().length() > 200 || kind != Kind.TEXT && !a.text().isEmpty()) return false;
        if (a.chosen().size() < min || a.chosen().size() > max) return false;
        if (a.chosen().stream().distinct().count() != a.chosen().size()) return false;
        // Every chosen value must match an offered option's id; these are ids, not list positions.
        return a.chosen().stream().allMatch(i -> options.stream().anyMatch(o -> o.id() == i));
    }

    public record Answer(Button button, List<Integer> chosen, String text) {
        public Answer(Button button, List<Integer> chosen) {
            this(button, chosen, "");
        }

        /** Typed text, confirmed; a null text counts as empty. */
        public static Answer typed(String text) {
            // Typed answers choose no options, so they pass only where min is 0.
            return new Answer(Button.CONFIRM, List.of(), text == null ? "" : text);
        }

        public static Answer of(Button b) { return new Answer(b, List.of()); }

        public static Answer pick(int optionId) { return new Answer(Button.CONFIRM, List.of(optionId)); }

        public static Answer pick(List<Integer> optionIds) {
            // The ids are copied into an unmodifiable list, which rejects null ids.
            return new Answer(Button.CONFIRM, List.copyOf(optionIds));
        }
    }
}
