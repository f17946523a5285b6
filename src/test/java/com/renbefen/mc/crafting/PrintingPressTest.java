package com.renbefen.mc.crafting;

import com.renbefen.mc.api.MTGBridge;
import com.renbefen.mc.core.deck.CardInfo;
import com.renbefen.mc.registry.ModBlocks;
import org.junit.jupiter.api.Test;

import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

import static com.renbefen.host.ModHost.fresh;
import static com.renbefen.mc.client.ClientView.*;
import static org.junit.jupiter.api.Assertions.*;

/** The Printing Press, fed its paper and dust through its screen on the host's client. */
class PrintingPressTest {

    @Test
    void aPressFedThroughItsScreenPrintsTheCardItWasShownThenABoosterOfItsPlane() {
        fresh();
        ServerPlayer p = HOST.play();
        BlockPos at = p.blockPosition().offset(2, 0, 0);
        p.level().setBlockAndUpdate(at, ModBlocks.PRINTING_PRESS.get().defaultBlockState());
        p.getInventory().setItem(0, MTGBridge.buildCard(new CardInfo("Test Mire", "tst", "1", "Land", Set.of(), Map.of(), 0, "rare")));
        p.getInventory().setItem(1, new ItemStack(Items.PAPER, 2));
        p.getInventory().setItem(2, new ItemStack(Scriptorium.dustItem("C"), 64));
        HOST.use(p, at);                         // shown the card: it prints copies of it
        p.getInventory().setSelectedSlot(3);
        HOST.use(p, at);                         // with an empty hand its menu opens
        HOST.flush();
        var menu = p.containerMenu;
        assertSame(menu, ((AbstractContainerScreen<?>) Minecraft.getInstance().gui.screen()).getMenu());
        p.setShiftKeyDown(true);                 // the paper and dust shift-clicked up from the hotbar
        clickSlot(PrintingPressBlockEntity.SIZE + 27 + 1);
        clickSlot(PrintingPressBlockEntity.SIZE + 27 + 2);
        p.setShiftKeyDown(false);
        HOST.tick(PrintingPressBlockEntity.EVERY);
        assertEquals("Test Mire", MTGBridge.cardInfo(menu.getSlot(PrintingPressBlockEntity.INPUT).getItem()).orElseThrow().name());
        clickSlot(PrintingPressBlockEntity.INPUT);       // the copy taken out into the hotbar
        clickSlot(PrintingPressBlockEntity.SIZE + 27 + 4);
        assertTrue(MTGBridge.isCard(p.getInventory().getItem(4)));

        p.setShiftKeyDown(true);                 // sneaking at the press with an empty hand: boosters of its plane
        HOST.use(p, at);
        p.setShiftKeyDown(false);
        HOST.tick(PrintingPressBlockEntity.EVERY);
        assertTrue(MTGBridge.isBooster(menu.getSlot(PrintingPressBlockEntity.INPUT).getItem()));
        assertFalse(menu.getSlot(0).hasItem());  // both sheets of paper used
        p.level().setBlockAndUpdate(at, Blocks.AIR.defaultBlockState());
        fresh();
    }
}
