/*
 * Creates, recycles and tracks the views that display annotations. A view class is chosen first by
 * whether the annotation has an appearance stream generator, then by the render strategy resolved
 * for that annotation, then by its type. Each view is taken from a per-class RecyclerPool and
 * given back to it in removeView. After creation, focusability is computed on a document scheduler
 * from editing and form permissions and applied on the main thread. Appearance-stream and shape
 * views are tracked, and their summed memory use limits when hasViewForAnnotation allows more
 * views.
 */
package com.pspdfkit.internal.views.annotations

import android.content.Context
import android.view.ViewGroup
import android.widget.EditText
import com.pspdfkit.annotations.Annotation
import com.pspdfkit.annotations.AnnotationType
import com.pspdfkit.annotations.FreeTextAnnotation
import com.pspdfkit.annotations.FreeTextAnnotation.FreeTextAnnotationIntent.FREE_TEXT_CALLOUT
import com.pspdfkit.annotations.WidgetAnnotation
import com.pspdfkit.configuration.PdfConfiguration
import com.pspdfkit.document.PdfDocument
import com.pspdfkit.forms.FormType
import com.pspdfkit.forms.PushButtonFormElement
import com.pspdfkit.internal.InternalEnvironment
import com.pspdfkit.internal.utilities.isModifiable
import com.pspdfkit.internal.utilities.toModelDocument
import com.pspdfkit.internal.utilities.recycler.RecyclerPool
import com.pspdfkit.internal.utilities.threading.addTo
import com.pspdfkit.internal.utilities.ListenerList
import com.pspdfkit.ui.PdfFragment
import com.pspdfkit.ui.annotations.AnnotationViewsListener
import com.pspdfkit.ui.rendering.AnnotationOverlayRenderStrategy
import com.pspdfkit.ui.rendering.AnnotationOverlayRenderStrategy.Strategy
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.disposables.Disposable

/**
 * Responsible for managing annotation view creation for every type of annotation that has a view
 * representation. The view creation is based on the annotation's type, appearance stream and [AnnotationOverlayRenderStrategy].
 */
internal open class AnnotationViewManager2(
    protected val context: Context,
    protected val pdfFragment: PdfFragment,
    protected val configuration: PdfConfiguration,
) : AnnotationViewManager {

    /**
     * Holds pending focusability subscriptions; each removes itself once it terminates, and
     * clearViews cancels whatever is still pending.
     */
    private val disposables = CompositeDisposable()
    /**
     * Resolved per annotation through resolveRenderStrategy; setRenderStrategy resets it to
     * defaultRenderStrategy when given null.
     */
    private var renderStrategy: AnnotationOverlayRenderStrategy = defaultRenderStrategy

    // View pools.
    private val noteViewPool: RecyclerPool<NoteAnnotationView> = RecyclerPool(3)
    /**
     * Each pool serves one concrete view class, so removeView can hand a view back to the pool it
     * came from.
     */
    private val soundViewPool: RecyclerPool<SoundAnnotationView> = RecyclerPool(3)
    private val markupViewPool: RecyclerPool<MarkupAnnotationView> = RecyclerPool(3)
    private val appearanceStreamViewPool: RecyclerPool<AppearanceStreamAnnotationView> = RecyclerPool(3)
    private val freeTextViewPool: RecyclerPool<FreeTextAnnotationView> = RecyclerPool(3)
    private val calloutViewPool: RecyclerPool<CalloutAnnotationView> = RecyclerPool(3)
    private val shapeViewPool: RecyclerPool<ShapeAnnotationView> = RecyclerPool(3)
    private val redactViewPool: RecyclerPool<RedactAnnotationView> = RecyclerPool(3)

    /** Tracks appearance stream and shape annotation views. */
    protected val annotationViews: MutableList<AnnotationView<*>> = ArrayList()
    /**
     * Notified when a free-text or callout view exposes its edit text.
     */
    private val listeners = ListenerList<AnnotationViewsListener>()

    /**
     * @return Approximate memory used by all tracked annotation views.
     */
    private val approximateMemoryUsage: Int
        get() {
            // Sums only tracked views; for example, two tracked views reporting 1000 and 2500 give
            // 3500.
            var size = 0
            for (annotationView in annotationViews) {
                size += annotationView.approximateMemoryUsage
            }
            return size
        }

    /**
     * Resolves the strategy for this annotation and then delegates, so callers of this final
     * method always get the strategy-based choice.
     */
    final override fun getAnnotationView(annotation: Annotation): AnnotationView<*> {
        return createAnnotationView(annotation, resolveRenderStrategy(annotation))
    }

    @Suppress("UNCHECKED_CAST")
    override fun createAnnotationView(
        annotation: Annotation,
        annotationRenderStrategy: AnnotationOverlayRenderStrategy.Strategy,
    ): AnnotationView<*> {
        // Throws IllegalStateException with this message when the fragment has no document.
        val document = checkNotNull(pdfFragment.document) { "Annotation view can be created only while document is loaded!" }

        // A generator takes precedence over both the strategy and the type.
        val hasAppearanceStream = annotation.appearanceStreamGenerator != null

        // Annotations with an appearance stream generator always use the appearance stream view.
        val annotationView: AnnotationView<*> = when {
            hasAppearanceStream -> {
                appearanceStreamViewPool.obtain {
                    AppearanceStreamAnnotationView(
                        context,
                        configuration,
                        document,
                    )
                }
            }
            // Under AP_STREAM_RENDERING only sound, redact and text markup keep dedicated views;
            // note, free text, shapes and all other types get an appearance stream view.
            annotationRenderStrategy == Strategy.AP_STREAM_RENDERING -> {
                when (annotation.type) {
                    AnnotationType.SOUND -> {
                        soundViewPool.obtain { SoundAnnotationView(context, configuration) }
                    }
                    AnnotationType.REDACT -> {
                        redactViewPool.obtain { RedactAnnotationView(context, configuration, pdfFragment) }
                    }
                    AnnotationType.HIGHLIGHT,
                    AnnotationType.STRIKEOUT,
                    AnnotationType.UNDERLINE,
                    AnnotationType.SQUIGGLY,
                    -> {
                        markupViewPool.obtain { MarkupAnnotationView(context, configuration, document) }
                    }
                    else -> {
                        // Force all types to have an AP stream.
                        appearanceStreamViewPool.obtain {
                            AppearanceStreamAnnotationView(
                                context,
                                configuration,
                                document,
                            )
                        }
                    }
                }
            }
            else -> when (annotation.type) {
                // Types not listed in this branch, such as widgets, yield null and fall through to
                // the elvis fallback, so they also get an appearance stream view.
                AnnotationType.REDACT -> {
                    redactViewPool.obtain { RedactAnnotationView(context, configuration, pdfFragment) }
                }
                AnnotationType.NOTE, AnnotationType.FILE -> {
                    noteViewPool.obtain { NoteAnnotationView(context, configuration) }
                }
                AnnotationType.SOUND -> {
                    soundViewPool.obtain { SoundAnnotationView(context, configuration) }
                }
                AnnotationType.HIGHLIGHT, AnnotationType.STRIKEOUT, AnnotationType.UNDERLINE, AnnotationType.SQUIGGLY -> {
                    markupViewPool.obtain { MarkupAnnotationView(context, configuration, document) }
                }
                AnnotationType.FREETEXT -> {
                    // The callout intent picks the callout pool; any other intent, including null,
                    // goes to the plain free-text pool. Listeners are notified of the edit text
                    // here, before setAnnotation runs on the view.
                    when ((annotation as FreeTextAnnotation).intent) {
                        FREE_TEXT_CALLOUT -> calloutViewPool.obtain {
                            CalloutAnnotationView(
                                context,
                                document,
                                configuration,
                                pdfFragment.annotationConfiguration,
                            )
                        }
                        else -> freeTextViewPool.obtain {
                            FreeTextAnnotationView(
                                context,
                                document,
                                configuration,
                                pdfFragment.annotationConfiguration,
                            )
                        }
                    }.also { notifyEditTextCreated(annotation, it.editText) }
                }
                AnnotationType.LINE,
                AnnotationType.POLYGON,
                AnnotationType.POLYLINE,
                AnnotationType.CIRCLE,
                AnnotationType.SQUARE,
                AnnotationType.INK,
                -> {
                    // Shape views are built with the shape rendering context taken from the
                    // fragment's view coordinator.
                    shapeViewPool.obtain {
                        ShapeAnnotationView(
                            context,
                            configuration,
                            pdfFragment.internal.viewCoordinator.getShapeRenderingContext(),
                        )
                    }
                }
                // Widgets and all the other types will be handled later on.
                else -> null
            }
        } ?: appearanceStreamViewPool.obtain { AppearanceStreamAnnotationView(context, configuration, document) }

        // Attach annotation to view.
        (annotationView as AnnotationView<Annotation>).setAnnotation(annotation)

        // Resolve focusability in the background and apply it on the main thread.
        lateinit var disposable: Disposable
        // The variable is lateinit so the terminate callback can remove the very subscription it
        // belongs to from disposables.
        disposable = createAppearanceSingle(document, annotation)
            .observeOn(AndroidSchedulers.mainThread())
            .doAfterTerminate { disposables.remove(disposable) }
            .subscribe { annotationView.view.isFocusable = it }
        // Registered so clearViews can cancel the update if it has not yet arrived.
        disposable.addTo(disposables)

        // Only appearance-stream and shape views count toward the memory budget used by
        // hasViewForAnnotation.
        if (isTrackedView(annotationView)) {
            annotationViews.add(annotationView)
        }
        return annotationView;
    }

    override fun removeView(annotationView: AnnotationView<*>) {
        // Detaches the view only if it is attached to a parent.
        val parent = annotationView.view.parent as ViewGroup?
        if (parent != null) {
            parent.removeView(annotationView.view)
        }

        // Cache view for future reuse.
        when (annotationView) {
            is NoteAnnotationView -> {
                noteViewPool.release(annotationView)
            }
            is SoundAnnotationView -> {
                soundViewPool.release(annotationView)
            }
            is CalloutAnnotationView -> {
                // Callout is tested before free text, so a view passing both checks goes to the
                // callout pool.
                calloutViewPool.release(annotationView)
            }
            is FreeTextAnnotationView -> {
                freeTextViewPool.release(annotationView)
            }
            is ShapeAnnotationView -> {
                shapeViewPool.release(annotationView)
            }
            is MarkupAnnotationView -> {
                markupViewPool.release(annotationView)
            }
            is RedactAnnotationView -> {
                redactViewPool.release(annotationView)
            }
            is AppearanceStreamAnnotationView -> appearanceStreamViewPool.release(annotationView)
        }

        // Untracking lowers approximateMemoryUsage, which can let hasViewForAnnotation admit new
        // views again.
        if (isTrackedView(annotationView)) {
            annotationViews.remove(annotationView)
        }
    }

    override fun addListener(listener: AnnotationViewsListener) {
        listeners.add(listener)
    }

    override fun removeListener(listener: AnnotationViewsListener) {
        listeners.remove(listener)
    }

    /**
     * Called while a free-text or callout view is obtained, so listeners can configure its edit
     * text.
     */
    private fun notifyEditTextCreated(annotation: Annotation, editText: EditText) {
        for (listener in listeners) {
            listener.onAnnotationEditTextViewCreated(annotation, editText)
        }
    }

    /**
     * Shared with subclasses so creation and removal agree on which views count toward memory.
     */
    protected fun isTrackedView(annotationView: AnnotationView<*>): Boolean {
        return annotationView is AppearanceStreamAnnotationView || annotationView is ShapeAnnotationView
    }

    override fun hasViewForAnnotation(annotation: Annotation): Boolean {
        // An annotation with no generator and an unsupported type always gets a view; any other
        // gets one only while tracked usage is strictly below the limit. For example, with a limit
        // of 1000, usage 999 gives true and usage 1000 gives false.
        val recreatesAPOnChange = hasAppearanceOrSupportedType(annotation)

        // Only views of these annotations are limited by the memory budget.
        return !recreatesAPOnChange || approximateMemoryUsage <
            InternalEnvironment.getMemoryLimits().getAnnotationViewMemoryLimit()
    }

    override fun setRenderStrategy(strategy: AnnotationOverlayRenderStrategy?) {
        // Passing null restores the provider that always returns PLATFORM_RENDERING.
        renderStrategy = strategy ?: defaultRenderStrategy
    }

    override fun containsView(annotationView: AnnotationView<*>): Boolean {
        // A view with no annotation never counts as matching.
        val annotation = annotationView.getAnnotation() ?: return false
        // The strategy is resolved again now, so a view created under another strategy reports
        // false; for example, a ShapeAnnotationView for an INK annotation after switching to
        // AP_STREAM_RENDERING.
        val renderStrategy = resolveRenderStrategy(annotation)
        // With a generator, only an appearance stream view matches, whatever the strategy.
        if (annotation.appearanceStreamGenerator != null) {
            return annotationView is AppearanceStreamAnnotationView
        }

        // True when the view's type matches the type the current strategy calls for. Sound, redact
        // and text markup map to the same view under either strategy, and unlisted types accept any
        // view.
        return when (annotation.type) {
            AnnotationType.SOUND -> annotationView is SoundAnnotationView

            AnnotationType.HIGHLIGHT,
            AnnotationType.STRIKEOUT,
            AnnotationType.UNDERLINE,
            AnnotationType.SQUIGGLY,
            -> annotationView is MarkupAnnotationView

            AnnotationType.REDACT -> annotationView is RedactAnnotationView

            AnnotationType.NOTE, AnnotationType.FILE -> {
                if (renderStrategy == Strategy.AP_STREAM_RENDERING) {
                    annotationView is AppearanceStreamAnnotationView
                } else {
                    annotationView is NoteAnnotationView
                }
            }

            AnnotationType.FREETEXT -> {
                if (renderStrategy == Strategy.AP_STREAM_RENDERING) {
                    annotationView is AppearanceStreamAnnotationView
                } else {
                    annotationView is FreeTextAnnotationView
                }
            }

            AnnotationType.LINE,
            AnnotationType.POLYGON,
            AnnotationType.POLYLINE,
            AnnotationType.CIRCLE,
            AnnotationType.SQUARE,
            AnnotationType.INK,
            -> {
                if (renderStrategy == Strategy.AP_STREAM_RENDERING) {
                    annotationView is AppearanceStreamAnnotationView
                } else {
                    annotationView is ShapeAnnotationView
                }
            }

            else -> true
        }
    }

    override fun clearViews() {
        // Cancels pending focusability updates and drops all listeners; tracked views and pools
        // are left as they are.
        disposables.clear()
        listeners.clear()
    }

    private fun resolveRenderStrategy(annotation: Annotation): Strategy {
        return renderStrategy.getOverlayRenderStrategy(annotation)
    }

    private fun createAppearanceSingle(document: PdfDocument, annotation: Annotation): Single<Boolean> {
        // Runs the permission checks on a scheduler taken from the model document, obtained with
        // the argument 3.
        return Single.fromCallable { shouldAttachView(annotation, this) }
            .subscribeOn(document.toModelDocument().getScheduler(3))
    }

    private fun shouldAttachView(
        annotation: Annotation,
        annotationViewManager: AnnotationViewManager2,
    ): Boolean {
        // Requires both the annotation's own modifiability and editing permission under this
        // manager's configuration.
        val isModifiable = annotation.isModifiable &&
            InternalEnvironment.getPermissionChecker()
                .isAnnotationEditingEnabled(annotationViewManager.configuration, annotation)

        val authEnabled: Boolean = InternalEnvironment.getPermissionChecker()
            .isFormEditingEnabled(annotationViewManager.configuration)
        // Widgets also need form editing and an active form element; for example, a modifiable
        // widget whose element is a signature field gives false. Other annotations depend only on
        // isModifiable.
        return if (annotation is WidgetAnnotation) {
            (
                isModifiable &&
                    authEnabled &&
                    annotationViewManager.hasActiveFormElement(annotation)
                )
        } else {
            isModifiable
        }
    }

    private fun hasActiveFormElement(widgetAnnotation: WidgetAnnotation): Boolean {
        // A widget with no form element is inactive, and a push button counts as active only when
        // it has an action.
        return widgetAnnotation.formElement?.let { formElement ->
            when (formElement.type) {
                FormType.SIGNATURE -> false
                FormType.PUSHBUTTON -> (formElement as PushButtonFormElement).action != null
                else -> true
            }
        } ?: false
    }

    companion object {
        /**
         * Strategy provider that returns [PLATFORM_RENDERING][Strategy.PLATFORM_RENDERING] always.
         */
        private val defaultRenderStrategy = AnnotationOverlayRenderStrategy {
            Strategy.PLATFORM_RENDERING
        }

        private fun hasAppearanceOrSupportedType(annotation: Annotation): Boolean {
            // True for any annotation that has a generator, or whose type AnnotationTypeUtils
            // reports as supported.
            return annotation.appearanceStreamGenerator != null ||
                com.pspdfkit.internal.views.page.helpers.AnnotationTypeUtils.isSupported(
                    annotation.type,
                )
        }
    }
}
