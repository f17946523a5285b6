/*
 * Drives the guide book through ModHost's HOST and the ClientView helpers, reading back the drawn
 * lines of whatever screen is open. It covers opening at an entry and closing back to the parent
 * screen, search with Enter and Backspace, the L lookup key over inventory slots, and entity
 * entries for mages. It also covers almanac payloads that add pages, including a replay page that
 * sends a replay request, and card art read from a file in the game directory. Untranslated keys
 * appear in drawn text as key[args], which the string checks rely on.
 */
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
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import static com.renbefen.host.ModHost.*;
import static com.renbefen.mc.client.ClientView.*;
import static org.junit.jupiter.api.Assertions.*;

/** The shipped guide (assets/renbefen/guide/en_us.json). */
class GuideBookScreenTest {

    /**
     * A fragment of the Sol Ring entry; whether it appears tells whether that entry is on screen.
     */
    static final String SOL_RING = "It burns in";

    static void type(String text) {
        // Sends each character as its own CharacterEvent to the current screen, as keyboard typing
        // would.
        for (char c : text.toCharArray()) Minecraft.getInstance().gui.screen().charTyped(new CharacterEvent(c, 0));
    }

    /** The text of the spread shown, its wrapped lines joined. */
    static String shown() {
        return String.join("", draw(0, 0));
    }

    static void key(int key) {
        // Sends a key code with no scancode or modifiers to the current screen.
        Minecraft.getInstance().gui.screen().keyPressed(new KeyEvent(key, 0, 0));
    }

    /** A container screen over the same menu with a search box, as a creative or recipe screen has. */
    static final class Searching extends AbstractContainerScreen<AbstractContainerMenu> {
        EditBox search;

        Searching(AbstractContainerMenu menu) { super(menu, null, Component.empty()); }

        @Override protected void init() {
            super.init();
            // The box is created in init, so it exists once the screen has been set; the lookup
            // test focuses it to stand for a player typing.
            search = addRenderableWidget(new EditBox(font, 0, 0, 80, 12, Component.empty()));
        }
    }

    /** Points at an inventory slot of the open container screen and presses the lookup key (L). */
    static void lookup(int slot) {
        // slot() gives the slot's screen position as {x, y}. A render between the hover and the
        // key press lets the screen pick up the hovered slot before L arrives.
        HOST.hover(slot(slot)[0], slot(slot)[1]);
        HOST.render();
        HOST.key("l");
    }

    @Test
    void theBookOpensOnItsTargetAndClosesBackToItsParent() {
        Minecraft mc = fresh();
        ChatScreen parent = new ChatScreen();
        // Opening by index 0 must not land on the Sol Ring entry; opening by its id with a parent
        // must.
        GuideBookScreen.openAt(0);
        assertFalse(shown().contains(SOL_RING));
        GuideBookScreen.openAt("sol_ring", parent);
        assertTrue(shown().contains(SOL_RING));
        // Escape (GLFW code 256) returns to the parent passed to openAt.
        key(256);
        assertSame(parent, mc.gui.screen());
    }

    @Test
    void searchShowsItsHitsAndEnterFollowsTheTopOneWhichBackUndoes() {
        fresh();
        GuideBookScreen.open();
        type("jitte");
        // The results view starts with the results key holding the query, then the top hit's
        // title.
        assertTrue(shown().startsWith("renbefen.guide.results[jitte]Umezawa's Jitte"), shown());
        // Enter (257) follows the top hit; Backspace (259) then returns to the same results rather
        // than deleting a character, since the query is still "jitte". Typing "zz" afterwards
        // extends it to "jittezz", which finds nothing.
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
        ServerPlayer p = HOST.play();
        // Slot 0 holds an item with a guide entry; slot 1 holds paper, which has none.
        p.getInventory().setItem(0, new ItemStack(ModItems.SOL_RING.get()));
        p.getInventory().setItem(1, new ItemStack(Items.PAPER));
        // "e" opens the player inventory screen, which the lookups below start from.
        HOST.key("e");
        Screen inventory = mc.gui.screen();
        lookup(0);
        assertTrue(shown().contains(SOL_RING));
        // Escape from the book returns to the inventory it was opened over.
        HOST.key("escape");
        assertSame(inventory, mc.gui.screen());

        lookup(1);
        // Paper has no entry, so the lookup leaves the inventory open.
        assertSame(inventory, mc.gui.screen());
        Searching searching = new Searching(p.inventoryMenu);
        mc.gui.setScreen(searching);
        // With the search box focused, L counts as typing, so the book must not open.
        searching.setFocused(searching.search);
        lookup(0);
        assertSame(searching, mc.gui.screen());
        // Resets the client so the replaced screen and player do not carry into other tests.
        fresh();
    }

    @Test
    void aNamedMageOpensItsBossPageAndAnyOtherItsTypesEntry() {
        // Gives the book one boss named Gix before it is loaded. entityEntry picks the boss page
        // by the mage's custom name.
        GuideBookScreen.almanac("{\"bosses\":[{\"id\":\"gix\",\"name\":\"Gix\",\"plane\":\"new_phyrexia\"}]}");
        var book = GuideBookScreen.load();
        var mage = new WanderingMage(ModEntities.WANDERING_MAGE.get(), HOST.server.overworld());
        // An unnamed mage gets the generic "mages" entry; once named Gix, it gets "boss:gix".
        assertEquals("mages", ClientGuide.entityEntry(book, mage).orElseThrow().id());
        mage.setCustomName(Component.literal("Gix"));
        assertEquals("boss:gix", ClientGuide.entityEntry(book, mage).orElseThrow().id());
    }

    @Test
    void theAlmanacAddsPagesToTheOpenBookAndAReplayPageAsksForTheReplay() {
        fresh();
        GuideBookScreen.open();
        // The first almanac adds a replay page. The second is malformed and must be ignored
        // without losing that page, which the search below still finds.
        HOST.deliver(new GuidePayloads.Almanac("{\"replays\":[{\"id\":\"r7\",\"title\":\"Me vs Mage\",\"result\":\"Won\",\"turns\":3}]}"));
        HOST.deliver(new GuidePayloads.Almanac("{torn"));
        type("Me vs Mage");
        // Marks the sent-packet log so only what Enter sends is compared; on a replay page, Enter
        // sends a Request carrying the replay id.
        int mark = mark();
        key(257);
        assertEquals(List.of(new ReplayPayloads.Request("r7")), sentSince(mark));
    }

    @Test
    void cardArtKeptOnDiskBecomesATextureWithoutFetching() throws Exception {
        Minecraft mc = fresh();
        // The key "art:gde/17" maps to gde_17.jpg under renbefen/guide_art. The file is written
        // with PNG bytes despite its name, and the loader still accepts it.
        Path kept = mc.gameDirectory.toPath().resolve("renbefen/guide_art/gde_17.jpg");
        Files.createDirectories(kept.getParent());
        ImageIO.write(new BufferedImage(12, 9, BufferedImage.TYPE_INT_RGB), "png", kept.toFile());
        // The first get starts the load off-thread and returns null; the loop polls every 10 ms
        // for up to five seconds.
        assertNull(GuideArt.get("art:gde/17"));
        for (long end = System.currentTimeMillis() + 5000; GuideArt.get("art:gde/17") == null; Thread.sleep(10))
            assertTrue(System.currentTimeMillis() < end, "timed out");
        GuideArt.Art art = GuideArt.get("art:gde/17");
        assertEquals(List.of(12, 9), List.of(art.width(), art.height()));
        // The loaded art keeps the image's 12 by 9 size and is registered as a texture under its
        // id.
        assertNotNull(mc.getTextureManager().getTexture(art.id()));
    }
}
