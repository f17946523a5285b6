/* Plain stand-in for Minecraft's PreparableReloadListener: what the host runs when data packs (re)load; here one plain call with the resource manager. */
package net.minecraft.server.packs.resources;

public interface PreparableReloadListener {
    void reload(ResourceManager manager);
}
