/* Plain stand-in for Minecraft's GuiGraphicsExtractor: only the members this mod calls. No renderer runs here, so drawing calls draw nothing; the pose stack is JOML's. */
package net.minecraft.client.gui;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import org.joml.Matrix3x2fStack;

public class GuiGraphicsExtractor {
    private final int guiWidth, guiHeight;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);

    public GuiGraphicsExtractor(int guiWidth, int guiHeight) {
        this.guiWidth = guiWidth;
        this.guiHeight = guiHeight;
    }

    public int guiWidth() { return guiWidth; }
    public int guiHeight() { return guiHeight; }
    public Matrix3x2fStack pose() { return pose; }

    public void fill(int x0, int y0, int x1, int y1, int color) {}
    public void fillGradient(int x0, int y0, int x1, int y1, int colorTop, int colorBottom) {}
    public void outline(int x, int y, int width, int height, int color) {}
    public void enableScissor(int x0, int y0, int x1, int y1) {}
    public void disableScissor() {}
    public void text(Font font, String text, int x, int y, int color, boolean shadow) {}
    public void text(Font font, Component text, int x, int y, int color, boolean shadow) {}
    public void text(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {}
    public void centeredText(Font font, String text, int x, int y, int color) {}
    public void centeredText(Font font, Component text, int x, int y, int color) {}
    public void centeredText(Font font, FormattedCharSequence text, int x, int y, int color) {}
    public void fakeItem(ItemStack stack, int x, int y) {}
    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
                     int uWidth, int vHeight, int textureWidth, int textureHeight) {}
    public void setTooltipForNextFrame(Font font, List<FormattedCharSequence> lines, int x, int y) {}
    public void setTooltipForNextFrame(Component text, int x, int y) {}
}
