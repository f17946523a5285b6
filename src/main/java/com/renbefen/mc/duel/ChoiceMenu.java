/*
 * Shows a duel Prompt as a 9x6 chest whose slots are server-side display only, so nothing in it
 * can be taken. draw rebuilds every slot from the prompt and from the selected ids, and clicked
 * turns slot clicks into a toggle, a confirmation or an immediate answer. Every click is consumed
 * and the slots are resynced, quick-move returns nothing, and the cursor is cleared. finish passes
 * the answer to PromptService and closes the menu, while removed sends a reminder if the menu
 * closes with the prompt still unanswered.
 */
package com.renbefen.mc.duel;

import com.renbefen.mc.core.duel.Prompt;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemLore;

/**
 * A prompt answered through a six-row chest.
 *
 * <p>Options fill the top five rows, each shown with its card's icon or a
 * paper. The bottom row holds the prompt's buttons. A single pick answers
 * at once; a multiple pick is toggled and answered with CONFIRM.
 */
final class ChoiceMenu extends ChestMenu {

    /** Top five rows hold the options; the sixth holds the buttons. */
    private static final int OPTION_SLOTS = 45;

    /**
     * Button icons; a button missing from this map is shown as a stone button.
     */
    private static final Map<Prompt.Button, Item> ICONS = Map.of(
            Prompt.Button.PASS, Items.FEATHER,
            Prompt.Button.END_TURN, Items.CLOCK,
            Prompt.Button.CONFIRM, Items.EMERALD,
            Prompt.Button.CANCEL, Items.BARRIER,
            Prompt.Button.YES, Items.WOOL.lime(),
            Prompt.Button.NO, Items.WOOL.red(),
            Prompt.Button.KEEP, Items.WOOL.lime(),
            Prompt.Button.MULLIGAN, Items.WOOL.red());

    private final PromptService.Pending pending;
    private final SimpleContainer box;
    /**
     * Option ids toggled so far. The insertion order is kept, so a confirmed answer lists ids in
     * the order they were picked.
     */
    private final Set<Integer> selected = new LinkedHashSet<>();
    private final List<Prompt.Button> buttons;
    /**
     * Set by finish so that removed does not remind a player who has answered.
     */
    private boolean answered;

    private ChoiceMenu(int id, Inventory inv, SimpleContainer box, PromptService.Pending pending) {
        // Six rows, all backed by box; the player inventory part comes from the chest superclass.
        super(MenuType.GENERIC_9x6, id, inv, box, 6);
        this.box = box;
        this.pending = pending;
        this.buttons = new ArrayList<>(pending.prompt().buttons());
        draw();
    }

    static void open(ServerPlayer p, PromptService.Pending pending) {
        // A fresh 54-slot container for each opening, captured by the menu factory below.
        SimpleContainer box = new SimpleContainer(9 * 6);
        p.openMenu(new SimpleMenuProvider(
                (id, inv, pl) -> new ChoiceMenu(id, inv, box, pending),
                Component.literal(trim(pending.prompt().title(), 48))));
    }

    /** A pick of one answers on the spot; anything else waits for CONFIRM. */
    private boolean single() {
        Prompt p = pending.prompt();
        // A PRIORITY or CHOOSE prompt with max 1 answers on one click, as does any prompt with min
        // 1 and max 1. A max 1, min 0 prompt of another kind needs CONFIRM, so an empty answer is
        // possible, and max 2 or more always needs CONFIRM.
        return p.max() <= 1 && (p.kind() == Prompt.Kind.PRIORITY || p.kind() == Prompt.Kind.CHOOSE || p.min() == 1);
    }

    private void draw() {
        Prompt p = pending.prompt();
        // Every slot is cleared first so that options and marks from the last draw disappear.
        for (int i = 0; i < 9 * 6; i++) {
            box.setItem(i, ItemStack.EMPTY);
        }
        // Only the first 45 options get a slot; any further options are neither shown nor
        // clickable.
        for (int i = 0; i < Math.min(OPTION_SLOTS, p.options().size()); i++) {
            Prompt.Option o = p.options().get(i);
            // Copied so that setting the count and components does not change the stack that
            // pending.icons() returned.
            ItemStack icon = o.card().map(pending.icons()).map(ItemStack::copy)
                    .orElseGet(() -> new ItemStack(Items.PAPER));
            icon.setCount(1);
            icon.set(DataComponents.CUSTOM_NAME, Component.literal(o.label()).withStyle(ChatFormatting.WHITE));
            List<Component> lore = new ArrayList<>();
            if (!o.detail().isBlank()) {
                lore.add(Component.literal(trim(o.detail(), 80)).withStyle(ChatFormatting.GRAY));
            }
            if (selected.contains(o.id())) {
                lore.add(Component.literal("✔ selected").withStyle(ChatFormatting.GREEN));
            }
            icon.set(DataComponents.LORE, new ItemLore(lore));
            // A glint marks selected options, along with the green lore line.
            icon.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, selected.contains(o.id()));
            box.setItem(i, icon);
        }
        // One row fits at most nine buttons; any more are not shown.
        for (int b = 0; b < buttons.size() && b < 9; b++) {
            Prompt.Button button = buttons.get(b);
            ItemStack icon = new ItemStack(ICONS.getOrDefault(button, Items.STONE_BUTTON));
            icon.set(DataComponents.CUSTOM_NAME,
                    Component.translatable("renbefen.prompt.button." + button.name().toLowerCase(Locale.ROOT))
                            .withStyle(ChatFormatting.YELLOW));
            box.setItem(OPTION_SLOTS + b, icon);
        }
    }

    @Override
    public void clicked(int slot, int button, ContainerInput input, Player player) {
        // Clicks on the client side or outside the 54 chest slots, including player inventory
        // slots, only resync.
        if (!(player instanceof ServerPlayer sp) || slot < 0 || slot >= 9 * 6) {
            sendAllDataToRemote();
            return;
        }
        Prompt p = pending.prompt();
        if (slot < OPTION_SLOTS) {
            // Clicks on empty option slots change nothing and fall through to the resync.
            if (slot < p.options().size()) {
                int id = p.options().get(slot).id();
                if (single()) {
                    finish(sp, Prompt.Answer.pick(id));
                    return;
                }
                // A click removes an id that is already selected; otherwise the id is added only
                // below max. With max 2 and {3, 5} selected, clicking 7 does nothing.
                if (!selected.remove(id) && selected.size() < p.max()) {
                    selected.add(id);
                }
                draw();
            }
        } else if (slot - OPTION_SLOTS < buttons.size()) {
            Prompt.Button b = buttons.get(slot - OPTION_SLOTS);
            if (b == Prompt.Button.CONFIRM) {
                // CONFIRM with fewer than min ids shows an overlay and keeps the menu open.
                if (selected.size() >= p.min()) {
                    finish(sp, Prompt.Answer.pick(new ArrayList<>(selected)));
                    return;
                }
                sp.sendOverlayMessage(Component.translatable("renbefen.prompt.choose_more", p.min())
                        .withStyle(ChatFormatting.YELLOW));
            } else {
                // Any button other than CONFIRM answers at once and ignores the selection.
                finish(sp, Prompt.Answer.of(b));
                return;
            }
        }
        // Pushes the server's slots back to the client, undoing any change the client made on its
        // own.
        sendAllDataToRemote();
    }

    /** Records the answer, clears the cursor and closes the menu. */
    private void finish(ServerPlayer sp, Prompt.Answer answer) {
        answered = true;
        // The cursor is cleared before the menu closes, so no icon can reach the player's
        // inventory.
        setCarried(ItemStack.EMPTY);
        PromptService.answer(sp, pending, answer);
        sp.closeContainer();
    }

    @Override
    public ItemStack quickMoveStack(Player player, int slot) {
        // Shift-clicks move nothing.
        return ItemStack.EMPTY;
    }

    /** Closing without an answer leaves the prompt pending and reminds the player. */
    @Override
    public void removed(Player player) {
        // Icons must never stay on the cursor.
        setCarried(ItemStack.EMPTY);
        super.removed(player);
        // No reminder if the prompt's future was already completed some other way.
        if (!answered && player instanceof ServerPlayer sp && !pending.future().isDone()) {
            PromptService.remind(sp);
        }
    }

    private static String trim(String s, int max) {
        // A cut string keeps max - 1 characters plus an ellipsis: with 48, that is 47 characters
        // and "…".
        return s.length() <= max ? s : s.substring(0, max - 1) + "…";
    }
}
