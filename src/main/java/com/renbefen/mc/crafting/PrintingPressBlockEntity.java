/*
 * Runs an 18-slot press block that, on the server tick, turns one paper plus a dust cost from the
 * top nine slots into one printed item in the bottom nine. What it prints comes from three
 * exclusive templates set through printCopies, printBooster and printBoosters. A booster template
 * wins, then a card, then a plane, and cost() and make() check them in that same order so the
 * price always matches the product. serverTick throttles attempts with a cooldown and calls
 * printOne, which checks paper, dust and output room before it takes anything. The templates are
 * saved along with the items.
 */
package com.renbefen.mc.crafting;

import com.google.gson.JsonObject;
import com.renbefen.mc.api.MTGBridge;
import com.renbefen.mc.core.booster.BoosterPool;
import com.renbefen.mc.core.deck.CardInfo;
import com.renbefen.mc.data.RenbefenData;
import com.renbefen.mc.registry.ModBlockEntities;
import com.renbefen.mc.registry.ModItems;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.NonNullList;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BaseContainerBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jspecify.annotations.Nullable;

/**
 * The Printing Press: paper and mana dust in the top row print card copies,
 * booster copies or plane boosters into the bottom row.
 */
public class PrintingPressBlockEntity extends BaseContainerBlockEntity implements WorldlyContainer {
    /** Number of input slots; the remaining slots are output. */
    public static final int INPUT = 9;
    /**
     * Ticks between print attempts; serverTick resets the cooldown to this after every attempt,
     * whether it printed or not.
     */
    static final int EVERY = 40;
    /** Total dust for one plane booster. */
    public static final int BOOSTER_DUST = 32;
    /** Dust of any colour for one copy of a booster. */
    public static final int COPY_BOOSTER_DUST = 64;
    /** Cost key meaning dust of any colour. */
    public static final String ANY = "*";
    /**
     * Matches the two nine-slot rows of the GENERIC_9x2 menu: slots 0–8 are input and 9–17 are
     * output.
     */
    public static final int SIZE = 18; // two rows
    /**
     * getSlotsForFace gives TOP to every side except down, and BOTTOM to down.
     */
    private static final int[] TOP = {0, 1, 2, 3, 4, 5, 6, 7, 8};
    private static final int[] BOTTOM = {9, 10, 11, 12, 13, 14, 15, 16, 17};
    private NonNullList<ItemStack> items = NonNullList.withSize(SIZE, ItemStack.EMPTY);
    /**
     * Counts down in serverTick and is not saved, so it starts at zero and a freshly loaded press
     * tries to print on its first tick.
     */
    private int cooldown;
    /**
     * Card template, used only while booster is empty, because booster is checked first.
     */
    private @Nullable CardInfo card;
    /**
     * Chosen plane id, or null to fall back to the dimension in boosterPlane; switching to card or
     * booster copies keeps it.
     */
    private @Nullable String plane;
    private ItemStack booster = ItemStack.EMPTY; // booster template to copy, empty when none

    public PrintingPressBlockEntity(final BlockPos pos, final BlockState state) {
        super(ModBlockEntities.PRINTING_PRESS.get(), pos, state);
    }

    @Override
    protected Component getDefaultName() {
        return Component.translatable("block.renbefen.printing_press");
    }

    @Override
    protected NonNullList<ItemStack> getItems() {
        return this.items;
    }

    @Override
    protected void setItems(final NonNullList<ItemStack> items) {
        this.items = items;
    }

    @Override
    protected AbstractContainerMenu createMenu(final int id, final Inventory inventory) {
        // Two rows, so the chest menu shows slots 0–8 as the top row and 9–17 as the bottom row.
        return new ChestMenu(MenuType.GENERIC_9x2, id, inventory, this, 2);
    }

    @Override
    public int getContainerSize() {
        return SIZE;
    }

    @Override
    protected void loadAdditional(final ValueInput in) {
        super.loadAdditional(in);
        // Starts from an all-empty list so slots missing from the saved data load as empty instead
        // of keeping old stacks.
        this.items = NonNullList.withSize(SIZE, ItemStack.EMPTY);
        ContainerHelper.loadAllItems(in, this.items);
        this.card = in.read("card", Collections.CARD).orElse(null);
        final String p = in.getStringOr("plane", "");
        // An absent or empty plane string reads as no choice, which matches saveAdditional writing
        // the key only when a plane is set.
        this.plane = p.isEmpty() ? null : p;
        this.booster = in.read("booster", ItemStack.CODEC).orElse(ItemStack.EMPTY);
    }

    @Override
    protected void saveAdditional(final ValueOutput out) {
        super.saveAdditional(out);
        ContainerHelper.saveAllItems(out, this.items);
        // Unset templates are left out; loadAdditional turns the missing keys back into null or an
        // empty stack.
        if (this.card != null) {
            out.store("card", Collections.CARD, this.card);
        }
        if (this.plane != null) {
            out.putString("plane", this.plane);
        }
        if (!this.booster.isEmpty()) {
            out.store("booster", ItemStack.CODEC, this.booster);
        }
    }

    // --- Container access ---------------------------------------------------

    private static boolean feed(final ItemStack stack) {
        // Only paper and mana dust count as feed; dustColor matches dust of any registered colour.
        return stack.is(Items.PAPER) || Scriptorium.dustColor(stack).isPresent();
    }

    @Override
    public int[] getSlotsForFace(final Direction side) {
        return side == Direction.DOWN ? BOTTOM : TOP;
    }

    @Override
    public boolean canPlaceItem(final int slot, final ItemStack stack) {
        // In this general check, output slots accept any item while input slots accept only feed;
        // face rules for automation are separate below.
        return slot >= INPUT || feed(stack);
    }

    @Override
    public boolean canPlaceItemThroughFace(final int slot, final ItemStack stack, final @Nullable Direction side) {
        // Automation may insert only feed, only into the top row, and never from below.
        return slot < INPUT && side != Direction.DOWN && feed(stack);
    }

    @Override
    public boolean canTakeItemThroughFace(final int slot, final ItemStack stack, final Direction side) {
        // Automation may extract only from the output row and only through the bottom face.
        return slot >= INPUT && side == Direction.DOWN;
    }

    // --- Reprint templates --------------------------------------------------

    /** The card this press copies, if any. */
    public Optional<CardInfo> card() {
        return Optional.ofNullable(this.card);
    }

    /** The booster template this press copies, empty when none. */
    public ItemStack booster() {
        return this.booster;
    }

    /** Switch to printing copies of this card. */
    public void printCopies(final CardInfo info) {
        this.card = info;
        // Clearing the booster is needed because make() and cost() check it before the card and
        // would keep printing it.
        this.booster = ItemStack.EMPTY;
        setChanged();
    }

    /** Switch to printing copies of this booster. */
    public void printBooster(final ItemStack pattern) {
        this.card = null;
        // A single-item copy, so later changes to the caller's stack don't alter the template, and
        // each print yields exactly one item.
        this.booster = pattern.copyWithCount(1);
        setChanged();
    }

    /** Whether the press can copy this booster item. */
    public static boolean copiable(final ItemStack stack) {
        return MTGBridge.isBooster(stack) || stack.is(ModItems.SPECIAL_BOOSTER.get());
    }

    /** Switch to printing boosters of a plane; null uses the press's own dimension. */
    public void printBoosters(final @Nullable String planeId) {
        this.card = null;
        // Clearing both templates is what activates the plane path, since make() and cost() reach
        // it only when card and booster are both absent.
        this.booster = ItemStack.EMPTY;
        this.plane = planeId;
        setChanged();
    }

    /** The plane boosters print for: the chosen one, else the press's dimension if it is a plane, else renbefen. */
    public String boosterPlane() {
        if (this.plane != null) {
            return this.plane;
        }
        // With no level yet, for example before the block entity is placed, there is no dimension
        // to read.
        if (this.level == null) {
            return "renbefen";
        }
        final Identifier dim = this.level.dimension().identifier();
        // A dimension counts as a plane only if it is in the renbefen namespace and its path is a
        // key of planeFiles; renbefen:foo is used only when "foo" has a plane file.
        return dim.getNamespace().equals("renbefen") && RenbefenData.planeFiles().containsKey(dim.getPath())
                ? dim.getPath()
                : "renbefen";
    }

    /** What one print costs, as dust colour to count. */
    public Map<String, Integer> cost() {
        if (!this.booster.isEmpty()) {
            return Map.of(ANY, COPY_BOOSTER_DUST);
        }
        if (this.card != null) {
            return ScriptoriumValues.reprintCostFor(this.card, RenbefenData.cardPrice(this.card.name()));
        }
        // A plane with no entry in planeColors is priced as colourless through boosterCost("").
        return boosterCost(RenbefenData.planeColors().getOrDefault(boosterPlane(), ""));
    }

    /**
     * Dust for one booster of a plane: {@link #BOOSTER_DUST} split evenly (rounded up)
     * over the plane's colours, or all colourless when it has none.
     */
    public static Map<String, Integer> boosterCost(final String colours) {
        final List<String> cs = new ArrayList<>();
        for (final char c : colours.toCharArray()) {
            // Keeps only the five colour letters, each once, in first-seen order, so "WUBW" gives
            // W, U, B.
            if ("WUBRG".indexOf(c) >= 0 && !cs.contains(String.valueOf(c))) {
                cs.add(String.valueOf(c));
            }
        }
        final Map<String, Integer> out = new LinkedHashMap<>();
        // With no colour letters, including an empty string, the whole cost is colourless dust.
        if (cs.isEmpty()) {
            out.put("C", BOOSTER_DUST);
            return out;
        }
        // Ceiling division, so the total can exceed BOOSTER_DUST. Three colours give (32 + 2) / 3
        // = 11 each, 33 in all; two colours give 16 each.
        final int each = (BOOSTER_DUST + cs.size() - 1) / cs.size();
        for (final String c : cs) {
            out.put(c, each);
        }
        return out;
    }

    /** The output a print yields: a copy of the booster template or card, or a booster of the plane. */
    private ItemStack make(final Random rng) {
        if (!this.booster.isEmpty()) {
            // A fresh copy per print, so the output stack never shares the stored template.
            return this.booster.copyWithCount(1);
        }
        if (this.card != null) {
            return MTGBridge.buildCard(this.card, this.card.scryfallId() != null);
        }
        final List<String> sets = new ArrayList<>();
        final JsonObject file = RenbefenData.planeFiles().get(boosterPlane());
        if (file != null && file.has("sets")) {
            // Set codes are lower-cased so they match the pool's set codes in the contains test
            // below.
            file.getAsJsonArray("sets").forEach(e -> sets.add(e.getAsString().toLowerCase(Locale.ROOT)));
        }
        final BoosterPool pool = RenbefenData.boosters();
        // Without set codes it draws from the whole pool; otherwise only from sets whose code is
        // listed for the plane.
        final BoosterPool.BoosterSet set = sets.isEmpty() ? pool.pick(rng) : pool.pick(rng, s -> sets.contains(s.code()));
        return MTGBridge.makeBooster(set);
    }

    // --- Printing -----------------------------------------------------------

    /** Every {@value #EVERY} ticks, print one item from paper and dust. */
    public static void serverTick(final Level level, final BlockPos pos, final BlockState state, final PrintingPressBlockEntity be) {
        // Pre-decrement: from 40, the 40th following tick reaches zero and prints, so attempts run
        // every EVERY ticks.
        if (--be.cooldown > 0) {
            return;
        }
        be.cooldown = EVERY;
        if (be.printOne(level, pos)) {
            be.setChanged();
        }
    }

    /** Prints one item if paper and the cost's dust are in the input and the output has room. */
    boolean printOne(final Level level, final BlockPos pos) {
        // Computed once so the check and the consumption below use the same cost map.
        final Map<String, Integer> cost = cost();
        if (Slots.count(this.items, s -> s.is(Items.PAPER), 0, INPUT) < 1) {
            return false;
        }
        for (final Map.Entry<String, Integer> e : cost.entrySet()) {
            // The ANY key matches dust of every colour together; a colour key matches only that
            // colour's dust item.
            final Predicate<ItemStack> like = e.getKey().equals(ANY)
                    ? s -> Scriptorium.dustColor(s).isPresent()
                    : s -> s.is(Scriptorium.dustItem(e.getKey()));
            // Each entry is counted on its own; cost() yields either one ANY entry or distinct
            // colours, so no dust is counted for two entries.
            if (Slots.count(this.items, like, 0, INPUT) < e.getValue()) {
                return false;
            }
        }
        // make() needs a java.util.Random, so one is seeded from the level's random source.
        final ItemStack made = make(new Random(level.getRandom().nextLong()));
        // The product is built and insert is called with true before any paper or dust is taken,
        // so an empty product or a full output row returns without touching the inputs.
        if (made.isEmpty() || !Slots.insert(this.items, made, INPUT, SIZE, true).isEmpty()) {
            return false;
        }
        Slots.take(this.items, s -> s.is(Items.PAPER), 1, 0, INPUT);
        cost.forEach((c, n) -> {
            if (c.equals(ANY)) {
                Slots.take(this.items, s -> Scriptorium.dustColor(s).isPresent(), n, 0, INPUT);
            } else {
                final Item dust = Scriptorium.dustItem(c);
                Slots.take(this.items, s -> s.is(dust), n, 0, INPUT);
            }
        });
        // Placed only after the inputs are consumed, using the same stack and slot range that
        // passed the check above.
        Slots.insert(this.items, made, INPUT, SIZE, false);
        // Effects run only on a server level; a null player in playSound means every nearby player
        // hears it.
        if (level instanceof ServerLevel sl) {
            sl.sendParticles(ParticleTypes.ENCHANT, pos.getX() + 0.5, pos.getY() + 1.2, pos.getZ() + 0.5,
                    20, 0.3, 0.3, 0.3, 0.6);
            sl.playSound(null, pos, SoundEvents.PISTON_CONTRACT, SoundSource.BLOCKS, 0.4F, 0.7F);
            sl.playSound(null, pos, SoundEvents.BOOK_PAGE_TURN, SoundSource.BLOCKS, 0.8F, 1.0F);
        }
        return true;
    }
}
