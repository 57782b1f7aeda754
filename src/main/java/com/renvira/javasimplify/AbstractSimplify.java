package com.renvira.javasimplify;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

/**
 * Shared two-stage path simplification. Subclasses supply only the squared distance measures, so
 * every comparison uses the squared tolerance and no square root is taken.
 */
abstract class AbstractSimplify<T> {

    /**
     * Class that will hold a range of points.
     */
    private static class Range {


        int first;
        int last;

        /**
         * Constructor for a range.
         * @param first First index.
         * @param last  Last index.
         */
        private Range(int first, int last) {


            this.first = first;
            this.last = last;

        }

    }

    /**
     * Only its runtime type matters for the result arrays. If it is long enough to hold a result,
     * toArray fills it in place and nulls the slot after the last point. A zero-length array
     * avoids that.
     */
    private T[] sampleArray;

    /**
     * Constructor for Simplify.
     * @param sampleArray Array whose runtime type is used for the arrays returned by the simplification.
     */
    protected AbstractSimplify(T[] sampleArray) {


        this.sampleArray = sampleArray;

    }

    /**
     * Main method to simplify a path.
     * @param coordinates    The array of points.
     * @param tolerance      The higher the tolerance, the less points remain.
     * @param highestQuality Simplification will be less efficient but keep more points and a better shape of the given path.
     * @return The simplified path.
     */
    public T[] simplify(T[] coordinates, double tolerance, boolean highestQuality) {


        // Check if the array has enough points to simplify.
        if ( coordinates != null && coordinates.length > 2 ) {


            // Squaring once lets distances be compared without roots; a tolerance of 2 compares
            // against 4.
            double sqTolerance = tolerance * tolerance;
            // The radial pass is a cheap pre-filter that shrinks the input before Douglas-Peucker.
            // highestQuality skips it.
            if ( ! highestQuality ) coordinates = simplifyRadialDistance(coordinates, sqTolerance);
            coordinates = simplifyDouglasPeucker(coordinates, sqTolerance);

        }

        // A null array, or one of up to two points, comes back unchanged as the same array.
        return coordinates;

    }

    /**
     * Basic distance-based simplification.
     */
    T[] simplifyRadialDistance(T[] coordinates, double sqTolerance) {


        // Needs at least one point. simplify only calls this with three or more.
        T prevPoint = coordinates[0];
        T point     = null;

        List<T> newCoordinates = new ArrayList<T>();
        newCoordinates.add(prevPoint);

        for (int i = 1; i < coordinates.length; i++ ) {

            point = coordinates[i];
            if (getSquareDistance(point, prevPoint) > sqTolerance) {

                newCoordinates.add(point);
                prevPoint = point;

            }

        }

        // Compares references. The last input point is kept even when it lay within tolerance of
        // the last kept point, so the path end survives.
        if (prevPoint != point) newCoordinates.add(point);
        return newCoordinates.toArray(sampleArray);

    }

    /**
     * Simplification using the Douglas-Peucker algorithm.
     */
    T[] simplifyDouglasPeucker(T[] coordinates, double sqTolerance) {


        // Marks which original indices survive. Both endpoints are always kept.
        BitSet markers = new BitSet(coordinates.length);
        markers.set(0);
        markers.set(coordinates.length - 1);

        // Initialize the range stack with a range of 0 to last position in the original array
        List<Range> stack = new ArrayList<Range>();
        stack.add(new Range(0, coordinates.length - 1));
        Range range;

        // Loop, reducing the range stack to zero
        while ( !stack.isEmpty() ) {


            // An explicit stack instead of recursion, so long paths cannot overflow the call
            // stack.
            range = stack.remove(stack.size() - 1);
            double maxSqDist = 0;
            // Stays -1 only when no interior point has a positive distance. Then maxSqDist is 0
            // and cannot exceed the squared tolerance, so -1 is never used.
            int index = -1;

            // Loop through the points looking for the one with max perpendicular distance from the active range.
            for (int i = range.first + 1; i < range.last; i++) {


                double sqDist = getSquareSegmentDistance(coordinates[i], coordinates[range.first], coordinates[range.last]);
                if (sqDist > maxSqDist) {

                    maxSqDist = sqDist;
                    index = i;

                }

            }

            // A point farther than tolerance splits the range into two that share it. Otherwise
            // every interior point of the range is dropped.
            if (maxSqDist > sqTolerance) {

                markers.set(index);
                // Add this range to the stack so we can process it in another iteration
                stack.add(new Range(range.first, index));
                stack.add(new Range(index, range.last));

            }

        }

        List<T> newCoordinates = new ArrayList<T>(markers.cardinality());
        // Walks the marks in ascending index order, so the result keeps the original point order.
        for ( int i = markers.nextSetBit(0); i >= 0; i = markers.nextSetBit(i+1) ) newCoordinates.add(coordinates[i]);
        return newCoordinates.toArray(sampleArray);

    }

    public abstract double getSquareSegmentDistance(T po, T p1, T p2);

    public abstract double getSquareDistance(T p1, T p2);


}
