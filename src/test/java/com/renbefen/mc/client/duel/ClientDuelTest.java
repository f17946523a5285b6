/*
 * Tests DuelScreen and the duel HUD layer by delivering DuelPayloads to the client through HOST.
 * The answers and requests the client sends back are read with mark() and sentSince(). The helpers
 * send enums as their ordinals, build Answer values to compare against, send GLFW key codes
 * straight to the open screen, and make options with no card behind them. Each test starts with
 * fresh().
 */
package com.renbefen.mc.client.duel;

import com.renbefen.mc.RenbefenClientConfig;
import com.renbefen.mc.core.duel.Prompt;
import com.renbefen.mc.net.DuelPayloads;
import org.junit.jupiter.api.Test;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

import static com.renbefen.host.ModHost.*;
import static com.renbefen.mc.client.ClientView.*;
import static org.junit.jupiter.api.Assertions.*;

class ClientDuelTest {

    /**
     * The kind and buttons go into the payload as ordinals, with a fixed "Your move" title. The
     * last two lists are always empty here.
     */
    static DuelPayloads.Ask ask(int serial, Prompt.Kind kind, int min, int max, List<Prompt.Button> buttons,
                                List<DuelPayloads.OptionShown> options, List<DuelPayloads.CardShown> hand) {
        return new DuelPayloads.Ask(serial, kind.ordinal(), "Your move", "", min, max,
                buttons.stream().map(Enum::ordinal).toList(), options, hand, List.of(), List.of());
    }

    /**
     * The short form allows zero choices (min and max 0) and has no options and no hand.
     */
    static DuelPayloads.Ask ask(int serial, Prompt.Kind kind, Prompt.Button... buttons) {
        return ask(serial, kind, 0, 0, List.of(buttons), List.of(), List.of());
    }

    static DuelPayloads.Answer answer(int serial, Prompt.Button b, List<Integer> chosen, String text) {
        return new DuelPayloads.Answer(serial, b.ordinal(), chosen, text);
    }

    /**
     * The key goes straight to the current screen's keyPressed, without passing through key
     * mappings or screen events. The codes used are GLFW's: 32 space, 257 enter, 264 down, 65 A.
     */
    static void key(int key) {
        Minecraft.getInstance().gui.screen().keyPressed(new KeyEvent(key, 0, 0));
    }

    static DuelPayloads.OptionShown plain(int id) {
        // The option has card id -1 and an empty stack, so it stands for a choice with no card
        // shown.
        return new DuelPayloads.OptionShown(id, "Option " + id, "", new DuelPayloads.CardShown(-1, "", ItemStack.EMPTY));
    }

    @Test
    void anAskOpensTheDuelScreenAndAKeyAnswersItUntilTheNextAsk() {
        Minecraft mc = fresh();
        int mark = mark();
        HOST.deliver(ask(5, Prompt.Kind.PRIORITY, Prompt.Button.PASS));
        var screen = assertInstanceOf(DuelScreen.class, mc.gui.screen());
        key(32);
        key(32);                        // the answer is in flight: no second one
        HOST.deliver(new DuelPayloads.Close(5));
        // Closing serial 5 leaves the screen open, and the next Ask reuses the same screen
        // instance.
        assertSame(screen, mc.gui.screen());
        HOST.deliver(ask(6, Prompt.Kind.PRIORITY, Prompt.Button.PASS));
        assertSame(screen, mc.gui.screen());
        key(32);
        // Exactly two answers were sent: one for 5 (the second space sent nothing) and one for 6.
        assertEquals(List.of(answer(5, Prompt.Button.PASS, List.of(), ""), answer(6, Prompt.Button.PASS, List.of(), "")),
                sentSince(mark));
    }

    @Test
    void aHandCardWithOnePlayIsPlayedByClickingIt() {
        fresh();
        var bear = new DuelPayloads.CardShown(7, "Bear", ItemStack.EMPTY);
        HOST.deliver(ask(2, Prompt.Kind.PRIORITY, 0, 1, List.of(Prompt.Button.PASS),
                List.of(new DuelPayloads.OptionShown(3, "Cast Bear", "", bear)), List.of(bear)));
        draw(0, 0);
        int mark = mark();
        // The first hand card sits in the stage's bottom-left corner when there is no command zone.
        Minecraft.getInstance().gui.screen().mouseClicked(new MouseButtonEvent(5, 235, 0), false);
        // Clicking the card answers CONFIRM with the id of its only play, option 3, rather than
        // the card id 7.
        assertEquals(List.of(answer(2, Prompt.Button.CONFIRM, List.of(3), "")), sentSince(mark));
    }

    /** Clicks the only dock button: at the stage's right edge, just above an empty hand's row. */
    static void clickTheButton() {
        draw(0, 0);
        Minecraft.getInstance().gui.screen().mouseClicked(new MouseButtonEvent(420, 150, 0), false);
    }

    @Test
    void aRiskyButtonWantsASecondClickAndConfirmAnAllowedCount() {
        fresh();
        int mark = mark();
        List<DuelPayloads.OptionShown> options = List.of(plain(10), plain(11), plain(12));
        HOST.deliver(ask(1, Prompt.Kind.CHOOSE, 1, 2, List.of(Prompt.Button.END_TURN), options, List.of()));
        clickTheButton();
        // The first click on END_TURN sends nothing: the risky button needs a second click.
        assertEquals(List.of(), sentSince(mark));
        clickTheButton();
        List<Prompt.Button> buttons = List.of(Prompt.Button.ALL, Prompt.Button.CONFIRM);
        HOST.deliver(ask(2, Prompt.Kind.CHOOSE, 1, 2, buttons, options, List.of()));
        // With min 1 and nothing picked, enter sends no answer. The first CONFIRM in the expected
        // list comes from the A key.
        key(257);                       // nothing picked, one needed
        // max is 2, so A confirms the first two options, 10 and 11.
        key(65);                        // All Out: the first max choices, as a confirm
        HOST.deliver(ask(3, Prompt.Kind.CHOOSE, 0, 2, buttons, options, List.of()));
        // With min 0, enter confirms an empty choice for serial 3.
        key(257);                       // none is allowed
        try {
            RenbefenClientConfig.CONFIRM_RISKY_BUTTONS.set(false);
            HOST.deliver(ask(4, Prompt.Kind.CHOOSE, 1, 2, List.of(Prompt.Button.END_TURN), options, List.of()));
            // With the setting off, a single click sends END_TURN for serial 4.
            clickTheButton();
        } finally {
            RenbefenClientConfig.CONFIRM_RISKY_BUTTONS.set(true);
        }
        assertEquals(List.of(answer(1, Prompt.Button.END_TURN, List.of(), ""),
                answer(2, Prompt.Button.CONFIRM, List.of(10, 11), ""),
                answer(3, Prompt.Button.CONFIRM, List.of(), ""),
                answer(4, Prompt.Button.END_TURN, List.of(), "")), sentSince(mark));
    }

    @Test
    void aTextAskSendsTheTypedOrSuggestedName() throws InterruptedException {
        Minecraft mc = fresh();
        HOST.deliver(ask(9, Prompt.Kind.TEXT, Prompt.Button.CONFIRM));
        draw(0, 0);
        int mark = mark();
        // Enter on the empty box sends nothing, so the only payload after the typing is the
        // Suggest.
        key(257);                       // an empty box confirms nothing
        // A leading space and three letters are typed, but the request carries "Gob".
        for (char c : " Gob".toCharArray()) mc.gui.screen().charTyped(new CharacterEvent(c, 0));
        // The request is checked only after 130 ms and another frame. Exactly one Suggest is
        // expected for the four typed characters.
        Thread.sleep(130);
        draw(0, 0);
        assertEquals(List.of(new DuelPayloads.Suggest(9, "Gob")), sentSince(mark));
        HOST.deliver(new DuelPayloads.Suggestions(9, "Gob", List.of("Goblin Guide", "Goblin King")));
        // These suggestions carry serial 8, not the open 9. The answer below still picks from 9's
        // list.
        HOST.deliver(new DuelPayloads.Suggestions(8, "Gob", List.of("Stale")));
        key(264);
        key(257);
        // Down then enter sends "Goblin Guide", the first entry of serial 9's list, as the text of
        // a CONFIRM.
        assertEquals(answer(9, Prompt.Button.CONFIRM, List.of(), "Goblin Guide"), sentSince(mark).getLast());
    }

    @Test
    void anAskOverChatOnlyHintsAtTheKey() {
        Minecraft mc = fresh();
        mc.player = HOST.join();
        ChatScreen chat = new ChatScreen();
        mc.gui.setScreen(chat);
        HOST.deliver(ask(3, Prompt.Kind.PRIORITY, Prompt.Button.PASS));
        assertSame(chat, mc.gui.screen());
        // The chat screen stays open, and the player gets an overlay message whose text starts
        // with the key "renbefen.duel.your_move".
        assertTrue(mc.player.overlayMessages().getLast().getString().startsWith("renbefen.duel.your_move"));
    }

    @Test
    void aFlashShowsItsCaptionAndCardOnTheHudButNotOverTheDuelScreen() {
        Minecraft mc = fresh();
        var layer = HOST.layers.layers.get(Identifier.fromNamespaceAndPath("renbefen", "duel_flash"));
        HOST.deliver(new DuelPayloads.Flash(new DuelPayloads.CardShown(4, "Lightning Bolt", ItemStack.EMPTY, "Deal 3."), "Cast!"));
        Drawn hud = new Drawn(427, 240);
        // With no duel screen open, the layer draws the caption, the card name and the card text,
        // in that order.
        layer.render(hud, null);
        assertEquals(List.of("Cast!", "Lightning Bolt", "Deal 3."), hud.text);
        HOST.deliver(ask(1, Prompt.Kind.PRIORITY, Prompt.Button.PASS));
        Drawn behind = new Drawn(427, 240);
        layer.render(behind, null);
        // Once an Ask has opened the duel screen, the same flash layer draws nothing.
        assertEquals(List.of(), behind.text);
    }
}
