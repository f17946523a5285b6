/*
 * Shows one plane's map: the picture textures/gui/planar_map/<plane>.png of the renbefen assets,
 * stretched to a fixed proportion and fitted to the screen in a dark frame, the map's name above
 * it and a Done button below. It asks the server for nothing; the map is the art the resources
 * hold for that plane.
 */
package com.renbefen.mc.client.planes;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/**
 * A plane's map, opened by using that plane's planar map.
 */
public final class PlanarMapScreen extends Screen {
    /** The map's proportion, width to height, and the room kept around it in GUI pixels. */
    private static final int ART_W = 4, ART_H = 3, SIDE = 20, TOP = 24, BOTTOM = 34;
    private static final int FRAME = 0xFF3A2A18, FRAME_DARK = 0xFF1E140A, TITLE = 0xFFFFFFFF;

    private final Identifier art;
    private int x0, y0, mapW, mapH;

    private PlanarMapScreen(String plane) {
        // The title is the map item's own name.
        super(Component.translatable("item.renbefen.planar_map_" + plane));
        this.art = Identifier.fromNamespaceAndPath("renbefen", "textures/gui/planar_map/" + plane + ".png");
    }

    /** Opens the map of {@code plane}. */
    public static void open(String plane) {
        Minecraft.getInstance().gui.setScreen(new PlanarMapScreen(plane));
    }

    @Override
    protected void init() {
        // The largest ART_W:ART_H box that fits between the margins; at least one unit each way.
        int unit = Math.max(1, Math.min((this.width - 2 * SIDE) / ART_W, (this.height - TOP - BOTTOM) / ART_H));
        mapW = unit * ART_W;
        mapH = unit * ART_H;
        x0 = (this.width - mapW) / 2;
        y0 = TOP;
        addRenderableWidget(Button.builder(Component.translatable("gui.done"), b -> onClose())
                .bounds(this.width / 2 - 50, y0 + mapH + 8, 100, 20).build());
    }

    @Override
    public boolean isPauseScreen() { return false; }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partial) {
        g.centeredText(font, title, this.width / 2, y0 - 14, TITLE);
        g.fill(x0 - 4, y0 - 4, x0 + mapW + 4, y0 + mapH + 4, FRAME_DARK);
        g.fill(x0 - 3, y0 - 3, x0 + mapW + 3, y0 + mapH + 3, FRAME);
        // The whole texture is stretched over the box, whatever its own size.
        g.blit(RenderPipelines.GUI_TEXTURED, art, x0, y0, 0.0f, 0.0f, mapW, mapH, mapW, mapH, mapW, mapH);
        super.extractRenderState(g, mouseX, mouseY, partial);
    }
}
