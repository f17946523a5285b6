/* Plain stand-in for Minecraft's Rotation: only the members this mod calls. */
package net.minecraft.world.level.block;

import java.util.Locale;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.util.StringRepresentable;

public enum Rotation implements StringRepresentable {
    NONE, CLOCKWISE_90, CLOCKWISE_180, COUNTERCLOCKWISE_90;

    public static Rotation getRandom(RandomSource random) { return values()[random.nextInt(values().length)]; }

    /** Turns a horizontal direction clockwise by this rotation; up and down stay. */
    public Direction rotate(Direction d) {
        if (d.getAxis() == Direction.Axis.Y) return d;
        for (int i = 0; i < ordinal(); i++) d = d.getClockWise();
        return d;
    }

    @Override public String getSerializedName() { return name().toLowerCase(Locale.ROOT); }
}
