package com.pspdfkit.internal.ui;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pspdfkit.internal.utilities.DisplayCutoutUtils;
import com.pspdfkit.internal.utilities.ViewUtils2;

import java.util.HashSet;
import java.util.Set;

/**
 * This class aggregates all the logic for manipulating the visibility of the system user
 * interface, that is, the status and navigation bar on the device. Options are provided to
 * automatically hide and show them based on user interactions.
 */
public class SystemUiController implements View.OnSystemUiVisibilityChangeListener {

  /**
   * isUserInterfaceVisible decides whether acquiring a lock must show the UI and whether
   * updateUiVisibility may hide it. onShown and onHidden follow the navigation bar bit the system
   * reports.
   */
  public interface UiCallback {
    boolean isUserInterfaceVisible();

    void onShown();

    void onHidden();
  }

  /**
   * Since the requests for hiding the user interface might overlap, each request will create a
   * new visibility lock. The user interface can only be hidden while no locks are held.
   */
  public static class VisibilityLock {}

  /** The callbacks notified when the user interface is hidden or shown. */
  @NonNull private final UiCallback callback;

  /** The activity we are controlling the visibility of the system ui for. */
  @NonNull private final Activity activity;

  /** View which gets animated when hiding/ shown UI elements of the activity. */
  @Nullable private View overlayView;

  /** Keeps all the active visibility locks. */
  @NonNull private final Set<VisibilityLock> activeLocks = new HashSet<>();

  /** Flag indicating whether the UI on the device should be Immersive or not. */
  private boolean immersiveEnabled;

  /**
   * The window is untouched until setImmersiveEnabled is called. Since immersiveEnabled starts
   * false, hide and show have no effect before then.
   */
  public SystemUiController(@NonNull Activity activity, @NonNull UiCallback callback) {
    this.activity = activity;
    this.callback = callback;
  }

  /**
   * Hides the navigation and status bar.
   */
  public void hide() {
    hideUi(false);
  }

  /**
   * Updates the visibility of the system ui if {@code isReleasingActivity} is set.
   */
  public void restoreUiIfRequested(boolean isReleasingActivity) {
    if (isReleasingActivity) {
      updateUiVisibility(false);
    }
  }

  /**
   * Indicates whether the UI on the device should be Immersive or not.
   */
  public boolean isImmersiveEnabled() {
    return immersiveEnabled;
  }

  /**
   * Sets the given flag indicating whether the UI on the device should be Immersive.
   *
   * @return Final value of isImmersiveEnabled after possibly being overridden.
   */
  public boolean setImmersiveEnabled(boolean enabled) {
    final int currentSdkInt = Build.VERSION.SDK_INT;
    // Immersive mode is always disabled in multi-window mode.
    if (activity.isInMultiWindowMode()) {
      immersiveEnabled = false;
    } else {
      immersiveEnabled = enabled;
    }

    if (immersiveEnabled) {
      // Translucent navigation is left off only when the cutout is to be avoided and translucent
      // navigation is not required.
      int layoutFlags =
          (!DisplayCutoutUtils.needsTranslucentNavigation(activity)
                  && DisplayCutoutUtils.shouldAvoidCutout(activity))
              ? 0
              : WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION;
      // layoutInDisplayCutoutMode exists only from API 28. Content extends into short-edge cutouts
      // unless the cutout should be avoided.
      if (currentSdkInt >= Build.VERSION_CODES.P) {
        if (!DisplayCutoutUtils.shouldAvoidCutout(activity)) {
          activity.getWindow().getAttributes().layoutInDisplayCutoutMode =
              WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        } else {
          activity.getWindow().getAttributes().layoutInDisplayCutoutMode =
              WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER;
        }
      }
      activity.getWindow().addFlags(layoutFlags);
      // Lay out the content behind the system bars while keeping them visible.
      setSystemUiFlags(0);
      // The listener is registered only while immersive, so onShown and onHidden stop arriving
      // once immersive mode is turned off.
      activity.getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(this);
    } else {
      activity
          .getWindow()
          .clearFlags(
              WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION
                  | WindowManager.LayoutParams.FLAG_FULLSCREEN);
      activity.getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(null);
    }

    return immersiveEnabled;
  }

  /**
   * This only acts while immersive. Adding the flag uses the same condition as
   * setImmersiveEnabled, so both agree on when translucent navigation is allowed.
   */
  public void updateLayoutNoLimits(boolean needsLayoutNoLimits) {
    if (immersiveEnabled) {
      if (!needsLayoutNoLimits) {
        activity
            .getWindow()
            .clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
      } else {
        if ((DisplayCutoutUtils.needsTranslucentNavigation(activity)
                || !DisplayCutoutUtils.shouldAvoidCutout(activity))) {
          activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
      }
    }
  }

  /**
   * Acquires a new visibility lock, to prevent the user interface from being hidden.
   */
  @NonNull
  public VisibilityLock acquireLock() {
    // VisibilityLock keeps Object identity, so every lock is its own set entry and must be
    // released with the same instance.
    VisibilityLock newLock = new VisibilityLock();
    activeLocks.add(newLock);
    // Taking a lock while the UI is hidden brings it back.
    if (!callback.isUserInterfaceVisible()) {
      showUi();
    }
    return newLock;
  }

  @Override
  public void onSystemUiVisibilityChange(int newVisibility) {
    // Only the hide-navigation bit is checked, so a status bar change alone triggers no callback.
    boolean navigationHidden = (newVisibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0;
    if (navigationHidden) {
      callback.onHidden();
    } else {
      callback.onShown();
    }
  }

  private boolean hasLocks() {
    return !activeLocks.isEmpty();
  }

  /**
   * Manually hides the user interface, regardless of what any locks might have to say
   * (pass false to take the locks into account).
   */
  public void hideUi(boolean force) {
    // Locks are dropped even on a forced hide. Locks still held by callers then match nothing when
    // released, and releasing them only re-checks visibility.
    if (force || !hasLocks()) {
      activeLocks.clear();

      // Hide the system bars.
      if (immersiveEnabled) {
        // With non-sticky immersive mode, the bars return on a swipe, and the system reports that
        // through onSystemUiVisibilityChange.
        setSystemUiFlags(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE);

        // Hide the overlay view using a simple animation.
        if (overlayView != null) {
          // The overlay slides up by its height read right now. For example, a 120 px view moves
          // from 0 to -120 in 250 ms, while a view not yet laid out has height 0 and stays put.
          ObjectAnimator anim =
              ObjectAnimator.ofFloat(overlayView, "translationY", 0f, -overlayView.getHeight());
          anim.setDuration(250);
          anim.setInterpolator(new AccelerateInterpolator(1.5f));
          anim.start();
        }
      }
    }
  }

  /**
   * Hides the UI unless the callback reports it as visible.
   *
   * @param forceShowComponents Indicates if the visibility locks are cleared and ignored.
   */
  public void updateUiVisibility(boolean forceShowComponents) {
    // Locks are cleared even when the callback reports the UI as visible and nothing gets hidden.
    if (forceShowComponents) {
      activeLocks.clear();
    }
    if (callback.isUserInterfaceVisible()) {
      return;
    }
    hideUi(forceShowComponents);
  }

  /**
   * Shows the user interface, which consists of navigation bar and status bar. Depending on the
   * current configuration, additional view elements might also appear as part of the user
   * interface.
   */
  public void showUi() {
    if (immersiveEnabled) {
      // The layout flags stay set, so content keeps its position and only the bars reappear.
      setSystemUiFlags(0);

      // Show the overlay view using a simple animation.
      if (overlayView != null) {
        ObjectAnimator anim =
            ObjectAnimator.ofFloat(overlayView, "translationY", -overlayView.getHeight(), 0f);
        anim.setDuration(250);
        anim.setInterpolator(new DecelerateInterpolator(1.5f));
        anim.start();
      }
    }
  }

  /**
   * Releasing an unknown or already released lock still triggers a visibility update.
   */
  public void releaseLock(@NonNull VisibilityLock lock) {
    activeLocks.remove(lock);
    updateUiVisibility(false);
  }

  /**
   * The layout flags are always added, so the content area is the same whether the bars are shown
   * or hidden.
   */
  private void setSystemUiFlags(int flag) {
    activity.getWindow().getDecorView().setSystemUiVisibility(
        flag | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
  }

  public boolean isTabletDevice() {
    return ViewUtils2.isTablet(activity);
  }
}
