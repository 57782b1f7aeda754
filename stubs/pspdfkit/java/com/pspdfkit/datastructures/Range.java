// Stand-in for the commercial PDF SDK (com.pspdfkit): a plain replacement holding only what the app calls.
package com.pspdfkit.datastructures;

/** A run of characters: a start and a length; the end is start + length. */
public class Range {
    private final int _start;
    private final int _length;

    public Range(int startPosition, int length) {
        _start = startPosition;
        _length = length;
    }

    public int getStartPosition() {
        return _start;
    }

    public int getLength() {
        return _length;
    }

    public int getEndPosition() {
        return _start + _length;
    }
}
