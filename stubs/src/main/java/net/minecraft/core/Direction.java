// Stand-in for Minecraft (the six block faces): only the members the mod calls.
package net.minecraft.core;

import java.util.Iterator;
import java.util.List;
import net.minecraft.util.Mth;

public enum Direction {
    DOWN(0, -1, 0), UP(0, 1, 0), NORTH(0, 0, -1), SOUTH(0, 0, 1), WEST(-1, 0, 0), EAST(1, 0, 0);

    private final int dx, dy, dz;

    Direction(int dx, int dy, int dz) { this.dx = dx; this.dy = dy; this.dz = dz; }

    public int m_122429_() { return dx; }
    public int m_122430_() { return dy; }
    public int m_122431_() { return dz; }

    // getAxis
    public Axis m_122434_() { return dx != 0 ? Axis.X : dy != 0 ? Axis.Y : Axis.Z; }

    // getOpposite
    public Direction m_122424_() {
        return switch (this) { case DOWN -> UP; case UP -> DOWN; case NORTH -> SOUTH; case SOUTH -> NORTH; case WEST -> EAST; case EAST -> WEST; };
    }

    // getClockWise (seen from above; vertical faces have none)
    public Direction m_122427_() {
        return switch (this) {
            case NORTH -> EAST; case EAST -> SOUTH; case SOUTH -> WEST; case WEST -> NORTH;
            default -> throw new IllegalStateException("Unable to get Y-rotated facing of " + this);
        };
    }

    // fromYRot: the horizontal direction a yaw (degrees, 0 = south, 90 = west) faces
    public static Direction m_122364_(double yRot) {
        Direction[] byYaw = {SOUTH, WEST, NORTH, EAST};
        return byYaw[Mth.m_14107_(yRot / 90.0 + 0.5) & 3];
    }

    public String toString() { return name().toLowerCase(java.util.Locale.ROOT); }

    public enum Axis { X, Y, Z }

    public enum Plane implements Iterable<Direction> {
        HORIZONTAL(NORTH, EAST, SOUTH, WEST), VERTICAL(UP, DOWN);

        private final List<Direction> faces;

        Plane(Direction... faces) { this.faces = List.of(faces); }

        public Iterator<Direction> iterator() { return faces.iterator(); }
    }
}
