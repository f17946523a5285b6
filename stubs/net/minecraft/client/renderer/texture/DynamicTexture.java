/* Plain stand-in for Minecraft's DynamicTexture (a texture made from an image in memory): only the members this mod calls. It keeps its label and pixels; there is no GPU to upload to. */
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import java.util.function.Supplier;

public class DynamicTexture extends AbstractTexture {
    private final Supplier<String> label;
    private final NativeImage pixels;

    public DynamicTexture(Supplier<String> label, NativeImage pixels) {
        this.label = label;
        this.pixels = pixels;
    }

    public NativeImage getPixels() { return pixels; }
    public void upload() {}
}
