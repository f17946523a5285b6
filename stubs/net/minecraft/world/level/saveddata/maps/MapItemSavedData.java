/* Plain stand-in for Minecraft's MapItemSavedData: only the members this mod calls. It keeps the map's place, scale and colours. */
package net.minecraft.world.level.saveddata.maps;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

public class MapItemSavedData extends SavedData {
    /**
     * This codec has no colours field, unlike the game's codec, so a decoded map starts blank.
     */
    public static final Codec<MapItemSavedData> CODEC = RecordCodecBuilder.create(i -> i.group(
            Level.RESOURCE_KEY_CODEC.fieldOf("dimension").forGetter(d -> d.dimension),
            Codec.INT.fieldOf("xCenter").forGetter(d -> d.centerX),
            Codec.INT.fieldOf("zCenter").forGetter(d -> d.centerZ),
            Codec.INT.fieldOf("scale").forGetter(d -> (int) d.scale),
            Codec.BOOL.optionalFieldOf("trackingPosition", true).forGetter(d -> d.trackingPosition),
            Codec.BOOL.optionalFieldOf("unlimitedTracking", false).forGetter(d -> d.unlimitedTracking),
            Codec.BOOL.optionalFieldOf("locked", false).forGetter(d -> d.locked)
    ).apply(i, MapItemSavedData::new));

    public final ResourceKey<Level> dimension;
    public final int centerX, centerZ;
    public final byte scale;
    public final boolean trackingPosition, unlimitedTracking, locked;
    public final byte[] colors = new byte[128 * 128];

    public MapItemSavedData(ResourceKey<Level> dimension, int centerX, int centerZ, int scale, boolean trackingPosition, boolean unlimitedTracking, boolean locked) {
        this.dimension = dimension;
        this.centerX = centerX;
        this.centerZ = centerZ;
        this.scale = (byte) scale;
        this.trackingPosition = trackingPosition;
        this.unlimitedTracking = unlimitedTracking;
        this.locked = locked;
    }

    /**
     * This always marks the data dirty, while the game's class skips a colour that is unchanged.
     */
    public void setColor(int x, int z, byte color) {
        colors[x + z * 128] = color;
        setDirty();
    }
}
