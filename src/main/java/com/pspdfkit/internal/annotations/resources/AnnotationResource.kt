/*
 * Holds two flags that subclasses set through the protected setters: needsApply marks data not yet
 * pushed to the native annotation by applyToNative, and needsSave marks changes not yet saved
 * until clearNeedsSave resets it.
 */
package com.pspdfkit.internal.annotations.resources

abstract class AnnotationResource internal constructor() {

    private var needsApplyFlag: Boolean = false

    private var needsSaveFlag: Boolean = false

    internal val needsApply: Boolean
        get() = needsApplyFlag

    internal val needsSave: Boolean
        get() = needsSaveFlag

    protected fun setNeedsSave(needsSave: Boolean) {
        this.needsSaveFlag = needsSave
    }

    protected fun setNeedsApply(needsApply: Boolean) {
        this.needsApplyFlag = needsApply
    }

    internal open val isReadOnly: Boolean
        get() = false

    internal fun clearNeedsSave() {
        needsSaveFlag = false
    }

    /**
     * Default does nothing; subclasses may override to react when detached.
     */
    internal open fun onDetached() {
        // NOOP.
    }

    internal abstract fun applyToNative(): Boolean
}
