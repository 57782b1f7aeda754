package com.renvira.javasimplify;

/**
 * Adds Z access, so Simplify3D can measure points without Point3D.
 */
public interface Point3DExtractor<T> extends PointExtractor<T> {

    /**
     * Return Z coordinate of point.
     */
    double getZ(T point);

}
