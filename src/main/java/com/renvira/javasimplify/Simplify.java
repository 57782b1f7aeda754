package com.renvira.javasimplify;

public class Simplify<T> extends AbstractSimplify<T> {


    private final PointExtractor<T> pointExtractor;

    /**
     * Constructor for Simplify.
     * @param sampleArray Array of the point type; the points must implement the {@link Point} interface.
     */
    public Simplify(T[] sampleArray) {

        super(sampleArray);

        // The default extractor casts each point to Point. Other types fail with
        // ClassCastException at the first distance call.
        this.pointExtractor = new PointExtractor<T>() {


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
    public Simplify(T[] sampleArray, PointExtractor<T> pointExtractor) {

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

        return dx * dx + dy * dy;

    }

    /**
     * Square distance from a point to a segment.
     */
    @Override
    public double getSquareSegmentDistance(T p, T p1, T p2) {


        // p1 and p2 are the segment ends and p is the measured point. x and y start at p1 and move
        // to the segment point nearest p.
        double x  = pointExtractor.getX(p1),y   = pointExtractor.getY(p1),
               x2 = pointExtractor.getX(p2),y2  = pointExtractor.getY(p2),
               x3 = pointExtractor.getX(p),y3   = pointExtractor.getY(p);

        double dx = x2 - x;
        double dy = y2 - y;

        // When p1 equals p2 the projection would divide by zero, so the distance to p1 is used.
        if ( dx != 0 || dy != 0 ) {

            // t is p's projection as a fraction of the segment: 0 at p1, 1 at p2. For p1 (0,0), p2
            // (10,0) and p (4,3), t is 0.4, the nearest point is (4,0) and the result is 9.
            double t = ((x3 - x) * dx + (y3 - y) * dy) / (dx * dx + dy * dy);

            // Clamps to the ends: beyond p2 uses p2, and t of 0 or less leaves p1.
            if ( t > 1 ) {

                x = x2;
                y = y2;

            } else if ( t > 0 ) {

                x += dx * t;
                y += dy * t;

            }

        }

        dx = x3 - x;
        dy = y3 - y;

        return dx * dx + dy * dy;

    }


}
