package com.pspdfkit.internal.views.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.pspdfkit.R;
import com.pspdfkit.annotations.AnnotationType;
import com.pspdfkit.configuration.PdfConfiguration;
import com.pspdfkit.configuration.rendering.PageRenderConfiguration;
import com.pspdfkit.internal.InternalEnvironment;
import com.pspdfkit.internal.InternalCacheHolder;
import com.pspdfkit.internal.jni.NativeDocumentEditor;
import com.pspdfkit.internal.model.InternalDocument;
import com.pspdfkit.internal.rendering.PageRenderer;
import com.pspdfkit.internal.rendering.options.RenderOptions;
import com.pspdfkit.internal.rendering.options.RenderOptionsFactory;
import com.pspdfkit.internal.ui.drawable.DrawableProviderFactory;
import com.pspdfkit.internal.utilities.ColorUtils;
import com.pspdfkit.internal.utilities.RenderConfigUtils;
import com.pspdfkit.internal.utilities.ResourceUtils;
import com.pspdfkit.internal.utilities.rx.SimpleSingleObserver;
import com.pspdfkit.internal.utilities.threading.DisposableExtensionsKt;
import com.pspdfkit.internal.views.document.editor.PageThumbnailView;
import com.pspdfkit.internal.views.document.editor.ThumbnailCallbacks;
import com.pspdfkit.internal.views.document.editor.ThumbnailGridRecyclerView;
import com.pspdfkit.internal.views.document.editor.ThumbnailLabelStyle;
import com.pspdfkit.internal.views.document.editor.ThumbnailViewHolder;
import com.pspdfkit.internal.views.drawables.PageBackgroundDrawable;
import com.pspdfkit.internal.views.drawables.ThumbnailBitmapDrawable;
import com.pspdfkit.ui.drawable.PdfDrawableProvider;
import com.pspdfkit.utils.Size;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.core.SingleSource;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.functions.Supplier;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.PriorityQueue;

/**
 * Grid adapter for page thumbnails. Each bound item is first shown as a paper-colored placeholder,
 * then rendered one page at a time through a queue. While a document editor is set, the page
 * count, sizes and rendering come from the editor instead of the document.
 */
public class PageThumbnailAdapter extends RecyclerView.Adapter<ThumbnailViewHolder> {

    private final Context context;

    private final InternalDocument document;

    @NonNull
    private final ThumbnailLabelStyle labelStyle;

    @NonNull
    private final ArrayList<AnnotationType> excludedAnnotationTypes;

    @NonNull
    private final PageRenderConfiguration renderConfiguration;

    @Nullable
    private final ThumbnailGridRecyclerView.ThumbnailGridListener itemListener;

    private final int thumbnailWidth;

    @NonNull
    private final ThumbnailCallbacks thumbnailCallbacks;

    private boolean showAnnotations;

    /**
     * Requests are ordered by ascending page index, so the lowest queued page is always rendered
     * next, whatever the bind order.
     */
    @NonNull
    private final PriorityQueue<RenderRequest> renderQueue = new PriorityQueue<>(15, (a, b) -> (a.pageIndex < b.pageIndex) ? -1 : (a.pageIndex == b.pageIndex ? 0 : 1));

    private boolean pageLabelsEnabled;

    /**
     * The no-argument Handler posts to the looper of the thread that builds the adapter, which is
     * where the queue is polled.
     */
    @NonNull private final Handler handler = new Handler();
    @Nullable private NativeDocumentEditor documentEditor;
    private int highlightedPosition = -1;
    @NonNull private final List<PdfDrawableProvider> drawableProviders = new ArrayList<>();
    /**
     * A single instance is kept so removeCallbacks can cancel the pending delayed start before a
     * new one is posted.
     */
    @NonNull
    private final Runnable processQueueRunnable = this::renderNext;

    public PageThumbnailAdapter(Context context,
                                InternalDocument document,
                                @NonNull ThumbnailLabelStyle labelStyle,
                                @Nullable ThumbnailGridRecyclerView.ThumbnailGridListener itemListener,
                                @NonNull ThumbnailCallbacks thumbnailCallbacks,
                                @NonNull PdfConfiguration configuration,
                                int width,
                                boolean pageLabelsEnabled,
                                boolean showAnnotations) {
        this.context = context;
        this.document = document;
        this.labelStyle = labelStyle;
        this.renderConfiguration = RenderConfigUtils.createRenderConfiguration(configuration, document);
        this.pageLabelsEnabled = pageLabelsEnabled;
        this.itemListener = itemListener;
        this.thumbnailCallbacks = thumbnailCallbacks;
        this.thumbnailWidth = width;
        this.excludedAnnotationTypes = new ArrayList<>(configuration.getExcludedAnnotationTypes());
        this.showAnnotations = showAnnotations;
    }

    /**
     * Starts at most one render. The next one is started only from the render observer's
     * onSuccess or onError, so renders run one after another.
     */
    private void renderNext() {
        RenderRequest next = renderQueue.poll();
        if (next != null) {
            startRender(next.holder, next.pageIndex, next.width, next.height);
        }
    }

    /**
     * Resets the page thumbnails back to their
     * normal states with no modifications.
     */
    public void resetDocumentEditor() {
        // Rebinds every item so the count, labels and sizes come from the document again.
        documentEditor = null;
        // Notify the adapter that the items in the view has changed.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        if (documentEditor == null) {
            return document.getPageCount();
        } else {
            return documentEditor.getPageCount();
        }
    }

    @Override
    public long getItemId(int position) {
        // The id equals the position, so a page that moves in the editor gets a different id.
        return position;
    }

    /**
     * Highlights the page thumbnail at the given position and removes the highlight from the previously highlighted one.
     *
     * @param newPosition The index relative to the page obj list.
     * @param view        The page thumbnail grid view
     */
    public void highlightPage(int newPosition, @NonNull RecyclerView view) {
        // Dont highlight the page if we're editing.
        if (documentEditor != null) {
            return;
        }

        // A value of -1 means nothing is highlighted.
        final int oldPosition = highlightedPosition;
        if (oldPosition > -1 && newPosition == oldPosition) // We already highlighted this page.
        {
            return;
        }
        highlightedPosition = newPosition;

        // Only attached children are updated here; items bound later pick up the highlight in
        // onBindViewHolder.
        final int childCount = view.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = view.getChildAt(i);
            int index = view.getChildAdapterPosition(child);
            if (index == newPosition || index == oldPosition) {
                PageThumbnailView label = ((ThumbnailViewHolder) view.getChildViewHolder(child)).getPageThumbnailView();
                label.setHighlighted(index == newPosition);
            }
        }
    }

    @Override
    public void onBindViewHolder(@NonNull final ThumbnailViewHolder holder, final int pageIndex) {
        // A recycled holder may still have a queued request or an in-flight render for its
        // previous page. Both are dropped so they cannot finish into this holder.
        cancelPendingRenders(holder);
        holder.disposable = DisposableExtensionsKt.disposeSafely(holder.disposable);
        PageThumbnailView thumbnailView = holder.getPageThumbnailView();
        boolean isEditing = documentEditor != null;

        // While editing or with page labels disabled, display the plain page number.
        if (isEditing || !pageLabelsEnabled) {
            // Compute the page number, which is 1 + index.
            thumbnailView.setItemLabelText(String.valueOf(pageIndex + 1));
        } else {
            thumbnailView.setItemLabelText(document.getPageLabel(pageIndex, true));
        }

        thumbnailView.setItemLabelStyle(labelStyle.textStyle);
        thumbnailView.setItemLabelBackground(labelStyle.background);
        thumbnailView.setHighlighted(!isEditing && pageIndex == highlightedPosition);
        Size pageSize;

        if (isEditing) {
            pageSize = documentEditor.getRotatedPageSize(pageIndex);
        } else {
            pageSize = document.getPageSize(pageIndex);
        }
        float pageWidth = pageSize.width;
        float pageHeight = pageSize.height;

        // A zero-sized page gets a white placeholder and no render. This also prevents the
        // division by zero below.
        if (pageWidth == 0 || pageHeight == 0) {
            thumbnailView.setThumbnailDrawable(new ColorDrawable(Color.WHITE));
            return;
        }

        int renderWidth = thumbnailWidth;
        // Keeps the page aspect ratio at the fixed width. For a 612x792 page and a width of 200:
        // (int)(792 / 612 * 200) = 258.
        int renderHeight = (int) (pageHeight / pageWidth * renderWidth);

        final int thumbWidth;
        final int thumbHeight;

        // Because renderHeight was truncated, the height scale is usually the smaller one. In the
        // example, 258/792 ≈ 0.3258 < 200/612 ≈ 0.3268, giving a 199x258 bitmap.
        if (renderHeight / pageHeight < renderWidth / pageWidth) {
            thumbHeight = renderHeight;
            thumbWidth = (int) (pageWidth * ((double) renderHeight / pageHeight));
        } else {
            thumbHeight = (int) (pageHeight * ((double) renderWidth / pageWidth));
            thumbWidth = renderWidth;
        }

        ViewGroup.LayoutParams params = thumbnailView.getThumbnailView().getLayoutParams();

        //Just set the width and height if their not the same.
        if (params.width != thumbWidth
            || params.height != thumbHeight) {
            // The view is sized to the render dimensions, not the thumb dimensions, so it can be a
            // pixel larger than the bitmap.
            params.width = renderWidth;
            params.height = renderHeight;
            thumbnailView.getThumbnailView().setLayoutParams(params);
        }

        // Apply the page size as a placeholder background to prevent resizing the grid on page bind.
        thumbnailView.setThumbnailDrawable(new PageBackgroundDrawable(
            renderConfiguration.invertColors ? ColorUtils.invertColor(renderConfiguration.paperColor) : renderConfiguration.paperColor,
            renderWidth,
            renderHeight));
        thumbnailView.setContentDescription(ResourceUtils.getString(context, R.string.pspdf__page_with_number, thumbnailView, pageIndex + 1));
        // The page index stored as the tag is compared in onSuccess to detect that the holder was
        // rebound meanwhile.
        thumbnailView.setTag(pageIndex);

        // Each bind restarts the 100 ms delay. While binds keep arriving, such as during a fast
        // scroll, nothing starts; afterwards the lowest queued page goes first.
        renderQueue.add(new RenderRequest(holder, pageIndex, thumbWidth, thumbHeight));
        handler.removeCallbacks(processQueueRunnable);
        handler.postDelayed(processQueueRunnable, 100);
        thumbnailCallbacks.onThumbnailBound(holder);
    }

    @NonNull
    @Override
    public ThumbnailViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        PageThumbnailView pageThumbnailView = new PageThumbnailView(context);

        return new ThumbnailViewHolder(pageThumbnailView, itemListener, thumbnailCallbacks);
    }

    @Override
    public void onViewDetachedFromWindow(@NonNull ThumbnailViewHolder holder) {
        // Stop any running animations when we detach from window.
        holder.itemView.clearAnimation();
    }

    /**
     * Function returned for creating a new render task.
     *
     * @param holder    The View Holder of the given item.
     * @param pageIndex The page index being rendered.
     * @param width     The width to render the page.
     * @param height    The height to render the page.
     * @return Returns a new supplier that will be executed on a separate thread.
     */
    @NonNull
    private Supplier<SingleSource<? extends Bitmap>> createRenderTask(@NonNull ThumbnailViewHolder holder, int pageIndex, int width, int height) {
        final List<PdfDrawableProvider> providers = new ArrayList<>(drawableProviders);
        return () -> {
            // Runs on the render thread. The holder's previous bitmap is returned to the pool
            // before one of the requested size is taken.
            InternalCacheHolder.instance.getBitmapPool().releaseBitmap(holder.bitmap);
            holder.bitmap = InternalCacheHolder.instance.getBitmapPool().obtainBitmap(width, height);
            boolean isEditing = documentEditor != null;
            final RenderOptions options = RenderOptionsFactory.create(
                    document.getNativeDocument(),
                    pageIndex,
                    holder.bitmap,
                    null,
                    renderConfiguration,
                    isEditing ? 10 : 5,
                    documentEditor,
                    showAnnotations,
                    excludedAnnotationTypes,
                    /* drawableProviders = */ isEditing ? Collections.emptyList() : DrawableProviderFactory.createDrawableProviders(document, providers, context, pageIndex),
                    isEditing ? null : 0);
            if (isEditing) {
                return PageRenderer.renderDocumentEditorPage(options);
            } else {
                return PageRenderer.renderPage(options);
            }
        };
    }

    private void startRender(@NonNull ThumbnailViewHolder holder, final int pageIndex, int width, int height) {
        final Drawable oldThumbnail = holder.getPageThumbnailView().getThumbnailDrawable();
        final long startTime = SystemClock.uptimeMillis();

        // defer makes the supplier run at subscription, on the render scheduler, instead of on the
        // calling thread. The disposable is kept so the next bind can dispose it.
        holder.disposable = Single.defer(createRenderTask(holder, pageIndex, width, height))
                // Mark the time we want to check the rendering was slow and update drawable.
                .map(createRenderMapper(oldThumbnail, startTime))
                // Start render on the render thread.
                .subscribeOn(InternalEnvironment.getInstance().getRenderScheduler())
                // Make sure we return back to main thread.
                .observeOn(AndroidSchedulers.mainThread())
                // Update the thumbnail with the newly rendered bitmap.
                .subscribeWith(createRenderObserver(holder, pageIndex));
    }

    /**
     * Sets whether page labels are displayed for each page in the page index view.
     *
     * @param enabled set to true to enable page labels and false to disable them.
     */
    public void setPageLabelsEnabled(boolean enabled) {
        pageLabelsEnabled = enabled;
    }

    /**
     * @param documentEditor The currently set document editor.
     */
    public void setDocumentEditor(@Nullable NativeDocumentEditor documentEditor, @NonNull RecyclerView recyclerView) {
        // Item data is not refreshed here; only the visible highlight is cleared.
        // highlightedPosition is kept, so it shows again once the editor is reset and items
        // rebind.
        this.documentEditor = documentEditor;
        int position = highlightedPosition;
        if (position > -1) {
            RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForLayoutPosition(position);
            if (viewHolder != null) {
                ((ThumbnailViewHolder) viewHolder).getPageThumbnailView().setHighlighted(false);
            }
        }
    }

    private static final class RenderRequest {
        @NonNull final ThumbnailViewHolder holder;
        final int pageIndex;
        final int width;
        final int height;

        RenderRequest(@NonNull ThumbnailViewHolder holder, final int pageIndex, int width, int height) {
            this.holder = holder;
            this.pageIndex = pageIndex;
            this.width = width;
            this.height = height;
        }
    }

    private void cancelPendingRenders(@NonNull ThumbnailViewHolder holder) {
        final Iterator<RenderRequest> iterator = renderQueue.iterator();
        while (iterator.hasNext()) {
            final RenderRequest request = iterator.next();
            if (request.holder == holder) {
                iterator.remove();
            }
        }
    }

    /**
     * Observer used to update the thumbnail or start next render.
     *
     * @param holder    The view holder of the current item.
     * @param pageIndex The page index being rendered.
     * @return Simple observer.
     */
    private SimpleSingleObserver<ThumbnailBitmapDrawable> createRenderObserver(@NonNull ThumbnailViewHolder holder, final int pageIndex) {
        return new SimpleSingleObserver<ThumbnailBitmapDrawable>() {
            @Override
            public void onSuccess(ThumbnailBitmapDrawable drawable) {
                // Make sure the ViewHolder was not rebound before updating the drawable.
                if ((Integer) holder.getPageThumbnailView().getTag() == pageIndex) {
                    holder.getPageThumbnailView().setThumbnailDrawable(drawable);
                }
                // Start the next render.
                renderNext();
            }

            @Override
            public void onError(@NonNull Throwable e) {
                super.onError(e);
                // Start the next render.
                renderNext();
            }
        };
    }

    /**
     * Mapper used to check the rendering took too long. This function will be called on the render thread.
     *
     * @param oldThumbnail The placeholder drawable of the current item.
     * @param startTime    The time in milliseconds when the rendering process starts.
     * @return Returns the function that maps the bitmap to {@link ThumbnailBitmapDrawable}.
     */
    private Function<Bitmap, ThumbnailBitmapDrawable> createRenderMapper(Drawable oldThumbnail, long startTime) {
        return bitmap -> {
            // True when more than 50 ms passed between startRender and this mapping, which
            // includes any wait for the render scheduler.
            boolean detectInvertColors = SystemClock.uptimeMillis() - startTime > 50;
            return new ThumbnailBitmapDrawable(context.getResources(), bitmap, oldThumbnail, detectInvertColors);
        };
    }

    @NonNull
    public boolean getShowAnnotations() {
        return showAnnotations;
    }

    public void setShowAnnotations(@NonNull boolean showAnnotations) {
        this.showAnnotations = showAnnotations;
    }

    public void setDrawableProviders(@NonNull List<PdfDrawableProvider> drawableProviders) {
        // The providers are copied into the adapter's own list; all items then rebind so
        // thumbnails render with them.
        this.drawableProviders.clear();
        this.drawableProviders.addAll(drawableProviders);
        notifyDataSetChanged();
    }
}
