/* Plain stand-in for Minecraft's TextureManager: only the members this mod calls. It keeps the textures registered under each id. */
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.Identifier;
import org.jspecify.annotations.Nullable;

public class TextureManager {
    private final Map<Identifier, AbstractTexture> textures = new HashMap<>();

    public void register(Identifier id, AbstractTexture texture) { textures.put(id, texture); }
    public void release(Identifier id) { textures.remove(id); }
    public @Nullable AbstractTexture getTexture(Identifier id) { return textures.get(id); }
}
