/* Plain stand-in for Minecraft's ChunkStatus: only the members this mod calls. */
package net.minecraft.world.level.chunk.status;

public class ChunkStatus {
    public static final ChunkStatus FULL = new ChunkStatus();
}
