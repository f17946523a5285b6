/*
 * Plain stand-in for Minecraft's MerchantScreen (a trader's screen), which the host's client opens over a merchant menu: written from
 * what the menu needs. Left of the slots it lists the trader's offers as buttons, each saying what it costs and what it gives (and
 * when it is sold out); a click on one selects it in the menu.
 */
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.MerchantOffer;

public class MerchantScreen extends AbstractContainerScreen<MerchantMenu> {
    public MerchantScreen(MerchantMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        imageWidth = 276;
    }

    @Override protected void init() {
        super.init();
        for (int i = 0; i < menu.getOffers().size(); i++) {
            int index = i;
            addRenderableWidget(Button.builder(offer(i), b -> menu.selectOffer(index)).bounds(leftPos + 5, topPos + 18 + 20 * i, 88, 20).build());
        }
    }

    private Component offer(int i) {
        MerchantOffer o = menu.getOffers().get(i);
        return Component.literal(o.cost().count() + " " + new ItemStack(o.cost().item()).getHoverName().getString() + " → "
                + o.result().getCount() + " " + o.result().getHoverName().getString() + (o.isOutOfStock() ? " (sold out)" : ""));
    }

    @Override public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        super.extractRenderState(g, mouseX, mouseY, delta);
        for (int i = 0; i < children().size(); i++) ((Button) children().get(i)).setMessage(offer(i));
    }
}
