package com.renbefen.mc.client.guide;

import com.renbefen.mc.entity.WanderingMage;
import com.renbefen.mc.net.GuidePayloads;
import com.renbefen.mc.net.ReplayPayloads;
import com.renbefen.mc.registry.ModEntities;
import com.renbefen.mc.registry.ModItems;
import org.junit.jupiter.api.Test;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

import static com.renbefen.host.ModHost.*;
import static com.renbefen.mc.client.ClientView.*;
import static org.junit.jupiter.api.Assertions.*;

/** The shipped guide (assets/renbefen/guide/en_us.json). */
class GuideBookScreenTest {

    static final String SOL_RING = "It burns in";

    static void type(String text) {
        for (char c : text.toCharArray()) Minecraft.getInstance().gui.screen().charTyped(new CharacterEvent(c, 0));
    }

    /** The text of the spread shown, its wrapped lines joined. */
    static String shown() {
        return String.join("", draw(0, 0));
    }

    static void key(int key) {
        Minecraft.getInstance().gui.screen().keyPressed(new KeyEvent(key, 0, 0));
    }

    /** An inventory screen with a search box and the pointer over a slot holding {@code item}. */
    static final class Inventory extends AbstractContainerScreen<AbstractContainerMenu> {
        final Slot slot;
        EditBox search;

        Inventory(ItemStack item) {
            super(Component.empty());
            SimpleContainer container = new SimpleContainer(1);
            container.setItem(0, item);
            slot = new Slot(container, 0, 0, 0);
        }

        @Override protected void init() { search = addRenderableWidget(new EditBox(font, 0, 0, 80, 12, Component.empty())); }

        @Override public Slot getHoveredSlot() { return slot; }
    }

    /** Presses the lookup key (L) on an inventory screen; true when the guide took it. */
    static boolean lookup(Inventory screen) {
        var press = new ScreenEvent.KeyPressed.Pre(screen, new KeyEvent(76, 0, 0));
        NeoForge.EVENT_BUS.post(press);
        return press.isCanceled();
    }

    @Test
    void theBookOpensOnItsTargetAndClosesBackToItsParent() {
        Minecraft mc = fresh();
        ChatScreen parent = new ChatScreen();
        GuideBookScreen.openAt(0);
        assertFalse(shown().contains(SOL_RING));
        GuideBookScreen.openAt("sol_ring", parent);
        assertTrue(shown().contains(SOL_RING));
        key(256);
        assertSame(parent, mc.gui.screen());
    }

    @Test
    void searchShowsItsHitsAndEnterFollowsTheTopOneWhichBackUndoes() {
        fresh();
        GuideBookScreen.open();
        type("jitte");
        assertTrue(shown().startsWith("renbefen.guide.results[jitte]Umezawa's Jitte"), shown());
        key(257);
        String page = shown();
        assertTrue(page.contains("on an enemy"), page);
        assertFalse(page.contains("results"));
        key(259);
        assertTrue(shown().startsWith("renbefen.guide.results[jitte]Umezawa's Jitte"));
        type("zz");
        assertTrue(shown().startsWith("renbefen.guide.nothing_found[jittezz]"));
    }

    @Test
    void theLookupKeyOverASlotOpensThatItemsEntryUnlessTypingOrUnknown() {
        Minecraft mc = fresh();
        GuideBookScreen.openAt(0);
        Inventory ring = new Inventory(new ItemStack(ModItems.SOL_RING.get()));
        mc.gui.setScreen(ring);
        assertTrue(lookup(ring));
        assertTrue(shown().contains(SOL_RING));
        key(256);
        assertSame(ring, mc.gui.screen());

        Inventory paper = new Inventory(new ItemStack(Items.PAPER));
        mc.gui.setScreen(paper);
        assertFalse(lookup(paper));
        mc.gui.setScreen(ring);
        ring.setFocused(ring.search);
        assertFalse(lookup(ring));
    }

    @Test
    void aNamedMageOpensItsBossPageAndAnyOtherItsTypesEntry() {
        GuideBookScreen.almanac("{\"bosses\":[{\"id\":\"gix\",\"name\":\"Gix\",\"plane\":\"new_phyrexia\"}]}");
        var book = GuideBookScreen.load();
        var mage = new WanderingMage(ModEntities.WANDERING_MAGE.get(), HOST.server.overworld());
        assertEquals("mages", ClientGuide.entityEntry(book, mage).orElseThrow().id());
        mage.setCustomName(Component.literal("Gix"));
        assertEquals("boss:gix", ClientGuide.entityEntry(book, mage).orElseThrow().id());
    }

    @Test
    void theAlmanacAddsPagesToTheOpenBookAndAReplayPageAsksForTheReplay() {
        fresh();
        GuideBookScreen.open();
        HOST.deliver(new GuidePayloads.Almanac("{\"replays\":[{\"id\":\"r7\",\"title\":\"Me vs Mage\",\"result\":\"Won\",\"turns\":3}]}"));
        HOST.deliver(new GuidePayloads.Almanac("{torn"));
        type("Me vs Mage");
        int mark = mark();
        key(257);
        assertEquals(List.of(new ReplayPayloads.Request("r7")), sentSince(mark));
    }

    @Test
    void cardArtKeptOnDiskBecomesATextureWithoutFetching() throws Exception {
        Minecraft mc = fresh();
        Path kept = mc.gameDirectory.toPath().resolve("renbefen/guide_art/gde_17.jpg");
        Files.createDirectories(kept.getParent());
        ImageIO.write(new BufferedImage(12, 9, BufferedImage.TYPE_INT_RGB), "png", kept.toFile());
        assertNull(GuideArt.get("art:gde/17"));
        for (long end = System.currentTimeMillis() + 5000; GuideArt.get("art:gde/17") == null; Thread.sleep(10))
            assertTrue(System.currentTimeMillis() < end, "timed out");
        GuideArt.Art art = GuideArt.get("art:gde/17");
        assertEquals(List.of(12, 9), List.of(art.width(), art.height()));
        assertNotNull(mc.getTextureManager().getTexture(art.id()));
    }
}
