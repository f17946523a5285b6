/*
 * Shows one server prompt (an ask) for a card duel and turns the player's clicks and keys into
 * answers. setAsk stores each ask and works out which hand cards are new. Every frame
 * extractRenderState rescales the stage with fitScale, gets boxes from DuelLayout, draws zones,
 * choices, buttons, piles, menu and preview, and rebuilds the hit list in draw order. mouseClicked
 * and keyPressed read that list and the ask's buttons, then route through pickOption, click and
 * press to send. send hands the answer to ClientDuel and starts the waiting state that tick ends
 * by closing. A TEXT ask adds a name box whose text requests throttled server suggestions.
 */
package com.renbefen.mc.client.duel;

import com.renbefen.mc.RenbefenClientConfig;
import com.renbefen.mc.core.duel.Prompt;
import com.renbefen.mc.net.DuelPayloads;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * The duel prompt window. Everything it shows arrives in a {@link DuelPayloads.Ask}: hand,
 * command zone, piles and every legal choice with its card. The window lays the ask out (see
 * {@link DuelLayout}) on a stage scaled to a whole fraction of the GUI scale, draws every card
 * through {@link CardArt}, and sends answers - never rules - back to the server.
 */
final class DuelScreen extends Screen {

    /** The smallest stage this screen lays out for, in UI pixels (see {@link #fitScale()}). */
    private static final int MIN_W = 560;
    /**
     * The floor that fitScale keeps, measured in physical window pixels divided by the chosen
     * whole divisor. A window too small even at divisor 1 still gets divisor 1, so the stage can
     * come out below this floor.
     */
    private static final int MIN_H = 315;
    /** How long the waiting state lasts before the window steps aside. */
    private static final long WAIT_CLOSE_MS = 900;
    /**
     * Gold marks what the player can act on or has picked: playable-card rings, selected-choice
     * rings, the open pile tab and a highlighted suggestion.
     */
    private static final int GOLD = 0xFFFFC840;
    /** Card titles and plain text. */
    private static final int TEXT = 0xFFFFFFFF;
    /**
     * Secondary text: the status line, the stack's rules text and the stack overflow count.
     */
    private static final int MUTED = 0xFFB8C4D0;
    /**
     * The prompt title lines and the preview's text panel.
     */
    private static final int HEAD = 0xFFFFE9A8;
    /**
     * Zone and panel labels: command zone, hand count, stack header and the browsed pile's title.
     */
    private static final int LABEL = 0xFFD0B060;
    /** The window's corner padding. */
    private static final int M = 6;

    /** The "no card" placeholder for the captions and buttons, which carry no card. */
    private static final DuelPayloads.CardShown NO_CARD = new DuelPayloads.CardShown(-1, "", ItemStack.EMPTY);

    /**
     * Set only through setAsk, so it is never null once the constructor returns; every drawing and
     * input path reads from it.
     */
    private DuelPayloads.Ask ask;
    /** Cards that joined the hand with the latest ask - get a NEW badge. */
    private final Set<Integer> fresh = new HashSet<>();
    /** Multi-select state: option ids toggled so far. */
    private final Set<Integer> selected = new LinkedHashSet<>();
    /** Epoch millis when the answer was sent and we're waiting on the engine for the next prompt;
     *  -1 while the prompt is live. */
    private long waitingSince = -1;

    /**
     * previous is the ask shown before this one and is used only to find newly drawn hand cards;
     * since the badge set starts empty, passing null badges nothing.
     */
    DuelScreen(DuelPayloads.Ask ask, DuelPayloads.@Nullable Ask previous) {
        super(Component.translatable("renbefen.duel.screen"));
        this.setAsk(ask, previous);
    }

    /**
     * Answers and suggestion requests are sent with this serial, and suggestions() uses it to drop
     * replies meant for another prompt.
     */
    int serial() { return ask.serial(); }

    /** The server sent (or repeated) the current prompt. Re-render it; forget any stale
     *  multi-selection, which no longer maps to ids that are in the new prompt. */
    void show(DuelPayloads.Ask next, DuelPayloads.@Nullable Ask previous) {
        // Goes through the same setAsk as the constructor, so even a repeated ask clears the
        // selection, closes any ability menu and ends the waiting state.
        this.setAsk(next, previous);
    }

    private void setAsk(DuelPayloads.Ask next, DuelPayloads.@Nullable Ask previous) {
        // With no previous ask the NEW badges are left as they were. Otherwise a card counts as
        // fresh when its id was not in the previous hand: a previous hand of ids 1,2,3 and a next
        // hand of 1,2,3,7 badges only 7.
        if (previous != null) {
            var before = new HashSet<Integer>();
            for (var c : previous.hand()) before.add(c.cardId());
            this.fresh.clear();
            for (var c : next.hand()) if (!before.contains(c.cardId())) this.fresh.add(c.cardId());
            // Every card new means a whole new hand, not drawn cards: badge none of them.
            if (this.fresh.size() == next.hand().size()) this.fresh.clear();
        }
        this.ask = next;
        // Option ids from the old ask need not mean the same thing in the new one, so the
        // multi-selection and any open menu are dropped.
        this.selected.clear();
        this.menuFor = null;
        this.waitingSince = -1; // a fresh ask (or serial nudge) ends any wait
    }

    /** We sent an answer; show the waiting state until the engine produces the next ask. */
    void waiting() {
        // Only the first call stamps the time, so repeated sends do not push back the close that
        // tick checks.
        if (this.waitingSince < 0) this.waitingSince = System.currentTimeMillis();
    }

    /**
     * -1 is the only "not waiting" value; any timestamp means an answer is in flight, which blocks
     * clicks and picks and removes the name box.
     */
    private boolean isWaiting() { return this.waitingSince >= 0; }

    @Override
    public boolean isPauseScreen() { return false; } // the duel continues behind it

    @Override
    public void onClose() {
        // The window closes both on Esc and from tick after a sent answer, so the hint appears in
        // either case while ClientDuel still reports the duel open.
        super.onClose();
        // While the duel is still open, remind the player on the overlay line how to reopen it,
        // with the key read off the binding.
        if (ClientDuel.open() && this.minecraft != null && this.minecraft.player != null) {
            this.minecraft.player.sendOverlayMessage(Component
                    .translatable("renbefen.duel.reopen_hint", ClientDuel.OPEN.getTranslatedKeyMessage())
                    .withStyle(net.minecraft.ChatFormatting.AQUA));
        }
    }

    @Override
    public void tick() {
        // Uses elapsed wall-clock time, so the window stays up at least WAIT_CLOSE_MS after the
        // send: a send at t=1000 closes on the first tick after t=1900, unless a new ask has reset
        // waitingSince first.
        if (this.waitingSince >= 0 && System.currentTimeMillis() - this.waitingSince > WAIT_CLOSE_MS) {
            this.onClose(); // step aside until the next serial arrives
        }
    }

    /**
     * Priority asks differ in three places: hand and command cards carry their own option lists,
     * unplayable hand cards are dimmed, and a single pick is sent at once even when min is 0.
     */
    private boolean priority() { return this.ask.promptKind() == Prompt.Kind.PRIORITY; }

    private static boolean in(List<DuelPayloads.CardShown> cards, int cardId) {
        // Negative ids, which mark options and hits that have no card, never match a zone card.
        if (cardId < 0) return false;
        for (var c : cards) if (c.cardId() == cardId) return true;
        return false;
    }

    /** Every legal option printed on this card - its menu lists them. */
    private List<DuelPayloads.OptionShown> optionsFor(int cardId) {
        var out = new ArrayList<DuelPayloads.OptionShown>();
        // Same guard as in(): without it a cardless hit would gather every cardless option into
        // its menu.
        if (cardId < 0) return out;
        for (var o : this.ask.options()) {
            if (o.card().cardId() == cardId) out.add(o);
        }
        return out;
    }

    /** The options shown in the choice strip: on a priority ask, hand and command cards are left
     *  out, since they reach the player through their own zones' menus. */
    private List<DuelPayloads.OptionShown> choices() {
        var out = new ArrayList<DuelPayloads.OptionShown>();
        // A mulligan ask's options are not shown as picks; its buttons answer it.
        if (this.ask.promptKind() == Prompt.Kind.MULLIGAN) return out;
        // On a priority ask an option whose card sits in the hand or command zone is dropped here
        // and is reached by clicking that card instead; on other asks (mulligan aside) every
        // option is listed, including ones on hand cards.
        for (var o : this.ask.options()) {
            int id = o.card().cardId();
            if (!(this.priority() && (in(this.ask.hand(), id) || in(this.ask.command(), id)))) out.add(o);
        }
        return out;
    }

    /** ALL OUT and END TURN can throw away a turn. With {@code confirmRiskyButtons} on, the FIRST
     *  click only arms the button (its label asks for confirmation); a second click within
     *  {@link #ARM_MS} sends. Read per call so a config change takes effect without a reopen. */
    private static boolean needsSecondClick(Prompt.Button b) {
        // Both conditions are read on every call, so layout, label and click gate always agree;
        // with the config off, the first click sends straight away.
        return (b == Prompt.Button.END_TURN || b == Prompt.Button.ALL) && RenbefenClientConfig.CONFIRM_RISKY_BUTTONS.get();
    }

    /** The armed button and when it armed (epoch millis) - click it again inside {@link #ARM_MS}. */
    private static final long ARM_MS = 2_500;
    /**
     * The one button waiting for its confirming click; arming a different risky button replaces
     * it, and any button that gets through the gate clears it.
     */
    private Prompt.@Nullable Button armed;
    private long armedAt;

    private boolean isArmed(Prompt.Button b) {
        // Arming expires by time alone: a second click 2.5 s or more after armedAt arms the button
        // again instead of sending.
        return this.armed == b && System.currentTimeMillis() - this.armedAt < ARM_MS;
    }

    /** The click gate for buttons: arms a risky button, or sends. */
    private void click(Prompt.Button b) {
        // Clicks during the wait do nothing at all; they neither arm nor send.
        if (this.isWaiting()) return;
        if (needsSecondClick(b) && !this.isArmed(b)) {
            this.armed = b;
            this.armedAt = System.currentTimeMillis();
            return;
        }
        // Reaching here means the button needs no confirmation or this is the second click in
        // time; the arm is spent before sending.
        this.armed = null;
        this.press(b);
    }

    /** What an armed risky button now shows. */
    private net.minecraft.network.chat.Component sureLabel(Prompt.Button b) {
        // Only END_TURN and ALL are ever armed, so choosing between these two keys covers every
        // caller.
        return net.minecraft.network.chat.Component
                .translatable(b == Prompt.Button.END_TURN ? "renbefen.duel.btn.end_turn_sure" : "renbefen.duel.btn.all_out_sure")
                .withStyle(net.minecraft.ChatFormatting.RED, net.minecraft.ChatFormatting.BOLD);
    }

    private net.minecraft.network.chat.Component buttonLabel(Prompt.Button b) {
        // An armed risky button swaps its usual label for the red confirmation text; labels are
        // rebuilt each frame, so it reverts on its own once ARM_MS passes.
        if (needsSecondClick(b) && this.isArmed(b)) return this.sureLabel(b);
        return switch (b) {
            case PASS -> net.minecraft.network.chat.Component.translatable("renbefen.duel.btn.pass");
            // Confirm shows a running count when several picks are allowed. With at most one pick
            // and min 0, an empty selection reads as "none", because confirming then sends an
            // empty list.
            case CONFIRM -> this.ask.max() > 1
                    ? net.minecraft.network.chat.Component.translatable("renbefen.duel.btn.confirm_n", this.selected.size())
                    : (this.selected.isEmpty() && this.ask.min() == 0
                    ? net.minecraft.network.chat.Component.translatable("renbefen.duel.btn.none")
                    : net.minecraft.network.chat.Component.translatable("renbefen.duel.btn.confirm"));
            case END_TURN -> net.minecraft.network.chat.Component.translatable("renbefen.duel.btn.end_turn");
            case CANCEL -> net.minecraft.network.chat.Component.translatable("renbefen.duel.btn.cancel");
            case YES -> net.minecraft.network.chat.Component.translatable("renbefen.duel.btn.yes");
            case NO -> net.minecraft.network.chat.Component.translatable("renbefen.duel.btn.no");
            case KEEP -> net.minecraft.network.chat.Component.translatable("renbefen.duel.btn.keep");
            case MULLIGAN -> net.minecraft.network.chat.Component.translatable("renbefen.duel.btn.mulligan");
            case ALL -> net.minecraft.network.chat.Component.translatable("renbefen.duel.btn.all_out");
        };
    }

    /** Whether a multi-select / typed ask has a confirmable amount right now. */
    private boolean confirmable() {
        // A TEXT ask is confirmable only with non-blank typed text; the selection count plays no
        // part there.
        if (this.ask.promptKind() == Prompt.Kind.TEXT) return this.nameBox != null && !this.nameBox.getValue().isBlank();
        // For other asks the count must lie in [min, max]: with min 0 an empty selection is
        // confirmable, and with min 2 and max 3 only two or three picks are.
        return this.selected.size() >= this.ask.min() && this.selected.size() <= this.ask.max();
    }

    /** The largest whole scale, at most the GUI scale, at which the stage still measures at least
     *  {@link #MIN_W}x{@link #MIN_H}; {@link #k} maps that stage onto the GUI. */
    private void fitScale() {
        // Works in physical pixels. For example, GUI scale 2 and a 500x300 GUI (1000x600 pixels)
        // rejects divisor 2 because 500 is under 560, and settles on 1, so k is 0.5 and the stage
        // is 1000x600 UI pixels drawn at half size.
        double gs = this.minecraft.getWindow().getGuiScale();
        double pixelsW = this.width * gs;
        double pixelsH = this.height * gs;
        // The divisor starts at the whole part of the GUI scale (at least 1) and only goes down,
        // so k never exceeds 1 and a UI pixel is never larger than a GUI pixel.
        int t = Math.max(1, (int) Math.floor(gs));
        while (t > 1 && (pixelsW / t < MIN_W || pixelsH / t < MIN_H)) t--;
        this.k = (float) (t / gs);
        // lw and lh are what the layout, the menu clamping and the preview all measure against;
        // pointer coordinates are divided by the same k to land in this space.
        this.lw = Math.round(this.width / this.k);
        this.lh = Math.round(this.height / this.k);
    }

    /** The layout this ask renders into, in the scaled UI-pixel stage. */
    private DuelLayout.Layout layout(List<DuelPayloads.OptionShown> cardChoices,
                                     List<DuelPayloads.OptionShown> plain,
                                     List<Prompt.Button> buttons) {
        // Plain options are sized by their label's text width; DuelLayout receives only the
        // numbers.
        List<Integer> plainWidths = new ArrayList<>();
        for (var o : plain) plainWidths.add(this.font.width(o.label()));
        int bw = 0;
        // A single width, the widest label among all offered buttons, is handed to DuelLayout.
        for (var b : buttons) bw = Math.max(bw, Math.max(this.font.width(this.buttonLabel(b)),
                // Size for the ARMED label too, or a longer armed label does not fit.
                needsSecondClick(b) ? this.font.width(this.sureLabel(b)) : 0));
        // Counts the title's wrapped lines at lw - 12 so the layout can reserve rows for them;
        // drawing wraps again at the title box's own width and stops at its bottom.
        int titleLines = this.font.split(net.minecraft.network.chat.Component.literal(this.ask.title()), this.lw - 12).size();
        // The tab row: pile TABS only - each at the SAME scale + padding the draw uses, or a wide
        // pile label does not fit its measured slot. The stack is not a tab - it renders in its
        // own panel (see drawStack).
        List<Integer> tabWidths = new ArrayList<>();
        // The 0.75 and +8 match drawPileTabs, which scales the label by 0.75 and insets it 4 px on
        // each side: a 40 px label gives a 38 px tab.
        for (var pile : this.tabbedPiles()) tabWidths.add(Math.round(this.font.width(pileLabel(pile)) * 0.75f) + 8);
        // The stack's card count goes to the layout separately, for sizing its own panel; it is
        // zero when no pile is named Stack.
        var stack = this.ask.piles().stream().filter(p -> p.name().equals("Stack")).findFirst();
        return DuelLayout.compute(new DuelLayout.Input(
                this.lw, this.lh, this.ask.hand().size(), this.ask.command().size(),
                cardChoices.size(), plainWidths, buttons.size(), bw, titleLines, true,
                this.font.width(net.minecraft.network.chat.Component.translatable("renbefen.duel.command_zone")),
                this.font.width(net.minecraft.network.chat.Component.translatable("renbefen.duel.hand", this.ask.hand().size())),
                Math.round(26f / this.k),
                tabWidths,
                stack.map(p -> p.cards().size()).orElse(0)));
    }

    /** The non-empty piles that get a tab; the stack has its own panel instead. */
    private List<DuelPayloads.PileShown> tabbedPiles() {
        // Both layout() and drawPileTabs use this list, so measured tab slots and drawn tabs line
        // up index for index.
        return this.ask.piles().stream()
                .filter(p -> !p.cards().isEmpty() && !p.name().equals(STACK)).toList();
    }

    private static net.minecraft.network.chat.Component pileLabel(DuelPayloads.PileShown pile) {
        // The pile's name and card count go into the translation, so a tab widens as its pile
        // grows.
        return net.minecraft.network.chat.Component.translatable("renbefen.duel.pile", pile.name(), pile.cards().size());
    }

    private void press(Prompt.Button b) {
        if (this.isWaiting()) return; // the answer is already in flight
        // ALL ignores the current selection and sends the first max option ids in the ask's order
        // as a CONFIRM; with five options and max 2, the first two are sent.
        if (b == Prompt.Button.ALL) {
            this.send(Prompt.Button.CONFIRM,
                    this.ask.options().stream().map(DuelPayloads.OptionShown::id).limit(this.ask.max()).toList());
            return;
        }
        // A CONFIRM that fails confirmable is dropped silently, which is how a disabled Confirm
        // button and the Enter and Space keys stay inert.
        if (b == Prompt.Button.CONFIRM && !this.confirmable()) return;
        // Only CONFIRM carries the selection, in toggle order; every other button sends an empty
        // list.
        this.send(b, b == Prompt.Button.CONFIRM ? new ArrayList<>(this.selected) : List.of());
    }

    // ---- TEXT, the server's name suggestions ------------------------------------------------------

    /** The server's name suggestions for the TEXT prompt's box. */
    private List<String> suggestions = List.of();
    /**
     * -1 means no row is highlighted; keyPressed keeps this between -1 and the last row.
     */
    private int suggestSel = -1;
    /**
     * The stripped text last sent as a query, so an unchanged box is not queried again on every
     * frame.
     */
    private @Nullable String suggestFor;
    /**
     * When that query went out, for the 120 ms throttle.
     */
    private long suggestAt;
    /** The dropdown's shape (shared with the hit-test so clicks land where they are drawn). */
    private static final int SUGGEST_ROWS = 8;
    /**
     * Row height in GUI pixels; suggestRow uses it for both drawing and hit-testing, so a row is
     * clicked exactly where it is drawn.
     */
    private static final int SUGGEST_ROW_H = 12;

    void suggestions(int serial, String text, List<String> names) {
        // Stale replies (another prompt, or the box has changed since) are dropped.
        if (serial != this.ask.serial() || this.nameBox == null || !text.equals(this.nameBox.getValue().strip())) return;
        // Keeps at most SUGGEST_ROWS names, as a view of the given list, and resets the highlight
        // because each row now holds a different name.
        this.suggestions = names.subList(0, Math.min(names.size(), SUGGEST_ROWS));
        this.suggestSel = -1;
    }

    /** Asks the server for suggestions whenever the box's text changes, at most every 120 ms. */
    private void requestSuggestions() {
        if (this.nameBox == null) return;
        String now = this.nameBox.getValue().strip();
        // Nothing is sent if the text equals the last query or the last query is under 120 ms old.
        // suggestFor is not updated on a throttled frame, so the changed text still goes out on a
        // later frame once the window passes.
        if (now.equals(this.suggestFor) || System.currentTimeMillis() - this.suggestAt < 120) return;
        this.suggestFor = now;
        this.suggestAt = System.currentTimeMillis();
        // Replies come back through suggestions(serial, text, names), which drops them unless the
        // serial and the stripped text still match.
        ClientDuel.suggest(this.ask.serial(), now);
    }

    /** The dropdown row geometry under the name box, in GUI coordinates (click routing reuses it). */
    private DuelLayout.Rect suggestRow(int i) {
        // Rows stack 2 px below the box, one SUGGEST_ROW_H apart: row 0 at the box bottom + 2, row
        // 3 at the box bottom + 38. These are GUI coordinates, not the scaled stage.
        return new DuelLayout.Rect(this.nameBox.getX(), this.nameBox.getY() + this.nameBox.getHeight() + 2
                + i * SUGGEST_ROW_H, this.nameBox.getWidth(), SUGGEST_ROW_H);
    }

    private void drawSuggestions(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        if (this.nameBox == null || this.suggestions.isEmpty()) return;
        for (int i = 0; i < this.suggestions.size(); i++) {
            var r = this.suggestRow(i);
            // A row lights up for either the keyboard highlight or the pointer, so both can show
            // at once.
            boolean on = i == this.suggestSel || r.contains(mouseX, mouseY);
            g.fill(r.x(), r.y(), r.x() + r.w(), r.y() + r.h(), on ? 0xF0504018 : 0xE0141820);
            // Names are cut to the row width minus 8, so the 4 px inset leaves room on both sides.
            g.text(this.font, this.font.plainSubstrByWidth(this.suggestions.get(i), r.w() - 8),
                    r.x() + 4, r.y() + 2, on ? GOLD : TEXT, true);
        }
    }

    private void send(Prompt.Button b, List<Integer> chosen) {
        // Only a confirmed TEXT ask carries the typed name.
        String typed = this.ask.promptKind() == Prompt.Kind.TEXT && this.nameBox != null && b == Prompt.Button.CONFIRM
                ? this.nameBox.getValue().strip() : "";
        // The serial ties the answer to this ask; typed is empty except for a confirmed TEXT ask,
        // where it holds the stripped box text.
        ClientDuel.answer(this.ask.serial(), b, chosen, typed);
        // Clearing the box after sending means the next TEXT prompt starts empty.
        if (this.nameBox != null) this.nameBox.setValue("");
        // Waiting starts right after sending and blocks further input until a new ask arrives
        // through setAsk or tick closes the window.
        this.waiting();
        this.menuFor = null;
    }

    private void pickOption(DuelPayloads.OptionShown o) {
        if (this.isWaiting()) return; // an answer is in flight - no second pick before the next prompt
        // single holds when at most one pick is allowed and either one is required or the ask is a
        // priority ask, and then one click is the whole answer. Min 0 and max 1 outside priority
        // is not single, so the pick toggles and Confirm (or "none") sends it.
        boolean single = this.ask.max() <= 1 && (this.ask.min() >= 1 || this.priority());
        if (single) {
            this.send(Prompt.Button.CONFIRM, List.of(o.id()));
            return;
        }
        // Clicking an option that is already selected removes it, so each option toggles.
        if (!this.selected.remove(o.id())) {
            // With max 1 a new pick replaces the old one, like a radio group.
            if (this.ask.max() <= 1) this.selected.clear();
            // Once the selection is full, for example max 3 with three picked, further picks are
            // ignored until one is removed.
            if (this.selected.size() < this.ask.max()) this.selected.add(o.id());
        }
    }

    // ---- state helpers -------------------------------------------------------------------------

    /** The last frame's hit boxes (UI pixels), rebuilt in order so the TOP thing wins. */
    private static final class Hit {
        /**
         * Each hit pairs a box in UI pixels with what a click there means: the zone, the card
         * shown, the options a click can pick, the button for BUTTON hits and the pile name for
         * pile hits.
         */
        final DuelLayout.Rect r;
        final Area area;
        final DuelPayloads.CardShown card;
        final List<DuelPayloads.OptionShown> options;
        final Prompt.@Nullable Button button;
        final @Nullable String pile;

        Hit(DuelLayout.Rect r, Area area, DuelPayloads.CardShown card,
            List<DuelPayloads.OptionShown> options, Prompt.@Nullable Button button) {
            // The five-argument form is for hits that belong to no pile.
            this(r, area, card, options, button, null);
        }

        Hit(DuelLayout.Rect r, Area area, DuelPayloads.CardShown card,
            List<DuelPayloads.OptionShown> options, Prompt.@Nullable Button button, @Nullable String pile) {
            this.r = r; this.area = area; this.card = card; this.options = options; this.button = button;
            this.pile = pile;
        }
    }
    /**
     * Area decides what mouseClicked does with a hit and whether the hovered hit gets a preview;
     * MENU never does.
     */
    private enum Area { HAND, COMMAND, CHOICE, PLAIN, BUTTON, MENU, PILE_TAB, PILE_CARD, PILE_PANEL }

    /** The card whose multi-ability menu is open (null when closed), and the scale that maps the
     *  stage's UI pixels onto the GUI. */
    private DuelPayloads.@Nullable CardShown menuFor;
    /**
     * Set by fitScale on every frame. The pose is scaled by k and pointer positions are divided by
     * it, so both must come from the same value.
     */
    private float k = 1f;
    /** The scaled stage's size in UI pixels (GUI size / {@link #k}, rounded). */
    private int lw, lh;
    /**
     * Cleared and refilled by extractRenderState in draw order, so mouseClicked always tests the
     * boxes of the last frame drawn, and later entries lie on top.
     */
    private final List<Hit> hits = new ArrayList<>();
    /** The pile whose full card list is open in the browser panel, or null. */
    private @Nullable String browsing;

    @Override
    public boolean mouseClicked(net.minecraft.client.input.MouseButtonEvent event, boolean doubleClick) {
        // Only the left button is handled here; other buttons go to the default Screen handling.
        if (event.button() != 0) return super.mouseClicked(event, doubleClick);
        // The name field and its dropdown take priority over everything beneath them.
        if (this.nameBox != null && this.nameBox.mouseClicked(event, doubleClick)) {
            // A click inside the name box focuses it and goes no further.
            this.setFocused(this.nameBox);
            return true;
        }
        // Suggestion rows are tested with raw GUI coordinates, before dividing by k, because they
        // are drawn outside the scaled stage.
        if (this.nameBox != null) for (int i = 0; i < this.suggestions.size(); i++) {
            if (this.suggestRow(i).contains(event.x(), event.y())) {
                this.nameBox.setValue(this.suggestions.get(i));
                this.suggestFor = this.suggestions.get(i); // we KNOW the engine's answer: no re-query
                // Emptying the list hides the dropdown until the text changes again.
                this.suggestions = List.of();
                return true;
            }
        }
        double mx = event.x() / this.k, my = event.y() / this.k; // GUI px -> UI px
        Hit hit = null;
        // Priority: an open ability menu first, then the topmost thing under the pointer.
        for (int i = this.hits.size() - 1; i >= 0; i--) {
            // The walk runs from the last hit backwards, so the first box found is the topmost; a
            // MENU entry under the pointer still wins over anything above it.
            Hit h = this.hits.get(i);
            if (h.r.contains(mx, my)) {
                if (h.area == Area.MENU) { hit = h; break; }
                if (hit == null) hit = h;
            }
        }
        // Remembering whether a menu was open lets a click on a hand or command card while a menu
        // shows do nothing but close the menu.
        boolean hadMenu = this.menuFor != null;
        if (hit == null || hit.area != Area.MENU) this.menuFor = null; // clicking away dismisses it
        // A click on empty space returns false, so the default handling still sees it.
        if (hit == null) return false;
        switch (hit.area) {
            case HAND, COMMAND -> {
                if (hadMenu) break; // this click was the menu's "close"
                // A card opens its menu when it has several options, or one option on a card with
                // more than one face. A single option on a one-faced card is picked straight away,
                // and a card with no options does nothing.
                if (hit.options.size() > 1 || (hit.options.size() == 1 && CardArt.faces(hit.card.stack()) > 1)) {
                    this.menuFor = hit.card; // several choices, OR a two-faced card - open this card's menu
                } else if (hit.options.size() == 1) {
                    this.pickOption(hit.options.getFirst());
                }
            }
            // These hits are always built with exactly the one option they stand for.
            case CHOICE, PLAIN, MENU -> this.pickOption(hit.options.getFirst());
            // Buttons go through click, so risky ones can require a second press.
            case BUTTON -> this.click(hit.button);
            // A tab toggles: clicking the open pile's tab closes the browser, and any other tab
            // switches it to that pile.
            case PILE_TAB -> this.browsing = hit.pile.equals(this.browsing) ? null : hit.pile;
            case PILE_PANEL -> this.browsing = null; // any click on the open panel closes it
            // Pile cards only show the card; clicking one changes nothing.
            case PILE_CARD -> { }
        }
        return true;
    }

    @Override
    public boolean keyPressed(net.minecraft.client.input.KeyEvent event) {
        // In a TEXT ask the name box must receive ordinary letters, so only Esc gets past this
        // block to the shortcut keys below; the dropdown and Enter keys are handled inside it.
        if (this.ask.promptKind() == Prompt.Kind.TEXT) {
            // The suggestion dropdown owns the keys while it is up (arrows move, Tab/Enter take
            // the highlighted name).
            if (!this.suggestions.isEmpty()) {
                // Moves the highlight one row down, stopping at the last row.
                if (event.key() == GLFW.GLFW_KEY_DOWN) { this.suggestSel = Math.min(this.suggestions.size() - 1, this.suggestSel + 1); return true; }
                // Moves the highlight up, stopping at -1, where no row is highlighted.
                if (event.key() == GLFW.GLFW_KEY_UP) { this.suggestSel = Math.max(-1, this.suggestSel - 1); return true; }
                // Tab or Enter with a highlighted row copies that name into the box; with nothing
                // highlighted these keys fall through to the plain Enter handling below.
                if ((event.key() == GLFW.GLFW_KEY_TAB || event.key() == GLFW.GLFW_KEY_ENTER || event.key() == GLFW.GLFW_KEY_KP_ENTER) && this.suggestSel >= 0 && this.nameBox != null) {
                    this.nameBox.setValue(this.suggestions.get(this.suggestSel));
                    this.suggestFor = this.suggestions.get(this.suggestSel); // the engine's name IS right
                    this.suggestions = List.of();
                    this.suggestSel = -1;
                    // Tab only fills the box, while Enter also confirms when the box is then
                    // confirmable.
                    if (event.key() != GLFW.GLFW_KEY_TAB && this.confirmable()) this.press(Prompt.Button.CONFIRM);
                    return true;
                }
            }
            // Free text: every keystroke belongs to the field (M must not close the duel). ENTER
            // confirms like any field; Esc still escapes.
            if ((event.key() == GLFW.GLFW_KEY_ENTER || event.key() == GLFW.GLFW_KEY_KP_ENTER) && this.confirmable()) {
                // Enter goes through press, so an answer already in flight is not sent twice.
                this.press(Prompt.Button.CONFIRM);
                return true;
            }
            // else fall through to super, which lets the EditBox eat the key.
            if (event.key() != GLFW.GLFW_KEY_ESCAPE) return super.keyPressed(event);
        }
        // An open pile browser absorbs the first Esc; the next Esc reaches the default handling
        // and closes the window.
        if (this.browsing != null && event.key() == GLFW.GLFW_KEY_ESCAPE) { // Esc closes the pile panel first
            this.browsing = null;
            return true;
        }
        // Keyboard = buttons, but only ever buttons the ask offers (no opinions about the game).
        var b = new HashSet<>(this.ask.promptButtons());
        // The ask's buttons are copied into a set so both the Space choice and the final check can
        // test membership.
        Prompt.Button pressed = switch (event.key()) {
            case GLFW.GLFW_KEY_A -> Prompt.Button.ALL;
            case GLFW.GLFW_KEY_E -> Prompt.Button.END_TURN;
            // F changes only the preview face and never sends anything; the yielded null skips the
            // send below.
            case GLFW.GLFW_KEY_F -> { // F: flip the preview of a two-faced card
                this.previewBack = !this.previewBack;
                yield null;
            }
            case GLFW.GLFW_KEY_M -> Prompt.Button.MULLIGAN;
            case GLFW.GLFW_KEY_K -> Prompt.Button.KEEP;
            case GLFW.GLFW_KEY_N -> Prompt.Button.NO;
            case GLFW.GLFW_KEY_Y -> Prompt.Button.YES;
            // Space prefers PASS; when PASS is not offered, it confirms only when the selection is
            // confirmable.
            case GLFW.GLFW_KEY_SPACE -> b.contains(Prompt.Button.PASS) ? Prompt.Button.PASS
                    : (b.contains(Prompt.Button.CONFIRM) && this.confirmable()) ? Prompt.Button.CONFIRM : null;
            case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER ->
                    b.contains(Prompt.Button.CONFIRM) && this.confirmable() ? Prompt.Button.CONFIRM : null;
            default -> null;
        };
        // A key whose button this ask does not offer does nothing here and falls to the default
        // handling.
        if (pressed != null && b.contains(pressed)) {
            this.press(pressed);
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        // Keep the board visible: a fade up from the bottom edge, and a short fade at the top so
        // the title reads.
        g.fillGradient(0, Math.round(this.height * 0.55f), this.width, this.height, 0x00000000, 0xC8000000);
        // The lower gradient covers the bottom 45% of the height and this one the top 14%, leaving
        // the middle of the screen untouched.
        g.fillGradient(0, 0, this.width, Math.round(this.height * 0.14f), 0xC0000000, 0x00000000);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        // The name box is synced before super draws the widgets, so it appears, moves or
        // disappears in the same frame the ask changes.
        this.syncNameBox();
        // Querying from the render path makes suggestions follow typing without a text-change
        // listener; the throttle in requestSuggestions keeps this to one request per 120 ms.
        this.requestSuggestions();
        super.extractRenderState(g, mouseX, mouseY, delta);

        // Rescaling on every frame follows window resizes and GUI scale changes without any resize
        // hook.
        this.fitScale();
        double mx = mouseX / this.k, my = mouseY / this.k;
        // Everything below re-adds its hits in draw order, and until the next frame mouseClicked
        // sees exactly these.
        this.hits.clear();

        List<DuelPayloads.OptionShown> cardChoices = new ArrayList<>(), plain = new ArrayList<>();
        // Options with a card go to the card strip and cardless ones to the plain-button strip.
        // Both come from choices, so on a priority ask the hand and command options are in
        // neither.
        for (var o : this.choices()) (o.card().cardId() >= 0 ? cardChoices : plain).add(o);

        List<Prompt.Button> buttons = this.ask.promptButtons();
        DuelLayout.Layout l = this.layout(cardChoices, plain, buttons);

        // From here until popMatrix every coordinate is in UI pixels of the scaled stage.
        g.pose().pushMatrix();
        g.pose().scale(this.k, this.k);

        // --- top bar: title and status --------------------------------------------------------
        int ty = l.title().y() + 2;
        for (var line : this.font.split(net.minecraft.network.chat.Component.literal(this.ask.title()), l.title().w())) {
            // Stops adding title lines once the next 9 px line would cross the title box's bottom,
            // so a long title is cut rather than running into the status line.
            if (ty > l.title().bottom() - 9) break;
            this.fitCentered(g, line, this.lw / 2, ty, l.title().w(), HEAD);
            ty += 10;
        }
        // During the wait the engine's status line is replaced by the waiting text.
        var status = this.isWaiting() ? net.minecraft.network.chat.Component.translatable("renbefen.duel.waiting")
                : net.minecraft.network.chat.Component.literal(this.ask.status());
        this.fitCentered(g, status.getVisualOrderText(), this.lw / 2, ty + 1, l.title().w(), MUTED);

        // --- bottom edges: command zone, hand row ---------------------------------------------
        boolean mulligan = this.ask.promptKind() == Prompt.Kind.MULLIGAN;
        // The command-zone label shows only when that zone has cards; the hand label always shows,
        // even for an empty hand.
        if (!this.ask.command().isEmpty()) {
            g.text(this.font, Component.translatable("renbefen.duel.command_zone"), l.commandLabel().x(), l.commandLabel().y(), LABEL, true);
        }
        g.text(this.font, Component.translatable("renbefen.duel.hand", this.ask.hand().size()),
                l.handLabel().x(), l.handLabel().y(), LABEL, true);

        // Indices stop at the shorter of the zone and the layout's slot list, so cards without a
        // slot are neither drawn nor clickable.
        for (int i = 0; i < this.ask.command().size() && i < l.command().size(); i++) {
            var c = this.ask.command().get(i);
            // Outside priority a command card carries no options: it is drawn without a ring, and
            // a click on it does nothing.
            List<DuelPayloads.OptionShown> opts = this.priority() ? this.optionsFor(c.cardId()) : List.of();
            var r = l.command().get(i);
            this.drawCard(g, c, r, !opts.isEmpty(), false, false);
            this.hits.add(new Hit(r, Area.COMMAND, c, opts, null));
        }

        // --- the hand row, in hit order so the top card wins, hovered last (raised) ---
        Hit raised = null;
        List<Hit> handHits = new ArrayList<>();
        for (int i = 0; i < this.ask.hand().size() && i < l.hand().size(); i++) {
            DuelPayloads.CardShown c = this.ask.hand().get(i);
            var r = l.hand().get(i);
            Hit h = new Hit(r, Area.HAND, c, this.priority() ? this.optionsFor(c.cardId()) : List.of(), null);
            handHits.add(h);
            // A hovered card is raised only when hand cards overlap. The loop keeps the last card
            // under the pointer, which is the same card the click walk finds as topmost.
            if (l.handOverlaps() && r.contains(mx, my)) raised = h;
        }
        this.hits.addAll(handHits); // draw/hit order: command above hand, hand left->right
        for (var h : handHits) {
            if (h == raised) continue; // drawn last, popped out
            boolean playable = !h.options.isEmpty();
            // On priority asks only unplayable cards are dimmed; on a mulligan ask none are, and
            // on every other ask the whole hand is dimmed.
            boolean dim = this.priority() ? !playable : !mulligan;
            this.drawCard(g, h.card, h.r, playable, dim, this.fresh.contains(h.card.cardId()));
        }
        if (raised != null) {
            var r = raised.r;
            // The raised card is drawn 6 UI pixels higher, while its hit box stays at the layout
            // slot.
            this.drawCard(g, raised.card, new DuelLayout.Rect(r.x(), r.y() - 6, r.w(), r.h()),
                    !raised.options.isEmpty(), false, this.fresh.contains(raised.card.cardId()));
        }

        // --- the choice strip: each card-backed choice under its card ---------------------------
        for (int i = 0; i < cardChoices.size() && i < l.cardChoices().size(); i++) {
            DuelPayloads.OptionShown o = cardChoices.get(i);
            var r = l.cardChoices().get(i);
            boolean sel = this.selected.contains(o.id());
            // Choice cards are drawn without rings or dimming; selection shows as the two gold
            // outlines and the gold caption instead.
            this.drawCard(g, o.card(), r, false, false, false);
            if (sel) { // two gold rings mark a selected card
                g.outline(r.x() - 2, r.y() - 2, r.w() + 4, r.h() + 4, GOLD);
                g.outline(r.x() - 1, r.y() - 1, r.w() + 2, r.h() + 2, GOLD);
            }
            // The caption sits one pixel under the card, cut to the card's width at three-quarter
            // size.
            this.smallCentered(g, caption(o), r.x() + r.w() / 2, r.bottom() + 1, r.w(), sel ? GOLD : TEXT);
            this.hits.add(new Hit(r, Area.CHOICE, o.card(), List.of(o), null));
        }

        // --- the plain-button strip (options without a card) -----------------------------------
        for (int i = 0; i < plain.size() && i < l.plainChoices().size(); i++) {
            DuelPayloads.OptionShown o = plain.get(i);
            var r = l.plainChoices().get(i);
            boolean sel = this.selected.contains(o.id());
            // Plain options reuse drawButton, passing sel so a toggled one shows gold.
            this.drawButton(g, r, net.minecraft.network.chat.Component.literal(o.label()), r.contains(mx, my), true, sel);
            this.hits.add(new Hit(r, Area.PLAIN, o.card(), List.of(o), null));
            // The option's detail, when it has one, shows as a tooltip only while the option is
            // hovered.
            if (r.contains(mx, my) && !o.detail().isEmpty()) {
                g.setTooltipForNextFrame(net.minecraft.network.chat.Component.literal(o.detail()), mouseX, mouseY);
            }
        }

        // --- the decision strip (labels shrink to fit their slot) ------------------------------
        for (int i = 0; i < buttons.size() && i < l.buttons().size(); i++) {
            Prompt.Button b = buttons.get(i);
            var r = l.buttons().get(i);
            // A button is disabled while waiting, and Confirm also while the selection fails
            // confirmable; a disabled button shows no hover.
            boolean enabled = !this.isWaiting() && (b != Prompt.Button.CONFIRM || this.confirmable());
            this.drawButton(g, r, this.buttonLabel(b), enabled && r.contains(mx, my), enabled, false);
            // Button hits carry no card, which keeps them out of the preview.
            this.hits.add(new Hit(r, Area.BUTTON, NO_CARD, List.of(), b));
        }

        // The pile browser, in its own panel from the layout.
        this.drawBrowsedPile(g, l.browse());
        // The stack panel.
        this.drawStack(g, l);

        // The card's multi-ability picker (several options on one card).
        if (this.menuFor != null) {
            // The menu lists every option on the card, including those that choices leaves out of
            // the strip.
            List<DuelPayloads.OptionShown> opts = this.optionsFor(this.menuFor.cardId());
            // The menu is anchored to this frame's hit for the card; if the card is no longer in
            // the hand or command zone, nothing is drawn, and menuFor stays set until the next
            // click clears it.
            Hit at = this.hits.stream()
                    .filter(h -> (h.area == Area.HAND || h.area == Area.COMMAND)
                            && h.card.cardId() == this.menuFor.cardId())
                    .findFirst().orElse(null);
            if (at != null && !opts.isEmpty()) {
                int w = 20;
                // Menu width fits the longest label plus 12, and is at least 20.
                for (var o : opts) w = Math.max(w, this.font.width(o.label()) + 12);
                // Keeps the menu inside the stage margins. The inner Math.max stops the upper
                // bound from dropping below M when the menu is wider than the stage, a case
                // Math.clamp rejects.
                int x = Math.clamp(at.r.x(), M, Math.max(M, this.lw - M - w));
                // Rows are 18 tall on a 20 step, so three options start 64 above the card's top,
                // but never above the top of the choice area.
                int y = Math.max(l.choiceArea().y(), at.r.y() - 4 - opts.size() * 20); // grow up, into the gap
                for (var o : opts) {
                    var r = new DuelLayout.Rect(x, y, w, 18);
                    this.drawButton(g, r, net.minecraft.network.chat.Component.literal(o.label()), r.contains(mx, my), true, false);
                    // Menu rows are added after the card hits they cover, so both the click walk
                    // and the hover walk find them first.
                    this.hits.add(new Hit(r, Area.MENU, o.card(), List.of(o), null));
                    y += 20;
                }
            }
        }

        // --- the pile tabs ---------------------------------------------------------------------
        this.drawPileTabs(g, l, mx, my);

        // --- enlarged preview for the card under the pointer (if enabled in the config) ---
        Hit hovered = null;
        // The preview goes to the topmost hit under the pointer: the same search the click uses,
        // without the MENU priority.
        for (int i = this.hits.size() - 1; i >= 0; i--) if (this.hits.get(i).r.contains(mx, my)) { hovered = this.hits.get(i); break; }
        // Cardless hits, menu rows and a disabled preview setting all skip the preview.
        if (hovered != null && hovered.card.cardId() >= 0 && hovered.area != Area.MENU
                && RenbefenClientConfig.CARD_PREVIEW.get()) {
            this.drawPreview(g, l, hovered, mx);
        }

        // The flash is drawn at the end of the stage, after every panel, sized to the stage.
        ClientDuel.drawFlash(g, this.lw, this.lh);
        // popMatrix restores GUI pixels for the dropdown, which is placed from the name box's own
        // GUI coordinates.
        g.pose().popMatrix();
        // The name suggestions draw outside the scaled stage, in the name box's GUI coordinates.
        this.drawSuggestions(g, mouseX, mouseY);
    }

    // ---- the TEXT name field (a real EditBox: mouse + cursor + arrows, the vanilla gesture) ----

    private @Nullable EditBox nameBox;

    /** Position and refresh the name field for a TEXT ask (created lazily, removed otherwise). */
    private void syncNameBox() {
        // The box exists only for a live TEXT ask; during the wait it is removed, so nothing more
        // can be typed after an answer is sent.
        boolean text = this.ask.promptKind() == Prompt.Kind.TEXT && !this.isWaiting();
        if (!text) {
            if (this.nameBox != null) { this.removeWidget(this.nameBox); this.nameBox = null; }
            return;
        }
        // At most 260 wide with 20 px free on each side, centred horizontally and placed 24 above
        // the middle; recomputed every frame so it follows resizes.
        int w = Math.min(260, this.width - 40);
        int x = (this.width - w) / 2;
        int y = this.height / 2 - 24;
        if (this.nameBox == null) {
            // Created only when absent, then reused frame after frame so its text and cursor
            // survive.
            this.nameBox = new EditBox(this.font, x, y, w, 20, net.minecraft.network.chat.Component.translatable("renbefen.duel.name_box"));
            this.nameBox.setMaxLength(80);
            this.nameBox.setHint(net.minecraft.network.chat.Component.translatable("renbefen.duel.name_hint")
                    .withStyle(net.minecraft.ChatFormatting.GRAY));
            this.suggestions = List.of(); // a fresh box: ask first
            this.suggestFor = null;
        }
        this.nameBox.setX(x);
        this.nameBox.setY(y);
        this.nameBox.setWidth(w);
        // Adding the widget only when it is missing keeps it from being registered twice.
        if (!this.children().contains(this.nameBox)) this.addRenderableWidget(this.nameBox);
        // Focus is forced every frame, so typed keys always reach the box.
        if (this.getFocused() != this.nameBox) this.setFocused(this.nameBox);
    }

    /** The zone name the engine uses for the spell stack. */
    private static final String STACK = "Stack";

    /** The stack panel: what is waiting to resolve, top first, each as a thumbnail with its name
     *  and rules text; rows that do not fit are counted at the bottom. */
    private void drawStack(GuiGraphicsExtractor g, DuelLayout.Layout l) {
        // The stack panel appears only for a non-empty pile named Stack and only when the layout
        // gave it at least one row.
        var stack = this.ask.piles().stream().filter(p -> p.name().equals(STACK) && !p.cards().isEmpty()).findFirst().orElse(null);
        if (stack == null || l.stackRows() == 0) return;
        var panel = l.stack();
        // A 30 px row fits the 28 px thumbnail with a pixel above and below.
        int rows = l.stackRows(), rowH = 30, x = panel.x(), y = panel.y(), w = panel.w(), h = panel.h();
        g.fill(x, y, x + w, y + h, 0xD0181C28);
        g.outline(x, y, w, h, 0xFF8090A8);
        g.pose().pushMatrix();
        g.pose().translate(x + 4, y + 2);
        g.pose().scale(0.75f, 0.75f);
        // The header is drawn at three-quarter size and gives the stack's full count even when
        // rows are cut.
        g.text(this.font, Component.translatable("renbefen.duel.stack", stack.cards().size()), 0, 0, LABEL, true);
        g.pose().popMatrix();
        for (int i = 0; i < rows && i < stack.cards().size(); i++) {
            var c = stack.cards().get(i);
            // Rows start 12 below the panel top, under the header, so row 2 begins at y + 72.
            int ry = y + 12 + i * rowH;
            var thumb = new DuelLayout.Rect(x + 3, ry + 1, 20, 28);
            if (i == 0) g.fill(x + 1, ry, x + w - 1, ry + rowH - 1, 0x40806020); // the next to resolve
            this.drawCard(g, c, thumb, false, false, false);
            // Stack thumbnails are PILE_CARD hits: they get a preview, but clicking them does
            // nothing.
            this.hits.add(new Hit(thumb, Area.PILE_CARD, c, List.of(), null, STACK));
            g.pose().pushMatrix();
            g.pose().translate(x + 26, ry + 2);
            g.pose().scale(0.7f, 0.7f);
            g.text(this.font, net.minecraft.network.chat.Component.literal(c.name()), 0, 0, TEXT, false);
            int ly = 10;
            // Rules text wraps at 118 units of the 0.7-scaled text and stops once a line would
            // start past 28, so at most three lines (at 10, 19 and 28) show.
            for (var line : this.font.split(net.minecraft.network.chat.Component.literal(c.text()), 118)) {
                if (ly > 28) break;
                g.text(this.font, line, 0, ly, MUTED, false);
                ly += 9;
            }
            g.pose().popMatrix();
        }
        // Cards beyond the drawn rows are counted in a footer: seven cards in four rows reports
        // three more.
        if (stack.cards().size() > rows) {
            g.pose().pushMatrix();
            g.pose().translate(x + 4, y + h - 9);
            g.pose().scale(0.7f, 0.7f);
            g.text(this.font, Component.translatable("renbefen.duel.stack_more", stack.cards().size() - rows), 0, 0, MUTED, false);
            g.pose().popMatrix();
        }
    }

    /** The pile tabs; each tab is a hit for this very frame. */
    private void drawPileTabs(GuiGraphicsExtractor g, DuelLayout.Layout l, double mx, double my) {
        var piles = this.tabbedPiles();
        // Tabs beyond the layout's slots are neither drawn nor clickable.
        for (int i = 0; i < piles.size() && i < l.pileTabs().size(); i++) {
            var pile = piles.get(i);
            var r = l.pileTabs().get(i);
            // The open pile's tab uses the gold look, which takes precedence over hover.
            boolean on = pile.name().equals(this.browsing), hover = r.contains(mx, my);
            g.fill(r.x(), r.y(), r.right(), r.bottom(), on ? 0xE0806020 : hover ? 0xE0505A70 : 0xC0303440);
            g.outline(r.x(), r.y(), r.w(), r.h(), on ? GOLD : 0xFF8090A8);
            g.pose().pushMatrix();
            g.pose().translate(r.x() + 4, r.y() + 2);
            g.pose().scale(0.75f, 0.75f);
            g.text(this.font, pileLabel(pile), 0, 0, TEXT, false);
            g.pose().popMatrix();
            // The tab hit carries the pile's name, which mouseClicked compares with browsing to
            // toggle the browser.
            this.hits.add(new Hit(r, Area.PILE_TAB, NO_CARD, List.of(), null, pile.name()));
        }
    }

    /** The open pile's cards in a panel, scaled to whatever fits. Clicking the panel closes it
     *  ({@link Area#PILE_PANEL}). */
    private void drawBrowsedPile(GuiGraphicsExtractor g, DuelLayout.Rect panel) {
        // Nothing is drawn when the browsed pile has emptied or is gone, or when the panel is
        // under 40 tall.
        var pile = this.ask.piles().stream().filter(p -> p.name().equals(this.browsing) && !p.cards().isEmpty()).findFirst().orElse(null);
        if (pile == null || panel.h() < 40) return;
        g.fill(panel.x(), panel.y(), panel.right(), panel.bottom(), 0xE0101418);
        g.outline(panel.x(), panel.y(), panel.w(), panel.h(), 0xFF8090A8);
        // The panel hit is added before its card hits, so a click on a card lands on PILE_CARD and
        // leaves the panel open, while a click in the gaps closes it.
        this.hits.add(new Hit(panel, Area.PILE_PANEL, NO_CARD, List.of(), null, pile.name()));
        g.text(this.font, pileLabel(pile), panel.x() + 4, panel.y() + 3, LABEL, true);
        // Grid geometry: shrink the card height in 2px steps (down to 34) until the whole grid fits
        // below the label; the width follows the card aspect.
        int n = pile.cards().size(), gap = 3;
        // 14 px skip the label row, and 3 px margins trim the bottom and the sides.
        int areaTop = panel.y() + 14, areaH = panel.bottom() - areaTop - 3, areaW = panel.w() - 6;
        // Cards start at most 84 tall, or the whole area height if that is smaller.
        int ch = Math.min(84, areaH);
        int cw, cols;
        while (true) {
            cw = Math.round(ch * DuelLayout.ASPECT);
            // Columns count whole cards with their gaps: areaW 294 and cw 60 give (294 + 3) / 63 =
            // 4.
            cols = Math.max(1, (areaW + gap) / (cw + gap));
            int rows = (n + cols - 1) / cols;
            // Stops once the rows fit the area height or the card is down to 34; at 34 the grid
            // may still be too tall, which the fit count below handles.
            if (rows * (ch + gap) - gap <= areaH || ch <= 34) break;
            ch -= 2;
        }
        cols = Math.max(1, (areaW + gap) / (cw + gap));
        // fit is how many cards the grid holds at the final size, counting at least one row.
        int fit = cols * Math.max(1, (areaH + gap) / (ch + gap));
        // When more cards exist than fit, the earliest are dropped: 12 cards with room for 8 shows
        // cards 4 to 11.
        var shownCards = pile.cards().subList(Math.max(0, n - fit), n); // the last cards that fit
        for (int i = 0; i < shownCards.size(); i++) {
            var c = shownCards.get(i);
            // Cards fill left to right, then top to bottom, from the area's top-left corner.
            var r = new DuelLayout.Rect(panel.x() + 3 + (i % cols) * (cw + gap),
                    areaTop + (i / cols) * (ch + gap), cw, ch);
            this.drawCard(g, c, r, false, false, false);
            this.hits.add(new Hit(r, Area.PILE_CARD, c, List.of(), null, pile.name()));
        }
    }

    /** A centered line, shrunk (down to half size) to fit {@code width} if it must. */
    private void fitCentered(GuiGraphicsExtractor g, net.minecraft.util.FormattedCharSequence line,
                             int x, int y, int width, int color) {
        int w = this.font.width(line);
        if (w <= width) { g.centeredText(this.font, line, x, y, color); return; }
        // The scale is floored at 0.5, so a line more than twice too wide still overflows; 300 px
        // into 200 scales to about 0.67.
        float s = Math.max(0.5f, width / (float) w);
        g.pose().pushMatrix();
        // Shifting down by (1 - s) * 4 keeps the shrunk 8 px line centred on the same row.
        g.pose().translate(x, y + (1 - s) * 4f);
        g.pose().scale(s, s);
        // Drawn from -w/2 in scaled space, so the line stays centred on x.
        g.text(this.font, line, -w / 2, 0, color, true);
        g.pose().popMatrix();
    }

    private void smallCentered(GuiGraphicsExtractor g, String text, int x, int y, int width, int color) {
        float s = 0.75f;
        // Cutting at width / 0.75 unscaled pixels lets the text fill the full width once scaled: a
        // 40 px card allows about 53 px of text.
        String cut = this.font.plainSubstrByWidth(text, Math.round(width / s));
        int w = this.font.width(cut);
        g.pose().pushMatrix();
        // Centres by the scaled width w * s before the pose is scaled.
        g.pose().translate(x - w * s / 2f, y + 1);
        g.pose().scale(s, s);
        g.text(this.font, cut, 0, 0, color, true);
        g.pose().popMatrix();
    }

    /** The short caption under a card choice: when the label starts with a verb and the card's
     *  name, that part is cut so the cost (or the rest of the line) leads. Derived from data the
     *  engine already sent - no rules here. */
    private static String caption(DuelPayloads.OptionShown o) {
        String label = o.label();
        String name = o.card().name();
        // Without a card name there is nothing to cut, so the label is returned whole.
        if (name == null || name.isBlank()) return label;
        for (String verb : new String[]{"Activate ", "Cast ", "Play "}) {
            // Only an exact verb-plus-name prefix counts: for a card named Elf, "Activate Elf
            // ({T}) → Add {G}" matches the Activate verb.
            String prefix = verb + name;
            if (!label.startsWith(prefix)) continue;
            String rest = label.substring(prefix.length()).strip();
            int arrow = rest.indexOf("\u2192"); // '→': the engine's "cost → effect" separator
            if (arrow >= 0) {
                String cost = rest.substring(0, arrow).strip();
                // Wrapping parentheses around the cost are removed, so "({T})" becomes "{T}".
                if (cost.startsWith("(") && cost.endsWith(")")) cost = cost.substring(1, cost.length() - 1);
                // makes keeps the arrow itself, so the example gives "Tap → Add {G}".
                String makes = rest.substring(arrow).strip();
                // An empty or bare {T} cost reads as "Tap".
                return (cost.isEmpty() || cost.equals("{T}")) ? "Tap " + makes : cost + " " + makes;
            }
            // No separator: strip wrapping parentheses and a leading em dash so the line leads
            // with the text.
            if (rest.startsWith("(") && rest.endsWith(")")) rest = rest.substring(1, rest.length() - 1);
            // With no arrow, "Cast Elf — flash" loses the name, the dash and the spaces, leaving
            // "Cast flash".
            if (rest.startsWith("—")) rest = rest.substring(1).strip();
            String v = verb.strip();
            // An empty remainder leaves just the verb, so a label of only "Cast Elf" becomes
            // "Cast".
            return rest.isEmpty() ? (v.isEmpty() ? label : v) : (v.isEmpty() ? rest : v + " " + rest);
        }
        // A label that starts with none of the verb-and-name prefixes comes back unchanged.
        return label;
    }

    // ---- drawing --------------------------------------------------------------------------------

    /** Draws one card box through {@link CardArt} (its art, or a stand-in), then the dim shade,
     *  the playable rings and the NEW tag as asked. */
    private void drawCard(GuiGraphicsExtractor g, DuelPayloads.CardShown c, DuelLayout.Rect r,
                          boolean playable, boolean dim, boolean isNew) {
        // CardArt draws the card's art or, failing that, a box built from its name and text; the
        // overlays below sit on top of either.
        CardArt.drawOrStandIn(g, c.stack(), c.name(), c.text(), r.x(), r.y(), r.w(), r.h());
        // The dim shade covers exactly the card box and lies under the rings.
        if (dim) g.fill(r.x(), r.y(), r.right(), r.bottom(), 0x78000000);
        if (playable) {
            g.outline(r.x() - 1, r.y() - 1, r.w() + 2, r.h() + 2, GOLD); // gold ring
            g.outline(r.x(), r.y(), r.w(), r.h(), 0xA0FFC840); // softer rim inside it
        }
        if (isNew) { // a small tag, never mistaken for body text
            var tag = Component.translatable("renbefen.duel.new");
            int w = this.font.width(tag) + 4;
            // The tag is pinned to the top-right corner, 10 px tall, and sized to the translated
            // text plus 4.
            g.fill(r.right() - w - 1, r.y() + 1, r.right() - 1, r.y() + 11, 0xE0208040);
            g.text(this.font, tag, r.right() - w + 1, r.y() + 2, 0xFFFFFFFF, false);
        }
    }

    private void drawButton(GuiGraphicsExtractor g, DuelLayout.Rect r, net.minecraft.network.chat.Component label,
                            boolean hover, boolean enabled, boolean selected) {
        // Background precedence runs disabled, then selected, then hover, so a disabled button
        // never looks hovered or picked.
        int bg = !enabled ? 0xC0202020 : selected ? 0xE0806020 : hover ? 0xE0505A70 : 0xD0303440;
        g.fill(r.x(), r.y(), r.right(), r.bottom(), bg);
        g.outline(r.x(), r.y(), r.w(), r.h(), selected ? GOLD : (enabled ? 0xFF8090A8 : 0xFF404448));
        // Shrink the label to fit the slot (a long button like "Cancel Search" must not spill).
        String text = this.font.plainSubstrByWidth(label.getString(), r.w() - 6);
        // (r.h() - 8) / 2 centres the 8 px glyph height vertically.
        g.centeredText(this.font, net.minecraft.network.chat.Component.literal(text), r.x() + r.w() / 2,
                r.y() + (r.h() - 8) / 2, enabled ? 0xFFFFFFFF : 0xFF808080);
    }

    /**
     * The card id the preview last showed; -2 matches no card, so the first preview always starts
     * on the front face.
     */
    private int previewCard = -2;
    /**
     * Whether the preview shows face 1; F toggles it, and a new card under the pointer resets it.
     */
    private boolean previewBack;

    private void drawPreview(GuiGraphicsExtractor g, DuelLayout.Layout l, Hit h, double mx) {
        // Two-faced cards get a face toggle: F shows the card art's other side. A new card under
        // the pointer starts on its front.
        if (this.previewCard != h.card.cardId()) { this.previewCard = h.card.cardId(); this.previewBack = false; }
        // Only cards with more than one face get the flip hint and the back face.
        boolean twoFaced = CardArt.faces(h.card.stack()) > 1;
        // The option lines (label and detail), or why a hand card can't be played; they are
        // drawn below the card.
        List<String> lines = new ArrayList<>();
        // The hint shows which face is up, 1 or 2.
        if (twoFaced) lines.add(Component.translatable("renbefen.duel.flip_hint", previewBack ? 2 : 1).getString());
        for (var o : h.options) {
            lines.add(o.label());
            if (!o.detail().isEmpty()) lines.add("  " + o.detail());
        }
        // A hand card with no options on a priority ask gets a line saying it cannot be played
        // now; outside priority no such line is added.
        if (h.area == Area.HAND && h.options.isEmpty() && this.priority()) {
            lines.add(Component.translatable("renbefen.duel.cant_play_now").getString());
        }
        // DuelLayout chooses the preview box from the stage size and the pointer's x.
        DuelLayout.Rect p = l.preview(this.lw, this.lh, mx);
        // Text wraps to the box width or to 160, whichever is larger.
        int tw = Math.max(p.w(), 160);
        List<net.minecraft.util.FormattedCharSequence> wrapped = new ArrayList<>();
        for (String line : lines) wrapped.addAll(this.font.split(net.minecraft.network.chat.Component.literal(line), tw));
        // Each wrapped line takes 10 px, plus 4 px of spacing when there is any text at all.
        int textH = wrapped.size() * 10 + (wrapped.isEmpty() ? 0 : 4);
        // The card leans toward the side it pops from (left edge -> open to the right).
        int ph = Math.max(60, p.h() - textH);
        // The card is at least 60 tall and gives up height to the text: a 200 tall box with three
        // wrapped lines (34 px) leaves 166, and the card aspect makes it 119 wide.
        int pw = Math.round(ph * DuelLayout.ASPECT);
        // A box starting at the margin M is the left-side placement; any other box is drawn
        // against the right edge.
        boolean left = p.x() == M;
        int x = left ? p.x() : (this.lw - M - pw);
        // A dark frame 3 px wide sits behind the card.
        g.fill(x - 3, p.y() - 3, x + pw + 3, p.y() + ph + 3, 0xE8101010);
        // The front by default, the back (face 1) on F.
        ItemStack shown = twoFaced && this.previewBack ? CardArt.withFace(h.card.stack(), 1) : h.card.stack();
        // Name and text always come from the card; only the art follows the chosen face.
        CardArt.drawOrStandIn(g, shown, h.card.name(), h.card.text(), x, p.y(), pw, ph);
        // A solid text panel under the card, wrapped to a sane width - never over the picture.
        int ty = p.y() + ph + 4;
        // Right-side text ends at the card's right edge, but is kept off the left margin when it
        // is wider than the card.
        int tx = left ? x : Math.max(M, x + pw - tw);
        for (var seq : wrapped) {
            // Each line gets its own dark band behind it, so the text never sits on the picture.
            g.fill(tx - 3, ty - 1, tx + tw + 3, ty + 10 - 1, 0xE0101010);
            g.text(this.font, seq, tx, ty, HEAD, false);
            ty += 10;
        }
    }
}
