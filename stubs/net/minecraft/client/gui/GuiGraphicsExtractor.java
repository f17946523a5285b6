/* Plain stand-in for Minecraft's GuiGraphicsExtractor: only the members this mod calls. No renderer runs here: it keeps a line for each text, picture and item drawn, at its place on the screen; fills and scissors draw nothing. The pose stack is JOML's. */
package net.minecraft.client.gui;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;

public class GuiGraphicsExtractor {
    /** What was drawn, in order: quoted text, {@code picture <id> <w>x<h>}, {@code item <id>}, each with {@code at x,y}. */
    public final List<String> drawn = new ArrayList<>();
    private final int guiWidth, guiHeight;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);

    public GuiGraphicsExtractor(int guiWidth, int guiHeight) {
        this.guiWidth = guiWidth;
        this.guiHeight = guiHeight;
    }

    public int guiWidth() { return guiWidth; }
    public int guiHeight() { return guiHeight; }
    public Matrix3x2fStack pose() { return pose; }

    private void draw(String what, int x, int y) {
        Vector2f at = pose.transformPosition(x, y, new Vector2f());
        drawn.add(what + " at " + Math.round(at.x) + "," + Math.round(at.y));
    }

    private static String plain(FormattedCharSequence text) {
        StringBuilder b = new StringBuilder();
        text.accept((i, style, cp) -> b.appendCodePoint(cp) != null);
        return b.toString();
    }

    public void fill(int x0, int y0, int x1, int y1, int color) {}
    public void fillGradient(int x0, int y0, int x1, int y1, int colorTop, int colorBottom) {}
    public void outline(int x, int y, int width, int height, int color) {}
    public void enableScissor(int x0, int y0, int x1, int y1) {}
    public void disableScissor() {}
    public void text(Font font, String text, int x, int y, int color, boolean shadow) { draw('"' + text + '"', x, y); }
    public void text(Font font, Component text, int x, int y, int color, boolean shadow) { text(font, text.getString(), x, y, color, shadow); }
    public void text(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) { text(font, plain(text), x, y, color, shadow); }
    /**
     * Drawn here without a shadow, while the real centered text call draws its text with one.
     */
    public void centeredText(Font font, String text, int x, int y, int color) { text(font, text, x - font.width(text) / 2, y, color, false); }
    public void centeredText(Font font, Component text, int x, int y, int color) { centeredText(font, text.getString(), x, y, color); }
    public void centeredText(Font font, FormattedCharSequence text, int x, int y, int color) { centeredText(font, plain(text), x, y, color); }
    public void fakeItem(ItemStack stack, int x, int y) { draw("item " + BuiltInRegistries.ITEM.getKey(stack.getItem()), x, y); }
    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
                     int uWidth, int vHeight, int textureWidth, int textureHeight) { draw("picture " + texture + " " + width + "x" + height, x, y); }
    /**
     * Recorded at once, in draw order, while the real game keeps the tooltip and draws it above
     * everything else once the rest of the frame is done.
     */
    public void setTooltipForNextFrame(Font font, List<FormattedCharSequence> lines, int x, int y) {
        for (FormattedCharSequence line : lines) draw("tooltip \"" + plain(line) + '"', x, y);
    }
    public void setTooltipForNextFrame(Component text, int x, int y) { draw("tooltip \"" + text.getString() + '"', x, y); }
}
