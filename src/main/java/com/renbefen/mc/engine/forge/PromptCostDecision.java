/*
 * Extends Forge's AI cost decider so that, for common payment forms, the human controller chooses
 * the cards instead of the heuristic. Each visit method first sends unusual forms (paying from the
 * source, special type keywords) back to the superclass. It then filters the payer's cards by the
 * cost's type string and passes them to choose, which asks human.pick for exactly the needed
 * count. Crew power and collect evidence instead loop on pick until the chosen cards reach a
 * required total. A null decision leaves the cost unpaid.
 */
package com.renbefen.mc.engine.forge;

import forge.ai.AiCostDecision;
import forge.game.ability.AbilityUtils;
import forge.game.card.Card;
import forge.game.card.CardCollection;
import forge.game.card.CardCollectionView;
import forge.game.card.CardLists;
import forge.game.card.CardPredicates;
import forge.game.cost.CostBehold;
import forge.game.cost.CostBeholdExile;
import forge.game.cost.CostBlight;
import forge.game.cost.CostCollectEvidence;
import forge.game.cost.CostDiscard;
import forge.game.cost.CostExile;
import forge.game.cost.CostPutCounter;
import forge.game.cost.CostReturn;
import forge.game.cost.CostReveal;
import forge.game.cost.CostSacrifice;
import forge.game.cost.CostTapType;
import forge.game.cost.PaymentDecision;
import forge.game.player.Player;
import forge.game.spellability.SpellAbility;
import forge.game.zone.ZoneType;

import java.util.List;
import java.util.Locale;

/**
 * Cost decisions that prompt the human for the cards to pay with, where Forge's heuristic
 * decider ({@link AiCostDecision}) would pick them: discarding, beholding, putting counters
 * (including blight), sacrificing, exiling, tapping, returning, revealing and collecting
 * evidence. Forms this class does not handle fall back to the superclass.
 */
final class PromptCostDecision extends AiCostDecision {

    private final HumanController human;
    /**
     * False only when the ability has pay costs that are not mandatory; it decides whether the
     * prompt in choose can be skipped.
     */
    private final boolean mandatory;

    PromptCostDecision(HumanController human, Player payer, SpellAbility sa, boolean effect) {
        super(payer, sa, effect);
        this.human = human;
        this.mandatory = sa.getPayCosts() == null || sa.getPayCosts().isMandatory();
    }

    private String title(String what) {
        return source.getName() + ": " + what;
    }

    /** Prompt for exactly {@code n} of the valid cards; skippable only when the cost is optional. */
    private PaymentDecision choose(String what, CardCollectionView valid, int n) {
        // A zero amount pays with no cards and shows no prompt at all.
        if (n == 0) {
            return PaymentDecision.number(0);
        }
        // This is checked before prompting, so the human is never asked for more cards than exist.
        if (valid.size() < n) {
            return null; // unpayable
        }
        // The minimum and maximum are both n, so only a full pick can pay.
        List<Card> chosen = human.pick(title(what), list(valid), n, n, !mandatory);
        if (chosen == null || chosen.size() != n) {
            return null; // declined or a short pick: unpaid
        }
        return PaymentDecision.card(chosen);
    }

    private static List<Card> list(CardCollectionView c) {
        // Copies the view into a mutable CardCollection, which is the List<Card> that pick takes.
        return new CardCollection(c);
    }

    /** True when the cost type contains none of the given modifiers. */
    private static boolean plain(String type, String... modifiers) {
        // This is a plain substring test: "Card.WithSameName" fails for the modifier
        // "WithSameName".
        for (String m : modifiers) {
            if (type.contains(m)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public PaymentDecision visit(CostDiscard cost) {
        String type = cost.getType();
        // the skipped forms are left to the superclass
        if (cost.payCostFromSource()
                || !plain(type, "Hand", "LastDrawn", "Random", "WithDifferentNames", "WithSameName")) {
            return super.visit(cost);
        }
        // The type string may hold several alternatives separated by ';', and each is passed to
        // getValidCards as its own restriction.
        CardCollectionView hand = CardLists.getValidCards(
                player.getCardsIn(ZoneType.Hand), type.split(";"), player, source, ability);
        int n = cost.getAbilityAmount(ability);
        return choose("discard " + n + " (" + cost.getDescriptiveType() + ")", hand, n);
    }

    @Override
    public PaymentDecision visit(CostBehold cost) {
        return behold(cost, "behold");
    }

    @Override
    public PaymentDecision visit(CostBeholdExile cost) {
        return behold(cost, "behold and exile");
    }

    /**
     * Shared prompt for behold costs. Chosen-type variants and costs paid from the source keep
     * Forge's own handling.
     */
    private PaymentDecision behold(CostBehold cost, String verb) {
        String type = cost.getType();
        // The instanceof check routes a CostBeholdExile to its own superclass overload. Overload
        // choice is static, so super.visit(cost) alone would always pick the CostBehold one.
        if (type.endsWith("ChosenType") || cost.payCostFromSource()) {
            return cost instanceof CostBeholdExile e
                    ? super.visit(e) : super.visit(cost);
        }
        // fall back to the raw type when the cost has no description for the header
        CardCollectionView from = CardLists.getValidCards(
                player.getCardsIn(cost.getRevealFrom()), type.split(";"), player, source, ability);
        int n = cost.getAbilityAmount(ability);
        String what = cost.getTypeDescription() == null ? type : cost.getTypeDescription();
        // getRevealFrom supplies the zones searched, and the prompt text names them as hand or
        // battlefield.
        return choose(verb + " " + n + " (" + what + ", from your hand or the battlefield)", from, n);
    }

    @Override
    public PaymentDecision visit(CostPutCounter cost) {
        if (cost.payCostFromSource()) {
            return super.visit(cost);
        }
        // one creature receives all the counters; only cards that can take the counter qualify
        CardCollectionView valid = CardLists.getValidCards(
                player.getGame().getCardsIn(ZoneType.Battlefield),
                cost.getType().split(";"), player, source, ability);
        // Filtering after the type check drops creatures that cannot take this kind of counter, so
        // they never appear in the prompt.
        valid = CardLists.filter(valid, CardPredicates.canReceiveCounters(cost.getCounter()));
        int n = cost.getAbilityAmount(ability);
        String what = cost instanceof CostBlight
                ? "blight " + n + " (put " + n + " -1/-1 counters on a creature you control)"
                : "put " + n + " " + cost.getCounter() + " counter(s) on (" + cost.getDescriptiveType() + ")";
        // Exactly one card is chosen because all n counters go on it; n appears only in the prompt
        // text.
        return choose(what, valid, 1);
    }

    @Override
    public PaymentDecision visit(CostBlight cost) {
        // The cast makes the call resolve to the CostPutCounter overload, which handles blight
        // through its instanceof check. Without it this method would call itself forever.
        return visit((CostPutCounter) cost);
    }

    @Override
    public PaymentDecision visit(CostSacrifice cost) {
        String type = cost.getType();
        // the skipped forms are left to the superclass
        if (cost.payCostFromSource()
                || type.equals("OriginalHost")
                || cost.getAmount().equals("All")
                || !plain(type, "WithDifferentNames")) {
            return super.visit(cost);
        }
        CardCollectionView list = CardLists.filter(
                player.getCardsIn(ZoneType.Battlefield),
                CardPredicates.canBeSacrificedBy(ability, isEffect()));
        // Sacrificability is filtered first and the type second; both only narrow the payer's
        // battlefield.
        list = CardLists.getValidCards(list, type.split(";"), player, source, ability);
        int n = cost.getAbilityAmount(ability);
        return choose("sacrifice " + n + " (" + cost.getDescriptiveType() + ")", list, n);
    }

    @Override
    public PaymentDecision visit(CostExile cost) {
        String type = cost.getType();
        // the skipped forms are left to the superclass
        if (cost.payCostFromSource()
                || type.equals("OriginalHost")
                || type.equals("All")
                || !plain(type, "FromTopGrave", "withTotalCMC", "withTotalManaSymbols", "withSharedCardType", "withTypesGE")
                // exiling from the library alone is left to the superclass too
                || (cost.from.size() == 1 && cost.from.getFirst() == ZoneType.Library)) {
            return super.visit(cost);
        }
        CardCollection list = new CardCollection(
                cost.zoneRestriction != 1 ? player.getGame().getCardsIn(cost.from) : player.getCardsIn(cost.from));
        list = CardLists.getValidCards(list, type.split(";"), player, source, ability);
        list = CardLists.filter(list, CardPredicates.canExiledBy(ability, isEffect()));
        int n = cost.getAbilityAmount(ability);
        // The zone is named in the prompt only for a single-zone cost, for example " from
        // graveyard".
        String from = cost.from.size() == 1
                ? " from " + cost.from.getFirst().name().toLowerCase(Locale.ROOT) : "";
        return choose("exile " + n + " (" + cost.getDescriptiveType() + from + ")", list, n);
    }

    @Override
    public PaymentDecision visit(CostTapType cost) {
        String type = cost.getType();
        // "OriginalHost", shared-creature-type and "Any" amounts are left to the superclass
        if (type.equals("OriginalHost")
                || !plain(type, "sharesCreatureTypeWith")
                || cost.getAmount().equals("Any")) {
            return super.visit(cost);
        }

        boolean crew = type.contains("+withTotalPowerGE");
        // Example: type "Creature.Other+withTotalPowerGE3" gives need "3" and valid
        // "Creature.Other", so the remaining filter is a plain type string.
        String need = crew ? type.split("withTotalPowerGE")[1] : "";
        String valid = crew ? type.replace("+withTotalPowerGE" + need, "") : type;
        CardCollection list = CardLists.getValidCards(
                player.getCardsIn(ZoneType.Battlefield), valid.split(";"), player, source, ability);
        // Crew abilities filter with CAN_CREW; every other tap cost uses CAN_TAP.
        list = CardLists.filter(list, ability.isCrew() ? CardPredicates.CAN_CREW : CardPredicates.CAN_TAP);
        if (!cost.canTapSource) {
            // Drops the source card itself when the cost does not allow tapping it.
            list.remove(source);
        }

        // a total-power cost has no fixed card count: pick creatures until the total suffices
        if (crew) {
            // Integer.parseInt throws on a non-numeric suffix, and that exception propagates to
            // the caller.
            int power = Integer.parseInt(need);
            for (;;) {
                // Any number of creatures from one up may be picked, and the loop asks again until
                // their total power meets the floor. For example, a pick of power 1 and 1 against
                // a floor of 3 is rejected and the prompt repeats.
                List<Card> pick = human.pick(title("tap creatures with total power " + power + " or more"),
                        list(list), 1, list.size(), true);
                if (pick == null) {
                    return null; // declined
                }
                if (CardLists.getTotalPower(new CardCollection(pick), ability) >= power) {
                    return PaymentDecision.card(pick);
                }
            }
        }
        int n = cost.getAbilityAmount(ability);
        return choose("tap " + n + " (" + cost.getDescriptiveType() + ")", list, n);
    }

    @Override
    public PaymentDecision visit(CostReturn cost) {
        if (cost.payCostFromSource()) {
            return super.visit(cost);
        }
        CardCollectionView list = CardLists.getValidCards(
                player.getCardsIn(ZoneType.Battlefield),
                cost.getType().split(";"), player, source, ability);
        int n = cost.getAbilityAmount(ability);
        return choose("return " + n + " to your hand (" + cost.getDescriptiveType() + ")", list, n);
    }

    @Override
    public PaymentDecision visit(CostReveal cost) {
        String type = cost.getType();
        // whole-hand and same-colour reveals are left to the superclass
        if (cost.payCostFromSource() || type.equals("Hand") || type.equals("SameColor")) {
            return super.visit(cost);
        }
        CardCollectionView list = CardLists.getValidCards(player.getCardsIn(cost.getRevealFrom()), type.split(";"), player, source, ability);
        int n = cost.getAbilityAmount(ability);
        // no choice left: reveal every eligible card without prompting
        if (list.size() == n && !ability.isCastFromPlayEffect()) {
            return PaymentDecision.card(list);
        }
        return choose("reveal " + n + " (" + cost.getDescriptiveType() + ")", list, n);
    }

    @Override
    public PaymentDecision visit(CostCollectEvidence cost) {
        // Evaluates the amount expression against the source, so a variable amount becomes a
        // concrete number.
        int amount = AbilityUtils.calculateAmount(source, cost.getAmount(), ability);

        CardCollectionView list = player.getCardsIn(ZoneType.Graveyard);
        if (CardLists.getTotalCMC(list) < amount) {
            return null; // not enough mana value in the graveyard, can't pay
        }
        // like crew: the cost is a total-mana-value floor, not an exact card count - keep
        // picking graveyard cards until their combined mana value reaches it
        List<Card> pick;
        for (;;) {
            pick = human.pick(
                    title("collect evidence " + amount + " (exile graveyard cards with total mana value " + amount + "+)"),
                    list(list), 1, list.size(), !mandatory);
            if (pick == null) {
                return null; // declined
            }
            // Example: with a floor of 6, a pick totalling 4 is asked again, and a pick totalling
            // 6 or more is accepted.
            if (CardLists.getTotalCMC(new CardCollection(pick)) >= amount) {
                break;
            }
        }
        return PaymentDecision.card(pick);
    }
}
