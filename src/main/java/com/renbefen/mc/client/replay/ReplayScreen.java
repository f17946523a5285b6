/*
 * Draws a recorded game as a tilted tabletop and lets the user play, pause, step and scrub through
 * its events. The constructor copies the event list and the viewer's seat out of the JSON. seek
 * keeps model in line with step, the count of events applied, either by applying the next events
 * or by rebuilding. tick advances by whole events at the chosen pace. Each frame, layout places
 * battlefield cards in flat board coordinates, the pose stack turns that board 45 degrees and
 * halves its height, and project and at map the same coordinates to and from the screen for labels
 * and mouse hits.
 */
package com.renbefen.mc.client.replay;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.platform.InputConstants;
import com.renbefen.mc.client.guide.GuideArt;
import com.renbefen.mc.core.replay.ReplayModel;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.jspecify.annotations.Nullable;

/**
 * Replays a game as an isometric tabletop.
 *
 * <p>Seeking forward applies events to the model; seeking backward rebuilds the model
 * from the start.</p>
 */
public final class ReplayScreen extends Screen {

    /**
     * Table width and depth in board units; the felt spans -TW/2..TW/2 by -TD/2..TD/2 around the
     * centre.
     */
    static final int TW = 260;
    static final int TD = 184;
    /**
     * Untapped card size in board units; a tapped card swaps the two.
     */
    static final int CARD_W = 34;
    static final int CARD_H = 24;

    static final int FELT = 0xFF1E3A30;
    static final int FELT_EDGE = 0xFF0E1E18;
    static final int LINE = 0xFFC8A040;
    static final int MINE = 0xFFE8C860;
    static final int THEIRS = 0xFFB04040;
    static final int ATTACK = 0xFFFF4030;
    static final int BLOCK = 0xFF40A0FF;
    static final int BACKGROUND = 0xF0101418;

    /**
     * Events per second at 20 client ticks a second, since tick adds SPEEDS[speed]/20 each tick.
     */
    static final float[] SPEEDS = {2f, 4f, 8f, 16f};

    private final JsonObject header;
    private final List<JsonObject> events = new ArrayList<>();
    private final int mySeat;
    private final @Nullable Screen parent;
    private ReplayModel model = new ReplayModel();
    /**
     * Number of events applied to model, kept within 0..events.size() because seek clamps before
     * it is the only writer.
     */
    private int step;
    private boolean playing = true;
    /**
     * Index into SPEEDS, starting at 4 events per second.
     */
    private int speed = 1;
    /**
     * Fractional events owed by tick, so slow speeds stay exact instead of rounding every tick.
     */
    private float carry;
    private Button play;
    private Button pace;

    // Projection set each frame, reused for stats and mouse hits.
    private float cx;
    private float cy;
    private float k;

    public ReplayScreen(JsonObject file, @Nullable Screen parent) {
        super(Component.literal(file.getAsJsonObject("header").get("title").getAsString()));
        this.header = file.getAsJsonObject("header");
        for (JsonElement e : file.getAsJsonArray("events")) {
            events.add(e.getAsJsonObject());
        }
        // A header without seat views the game from seat 0.
        this.mySeat = header.has("seat") ? header.get("seat").getAsInt() : 0;
        this.parent = parent;
    }

    @Override
    protected void init() {
        int y = this.height - 24;
        int x = this.width / 2 - 130;
        addRenderableWidget(Button.builder(Component.literal("⏮"), b -> seek(0))
                .bounds(x, y, 30, 20).build());
        // Stepping pauses first, so tick does not move on from the chosen event straight away.
        addRenderableWidget(Button.builder(Component.literal("◀"), b -> { playing = false; play.setMessage(Component.literal("▶")); seek(step - 1); })
                .bounds(x + 34, y, 30, 20).build());
        // init runs again when the window is resized, so the label is taken from playing rather
        // than assumed.
        play = addRenderableWidget(Button.builder(Component.literal(playing ? "⏸" : "▶"), b -> toggle())
                .bounds(x + 68, y, 40, 20).build());
        addRenderableWidget(Button.builder(Component.literal("▶"), b -> { playing = false; play.setMessage(Component.literal("▶")); seek(step + 1); })
                .bounds(x + 112, y, 30, 20).build());
        addRenderableWidget(Button.builder(Component.literal("⏭"), b -> seek(events.size()))
                .bounds(x + 146, y, 30, 20).build());
        pace = addRenderableWidget(Button.builder(Component.literal(paceLabel()), b -> {
            // Cycles the index 0, 1, 2, 3, 0 through SPEEDS and relabels the button.
            speed = (speed + 1) % SPEEDS.length;
            pace.setMessage(Component.literal(paceLabel()));
        }).bounds(x + 180, y, 36, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.done"), b -> onClose())
                .bounds(x + 220, y, 44, 20).build());
    }

    private String paceLabel() {
        // Shows the pace relative to 2 events per second: 2, 4, 8 and 16 read 1x, 2x, 4x and 8x.
        return ((int) SPEEDS[speed]) / 2 + "x";
    }

    /**
     * Stops playback and jumps to a fraction of the event list; 0.5 of 7 events rounds to step 4.
     * play is null if this runs before init has built the buttons.
     */
    void pauseAt(float share) {
        playing = false;
        if (play != null) {
            play.setMessage(Component.literal("▶"));
        }
        seek(Math.round(events.size() * share));
    }

    private void toggle() {
        // Pressing play at the end restarts from the first event instead of tick stopping again at
        // once.
        if (step >= events.size()) {
            seek(0);
        }
        playing = !playing;
        play.setMessage(Component.literal(playing ? "⏸" : "▶"));
    }

    private void seek(int to) {
        // Out-of-range targets from buttons, keys and the bar clamp to the ends, so step - 1 at 0
        // stays at 0.
        to = Math.clamp(to, 0, events.size());
        // The model only moves forward through apply, so going back rebuilds it with
        // ReplayModel.at up to the target; going forward from step 3 to 6 applies events 3, 4 and
        // 5.
        if (to < step) {
            model = ReplayModel.at(events, to);
        } else {
            for (int i = step; i < to; i++) {
                model.apply(events.get(i));
            }
        }
        step = to;
    }

    @Override
    public void tick() {
        if (!playing) {
            return;
        }
        // At index 1 this adds 4/20 = 0.2 per tick, one event every five ticks; at 16 events per
        // second it adds 0.8.
        carry += SPEEDS[speed] / 20f;
        // Several events can be applied in one tick; at the end the loop stops without spending
        // the remaining carry.
        while (carry >= 1f && step < events.size()) {
            carry -= 1f;
            seek(step + 1);
        }
        // Reaching the end while playing switches playback off and sets the button back to play.
        if (step >= events.size()) {
            playing = false;
            play.setMessage(Component.literal("▶"));
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        g.fill(0, 0, width, height, BACKGROUND);

        // Largest scale that fits both ways: the turned table is (TW+TD)/sqrt2 units wide and half
        // that tall on screen, kept within 90% of the width and within height - 110. With width
        // 480 and a tall window, k = 432 * 1.414 / 444, about 1.38.
        k = Math.min(width * 0.9f * (float) Math.sqrt(2) / (TW + TD),
                (height - 110) * 2f * (float) Math.sqrt(2) / (TW + TD));
        cx = width / 2f;
        // Centres the table in the band from 46 to height - 64, leaving room for the title lines
        // above and the controls below.
        cy = 36f + (height - 110) / 2f + 10f;
        List<Placed> placed = layout();

        // Points are rotated 45 degrees, then scaled by k across and k/2 down, then moved to (cx,
        // cy); project repeats this by hand for screen-aligned drawing.
        g.pose().pushMatrix();
        g.pose().translate(cx, cy);
        g.pose().scale(k, k * 0.5f);
        g.pose().rotate((float) Math.toRadians(45));
        g.fill(-TW / 2 - 3, -TD / 2 - 3, TW / 2 + 3, TD / 2 + 3, FELT_EDGE);
        g.fill(-TW / 2, -TD / 2, TW / 2, TD / 2, FELT);
        // The gold line at board y = 0 splits the viewer's side from the others.
        g.fill(-TW / 2, -1, TW / 2, 1, LINE);

        // Painter's algorithm in board space: far cards first.
        placed.sort(Comparator.comparingDouble(p -> p.x + p.y));
        for (Placed p : placed) {
            card(g, p);
        }
        g.pose().popMatrix();

        // Stats drawn screen-aligned, after the table, so they stay readable.
        for (Placed p : placed) {
            stats(g, p);
        }
        hud(g);

        // Hit testing uses the list already sorted by depth and the projection from this frame.
        Placed over = at(placed, mouseX, mouseY);
        if (over != null) {
            g.setTooltipForNextFrame(font, tooltip(over.card), mouseX, mouseY);
        }
        // super draws the buttons after the table and the text, so they stay on top.
        super.extractRenderState(g, mouseX, mouseY, delta);
    }

    private void card(GuiGraphicsExtractor g, Placed p) {
        // A tapped card takes the turned box, 24 wide and 34 deep, centred on the same point.
        int w = p.card.tapped ? CARD_H : CARD_W;
        int h = p.card.tapped ? CARD_W : CARD_H;
        int x0 = Math.round(p.x - w / 2f);
        int y0 = Math.round(p.y - h / 2f);
        // Edge colour precedence: attacking, then blocking, then the viewer's own seat or another
        // seat.
        int edge = model.attackers.contains(p.card.id) ? ATTACK
                : model.blocks.values().stream().anyMatch(l -> l.contains(p.card.id)) ? BLOCK
                : p.card.seat == mySeat ? MINE : THEIRS;
        g.fill(x0 - 1, y0 - 1, x0 + w + 1, y0 + h + 1, edge);
        // Cards without an art key, or whose art GuideArt.get returns null for, fall back to a
        // plain fill by type.
        GuideArt.Art art = p.card.art.isEmpty() ? null : GuideArt.get("art:" + p.card.art);
        if (art != null) {
            // Tapped art is drawn at untapped size around the card centre and turned 90 degrees,
            // so the image is not stretched into the swapped box.
            if (p.card.tapped) {
                g.pose().pushMatrix();
                g.pose().translate(p.x, p.y);
                g.pose().rotate((float) Math.toRadians(90));
                g.blit(RenderPipelines.GUI_TEXTURED, art.id(), -CARD_W / 2,
                        -CARD_H / 2, 0, 0, CARD_W, CARD_H, art.width(), art.height(),
                        art.width(), art.height());
                g.pose().popMatrix();
            } else {
                g.blit(RenderPipelines.GUI_TEXTURED, art.id(), x0, y0, 0, 0, w, h,
                        art.width(), art.height(), art.width(), art.height());
            }
        } else {
            // Land is tested before creature, so a land creature gets the land colour.
            int fill = p.card.land ? 0xFF5A4A2A
                    : p.card.creature ? 0xFF3A4A6A
                    : 0xFF4A3A5A;
            g.fill(x0, y0, x0 + w, y0 + h, fill);
        }
    }

    private void stats(GuiGraphicsExtractor g, Placed p) {
        // Integer.MIN_VALUE marks no power and a negative loyalty marks none; a card with neither
        // gets no label.
        String s = p.card.power != Integer.MIN_VALUE
                ? p.card.power + "/" + p.card.toughness
                : p.card.loyalty >= 0 ? "◆" + p.card.loyalty : "";
        if (s.isEmpty()) {
            return;
        }
        // Labels sit at the card centre projected to screen, so their text is not sheared by the
        // table transform.
        float[] at = project(p.x, p.y);
        int w = font.width(s);
        g.fill((int) at[0] - w / 2 - 2, (int) at[1] - 5, (int) at[0] + w / 2 + 2, (int) at[1] + 5, 0xC0000000);
        g.centeredText(font, s, (int) at[0], (int) at[1] - 4, 0xFFFFFFFF);
    }

    private void hud(GuiGraphicsExtractor g) {
        List<String> seats = new ArrayList<>();
        // Seat names are read from the header every frame; seat numbers in the model index this
        // list.
        header.getAsJsonArray("seats").forEach(s -> seats.add(s.getAsString()));
        g.centeredText(font, title, width / 2, 6, 0xFFE8D8A8);
        String turn = model.turn > 0
                ? "Turn " + model.turn
                        + (model.phase.isEmpty() ? "" : ", " + model.phase.toLowerCase().replace('_', ' '))
                        + (model.activeSeat < seats.size() ? " (" + seats.get(model.activeSeat) + ")" : "")
                : "Before the first turn";
        g.centeredText(font, turn, width / 2, 18, 0xFFB0B8C0);

        int line = 0;
        for (int seat = 0; seat < seats.size(); seat++) {
            boolean me = seat == mySeat;
            // A seat with no life entry yet shows a question mark.
            Integer life = model.life.get(seat);
            String text = seats.get(seat) + ": " + (life == null ? "?" : life) + " life";
            // The viewer's seat goes low on the left, above the controls; other seats stack down
            // from the top, 12 pixels apart plus 12 more after a commander line, in seat order.
            int y = me ? height - 66 : 8 + 12 * line++;
            g.text(font, text, 8, y, me ? MINE : THEIRS, true);
            List<String> cmd = model.commanders.get(seat);
            if (cmd != null && !cmd.isEmpty()) {
                g.text(font, "Commander: " + String.join(", ", cmd), 8, y + 10, 0xFF909098, false);
                if (!me) {
                    line++;
                }
            }
        }

        // Log lines stack upward so the last one sits at height - 54; each is clipped to width -
        // 220 and right-aligned at width - 8.
        int ly = height - 44 - 10 * model.log.size();
        for (String l : model.log) {
            g.text(font, font.plainSubstrByWidth(l, width - 220), width - 8 - Math.min(font.width(l),
                    width - 220), ly, 0xFF9098A0, false);
            ly += 10;
        }
        if (!model.lastPlayed.isEmpty()) {
            g.text(font, "▸ " + model.lastPlayed, width - 8 - font.width("▸ " + model.lastPlayed), 8, 0xFFD0C0F0, true);
        }
        if (model.winner != null) {
            // A negative winner means a draw; a winner number with no seat name reads as They won.
            String r = model.winner < 0 ? "A draw"
                    : model.winner == mySeat ? "You won"
                    : (model.winner < seats.size() ? seats.get(model.winner) : "They") + " won";
            g.centeredText(font, r, width / 2, 32, 0xFFFFE070);
        }

        int bx0 = 8;
        int bx1 = width - 8;
        int by = height - 30;
        g.fill(bx0, by, bx1, by + 3, 0xFF3037DC);
        if (!events.isEmpty()) {
            // Bar fill is the share of events applied: 25 of 100 events fills a quarter.
            g.fill(bx0, by, bx0 + (int) ((bx1 - bx0) * (step / (float) events.size())), by + 3, MINE);
        }
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent e, boolean doubleClick) {
        // Buttons get the click first, so the bar only sees clicks they did not take.
        if (super.mouseClicked(e, doubleClick)) {
            return true;
        }
        int by = height - 30;
        // The hit band runs from 3 pixels above the bar to 3 pixels below it, left button only.
        if (e.button() == 0 && e.y() >= by - 3 && e.y() <= by + 6 && e.x() >= 8 && e.x() <= width - 8) {
            // Maps x to an event index: with width 416 the bar spans 8..408, so x = 208 gives 0.5,
            // step 50 of 100. Scrubbing leaves playback running.
            seek((int) Math.round(((e.x() - 8) / (width - 16.0)) * events.size()));
            return true;
        }
        return false;
    }

    @Override
    public boolean keyPressed(KeyEvent e) {
        switch (e.key()) {
            case InputConstants.KEY_SPACE -> toggle();
            case InputConstants.KEY_LEFT -> { playing = false; play.setMessage(Component.literal("▶")); seek(step - 1); }
            case InputConstants.KEY_RIGHT -> { playing = false; play.setMessage(Component.literal("▶")); seek(step + 1); }
            case InputConstants.KEY_HOME -> seek(0);
            case InputConstants.KEY_END -> seek(events.size());
            // Other keys, Escape included, fall through to the default screen handling.
            default -> { return super.keyPressed(e); }
        }
        return true;
    }

    @Override
    public void onClose() {
        // Goes back to the screen given at construction; with null no screen is shown.
        Minecraft.getInstance().gui.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps a single-player world running while the replay is open.
        return false;
    }

    // --- layout -------------------------------------------------------------------------

    private record Placed(ReplayModel.Card card, float x, float y) {
    }

    /**
     * Returns each battlefield card with its centre in board coordinates; the order only matters
     * after the caller sorts it by depth.
     */
    private List<Placed> layout() {
        List<Placed> out = new ArrayList<>();
        Map<Integer, ReplayModel.Card> bf = model.battlefield;
        // Your board is the lower half: creatures nearest the middle line, then other
        // permanents, then lands. Cards attached to a card on the battlefield are placed later.
        Map<String, List<ReplayModel.Card>> rows = new LinkedHashMap<>();
        for (ReplayModel.Card c : bf.values()) {
            // A card attached to something no longer on the battlefield is laid out as a normal
            // permanent.
            if (c.attachedTo >= 0 && bf.containsKey(c.attachedTo)) {
                continue;
            }
            // Row 0 holds creatures, 1 other permanents and 2 lands; a land creature counts as a
            // creature here.
            int row = c.creature ? 0 : c.land ? 2 : 1;
            // Rows are keyed seat:row and parsed back below; LinkedHashMap keeps them in
            // first-seen order.
            rows.computeIfAbsent(c.seat + ":" + row, x -> new ArrayList<>()).add(c);
        }
        Map<Integer, Placed> byId = new HashMap<>();
        rows.forEach((key, cards) -> {
            int seat = Integer.parseInt(key.substring(0, key.indexOf(':')));
            int row = Integer.parseInt(key.substring(key.indexOf(':') + 1));
            float sign = seat == mySeat ? 1 : -1;
            // Rows sit 22, 50 and 78 units from the middle line, positive for the viewer's seat
            // and negative for every other seat, so all other seats share the far half.
            float y = sign * (22 + row * 28);
            // Rows of up to five cards use 42-unit spacing; longer rows shrink to fit 230 units,
            // so 10 cards sit 23 apart.
            float spacing = Math.min(42, 230f / Math.max(1, cards.size()));
            for (int i = 0; i < cards.size(); i++) {
                // Centres the row on x = 0: three cards at 42 spacing land at -42, 0 and 42.
                float x = -spacing * (cards.size() - 1) / 2 + i * spacing;
                Placed p = new Placed(cards.get(i), x, y);
                out.add(p);
                byId.put(p.card.id, p);
            }
        });
        // Equipment and auras sit on their host, nudged toward its controller's side.
        for (ReplayModel.Card c : bf.values()) {
            // Only hosts placed in a row qualify; an attachment whose host is itself attached is
            // left out of the result.
            if (c.attachedTo >= 0 && byId.containsKey(c.attachedTo)) {
                Placed host = byId.get(c.attachedTo);
                float sign = host.card.seat == mySeat ? 1 : -1;
                // The offset raises x + y by 9 on the viewer's side, so the attachment draws over
                // its host; on other sides it lowers x + y by 1, so the host draws over it.
                out.add(new Placed(c, host.x + 4, host.y + sign * 5));
            }
        }
        return out;
    }

    private float[] project(float x, float y) {
        // Same mapping as the pose stack: rotating 45 degrees gives (x - y, x + y) times sqrt 0.5,
        // then k and k/2 scale it and the centre shifts it. Board (10, 0) with k = 2 lands about
        // 14 right and 7 down.
        float r = (float) Math.sqrt(0.5);
        return new float[]{cx + k * (x - y) * r, cy + k * 0.5f * (x + y) * r};
    }

    /** Inverts the table transform and returns the front-most card under the mouse; tapped cards use a turned box. */
    private @Nullable Placed at(List<Placed> placed, double mx, double my) {
        float r = (float) Math.sqrt(0.5);
        // u and v undo the shift and scale, giving x - y and x + y; halving their sum and
        // difference recovers board x and y.
        double u = (mx - cx) / (k * r);
        double v = (my - cy) / (k * 0.5 * r);
        double x = (u + v) / 2;
        double y = (v - u) / 2;
        Placed best = null;
        for (Placed p : placed) {
            float w = p.card.tapped ? CARD_H : CARD_W;
            float h = p.card.tapped ? CARD_W : CARD_H;
            // Among overlapping boxes the largest x + y wins, matching the card the depth sort
            // draws last.
            if (Math.abs(x - p.x) <= w / 2f && Math.abs(y - p.y) <= h / 2f
                    && (best == null || p.x + p.y > best.x + best.y)) {
                best = p;
            }
        }
        return best;
    }

    private List<FormattedCharSequence> tooltip(ReplayModel.Card c) {
        List<Component> lines = new ArrayList<>();
        lines.add(Component.literal(c.name).withColor(0xFFFFFF));
        // Same markers as stats: no power line for Integer.MIN_VALUE, no loyalty line when loyalty
        // is negative.
        if (c.power != Integer.MIN_VALUE) {
            lines.add(Component.literal(c.power + "/" + c.toughness).withColor(0xC0C0C0));
        }
        if (c.loyalty >= 0) {
            lines.add(Component.literal("Loyalty " + c.loyalty).withColor(0xC0C0C0));
        }
        // Each counter becomes its count followed by the kind, lower-cased with underscores turned
        // to spaces.
        c.counters.forEach((kind, n) -> lines.add(
                Component.literal(n + " " + kind.toLowerCase().replace('_', ' '))
                        .withColor(0xA0A0A0)));
        if (c.tapped) {
            lines.add(Component.literal("tapped").withColor(0x808080));
        }
        // Converted to visual-order text, which setTooltipForNextFrame takes.
        return lines.stream().map(Component::getVisualOrderText).toList();
    }
}
