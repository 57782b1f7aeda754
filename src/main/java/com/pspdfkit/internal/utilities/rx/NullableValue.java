package com.pspdfkit.internal.utilities.rx;

/** This is a wrapper class which is used to wrap an item which could be in principle null, as the RxJava is not supporting nulls. */
public class NullableValue<T> {
    /**
     * May be null; check isNull before use.
     */
    public final T value;

    public boolean isNull() {
        return value == null;
    }

    public NullableValue(T value) {
        this.value = value;
    }
}
