/*
 * Runs an 18-slot card shredder: nine intake slots feed one card at a time into nine output slots.
 * On a fixed tick cadence, serverTick first pulls thrown card items resting on top of the block
 * into the intake, then has shredOne act on the first non-empty intake slot. A card with dust is
 * split off only after every dust stack has been test-inserted into the output range. A stack with
 * no dust is moved across as far as room allows. The face and placement checks keep automation on
 * the same split: intake from the top and sides, output from the bottom.
 */
package com.renbefen.mc.crafting;

import com.renbefen.mc.api.MTGBridge;
import com.renbefen.mc.core.deck.CardInfo;
import com.renbefen.mc.duel.DuelCopies;
import com.renbefen.mc.registry.ModBlockEntities;

import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.NonNullList;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BaseContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;

import org.jspecify.annotations.Nullable;

/**
 * The Card Shredder: 9 intake slots on top (top/side only), 9 dust slots on the bottom (bottom only). Every
 * ten ticks it shreds ONE card from the intake into the dust it holds — or, when a card yields no dust (a copy,
 * or no dust value), passes it through to the output slots whole. The card is only removed when its dust
 * actually fits. Hoppers feed it from above and collect it from below.
 */
public class CardShredderBlockEntity extends BaseContainerBlockEntity implements WorldlyContainer {

    /**
     * Slots below INPUT are intake and the rest are output; every range check in this class splits
     * on this boundary.
     */
    public static final int INPUT = 9;
    public static final int SIZE = 18;
    /**
     * Number of ticks between shredder passes.
     */
    static final int EVERY = 10;
    private static final int[] TOP = {0, 1, 2, 3, 4, 5, 6, 7, 8};
    private static final int[] BOTTOM = {9, 10, 11, 12, 13, 14, 15, 16, 17};

    private NonNullList<ItemStack> items = NonNullList.withSize(SIZE, ItemStack.EMPTY);
    /**
     * Not saved, so it restarts at zero after a load and the first tick runs a pass at once.
     */
    private int cooldown;

    public CardShredderBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.CARD_SHREDDER.get(), pos, state);
    }

    @Override protected Component getDefaultName() { return Component.translatable("block.renbefen.card_shredder"); }
    @Override protected NonNullList<ItemStack> getItems() { return items; }
    @Override protected void setItems(NonNullList<ItemStack> items) { this.items = items; }
    @Override protected AbstractContainerMenu createMenu(int id, Inventory inventory) {
        // The two-row chest layout shows intake as the top row and output as the bottom row, with
        // canPlaceItem limiting what a player can drop into each.
        return new ChestMenu(MenuType.GENERIC_9x2, id, inventory, this, 2);
    }
    @Override public int getContainerSize() { return SIZE; }

    @Override protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        items = NonNullList.withSize(SIZE, ItemStack.EMPTY);
        ContainerHelper.loadAllItems(in, items);
    }

    @Override protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        ContainerHelper.saveAllItems(out, items);
    }

    /**
     * Only the down face sees the output slots; every other face, including null-free side faces,
     * sees the intake.
     */
    @Override public int[] getSlotsForFace(Direction side) { return side == Direction.DOWN ? BOTTOM : TOP; }
    /**
     * Output slots accept anything here, while intake slots accept only cards.
     */
    @Override public boolean canPlaceItem(int slot, ItemStack stack) {
        return slot >= INPUT || MTGBridge.isCard(stack);
    }
    @Override public boolean canPlaceItemThroughFace(int slot, ItemStack stack, @Nullable Direction side) {
        return slot < INPUT && side != Direction.DOWN && MTGBridge.isCard(stack);
    }
    @Override public boolean canTakeItemThroughFace(int slot, ItemStack stack, Direction side) {
        return slot >= INPUT && side == Direction.DOWN;
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, CardShredderBlockEntity be) {
        // From zero the first tick decrements to -1 and runs; then cooldown is 10 and ticks 9 to 1
        // return early, so a pass runs every tenth tick.
        if (--be.cooldown > 0) return;
        be.cooldown = EVERY;
        // Thrown cards are taken first, so a card picked up on this pass can be shredded in the
        // same pass.
        be.takeThrown(level, pos);
        // takeThrown marks its own changes, so only a shred or pass-through needs marking here.
        if (be.shredOne(level, pos)) be.setChanged();
    }

    /** Cards on the block, tossed in by hand. */
    void takeThrown(Level level, BlockPos pos) {
        // The box is the block space above pos, widened by 0.1 sideways and 0.2 vertically,
        // holding only live card items.
        for (ItemEntity e : level.getEntitiesOfClass(ItemEntity.class, new AABB(pos.above()).inflate(0.1, 0.2, 0.1),
                e1 -> e1.isAlive() && MTGBridge.isCard(e1.getItem()))) {
            // A copy is inserted so the entity's stack stays as it is until the leftover is known;
            // with 5 thrown cards and room for 3, the entity is left holding 2.
            ItemStack rest = Slots.insert(items, e.getItem().copy(), 0, INPUT, false);
            if (rest.getCount() != e.getItem().getCount()) setChanged();
            if (rest.isEmpty()) e.discard();
            else e.setItem(rest);
        }
    }

    boolean shredOne(Level level, BlockPos pos) {
        // Returns at the first non-empty intake slot whatever happens, so at most one card or
        // stack is handled per pass and later slots wait.
        for (int slot = 0; slot < INPUT; slot++) {
            ItemStack s = items.get(slot);
            if (s.isEmpty()) continue;
            // Non-cards and duel copies get no info, hence an empty dust map and the pass-through
            // branch.
            Optional<CardInfo> info = MTGBridge.isCard(s) && !DuelCopies.isCopy(s) ? MTGBridge.cardInfo(s) : Optional.empty();
            Map<String, Integer> dust = info.map(ScriptoriumValues::dustFor).orElse(Map.of());
            if (dust.isEmpty()) {
                // nothing to shred: pass the stack through to the output slots
                ItemStack rest = Slots.insert(items, s.copy(), INPUT, SIZE, false);
                if (rest.getCount() == s.getCount()) return false;   // no room to pass it through — hold the card
                items.set(slot, rest);
                return true;
            }
            // all the dust must fit before the card goes anywhere
            for (Map.Entry<String, Integer> e : dust.entrySet()) {
                if (!Slots.insert(items, new ItemStack(Scriptorium.dustItem(e.getKey()), e.getValue()),
                        INPUT, SIZE, true).isEmpty()) return false;
            }
            // split(1) shrinks the slot's stack in place and returns the single card being
            // shredded.
            ItemStack shredded = s.split(1);
            dust.forEach((c, n) -> Slots.insert(items, new ItemStack(Scriptorium.dustItem(c), n), INPUT, SIZE, false));
            // Particles and sound go out only on the server level.
            if (level instanceof ServerLevel sl) {
                sl.sendParticles(new ItemParticleOption(ParticleTypes.ITEM, Items.PAPER),
                        pos.getX() + 0.5, pos.getY() + 1.05, pos.getZ() + 0.5,
                        8, 0.25, 0.05, 0.25, 0.08);
                sl.playSound(null, pos, SoundEvents.UI_CARTOGRAPHY_TABLE_TAKE_RESULT, SoundSource.BLOCKS,
                        0.5f, 0.6f + sl.getRandom().nextFloat() * 0.3f);
            }
            return !shredded.isEmpty();
        }
        return false;
    }
}
