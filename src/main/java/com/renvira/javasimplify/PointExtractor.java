package com.renvira.javasimplify;

/**
 * Lets Simplify read coordinates from any point type, not only Point.
 */
public interface PointExtractor<T> {

    /**
     * Return X coordinate of point.
     */
    double getX(T point);

    /**
     * Return Y coordinate of point.
     */
    double getY(T point);

}
