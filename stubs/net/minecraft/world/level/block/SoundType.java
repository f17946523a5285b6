/* Plain stand-in for Minecraft's SoundType: only the members this mod calls. */
package net.minecraft.world.level.block;

public final class SoundType {
    public static final SoundType EMPTY = new SoundType(), STONE = new SoundType(), WOOD = new SoundType(), GRAVEL = new SoundType(),
            MOSS = new SoundType(), WOOL = new SoundType(), HONEY_BLOCK = new SoundType();
}
