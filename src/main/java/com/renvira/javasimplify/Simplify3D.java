/*
 * Gives AbstractSimplify's radial and Douglas-Peucker passes 3D distances, reading X, Y and Z
 * through a Point3DExtractor fixed at construction. That extractor is either caller-supplied or a
 * default that casts points to Point3D. Both results are squared so they compare directly with the
 * squared tolerance simplify computes.
 */
package com.renvira.javasimplify;

public class Simplify3D<T> extends AbstractSimplify<T> {


    private final Point3DExtractor<T> pointExtractor;

    /**
     * Constructor for Simplify.
     * @param sampleArray Array of the point type; the points must implement the {@link Point3D} interface.
     */
    public Simplify3D(T[] sampleArray) {

        super(sampleArray);

        // Casts run on each call, so a point not implementing Point3D throws ClassCastException
        // only when a distance is first computed.
        this.pointExtractor = new Point3DExtractor<T>() {


            @Override
            public double getZ(T point) {

                return ((Point3D)point).getZ();

            }

            @Override
            public double getX(T point) {

                return ((Point)point).getX();

            }

            @Override
            public double getY(T point) {

                return ((Point)point).getY();

            }

        };

    }

    /**
     * Constructor for Simplify.
     * @param pointExtractor Class contains functions to get coordinates of point.
     */
    public Simplify3D(T[] sampleArray, Point3DExtractor<T> pointExtractor) {

        super(sampleArray);

        this.pointExtractor = pointExtractor;

    }

    /**
     * Square distance between 2 points.
     */
    @Override
    public double getSquareDistance(T p1, T p2) {

        double dx = pointExtractor.getX(p1) - pointExtractor.getX(p2);
        double dy = pointExtractor.getY(p1) - pointExtractor.getY(p2);
        double dz = pointExtractor.getZ(p1) - pointExtractor.getZ(p2);

        return dx * dx + dy * dy + dz * dz;

    }

    /**
     * Square distance from a point to a segment.
     */
    @Override
    public double getSquareSegmentDistance(T p, T p1, T p2) {


        double x  = pointExtractor.getX(p1),y   = pointExtractor.getY(p1),z  = pointExtractor.getZ(p1),
               x2 = pointExtractor.getX(p2),y2  = pointExtractor.getY(p2),z2 = pointExtractor.getZ(p2),
               x3 = pointExtractor.getX(p),y3   = pointExtractor.getY(p),z3  = pointExtractor.getZ(p);

        double dx = x2 - x;
        double dy = y2 - y;
        double dz = z2 - z;

        // A zero-length segment skips projection, which avoids dividing by zero; the distance is
        // then measured to p1.
        if ( dx != 0 || dy != 0 || dz != 0 ) {

            // t is p's projection as a fraction of p1 to p2: p1=(0,0,0), p2=(2,0,0), p=(1,5,0)
            // give t=0.5, nearest point (1,0,0), result 25.
            double t = ((x3 - x) * dx + (y3 - y) * dy + (z3 - z) * dz) / (dx * dx + dy * dy + dz * dz);

            // t > 1 clamps to p2 and t <= 0 keeps p1, so the distance is to the segment rather
            // than its infinite line.
            if ( t > 1 ) {

                x = x2;
                y = y2;
                z = z2;

            } else if ( t > 0 ) {

                x += dx * t;
                y += dy * t;
                z += dz * t;

            }

        }

        dx = x3 - x;
        dy = y3 - y;
        dz = z3 - z;

        return dx * dx + dy * dy + dz * dz;

    }
}
