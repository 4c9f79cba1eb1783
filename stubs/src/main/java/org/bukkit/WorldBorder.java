// Stand-in for the Paper API's org.bukkit.WorldBorder, for the stand-in server in stubs/.
package org.bukkit;

public interface WorldBorder {
    /** The side length of the square, in blocks. */
    double getSize();

    void setSize(double newSize);

    Location getCenter();

    boolean isInside(Location location);
}
