/* Plain stand-in for Minecraft's ClientLevel (the level as the client sees it): a client-side Level; the mod calls only what Level holds. */
package net.minecraft.client.multiplayer;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    public ClientLevel(ResourceKey<Level> dimension) { super(dimension, true); }
}
