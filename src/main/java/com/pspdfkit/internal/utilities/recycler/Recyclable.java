package com.pspdfkit.internal.utilities.recycler;

/** Interface for recyclable object. */
public interface Recyclable {
    /**
     * Called by RecyclerPool.release before the item is pooled again.
     */
    void recycle();
}
