/*
 * Plain stand-in for Minecraft's MerchantMenu (a trader's menu), which the host opens for a wandering trader: written from what its
 * screen and the trader's offers need. Its payment slot and its result slot, then the player's inventory. Selecting an offer moves
 * what the payment slot held back into the inventory, then the offer's cost item from the inventory into it (up to a stack); the
 * result slot shows what the offer gives while the payment covers its cost and it is not sold out, and taking it (onto the pointer,
 * or into the inventory while sneaking) pays the cost and counts a trade.
 */
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;

public class MerchantMenu extends AbstractContainerMenu {
    private final Inventory inventory;
    private final MerchantOffers offers;
    /** The payment, then the result. */
    private final SimpleContainer trade = new SimpleContainer(2);
    private int selected = -1;

    public MerchantMenu(int id, Inventory inventory, MerchantOffers offers) {
        super(MenuType.MERCHANT, id);
        this.inventory = inventory;
        this.offers = offers;
        addSlot(new Slot(trade, 0, 136, 37));
        addSlot(new Slot(trade, 1, 220, 37));
        for (int i = 0; i < 36; i++) addSlot(new Slot(inventory, (i + 9) % 36, 108 + i % 9 * 18, 84 + i / 9 * 18 + (i >= 27 ? 4 : 0)));
    }

    public MerchantOffers getOffers() { return offers; }

    /** Selects an offer, as a click on it in the screen does: the payment slot is filled from the inventory for it. */
    public void selectOffer(int index) {
        if (index < 0 || index >= offers.size()) return;
        selected = index;
        giveBack(inventory.player);
        ItemStack pay = ItemStack.EMPTY;
        for (int i = 0; i < 36; i++) {
            ItemStack there = inventory.getItem(i);
            if (!there.is(offers.get(index).cost().item().asItem()) || pay.getCount() >= there.getMaxStackSize()) continue;
            if (pay.isEmpty()) pay = there.copyWithCount(0);
            pay.grow(there.split(Math.min(there.getCount(), there.getMaxStackSize() - pay.getCount())).getCount());
        }
        trade.setItem(0, pay);
        updateResult();
    }

    private void updateResult() {
        MerchantOffer offer = selected < 0 ? null : offers.get(selected);
        ItemStack pay = trade.getItem(0);
        trade.setItem(1, offer != null && !offer.isOutOfStock() && pay.is(offer.cost().item().asItem()) && pay.getCount() >= offer.cost().count()
                ? offer.result().copy() : ItemStack.EMPTY);
    }

    /** A click on the result slot trades, when the pointer carries nothing or it is a quick move; other slots as any menu's. */
    @Override public void clicked(int slotId, int button, ContainerInput input, Player player) {
        if (slotId != 1) {
            super.clicked(slotId, button, input, player);
            updateResult();
            return;
        }
        ItemStack result = trade.getItem(1);
        if (result.isEmpty() || input != ContainerInput.QUICK_MOVE && (input != ContainerInput.PICKUP || !getCarried().isEmpty())) return;
        MerchantOffer offer = offers.get(selected);
        trade.getItem(0).shrink(offer.cost().count());
        offer.increaseUses();
        if (input == ContainerInput.PICKUP) setCarried(result);
        else if (!inventory.add(result)) player.drop(result, false);
        updateResult();
    }

    @Override public ItemStack quickMoveStack(Player player, int slot) {
        return slot == 0 ? quickMove(0, 2, slots.size(), false) : quickMove(slot, 0, 1, false);
    }

    @Override public boolean stillValid(Player player) { return true; }

    /** The menu closes: the payment goes back into the inventory too. */
    @Override public void removed(Player player) {
        super.removed(player);
        giveBack(player);
        trade.setItem(1, ItemStack.EMPTY);
    }

    private void giveBack(Player player) {
        ItemStack pay = trade.getItem(0);
        trade.setItem(0, ItemStack.EMPTY);
        if (!pay.isEmpty() && !inventory.add(pay)) player.drop(pay, false);
    }
}
