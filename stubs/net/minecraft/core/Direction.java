/* Plain stand-in for Minecraft's Direction: only the members this mod calls, with their small real arithmetic. */
package net.minecraft.core;

import com.mojang.serialization.Codec;
import java.util.Arrays;
import java.util.Iterator;
import java.util.stream.Stream;
import net.minecraft.util.RandomSource;
import net.minecraft.util.StringRepresentable;

public enum Direction implements StringRepresentable {
    DOWN(0, -1, 0, -1, Axis.Y, AxisDirection.NEGATIVE),
    UP(0, 1, 0, -1, Axis.Y, AxisDirection.POSITIVE),
    NORTH(0, 0, -1, 2, Axis.Z, AxisDirection.NEGATIVE),
    SOUTH(0, 0, 1, 0, Axis.Z, AxisDirection.POSITIVE),
    WEST(-1, 0, 0, 1, Axis.X, AxisDirection.NEGATIVE),
    EAST(1, 0, 0, 3, Axis.X, AxisDirection.POSITIVE);

    public static final Codec<Direction> CODEC = StringRepresentable.fromEnum(Direction::values);
    /** By 2D data value: south, west, north, east (clockwise seen from above, starting at yaw 0). */
    private static final Direction[] BY_2D = { SOUTH, WEST, NORTH, EAST };

    private final int stepX, stepY, stepZ, data2d;
    private final Axis axis;
    private final AxisDirection axisDirection;

    Direction(int stepX, int stepY, int stepZ, int data2d, Axis axis, AxisDirection axisDirection) {
        this.stepX = stepX; this.stepY = stepY; this.stepZ = stepZ; this.data2d = data2d; this.axis = axis; this.axisDirection = axisDirection;
    }

    public int getStepX() { return stepX; }
    public int getStepY() { return stepY; }
    public int getStepZ() { return stepZ; }
    public Axis getAxis() { return axis; }
    public AxisDirection getAxisDirection() { return axisDirection; }
    public int get2DDataValue() { return data2d; }
    public float toYRot() { return (data2d & 3) * 90f; }
    @Override public String getSerializedName() { return name().toLowerCase(java.util.Locale.ROOT); }

    public Direction getOpposite() {
        return switch (this) { case DOWN -> UP; case UP -> DOWN; case NORTH -> SOUTH; case SOUTH -> NORTH; case WEST -> EAST; case EAST -> WEST; };
    }
    public Direction getClockWise() {
        return switch (this) { case NORTH -> EAST; case EAST -> SOUTH; case SOUTH -> WEST; case WEST -> NORTH; default -> throw new IllegalStateException("No clockwise of " + this); };
    }
    public Direction getCounterClockWise() { return getClockWise().getOpposite(); }

    /**
     * A negative value wraps with floorMod here, so -1 gives EAST; Minecraft takes the absolute
     * remainder, so -1 gives WEST.
     */
    public static Direction from2DDataValue(int i) { return BY_2D[Math.floorMod(i, 4)]; }
    public static Direction fromYRot(double yRot) { return from2DDataValue((int) Math.floor(yRot / 90.0 + 0.5) & 3); }
    /**
     * A zero vector gives DOWN here, since any dot product beats Long.MIN_VALUE; Minecraft's float
     * version starts from the smallest positive float and so keeps NORTH.
     */
    public static Direction getApproximateNearest(int x, int y, int z) {
        Direction best = NORTH;
        long most = Long.MIN_VALUE;
        for (Direction d : values()) {
            long dot = (long) x * d.stepX + (long) y * d.stepY + (long) z * d.stepZ;
            if (dot > most) { most = dot; best = d; }
        }
        return best;
    }

    public enum Axis {
        X, Y, Z;
        public boolean isHorizontal() { return this != Y; }
    }

    public enum AxisDirection {
        POSITIVE(1), NEGATIVE(-1);
        private final int step;
        AxisDirection(int step) { this.step = step; }
        public int getStep() { return step; }
    }

    public enum Plane implements Iterable<Direction> {
        HORIZONTAL(NORTH, EAST, SOUTH, WEST);
        private final Direction[] faces;
        Plane(Direction... faces) { this.faces = faces; }
        public Stream<Direction> stream() { return Arrays.stream(faces); }
        public Direction getRandomDirection(RandomSource random) { return faces[random.nextInt(faces.length)]; }
        @Override public Iterator<Direction> iterator() { return Arrays.asList(faces).iterator(); }
    }
}
