/*
 * Manages embedded media playback for one PDF page: it loads the page's screen, rich media and
 * link annotations, registers a MediaContent for each, and adds a MediaPlayerView overlay to the
 * page view when one is needed. The mediaPlayers map is the shared state; a key with a null value
 * is known content that has no player view yet. Playback starts only after three things have
 * happened: the annotations have finished loading, activate has been called, and setPendingMedia
 * has been called. At that point either the saved states are restored or auto-play media is
 * started. Rendition actions, rich media actions and taps on the page resolve to a MediaContent
 * and then drive the same play, pause, stop and seek methods.
 */
package com.pspdfkit.internal.views.page;

import android.graphics.Matrix;
import android.view.MotionEvent;

import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.annotations.AnnotationType;
import com.pspdfkit.annotations.LinkAnnotation;
import com.pspdfkit.annotations.WidgetAnnotation;
import com.pspdfkit.annotations.actions.Action;
import com.pspdfkit.annotations.actions.ActionResolver;
import com.pspdfkit.annotations.actions.RenditionAction;
import com.pspdfkit.annotations.actions.RichMediaExecuteAction;
import com.pspdfkit.configuration.PdfConfiguration;
import com.pspdfkit.document.PdfDocument;
import com.pspdfkit.internal.media.MediaContent;
import com.pspdfkit.internal.model.InternalPdfDocument;
import com.pspdfkit.internal.utilities.ViewUtils;
import com.pspdfkit.internal.utilities.recycler.Recyclable;
import com.pspdfkit.internal.utilities.threading.DisposableExtensionsKt;
import com.pspdfkit.internal.views.document.media.MediaAnnotationState;
import com.pspdfkit.internal.views.page.helpers.AnnotationHitQuery;
import com.pspdfkit.internal.views.page.helpers.AnnotationHitTester;
import com.pspdfkit.internal.views.utils.gestures.GestureDetectorListener;
import com.pspdfkit.internal.views.utils.gestures.GestureReceiver;
import com.pspdfkit.ui.overlay.OverlayLayoutParams;
import com.pspdfkit.utils.PdfLog;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Used by PageView, which forwards activation, added annotations, actions and touches to it, and
 * which recycles it along with the page.
 */
public final class MediaAnnotationManager implements Recyclable {
    /**
     * These annotation types are loaded from the document and accepted from added annotations. All
     * other types are ignored.
     */
    private static final EnumSet<AnnotationType> MEDIA_ANNOTATION_TYPES =
            EnumSet.of(AnnotationType.SCREEN, AnnotationType.RICHMEDIA, AnnotationType.LINK);

    private final PageView pageView;

    private final ActionResolver actionResolver;
    private final PdfConfiguration configuration;
    private final PdfDocument document;
    private final GestureReceiver gestureHandler;
    /**
     * Finds the tapped annotation for the gesture handler, using the filter that is set in the
     * constructor.
     */
    private final AnnotationHitQuery annotationHitHelper;
    /**
     * Maps each known content to its player view, or to null when no view exists. Views are
     * created lazily by getOrCreatePlayer, so any playback call on a content may add a view to the
     * page.
     */
    private final Map<MediaContent, MediaPlayerView> mediaPlayers = new HashMap<>();
    /**
     * Kept here so that players created later receive the same listener.
     */
    private MediaPlayerView.PlaybackChangeListener playbackChangeListener;
    // Set to true while media playback of the page is active.
    private boolean active = false;
    // Set to true once all media annotations of the page have been loaded.
    private boolean documentLoaded = false;
    /**
     * Stays false until setPendingMedia has been called, and no sync happens before then. Nothing
     * resets it afterwards.
     */
    private boolean hasPendingMedia = false;
    // Set to true while the media players still have to be synced with the loaded annotations and pending states.
    private boolean needsSync = true;
    /**
     * Saved playback states to restore on the next sync. When this is null, the sync starts
     * auto-play media instead.
     */
    private List<MediaAnnotationState> pendingMedia = null;
    /**
     * Subscription of the running annotation load. It is disposed whenever players are released.
     */
    private Disposable loadDisposable;

    /**
     * The document may be null, and every action path and createPlayer checks for that before
     * using it.
     */
    MediaAnnotationManager(PageView pageView, InternalPdfDocument document, PdfConfiguration configuration,
                           ActionResolver actionResolver, AnnotationHitTester annotationHitTester) {
        this.pageView = pageView;
        this.configuration = configuration;
        this.actionResolver = actionResolver;
        gestureHandler = new MediaGestureHandler();
        annotationHitHelper = new AnnotationHitQuery(annotationHitTester);
        // Hit testing considers link annotations and widget annotations that carry an action.
        annotationHitHelper.setFilter(annotation -> annotation instanceof LinkAnnotation ||
                (annotation instanceof WidgetAnnotation && ((WidgetAnnotation) annotation).getAction() != null));
        this.document = document;
    }

    /**
     * Used only when there are no saved states to restore. Starting playback creates the player
     * view for each auto-play content.
     */
    private void playAutoStartMedia() {
        for (MediaContent mediaContent : mediaPlayers.keySet()) {
            if (mediaContent.shouldAutoPlay()) {
                startPlayback(mediaContent);
            }
        }
    }

    /**
     * A state is matched to content by page index and object number. The match then starts or
     * pauses the player and seeks it to the saved position, for example a playing state at 42000
     * ms becomes a playing player at 42000 ms.
     */
    private void applyPendingStates() {
        if (pendingMedia == null || pendingMedia.isEmpty()) {
            return;
        }

        for (MediaAnnotationState state : pendingMedia) {
            for (MediaContent mediaContent : mediaPlayers.keySet()) {
                Annotation annotation = mediaContent.getAnnotation();
                if (annotation.getPageIndex() == state.getPageIndex() &&
                        annotation.getObjectNumber() == state.getObjectNumber()) {
                    if (state.isPlaying()) {
                        startPlayback(mediaContent);
                    } else {
                        pausePlayback(mediaContent);
                    }
                    seekPlayer(mediaContent, state.getPosition());
                    // After a match the field is cleared, so later syncs fall back to auto-play.
                    // The loop keeps going over the list it started with, so any remaining states
                    // are still applied.
                    pendingMedia = null;
                }
            }
        }
    }

    /**
     * Cancels any running load first, so a late completion cannot trigger a sync. Content keys
     * stay in the map so that a later sync can recreate their views; callers that need a full
     * reset clear the map afterwards.
     */
    private void releaseAllPlayers() {
        cancelPendingLoad();
        for (MediaContent mediaContent : mediaPlayers.keySet()) {
            MediaPlayerView mediaPlayerView = mediaPlayers.get(mediaContent);
            if (mediaPlayerView != null) {
                mediaPlayerView.stop();
                mediaPlayerView.setMediaContent(null);
                mediaPlayers.put(mediaContent, null); // Keep the content entry, dropping its player view.
                pageView.removeView(mediaPlayerView);
            }
        }
    }

    /**
     * Reached from both activate and load completion, so the sync runs once, when the later of the
     * two happens. needsSync then blocks repeated syncs until deactivate sets it again.
     */
    private void maybeStartPlayback() {
        if (!hasPendingMedia || !needsSync || !documentLoaded) {
            return;
        }

        if (pendingMedia == null || pendingMedia.isEmpty()) {
            playAutoStartMedia();
        } else {
            applyPendingStates();
        }
        startPendingPlayers();
        needsSync = false;
    }

    /**
     * Creates views for all content that has media and still reports itself as not prepared,
     * including content that was neither restored nor auto-played.
     */
    private void startPendingPlayers() {
        for (MediaContent mediaContent : mediaPlayers.keySet()) {
            if (mediaContent.getContentType() != MediaContent.ContentType.NONE &&
                    !mediaContent.isPrepared()) {
                prepareMedia(mediaContent);
            }
        }
    }

    /**
     * Discards every current player and registers the media of the state's page again.
     */
    public void loadFromState(final PageView.PageState state) {
        loadAnnotations(document, state);
    }

    /*package*/ void onAnnotationsAdded(List<Annotation> annotations) {
        // Subscribes on the main thread because registering content and creating views changes the
        // map and the page's child views.
        Observable.fromIterable(annotations)
                .filter(annotation -> MEDIA_ANNOTATION_TYPES.contains(annotation.getType()))
                .subscribeOn(AndroidSchedulers.mainThread())
                .subscribe(annotation -> {
                    // Until the first sync, added annotations are handled by the sync itself.
                    if (!needsSync) {
                        // Content already registered for an equal annotation is skipped, so an
                        // annotation that is added again does not get a second player.
                        if (findMediaByAnnotation(annotation) == null) {
                            MediaContent mediaContent = getOrCreateMedia(annotation);
                            if (mediaContent != null) {
                                if (mediaContent.shouldAutoPlay()) {
                                    startPlayback(mediaContent);
                                } else {
                                    prepareMedia(mediaContent);
                                }
                            }
                        }
                    }
                });
    }

    /**
     * The id is the index of the page this manager serves.
     */
    public int getPageStateId() {
        return pageView.getState().getPageIndex();
    }

    /**
     * Releases all media players if active. The next activation syncs the players again.
     */
    /*package*/ void deactivate() {
        if (active) {
            releaseAllPlayers();
            active = false;
            needsSync = true;
        }
    }

    /**
     * Activates media playback and syncs the players once the annotations are loaded.
     */
    /*package*/ void activate() {
        active = true;
        maybeStartPlayback();
    }

    // region Recyclable

    @Override
    public void recycle() {
        // Unlike deactivate, this also forgets all content, so only a new loadFromState fills the
        // map again.
        releaseAllPlayers();
        mediaPlayers.clear();
    }

    // endregion

    private MediaContent findMediaFor(Annotation annotation) {
        for (MediaContent mediaContent : mediaPlayers.keySet()) {
            if (mediaContent != null && mediaContent.getAnnotation() == annotation) {
                return mediaContent;
            }
        }
        return MediaContent.fromAnnotation(annotation);
    }

    public void setPlaybackChangeListener(MediaPlayerView.PlaybackChangeListener listener) {
        this.playbackChangeListener = listener;

        for (MediaPlayerView mediaPlayer : mediaPlayers.values()) {
            if (mediaPlayer != null) {
                mediaPlayer.setOnMediaPlaybackChangeListener(listener);
            }
        }
    }

    /**
     * Stops the player and detaches it from the page, but leaves the content key in the map.
     * Content that has no view is left untouched.
     */
    private void removePlayer(MediaContent mediaContent) {
        for (MediaContent currentMedia : mediaPlayers.keySet()) {
            if (currentMedia == mediaContent) {
                MediaPlayerView mediaPlayerView = mediaPlayers.get(mediaContent);
                if (mediaPlayerView == null) {
                    continue;
                }

                mediaPlayerView.stop();
                mediaPlayerView.setMediaContent(null);
                mediaPlayers.put(mediaContent, null); // Keep the content entry, dropping its player view.
                pageView.removeView(mediaPlayerView);
                break;
            }
        }
    }

    /**
     * Creates a view if none exists, so pausing unprepared content still adds its player to the
     * page.
     */
    public void pausePlayback(MediaContent mediaContent) {
        MediaPlayerView view = getOrCreatePlayer(mediaContent);
        if (view != null && view.isPlaying()) {
            view.pause();
        }
    }

    /**
     * Preparing here means making sure a player view exists.
     */
    private void prepareMedia(MediaContent mediaContent) {
        // We should not call prepare for annotations without content
        if (mediaContent.getContentType() != MediaContent.ContentType.NONE) {
            getOrCreatePlayer(mediaContent);
        }
    }

    /**
     * Unlike findMediaFor, this compares with equals against getSourceAnnotation and returns null
     * when nothing matches.
     */
    private MediaContent findMediaByAnnotation(Annotation annotation) {
        for (Map.Entry<MediaContent, MediaPlayerView> entry : mediaPlayers.entrySet()) {
            if (entry.getKey().getSourceAnnotation().equals(annotation)) {
                return entry.getKey();
            }
        }
        return null;
    }

    public void startPlayback(MediaContent mediaContent) {
        MediaPlayerView mediaView = getOrCreatePlayer(mediaContent);
        if (mediaView != null && !mediaView.isPlaying()) {
            mediaView.play();
        }
    }

    /**
     * Clearing the map after releasing means annotations of an earlier state cannot keep stale
     * content. Each emitted annotation is only registered without a view.
     */
    private void loadAnnotations(PdfDocument document, PageView.PageState state) {
        releaseAllPlayers();
        mediaPlayers.clear();
        loadDisposable = document.getAnnotationProvider()
                .getAllAnnotationsOfTypeAsync(MEDIA_ANNOTATION_TYPES, state.getPageIndex(), 1)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnComplete(() -> {
                    documentLoaded = true;
                    if (active) {
                        maybeStartPlayback();
                    }
                })
                .subscribe(this::getOrCreateMedia, throwable ->
                        PdfLog.e("PSPDFKit.MediaPlayer", throwable, "Error while retrieving video annotations."));
    }

    /**
     * A view is created if none exists. The result is 0 when no player can be created.
     */
    public int getPlaybackPosition(MediaContent mediaContent) {
        MediaPlayerView mediaPlayerView = getOrCreatePlayer(mediaContent);
        if (mediaPlayerView != null) {
            return mediaPlayerView.getPosition();
        }
        return 0;
    }

    /**
     * Returns the existing view for this exact content instance, otherwise creates one. The result
     * is null whenever createPlayer declines.
     */
    private MediaPlayerView getOrCreatePlayer(MediaContent mediaContent) {
        for (MediaContent currentMedia : mediaPlayers.keySet()) {
            if (currentMedia == mediaContent) {
                final MediaPlayerView mediaPlayerView = mediaPlayers.get(currentMedia);
                if (mediaPlayerView != null) {
                    return mediaPlayerView;
                }
            }
        }
        return createPlayer(mediaContent);
    }

    /*package*/ GestureReceiver getGestureHandler() {
        return gestureHandler;
    }

    /**
     * Content of type NONE cannot play, so instead of being stopped its view is removed.
     */
    public void stopPlayback(MediaContent mediaContent) {
        if (mediaContent.getContentType() == MediaContent.ContentType.NONE) {
            // Without content, stopping removes the player altogether.
            removePlayer(mediaContent);
        } else {
            MediaPlayerView mediaView = getOrCreatePlayer(mediaContent);
            if (mediaView != null) {
                mediaView.stop();
            }
        }
    }

    /**
     * A playing player is stopped rather than paused, so it does not resume from the same position
     * on the next toggle.
     */
    public void togglePlayback(MediaContent mediaContent) {
        MediaPlayerView view = getOrCreatePlayer(mediaContent);
        if (view != null) {
            if (view.isPlaying()) {
                stopPlayback(mediaContent);
            } else {
                startPlayback(mediaContent);
            }
        }
    }

    /**
     * Any call enables syncing, even one with an empty list. An empty list keeps the earlier
     * value, which is null at first, and so leads to auto-play.
     */
    public void setPendingMedia(List<MediaAnnotationState> pendingMedia) {
        hasPendingMedia = true;
        if (!pendingMedia.isEmpty()) {
            this.pendingMedia = pendingMedia;
        }
    }

    /**
     * disposeSafely is given a callback that resets documentLoaded, so after a cancelled load the
     * sync waits for a new load to complete.
     */
    private void cancelPendingLoad() {
        loadDisposable = DisposableExtensionsKt.disposeSafely(loadDisposable, () -> documentLoaded = false);
    }

    /**
     * Returns null without changing the map when there is no document or when video playback is
     * disabled in the configuration. Every caller treats null as having nothing to control.
     */
    private MediaPlayerView createPlayer(MediaContent mediaContent) {
        if (document == null || !configuration.isVideoPlaybackEnabled()) {
            return null;
        }

        final MediaPlayerView mediaPlayerView =
                new MediaPlayerView(pageView.getContext(), document);
        // The overlay is laid out over the annotation's bounding box, so the video covers exactly
        // the annotation's area on the page.
        mediaPlayerView.setLayoutParams(new OverlayLayoutParams(mediaContent.getAnnotation().getBoundingBox(),
                OverlayLayoutParams.SizingMode.LAYOUT));
        mediaPlayerView.setOnMediaPlaybackChangeListener(playbackChangeListener);
        mediaPlayerView.setMediaContent(mediaContent);

        mediaPlayers.put(mediaContent, mediaPlayerView);

        pageView.addView(mediaPlayerView);

        return mediaPlayerView;
    }

    public void seekPlayer(MediaContent mediaContent, int position) {
        MediaPlayerView view = getOrCreatePlayer(mediaContent);
        if (view != null) {
            view.seekTo(position);
        }
    }

    /**
     * The screen annotation is resolved asynchronously, and the result is handled on the main
     * thread because it touches views. PLAY and RESUME both start playback, while PLAY_STOP
     * toggles between start and stop.
     */
    public void onRenditionAction(RenditionAction action) {
        if (document == null) {
            return;
        }
        action.getScreenAnnotationAsync(document)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(screenAnnotation -> {
                    MediaContent mediaContent = findMediaFor(screenAnnotation);
                    if (mediaContent != null) {
                        switch (action.getRenditionActionType()) {
                            case PLAY:
                                startPlayback(mediaContent);
                                break;
                            case PLAY_STOP:
                                togglePlayback(mediaContent);
                                break;
                            case PAUSE:
                                pausePlayback(mediaContent);
                                break;
                            case RESUME:
                                startPlayback(mediaContent);
                                break;
                            case STOP:
                                stopPlayback(mediaContent);
                                break;
                        }
                    }
                });
    }

    /**
     * SEEK moves forward 5000 ms and REWIND moves back 5000 ms from the current position, for
     * example 12000 ms becomes 17000 or 7000. Every other command starts playback.
     */
    public void onRichMediaAction(RichMediaExecuteAction action) {
        if (document == null) {
            return;
        }
        action.getRichMediaAnnotationAsync(document)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(richMediaAnnotation -> {
                    MediaContent mediaContent = findMediaFor(richMediaAnnotation);
                    if (mediaContent == null) {
                        return;
                    }

                    switch (action.getRichMediaExecuteActionType()) {
                        case PAUSE:
                            pausePlayback(mediaContent);
                            break;
                        case SEEK:
                            final int positionMillis = getPlaybackPosition(mediaContent) + 5 * 1000;
                            seekPlayer(mediaContent, positionMillis);
                            break;
                        case REWIND:
                            final int rewindMillis = getPlaybackPosition(mediaContent) - 5 * 1000;
                            seekPlayer(mediaContent, rewindMillis);
                            break;
                        default:
                            // Any other command resumes playback.
                            startPlayback(mediaContent);
                            break;
                    }
                });
    }

    /**
     * Registered content is looked up with findMediaByAnnotation, so an equal annotation maps to
     * the same content.
     */
    private MediaContent getOrCreateMedia(final Annotation annotation) {
        MediaContent mediaContent = findMediaByAnnotation(annotation);

        if (mediaContent != null) {
            return mediaContent;
        } else {
            // The content is registered without a player view; the view is created on demand.
            mediaContent = MediaContent.fromAnnotation(annotation);
            if (mediaContent != null) {
                mediaPlayers.put(mediaContent, null);
            }
            return mediaContent;
        }
    }

    /*package*/ boolean shouldInterceptTouch(MotionEvent event) {
        boolean intercept = false;
        for (MediaPlayerView mediaPlayerView : mediaPlayers.values()) {
            if (mediaPlayerView != null) {
                if (intercept) {
                    continue;
                }
                if (!ViewUtils.isPointInView(mediaPlayerView, event) ||
                        !ViewUtils.dispatchTouchEventWithOffset(mediaPlayerView, event)) {
                    continue;
                }
                intercept = true;
            }
        }
        return intercept;
    }

    /**
     * Handles gestures only when the press at onDown hit a matching annotation.
     */
    private class MediaGestureHandler extends GestureDetectorListener {
        /**
         * Filled through pageView.applyTransformation in onDown and reused as it is in onTap, so
         * onTap relies on onDown having run for the same gesture.
         */
        private final Matrix matrix = new Matrix();
        private boolean touchedAnnotation;

        @Override
        public boolean canHandleGesture(MotionEvent e) {
            return touchedAnnotation;
        }

        @Override
        public void onDown(MotionEvent e) {
            touchedAnnotation = annotationHitHelper.getFirstMatchingAnnotation(e, pageView.applyTransformation(matrix), true) != null;
        }

        @Override
        public boolean onTap(MotionEvent e) {
            Annotation annotation = annotationHitHelper.getFirstMatchingAnnotation(e, matrix, true);
            if (annotation instanceof WidgetAnnotation) {
                Action action = ((WidgetAnnotation) annotation).getAction();
                if (action != null) {
                    actionResolver.executeAction(action);
                    return true;
                }
            } else if (annotation != null) {
                final MediaContent mediaContent = findMediaFor(annotation);
                if (mediaContent != null) {
                    startPlayback(mediaContent);
                }
            }
            return false;
        }
    }
}
