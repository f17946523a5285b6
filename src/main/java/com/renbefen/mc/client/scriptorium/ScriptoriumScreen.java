/*
 * Client screen that mirrors a bench's server-side state, received as JSON, and sends each click
 * back to the server as an action packet. The registered payload handler calls show, which parses
 * the JSON and either refreshes an open screen for the same bench position or opens a new one;
 * read then rebuilds the dust, paper, card, print, forge and influence data. extractRenderState
 * draws a header of dust and paper counts, then a scrolling list for the current page.
 * mouseClicked maps the row under the cursor to an action; rare or mythic shreds and every forge
 * need a second click on the same row. Search typing is debounced in tick before a search action
 * is sent.
 */
package com.renbefen.mc.client.scriptorium;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;
import com.renbefen.mc.crafting.ScriptoriumValues;
import com.renbefen.mc.net.ScriptoriumPayloads;
import com.renbefen.mc.registry.ModItems;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;

import org.jspecify.annotations.Nullable;

/**
 * Client screen for the scriptorium: shredding carried cards into mana dust, transmuting dust,
 * reprinting cards from the collection and forging. Its state arrives from the server as JSON;
 * clicks are sent back to the server as actions.
 */
public final class ScriptoriumScreen extends Screen {

    /**
     * Panel width and height. ROW is the row height on most pages; LINE is the shorter row height
     * used on the reprint page.
     */
    private static final int W = 324, H = 214, ROW = 18, LINE = 13;
    private static final int PANEL = 0xF0201A14;
    private static final int EDGE = 0xFF8A6A3A;
    private static final int TEXT = 0xFFEFE6D0;
    private static final int FAINT = 0xFF9C8C70;
    private static final int HOVER = 0x40FFE6A0;
    private static final int OFF = 0xFF6A6050;
    private static final int ARMED = 0xFFE06048;
    /**
     * The order here sets the order of the header counts and of the transmute rows. On the
     * transmute page, row index i is used directly as an index into this array.
     */
    private static final String[] COLOURS = {"W", "U", "B", "R", "G", "C"};
    private static final Map<String, Integer> INK = Map.of(
            "W", 0xFFF4EBC8, "U", 0xFF6AAEF0, "B", 0xFFB49AC8,
            "R", 0xFFEE6A4C, "G", 0xFF6CC060, "C", 0xFFC4C4C4);
    /**
     * Dust a colour must reach before its transmute row is drawn as available; also passed as an
     * argument to the transmute texts.
     */
    private static final int TRANSMUTE = 8;

    private enum Page { SHRED, TRANSMUTE, REPRINT, FORGE }

    /**
     * Static, so a newly opened screen starts on whichever page was shown last during this client
     * session.
     */
    private static Page lastPage = Page.SHRED;

    /**
     * slot is an index into the player's non-equipment inventory. usd is -1 when the JSON has no
     * price. copy is true whenever a "copy" key exists, whatever its value.
     */
    private record Card(int slot, String name, int count, String rarity, Map<String, Integer> dust,
                        double usd, boolean copy) {}

    private record Print(String name, Map<String, Integer> cost, double usd) {}

    /**
     * makes is an empty component when it is absent or cannot be parsed; note stays null when
     * absent.
     */
    private record Forge(int slot, String name, int count, Component makes, @Nullable Component note,
                         boolean ok) {}

    private final BlockPos at;
    private Page page = lastPage;
    private Map<String, Integer> dust = Map.of();
    private int paper;
    private int collectionSize;
    private int found;
    private boolean creative;
    private List<Card> cards = List.of();
    private List<Print> prints = List.of();
    private List<Forge> forges = List.of();
    private Map<String, List<String>> influences = Map.of();
    /**
     * Only replaced when a read carries a message, so an earlier message stays on screen through
     * later refreshes that lack one.
     */
    private @Nullable Component message;
    private boolean messageOk;
    /**
     * Index of the first visible row in the current page's list.
     */
    private int scroll;
    private int x0, y0;
    /**
     * Row index waiting for a confirming click, or -1. It is reset on every read, page turn and
     * scroll, so a confirmation never carries over to a row that now holds another entry.
     */
    private int armed = -1;
    /**
     * Ticks left before a pending search is sent; idle once it reaches 0 or below.
     */
    private int searchDelay = -1;
    private String query = "";
    /**
     * Last query sent to the server, so a countdown that ends on unchanged text sends nothing.
     */
    private String sentQuery = "";
    private EditBox search;
    private final Map<Page, Button> tabs = new LinkedHashMap<>();

    private ScriptoriumScreen(BlockPos at) {
        super(Component.translatable("block.renbefen.scriptorium"));
        this.at = at;
    }

    public static void init(IEventBus modBus) {
        // enqueueWork runs show on the client thread, which the screen changes in show need.
        modBus.addListener((RegisterClientPayloadHandlersEvent e) -> e.register(ScriptoriumPayloads.State.TYPE,
                (state, ctx) -> ctx.enqueueWork(() -> show(state.json()))));
    }

    /** Open for a fresh read, or refresh under a screen already pointed at this bench. */
    static void show(String json) {
        JsonObject o;
        // Only the parse step is guarded: text that is not a JSON object is dropped silently.
        try {
            o = JsonParser.parseString(json).getAsJsonObject();
        } catch (RuntimeException e) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        BlockPos pos = new BlockPos(o.get("x").getAsInt(), o.get("y").getAsInt(), o.get("z").getAsInt());
        // When a screen for the same position is already open, it is refreshed in place, so the
        // page, scroll and search text are kept.
        if (mc.gui.screen() instanceof ScriptoriumScreen open && open.at.equals(pos)) {
            open.read(o);
            return;
        }
        ScriptoriumScreen screen = new ScriptoriumScreen(pos);
        screen.read(o);
        mc.gui.setScreen(screen);
    }

    private void read(JsonObject o) {
        Map<String, Integer> d = new LinkedHashMap<>();
        // Every colour gets an entry, with 0 when it is missing, so later lookups always find all
        // six.
        for (String c : COLOURS) d.put(c, o.getAsJsonObject("dust").has(c)
                ? o.getAsJsonObject("dust").get(c).getAsInt() : 0);
        dust = d;
        paper = o.get("paper").getAsInt();
        // A missing "creative" key means false.
        creative = o.has("creative") && o.get("creative").getAsBoolean();
        List<Card> cs = new ArrayList<>();
        for (JsonElement el : o.getAsJsonArray("cards")) {
            JsonObject c = el.getAsJsonObject();
            // A missing "usd" becomes -1, which the draw methods treat as "no price shown".
            cs.add(new Card(c.get("slot").getAsInt(), c.get("name").getAsString(),
                    c.get("count").getAsInt(), c.get("rarity").getAsString(), counts(c.getAsJsonObject("dust")),
                    c.has("usd") ? c.get("usd").getAsDouble() : -1, c.has("copy")));
        }
        cards = cs;
        JsonObject col = o.getAsJsonObject("collection");
        collectionSize = col.get("size").getAsInt();
        found = col.get("found").getAsInt();
        List<Print> ps = new ArrayList<>();
        for (JsonElement el : col.getAsJsonArray("cards")) {
            JsonObject c = el.getAsJsonObject();
            ps.add(new Print(c.get("name").getAsString(), counts(c.getAsJsonObject("cost")),
                    c.has("usd") ? c.get("usd").getAsDouble() : -1));
        }
        prints = ps;
        List<Forge> fs = new ArrayList<>();
        if (o.has("forge")) {
            for (JsonElement el : o.getAsJsonArray("forge")) {
                JsonObject f = el.getAsJsonObject();
                // A makes value that is absent or fails to parse falls back to Component.empty(),
                // so drawForge can always call getString on it.
                Component makes = f.has("makes") ? component(f.get("makes")) : null;
                fs.add(new Forge(f.get("slot").getAsInt(), f.get("name").getAsString(),
                        f.get("count").getAsInt(), makes == null ? Component.empty() : makes,
                        f.has("note") ? component(f.get("note")) : null, f.get("ok").getAsBoolean()));
            }
        }
        forges = fs;
        // Each colour key maps to labels built as "label ×x"; for example {"label":"A","x":"3"}
        // becomes "A ×3".
        Map<String, List<String>> inf = new LinkedHashMap<>();
        if (o.has("influences")) {
            o.getAsJsonObject("influences").entrySet().forEach(e -> {
                List<String> labels = new ArrayList<>();
                e.getValue().getAsJsonArray().forEach(i -> labels.add(
                        i.getAsJsonObject().get("label").getAsString() + " ×"
                                + i.getAsJsonObject().get("x").getAsString()));
                inf.put(e.getKey(), labels);
            });
        }
        influences = inf;
        // Decoding needs the level's registry access; with no level loaded, the previous message
        // is kept.
        if (o.has("message") && Minecraft.getInstance().level != null) {
            message = ComponentSerialization.CODEC.parse(
                    Minecraft.getInstance().level.registryAccess().createSerializationContext(JsonOps.INSTANCE),
                    o.get("message")).result().orElse(null);
            messageOk = o.has("ok") && o.get("ok").getAsBoolean();
        }
        // Row indices may point at different entries after a refresh, so any pending confirmation
        // is dropped.
        armed = -1;
        // Keeps scroll within the new row count. For example, 5 rows with 7 visible gives a
        // maximum of 0, so scroll returns to the top.
        scroll = Math.clamp(scroll, 0, Math.max(0, rows() - visible()));
    }

    private static @Nullable Component component(JsonElement json) {
        // Returns null when no level is loaded or the codec rejects the JSON.
        if (Minecraft.getInstance().level == null) return null;
        return ComponentSerialization.CODEC.parse(
                Minecraft.getInstance().level.registryAccess().createSerializationContext(JsonOps.INSTANCE),
                json).result().orElse(null);
    }

    /**
     * A null object gives an empty map. The insertion-ordered map keeps the server's key order,
     * which drawDustCounts uses to lay out colours.
     */
    private static Map<String, Integer> counts(@Nullable JsonObject o) {
        Map<String, Integer> out = new LinkedHashMap<>();
        if (o != null) o.entrySet().forEach(e -> out.put(e.getKey(), e.getValue().getAsInt()));
        return out;
    }

    @Override
    protected void init() {
        // Centres the panel horizontally. Vertically it centres the panel plus 24 px for the Done
        // button, and never places it closer than 4 px to the top.
        this.x0 = (width - W) / 2;
        this.y0 = Math.max(4, (height - H - 24) / 2);
        // init runs again whenever the screen is resized, so the old tab buttons are discarded
        // before new ones are built.
        tabs.clear();
        // Four tabs, each 74 px wide and placed 78 px apart, in Page order.
        int tx = x0 + 8;
        for (Page p : Page.values()) {
            Button b = Button.builder(Component.translatable("renbefen.scriptorium.page."
                    + p.name().toLowerCase(Locale.ROOT)), btn -> turnTo(p))
                    .bounds(tx, y0 + 26, 74, 18).build();
            tabs.put(p, addRenderableWidget(b));
            tx += 78;
        }
        search = new EditBox(font, x0 + 8, y0 + 50, W - 16, 14,
                Component.translatable("renbefen.reprint.search"));
        search.setHint(Component.translatable("renbefen.reprint.search").withStyle(ChatFormatting.GRAY));
        // Restores the typed text after a resize rebuilds the box.
        search.setValue(query);
        // Each edit stores the text and restarts a 6-tick countdown, which tick then handles.
        search.setResponder(q -> { query = q; searchDelay = 6; });
        addRenderableWidget(search);
        addRenderableWidget(Button.builder(Component.translatable("gui.done"), b -> onClose())
                .bounds(width / 2 - 50, y0 + H + 4, 100, 20).build());
        // Re-applies tab states, search visibility and focus for the current page on the new
        // widgets.
        turnTo(page);
    }

    private void turnTo(Page p) {
        this.page = p;
        lastPage = p;
        this.scroll = 0;
        this.armed = -1;
        // The current page's tab is disabled, and all the others are enabled.
        tabs.forEach((k, b) -> b.active = k != p);
        search.visible = p == Page.REPRINT;
        if (p == Page.REPRINT) setFocused(search);
    }

    private void send(String action, String arg) {
        // Every action carries the current search text and the bench position along with its name
        // and argument.
        ClientPacketDistributor.sendToServer(new ScriptoriumPayloads.Act(action, arg, query, at));
    }

    @Override
    public void tick() {
        // The countdown only runs while positive. For example, two quick keystrokes each reset it
        // to 6, and one search is sent 6 ticks after the last one, and only if the text differs
        // from the last sent.
        if (searchDelay > 0 && --searchDelay == 0 && !query.equals(sentQuery)) {
            sentQuery = query;
            scroll = 0;
            send("search", "");
        }
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    private int listTop() {
        // On the reprint page the list starts 18 px lower, below the search box at y0+50 that is
        // 14 px tall.
        return y0 + (page == Page.REPRINT ? 68 : 50);
    }

    private int rowHeight() {
        return page == Page.REPRINT ? LINE : ROW;
    }

    private int visible() {
        // Height from the list top to 30 px above the panel bottom, divided by the row height. For
        // example, 214−30−50 = 134, and 134/18 = 7 rows; on reprint, 116/13 = 8 rows.
        return (y0 + H - 30 - listTop()) / rowHeight();
    }

    private int rows() {
        return switch (page) {
            case SHRED -> cards.size();
            case TRANSMUTE -> COLOURS.length;
            case REPRINT -> prints.size();
            case FORGE -> forges.size();
        };
    }

    /** The row under the cursor, or -1. */
    private int rowAt(double mx, double my) {
        // Rejects points outside the list's horizontal span (inset 6 px) and points above the
        // list. Points below are caught by the visible and row-count checks.
        if (mx < x0 + 6 || mx > x0 + W - 6 || my < listTop()) return -1;
        int r = (int) ((my - listTop()) / rowHeight());
        if (r >= visible()) return -1;
        int i = scroll + r;
        return i < rows() ? i : -1;
    }

    private boolean affordable(Map<String, Integer> cost) {
        // Creative skips every check. Otherwise it needs at least one paper plus enough dust of
        // each costed colour; a colour missing from dust counts as 0.
        if (creative) return true;
        if (paper < 1) return false;
        for (Map.Entry<String, Integer> e : cost.entrySet())
            if (dust.getOrDefault(e.getKey(), 0) < e.getValue()) return false;
        return true;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        // A 1 px edge colour border drawn behind the panel fill.
        g.fill(x0 - 1, y0 - 1, x0 + W + 1, y0 + H + 1, EDGE);
        g.fill(x0, y0, x0 + W, y0 + H, PANEL);
        g.text(font, title, x0 + 8, y0 + 8, TEXT, false);
        // Header counts are spaced 33 px apart from x0+92, with paper placed after the six
        // colours.
        int dx = x0 + 92;
        for (String c : COLOURS) {
            g.fakeItem(new ItemStack(ModItems.MANA_DUST.get(c).get()), dx, y0 + 4);
            g.text(font, Integer.toString(dust.getOrDefault(c, 0)), dx + 17, y0 + 8, INK.get(c), false);
            dx += 33;
        }
        g.fakeItem(new ItemStack(Items.PAPER), dx, y0 + 4);
        g.text(font, Integer.toString(paper), dx + 17, y0 + 8, TEXT, false);
        int hover = rowAt(mouseX, mouseY);
        int top = listTop();
        int rh = rowHeight();
        // Stops at whichever comes first, the last visible slot or the last row.
        for (int r = 0; r < visible() && scroll + r < rows(); r++) {
            int i = scroll + r;
            int y = top + r * rh;
            if (i == hover) g.fill(x0 + 4, y, x0 + W - 4, y + rh, HOVER);
            switch (page) {
                case SHRED -> drawCard(g, cards.get(i), y, i == armed);
                case TRANSMUTE -> drawDust(g, COLOURS[i], y);
                case REPRINT -> drawPrint(g, prints.get(i), y);
                case FORGE -> drawForge(g, forges.get(i), y, i == armed);
            }
        }
        // The transmute page always has six rows. So the final branch only applies to reprint,
        // where it tells an empty collection apart from a search that found nothing.
        if (rows() == 0) {
            g.text(font, Component.translatable(page == Page.SHRED ? "renbefen.scriptorium.no_cards_carried"
                    : page == Page.FORGE ? "renbefen.scriptorium.nothing_to_forge"
                    : collectionSize == 0 ? "renbefen.reprint.empty" : "renbefen.scriptorium.none_found"),
                    x0 + 10, top + 4, FAINT, false);
        }
        Component note = switch (page) {
            case SHRED -> Component.translatable("renbefen.scriptorium.shred_note");
            case TRANSMUTE -> Component.translatable("renbefen.scriptorium.transmute_note", TRANSMUTE);
            // Shows how many matches are listed (never more than found), the total matches, and
            // the collection size.
            case REPRINT -> Component.translatable("renbefen.scriptorium.reprint_note",
                    Math.min(found, prints.size()), found, collectionSize);
            case FORGE -> Component.translatable("renbefen.scriptorium.forge_note");
        };
        g.text(font, font.plainSubstrByWidth(note.getString(), W - 16), x0 + 8, y0 + H - 26, FAINT, false);
        if (message != null) {
            // The message is green when the server marked it ok, and red otherwise.
            g.text(font, font.substrByWidth(message, W - 16).getString(),
                    x0 + 8, y0 + H - 13, messageOk ? 0xFFB8E0A0 : 0xFFE89880, false);
        }
        // Called last, so the tabs, search box and Done button draw over the panel.
        super.extractRenderState(g, mouseX, mouseY, delta);
    }

    private void drawCard(GuiGraphicsExtractor g, Card c, int y, boolean armed) {
        // The icon comes from the player's own inventory at the card's slot, and only when that
        // slot exists and is not empty.
        if (Minecraft.getInstance().player != null) {
            var carried = Minecraft.getInstance().player.getInventory().getNonEquipmentItems();
            if (c.slot() >= 0 && c.slot() < carried.size() && !carried.get(c.slot()).isEmpty())
                g.fakeItem(carried.get(c.slot()), x0 + 8, y + 1);
        }
        // Duel copies and cards that yield no dust are greyed out; mouseClicked ignores clicks on
        // them.
        boolean dead = c.copy() || c.dust().isEmpty();
        String name = c.name() + (c.count() > 1 ? " ×" + c.count() : "");
        // right is a cursor that moves left as each right-aligned piece is drawn; the name gets
        // whatever width remains after x0+28.
        int right = x0 + W - 10;
        if (armed) {
            String sure = Component.translatable("renbefen.scriptorium.click_again").getString();
            g.text(font, sure, right - font.width(sure), y + 5, ARMED, false);
            right -= font.width(sure) + 6;
        } else if (dead) {
            String why = Component.translatable(c.copy() ? "renbefen.scriptorium.duel_copy"
                    : "renbefen.scriptorium.no_dust").getString();
            g.text(font, why, right - font.width(why), y + 5, OFF, false);
            right -= font.width(why) + 6;
        } else {
            right = drawDustCounts(g, c.dust(), right, y + 5);
        }
        if (c.usd() >= 0) {
            String usd = usd(c.usd());
            g.text(font, usd, right - font.width(usd), y + 5, FAINT, false);
            right -= font.width(usd) + 6;
        }
        g.text(font, font.plainSubstrByWidth(name, right - (x0 + 28) - 4), x0 + 28, y + 5,
                dead ? OFF : rarityInk(c.rarity()), false);
    }

    private int drawDustCounts(GuiGraphicsExtractor g, Map<String, Integer> amounts, int right, int y) {
        // Drawn right to left, so the first colour ends up leftmost.
        List<String> order = new ArrayList<>(amounts.keySet());
        // For example, {W:2, U:1} draws "1 U" at the right edge and then "2 W" to its left.
        for (int k = order.size() - 1; k >= 0; k--) {
            String c = order.get(k);
            String s = amounts.get(c) + " " + c;
            g.text(font, s, right - font.width(s), y, INK.getOrDefault(c, TEXT), false);
            right -= font.width(s) + 5;
        }
        // Returns the new right edge, with 2 px of extra gap before the next piece.
        return right - 2;
    }

    private void drawDust(GuiGraphicsExtractor g, String c, int y) {
        g.fakeItem(new ItemStack(ModItems.MANA_DUST.get(c).get()), x0 + 8, y + 1);
        int have = dust.getOrDefault(c, 0);
        String name = Component.translatable("item.renbefen."
                + ScriptoriumValues.DUST.get(c) + "_mana_dust").getString() + ": " + have;
        g.text(font, name, x0 + 28, y + 1, INK.get(c), false);
        // Unlike affordable, this ignores creative mode. It only greys the label; clicks are sent
        // either way.
        boolean can = have >= TRANSMUTE && paper > 0;
        String act = Component.translatable("renbefen.scriptorium.transmute_row", TRANSMUTE).getString();
        g.text(font, act, x0 + W - 10 - font.width(act), y + 5, can ? TEXT : OFF, false);
        List<String> skew = influences.getOrDefault(c, List.of());
        String line = skew.isEmpty() ? Component.translatable("renbefen.scriptorium.no_influence").getString()
                : String.join(", ", skew);
        // The influence line is cut to the width left of the transmute label.
        g.text(font, font.plainSubstrByWidth(line, W - 48 - font.width(act)), x0 + 28, y + 10,
                skew.isEmpty() ? OFF : FAINT, false);
    }

    private void drawPrint(GuiGraphicsExtractor g, Print p, int y) {
        boolean can = affordable(p.cost());
        int right = x0 + W - 10;
        // Free prints are still greyed when affordable fails, because a lack of paper blocks them
        // too.
        if (p.cost().isEmpty()) {
            String free = Component.translatable("renbefen.reprint.free").getString();
            g.text(font, free, right - font.width(free), y + 2, can ? FAINT : OFF, false);
            right -= font.width(free) + 6;
        } else if (can) {
            right = drawDustCounts(g, p.cost(), right, y + 2);
        } else {
            List<String> parts = new ArrayList<>();
            p.cost().forEach((c, n) -> parts.add(n + " " + c));
            String s = String.join(" ", parts);
            g.text(font, s, right - font.width(s), y + 2, OFF, false);
            right -= font.width(s) + 7;
        }
        if (p.usd() >= 0) {
            String usd = usd(p.usd());
            g.text(font, usd, right - font.width(usd), y + 2, FAINT, false);
            right -= font.width(usd) + 6;
        }
        g.text(font, font.plainSubstrByWidth(p.name(), right - (x0 + 10) - 4), x0 + 10, y + 2,
                can ? TEXT : OFF, false);
    }

    private void drawForge(GuiGraphicsExtractor g, Forge f, int y, boolean armed) {
        if (Minecraft.getInstance().player != null) {
            var carried = Minecraft.getInstance().player.getInventory().getNonEquipmentItems();
            if (f.slot() >= 0 && f.slot() < carried.size() && !carried.get(f.slot()).isEmpty())
                g.fakeItem(carried.get(f.slot()), x0 + 8, y + 1);
        }
        int right = x0 + W - 10;
        if (armed) {
            String sure = Component.translatable("renbefen.scriptorium.click_again_forge").getString();
            g.text(font, sure, right - font.width(sure), y + 5, ARMED, false);
            right -= font.width(sure) + 6;
        }
        String name = f.name() + (f.count() > 1 ? " ×" + f.count() : "");
        g.text(font, font.plainSubstrByWidth(name, right - (x0 + 28) - 4), x0 + 28, y + 1,
                f.ok() ? TEXT : OFF, false);
        // The second line shows the result, followed by the optional note after a dot.
        String line = "→ " + f.makes().getString()
                + (f.note() == null ? "" : " · " + f.note().getString());
        g.text(font, font.plainSubstrByWidth(line, right - (x0 + 28) - 4), x0 + 28, y + 10,
                f.ok() ? FAINT : ARMED, false);
    }

    private static String usd(double v) {
        // For example, 123.4 becomes "$123" and 4.5 becomes "$4.50".
        return v >= 100 ? String.format(Locale.ROOT, "$%.0f", v) : String.format(Locale.ROOT, "$%.2f", v);
    }

    private static int rarityInk(String rarity) {
        // Any other rarity, such as common, uses the plain text colour.
        return switch (rarity) {
            case "uncommon" -> 0xFFC0D0E0;
            case "rare" -> 0xFFE8C860;
            case "mythic" -> 0xFFF08A3C;
            default -> TEXT;
        };
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent e, boolean doubleClick) {
        // Widgets get the click first, so tab and button presses never reach the list.
        if (super.mouseClicked(e, doubleClick)) return true;
        // Only the left button selects rows.
        int i = e.button() == 0 ? rowAt(e.x(), e.y()) : -1;
        if (i < 0) return false;
        switch (page) {
            case SHRED -> {
                Card c = cards.get(i);
                // Returns true so the click is consumed without arming or sending anything.
                if (c.copy() || c.dust().isEmpty()) return true;
                // Rare and mythic cards need a second click on the same row; the first click only
                // arms it, and drawCard then shows the confirmation text.
                if ((c.rarity().equals("rare") || c.rarity().equals("mythic")) && armed != i) {
                    armed = i;
                    return true;
                }
                armed = -1;
                send("shred", Integer.toString(c.slot()));
            }
            // No client-side check here; the server decides whether the transmute succeeds.
            case TRANSMUTE -> send("transmute", COLOURS[i]);
            // The reprint is identified by the print's name, not its row index.
            case REPRINT -> send("reprint", prints.get(i).name());
            case FORGE -> {
                Forge f = forges.get(i);
                // Rows the server marked not ok consume the click without arming.
                if (!f.ok()) return true;
                if (armed != i) {
                    // Forging needs a second click on the same row to confirm.
                    armed = i;
                    return true;
                }
                armed = -1;
                send("forge", Integer.toString(f.slot()));
            }
        }
        return true;
    }

    @Override
    public boolean mouseScrolled(double x, double y, double scrollX, double scrollY) {
        if (scrollY != 0) {
            // Each wheel event moves three rows, whatever its magnitude. For example, scrolling
            // down from 2 with 10 rows and 7 visible clamps to 3.
            scroll = Math.clamp(scroll - (int) Math.signum(scrollY) * 3, 0, Math.max(0, rows() - visible()));
            armed = -1;
            return true;
        }
        return super.mouseScrolled(x, y, scrollX, scrollY);
    }
}
