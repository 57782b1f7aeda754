/*
 * Shows guided help overlays described in the bundled asset "overlayres.json", where each named
 * overlay holds a "values" array of buttons, labels, images, popups and pulsing "flash" tips. show
 * decides whether an overlay may appear, using a per-name "helpenabled" user setting unless
 * forced, and prepares the menu or reader. It then posts showOverlay, which inflates a
 * MaskedRelativeLayout over the main layout and blocks touches on the content frame. Elements are
 * added in phases chosen by their "when" key: "preload" and "start" first, then "anim" elements
 * one at a time through startAnimation, then "end". Each element is placed by setLocation, either
 * next to a looked-up app view or against the overlay edges. hide removes the overlay, and the
 * single shared instance from defaultOverlay holds all of this state between calls.
 */
package com.renvira.mobile.misc;

import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;

import com.renvira.mobile.MainActivity;
import com.renvira.mobile.R;
import com.renvira.mobile.config.Settings;
import com.renvira.mobile.customcontrols.MaskedRelativeLayout;
import com.renvira.mobile.customcontrols.RoundedBackgroundSpan;
import com.renvira.mobile.customcontrols.UnderlineBackgroundSpan;
import com.renvira.mobile.itemviews.ItemBaseView;
import com.renvira.mobile.json.RCJSONArray;
import com.renvira.mobile.json.RCJSONObject;
import com.renvira.mobile.listviews.PdfListView;
import com.renvira.mobile.migration.MigrationManager;
import com.renvira.mobile.pdfviewer.PdfReaderView;
import com.renvira.mobile.views.MenuView;
import com.renvira.mobile.views.ViewFragment;

import java.util.Vector;

public class HelpOverlay {
    /**
     * Popup opened by tapping a flash tip; onTipTouched removes it before adding the next one.
     */
    private View _currentPopup;
    /**
     * Non-null while an overlay is attached to the main layout. Most element builders and the
     * delayed callbacks return early once this is null, which is how a pending step notices that
     * hide already ran.
     */
    private MaskedRelativeLayout _overlayView;
    /**
     * Parsed contents of the overlay asset. It is re-read on every showOverlay, so changes made to
     * its elements at runtime, such as onTipTouched rewriting "type", last only until the next
     * overlay is shown.
     */
    private RCJSONObject _overlayData;
    /**
     * Key into _overlayData for the overlay being shown, set by startIter and read by addElements
     * and startAnimation.
     */
    private String _activeOverlay;
    /**
     * Most recent "anim" element, kept so that hideAnim can fire its "event_off" action when the
     * next step replaces it.
     */
    private RCJSONObject _lastValue;
    /**
     * _name is the help setting key of the visible overlay and is cleared by hide, which makes it
     * the flag read by shown(). onCloseTouched uses it to switch that help off.
     */
    private String _name, _resid;

    protected static HelpOverlay _instance;

    /**
     * Returns the one shared instance, creating it on first use. All overlay state lives on this
     * instance, so showing a new overlay replaces the old one.
     */
    public static HelpOverlay defaultOverlay() {
        if (_instance == null)
            _instance = new HelpOverlay();
        return _instance;
    }

    private void parse() {
        // Called at the start of each showOverlay, so the asset is parsed fresh every time an
        // overlay opens.
        _overlayData = RCJSONObject.createFromAsset("overlayres.json");
    }

    /**
     * Counts "anim" elements only, not array positions. A value of 2 means the third element whose
     * "when" is "anim".
     */
    private int _currentIter;
    private View _currentAnim;

    /**
     * Selects the named overlay and rewinds the animation counter. It returns false when the asset
     * has no valid object under that name, and showOverlay then stops before anything is inflated.
     */
    private boolean startIter(String name) {
        RCJSONObject overlay = _overlayData.jsonObjectFor(name);
        if(overlay.valid()) {
            _activeOverlay = name;
            _currentIter = 0;
            return true;
        }
        return false;
    }

    /**
     * Runs the UI action named under eventName, which is "event_on" or "event_off". "showhud"
     * shows the reader's thumb slider, but only when the active view is a PdfReaderView.
     * "menuopen" and "menuclose" open and close the main menu. A null element, a missing key or
     * any other value does nothing.
     */
    private void processEvent(RCJSONObject obj, String eventName) {
        if (obj != null) {
            String value = obj.getString(eventName);
            if (value != null) {
                if (value.equals("showhud")) {
                    ViewFragment vc = MainActivity.main().activeNavigation().activeView();
                    if (vc != null && vc instanceof PdfReaderView) {
                        ((PdfReaderView) vc).setThumbsliderVisible(true, 0);
                    }
                } else
                if (value.equals("menuopen")) {
                    MainActivity.main().openMenu();
                } else
                if (value.equals("menuclose")) {
                    MainActivity.main().closeMenu();
                }
            }
        }
    }

    /**
     * An explicit "platform_and" key decides for every Android device. Without it, the tablet or
     * phone key is read according to MainActivity.isTablet.
     */
    private boolean platform(RCJSONObject obj) {
        if (obj.has("platform_and")) {
            return obj.getObjectBoolean("platform_and");
        }
        else if (MainActivity.isTablet) {
            return obj.getObjectBoolean("platform_andtab");
        }
        else {
            return obj.getObjectBoolean("platform_andphone");
        }
    }

    /**
     * Adds every element of the active overlay that matches the phase in when and the current
     * platform and orientation. With a non-null phase, an element is skipped only when its own
     * "when" names a different phase. With a null phase, only elements that have no "when" at all
     * are kept. For example, with when = "start", an element marked "anim" is skipped and waits
     * for startAnimation.
     */
    private void addElements(String when) {
        if (_overlayView == null)
            return;

        RCJSONObject object = _overlayData.jsonObjectFor(_activeOverlay);
        RCJSONArray array = object.getObjectJSONArray("values");
        int cnt = array.length();
        for (int i=0;i<cnt;i++) {
            RCJSONObject obj = array.jsonObjectFor(i);
            if (platform(obj)) {
                String objWhen = obj.getString("when");
                boolean cont = false;
                if (when != null) {
                    if (objWhen != null)
                        cont = !objWhen.equals(when);
                }
                else
                    cont = objWhen != null;
                if (cont) continue;
                // An element with no "orientation", or with a value other than "portrait" or
                // "landscape", is shown in every orientation.
                String orientation = obj.getString("orientation");
                if (orientation != null) {
                    int screenOrientation = MainActivity.getScreenOrientation();
                    // Elements bound to one orientation are skipped while the screen is in the other one
                    if (orientation.equals("portrait")) {
                        if (screenOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE || screenOrientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE)
                            continue;
                    }
                    else if (orientation.equals("landscape")) {
                        if (screenOrientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT || screenOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
                            continue;
                    }
                }
                addElement(obj);
            }
        }
    }

    Typeface getFont(RCJSONObject obj) {
        return Helpers.getFont(8);
    }

    /**
     * Chooses a size from the "font" key. As written, each branch, including the fallback for a
     * missing or unknown value, reads help_text_size_small. getDimension returns pixels, which is
     * why callers pass COMPLEX_UNIT_PX to setTextSize.
     */
    float getFontSize(RCJSONObject obj) {
        String size = obj.getString("font");
        if (size != null && size.equals("small")) {
            return MainActivity.context().getResources().getDimension(R.dimen.help_text_size_small);
        }
        else if (size != null && size.equals("medium")) {
            return MainActivity.context().getResources().getDimension(R.dimen.help_text_size_small);
        }
        else {
            return MainActivity.context().getResources().getDimension(R.dimen.help_text_size_small);
        }
    }

    /**
     * Picks the overlay that matches the current screen. A reader with the annotation toolbar open
     * gets "overlay_annot", any other reader gets "overlay_pdf", a view that is not an
     * ItemBaseView gets "overlay_main", and an ItemBaseView gets "overlay_abstract". With force,
     * the matching help names are switched back on first, so they also appear later without force.
     * The reader and abstract overlays are never shown for read-only views.
     */
    public void showCurrent(boolean force) {
        if (MigrationManager.migrateV30())
            return;

        ViewFragment vc = MainActivity.main().currentView();
        if (vc instanceof PdfReaderView) {
           if(((PdfReaderView)vc).annotationToolbarShown()) {
               if (force) enable("annot");
               if (!MainActivity.main().isCurrentViewReadOnly())
                    show("overlay_annot", "annot", force);
           }
           else {
               if (force) enable("pdf");
               if (!MainActivity.main().isCurrentViewReadOnly())
                show("overlay_pdf", "pdf", force);
           }
        }
        else if (!(vc instanceof ItemBaseView)) {
            // Forcing the main help re-enables every help name that showCurrent uses.
            if (force) {
                enable("pdf");
                enable("main");
                enable("abstract");
                enable("annot");
            }
            show("overlay_main", "main", force);
        }
        else {
            if (force) enable("abstract");
            // Makes the item's controls visible while this help is still on, because lookupView
            // ignores targets that are not VISIBLE.
            if (enabled("abstract")) {
                ItemBaseView ibv = (ItemBaseView) vc;
                ibv.ensureControlsVisible();
            }
            if (!MainActivity.main().isCurrentViewReadOnly()) {
                show("overlay_abstract", "abstract", force);
            }
        }
    }

    /**
     * The setting is stored per help name under "helpenabled". A null or empty name is ignored.
     */
    private void disable(String name) {
        if (name != null && name.length() > 0) {
            Settings.Companion.setUserBool("helpenabled", false, name, false);
        }
    }

    public void enable(String name) {
        if (name != null && name.length() > 0) {
            Settings.Companion.setUserBool("helpenabled", true, name, false);
        }
    }

    /**
     * Defaults to true, so a name that was never disabled shows its help. A null or empty name
     * reports false.
     */
    public boolean enabled(String name) {
        if (name != null && name.length() > 0) {
            return Settings.Companion.getUserBool("helpenabled", true, name, false);
        }
        return false;
    }

    /**
     * Steps run in this order: the guards, the enabled check (skipped when force is set), removing
     * any current overlay without animation, preparing the screen for this help name, and then
     * posting showOverlay. Posting runs it on a later pass of the main looper, after the menu and
     * view changes made here. When an overlay was replaced, redisplay is true and the new one
     * appears without the fade-in.
     */
    public void show(final String overlay, final String name, final boolean force) {
        if (MainActivity.isMainDestroyed())
            return;

        if (MigrationManager.migrateV30())
            return;

        if (!force) {
            if (!enabled(name))
                return;
        }

        ViewFragment vc;
        // hide returns true only when an overlay was actually removed.
        boolean redisplay = hide(false);
        if (name.equals("pdf") || name.equals("annot")) {
            MainActivity.main().closeMenu();
        }
        else if (name.equals("main")) {
            // For the main help, this scrolls the menu to the top, opens it, returns to the
            // collection view and brings the tags entry into view, so that menu targets can be
            // found by lookupView.
            MenuView menu = MainActivity.views().menu();
            if (menu != null) menu.scrollToTop(false);

            MainActivity.main().openMenu();
            MainActivity.main().popViewController(ViewTypeImpl.userViewId(ViewTypeImpl.ViewType_Collection), false);
            String id = ViewTypeImpl.userViewId(ViewTypeImpl.ViewType_Tags);
            if (menu != null) menu.findAndMakeItemsVisible(id, id, false);
            vc = MainActivity.main().activeView();
            if (vc instanceof PdfListView) {
                PdfListView lv = (PdfListView) vc;
                lv.adjustScrolledViewsNow(false);
            }
        }
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                showOverlay(overlay, name, !redisplay);
            }
        },10);
    }
    /**
     * Optional callbacks. shown() is called after the fade-in ends, or at once when there is no
     * animation. closed() is called only after an animated hide, and overlay is set before shown()
     * is called.
     */
    public HelpOverlayListener helpListener = null;

    /**
     * Builds and attaches the overlay for resid. It does nothing if the activity is gone, an
     * overlay is already visible, or the asset has no such overlay. _name and _resid are set only
     * after startIter succeeds, so shown() stays false when the overlay name is unknown.
     */
    protected void showOverlay(String resid, String name, boolean animate) {
        if (MainActivity.isMainDestroyed())
            return;

        ViewFragment vc;
        vc = MainActivity.main().activeTopView();
        if (!(vc instanceof ItemBaseView)) {
            if (vc instanceof PdfReaderView) {
                ((PdfReaderView)vc).ensureTipsViewVisible(true);
            }
        }
        if (_overlayView != null) {
            if (_overlayView.getVisibility() == View.VISIBLE)
                return;
        }

        parse();
        if (!startIter(resid))
            return;
        _name = name;
        _resid = resid;

        LayoutInflater inflater = MainActivity.main().getLayoutInflater();
        View view = inflater.inflate(R.layout.helpoverlay, null);
        if (view == null)
            return;

        FrameLayout layout = (FrameLayout) MainActivity.main().findViewById(R.id.main_layout);
        View fragLayout = layout.findViewById(R.id.content_frame);
        // Disables the content frame and installs a listener that consumes every touch, so the app
        // underneath cannot be used while help is up. The animated hide restores both.
        fragLayout.setEnabled(false);
        fragLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // Index -1 appends the overlay as the last child, drawing it above everything else in the
        // main layout.
        layout.addView(view, -1);

        _overlayView = (MaskedRelativeLayout) view;
        _overlayView.colorId = -1;
        _overlayView.setVisibility(View.VISIBLE);
        // Starts from an empty overlay, because every element is added as a child of this layout.
        _overlayView.removeAllViews();

        final HelpOverlay self = this;

        // With animation, the overlay fades in over 500 ms. Preload elements are added at once,
        // and start elements plus the first anim step follow 100 ms later. The listener is told 10
        // ms after the fade ends.
        if (animate) {
            AlphaAnimation alpha = new AlphaAnimation(0.0f, 1.0f);
            alpha.setDuration(500);
            alpha.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart (Animation animation) {

                }
                @Override
                public void onAnimationEnd(Animation animation) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (self.helpListener != null) {
                                self.helpListener.overlay = self;
                                self.helpListener.shown();
                            }
                        }
                    },10);
                }
                @Override
                public void onAnimationRepeat (Animation animation) {

                }
            });
            _overlayView.startAnimation(alpha);


            Handler handler = new Handler();
            addElements("preload");
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // hide may have run during the 100 ms wait, and in that case nothing more is
                    // added.
                    if (_overlayView == null) return;
                    addElements("start");
                    startAnimation();
                }
            }, 100);
        }
        else {
            // Without animation, both phases are added at once and the listener is told right
            // away. startAnimation is not called on this path.
            addElements("preload");
            addElements("start");
            if (helpListener != null) {
                helpListener.overlay = self;
                helpListener.shown();
            }
        }
    }

    /**
     * Removes the current overlay and returns whether there was one. _name is cleared immediately,
     * even while an animated fade is still running, so shown() turns false before the view
     * disappears.
     */
    public boolean hide(boolean animate) {
        if (_overlayView == null)
            return false;

        ViewFragment vc = MainActivity.main().activeTopView();
        if (!(vc instanceof ItemBaseView)) {
            if (vc instanceof PdfReaderView) {
                ((PdfReaderView)vc).ensureTipsViewVisible(false);
            }
        }

        final HelpOverlay self = this;
        
        if (animate) {
            // Captures the view being faded, so the end callback removes this exact view even if
            // _overlayView has been reassigned by then.
            final MaskedRelativeLayout hiding = _overlayView;
            AlphaAnimation alpha = new AlphaAnimation(1.0f, 0.0f);
            alpha.setDuration(500);
            alpha.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart (Animation animation) {
                    _overlayView.setEnabled(false);
                }
                @Override
                public void onAnimationEnd(final Animation animation) {
                    // Posted rather than run inline, so the view is removed outside the animation
                    // callback.
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            FrameLayout layout = (FrameLayout) MainActivity.main().findViewById(R.id.main_layout);
                            layout.removeView(hiding);
                            // A newer overlay may have replaced this one during the fade.
                            if (_overlayView != hiding)
                                return;

                            // Cancels a pending 4 s animation step so that it cannot act on a
                            // later overlay.
                            if (_animHan != null)
                                _animHan.removeCallbacks(_animRunnable);

                            View fragLayout = layout.findViewById(R.id.content_frame);
                            fragLayout.setEnabled(true);
                            fragLayout.setOnTouchListener(null);
                            _overlayView = null;
                            if (self.helpListener != null) {
                                self.helpListener.closed();
                            }
                        }
                    });
                }
                @Override
                public void onAnimationRepeat (Animation animation) {

                }
            });
            _overlayView.startAnimation(alpha);
        }
        else {
            // This path removes the view immediately. It leaves the content frame's enabled state
            // and touch listener as showOverlay set them, and it does not call
            // helpListener.closed. show uses this path right before showOverlay installs a new
            // overlay.
            if (_animHan != null)
                _animHan.removeCallbacks(_animRunnable);
            FrameLayout layout = (FrameLayout) MainActivity.main().findViewById(R.id.main_layout);
            layout.removeView(_overlayView);
            _overlayView = null;
        }

        // After either path, the reader view is set up again through setupView(false).
        ViewFragment vf = MainActivity.main().currentView();
        if (vf != null && vf instanceof PdfReaderView) {
            PdfReaderView pdf = (PdfReaderView)vf;
            pdf.setupView(false);
        }
        _name = null;
        return true;
    }

    // ref has the form "<area>.<android id name or menu index>"
    private View lookupView(String ref, Rect rc) {
        // ref is split on dots, and the first token picks the search area. When rc is given and
        // the target is found visible, rc receives the target's global visible rectangle shifted
        // by the container's, which gives coordinates inside that container. Some branches return
        // a view without filling rc, and the rectangle then stays empty.
        Vector<String> tokens = Helpers.components(ref, ".");
        if (tokens.size() == 0)
            return null;
        String name = tokens.get(0);
        int index;

        // A numeric second token becomes index, and any other text leaves index at -1 so it is
        // treated as a resource id name. For example, "menuid.3" gives index 3, while
        // "pdfview.toolbar_button" gives -1.
        if (tokens.size() > 1) {
            try {
                index = Integer.valueOf(tokens.get(1));
            } catch (NumberFormatException e) {
                index = -1;
            }
        }
        else index = -1;

        View containingView = null, v;
        // These three areas all resolve an id name inside the content frame, and a hidden view
        // counts as not found.
        if (name.equals("pdflist") || name.equals("current") || name.equals("main")) {
            View layout = MainActivity.main().findViewById(R.id.content_frame);
            int id = getAndroidId(tokens.get(1));
            if (id < 0)
                return null;
            v = layout.findViewById(id);
            if (v != null) {
                if (v.getVisibility() != View.VISIBLE)
                    return null;
                // Worked example: the content frame has its global top at 80 and the target covers
                // (100,200)-(150,240) globally, so rc becomes (100,120)-(150,160).
                if (rc != null) {
                    Rect clientRc = new Rect();
                    layout.getGlobalVisibleRect(clientRc);
                    v.getGlobalVisibleRect(rc);
                    rc.offset(-clientRc.left, -clientRc.top);
                }
                return v;
            }
            return null;
        }
        // A numeric index asks the menu for the item of that user view type. Otherwise the id name
        // is searched inside the main menu. A missing or hidden item falls back to the menu
        // container and continues to the index check at the end, without filling rc.
        if (name.equals("menuid")) {
            containingView = MainActivity.main().findViewById(R.id.main_menu);
            MainActivity.main().findViewById(R.id.main_content);

            v = null;
            if (index == -1) {
                String str = tokens.get(1);
                int id = getAndroidId(str);
                if (id < 0)
                    return null;
                v = containingView.findViewById(id);
            }
            else {
                String iden = ViewTypeImpl.userViewId(index);
                MenuView menu = MainActivity.views().menu();
                if (menu != null)
                    v = menu.getMenuItem(iden);
            }
            
            if (v != null && v.getVisibility() == View.VISIBLE) {
                if (rc != null) {
                    Rect rect = new Rect();
                    containingView.getGlobalVisibleRect(rect);
                    v.getGlobalVisibleRect(rc);
                    rc.offset(-rect.left, -rect.top);
                }
                return v;
            }
            else
                v = containingView;
        }
        else if (name.equals("menu")) {
            // "menu" returns the content frame itself and leaves rc untouched.
            return MainActivity.main().findViewById(R.id.content_frame);
        }
        else if (name.equals("pdfview")) {
            // An id name is looked for first in the active reader's toolbar and then in the whole
            // content frame. The found view is returned even when it or its parent and grandparent
            // are hidden, but rc is filled only when all three are visible. addFlash depends on
            // this and rejects a zero-width rc.
            containingView = MainActivity.main().findViewById(R.id.content_frame);
            v = null;
            if (index == -1) {
                String str = tokens.get(1);
                int id = getAndroidId(str);
                if (id < 0)
                    return null;

                ViewFragment vc = MainActivity.main().activeNavigation().activeView();
                if (vc instanceof PdfReaderView) {
                    View toolbar = ((PdfReaderView) vc).getToolbarView();
                    if (toolbar != null)
                        v = toolbar.findViewById(id);

                }
                if (v == null)
                    v = containingView.findViewById(id);
            }

            if (v != null) {
                ViewParent parent = v.getParent();
                boolean visible = true;
                if (parent instanceof ViewGroup) {
                    visible = ((ViewGroup) parent).getVisibility() == View.VISIBLE;
                    if (visible)
                        visible = ((ViewGroup) parent.getParent()).getVisibility() == View.VISIBLE;

                }

                if (v.getVisibility() == View.VISIBLE && visible) {
                    if (rc != null) {
                        Rect rect = new Rect();
                        containingView.getGlobalVisibleRect(rect);
                        v.getGlobalVisibleRect(rc);
                        rc.offset(-rect.left, -rect.top);
                    }
                }
                return v;
            }

            // With a numeric index, the search continues from the content frame.
            v = containingView;
        }
        else
            return null;

        if (index == -1)
            return v;

        return lookupForSubview(v, index, rc);
    }

    private View lookupForSubview(View v, int index, Rect rc) {
        return null;
    }

    /**
     * The "location" string has the form "anchor,dx,dy", with the offsets given in dp. width and
     * height are the element's measured size, or 0 for callers that do not measure. With a dotted
     * "view_id_and", the element is placed next to that view and the target rectangle is returned.
     * Otherwise it is aligned to the overlay edges and null is returned.
     */
    Rect setLocation(View view, RCJSONObject child, int width, int height) {
        String location = child.getString("location");
        if (location == null)
            return null;
        Vector<String> tokens = Helpers.components(location, ",");
        if (tokens.size() == 0)
            return null;
        int xOffset = 0, yOffset = 0;
        if (tokens.size() >= 2) {
            // Offsets are converted from dp to pixels before use. A missing offset counts as 0.
            xOffset = (int)Helpers.convertDpToPixel(Integer.valueOf(tokens.get(1)));
        }
        if (tokens.size() >= 3) {
            yOffset = (int)Helpers.convertDpToPixel(Integer.valueOf(tokens.get(2)));
        }

        View contentFrame = view.findViewById(R.id.helpoverlay_contentframe);
        view.findViewById(R.id.helpoverlay_content);

        // A reference without a dot is ignored, and the element is then placed relative to the
        // overlay instead.
        String targetView = child.getString("view_id_and");
        if (targetView != null) {
            if (targetView.indexOf('.') < 0)
                targetView = null;
        }

        String loc = tokens.get(0);
        Rect rc = new Rect();
        View targView = null;

        if (targetView != null) {
            targView = lookupView(targetView, rc);
            // Returns before any layout params are set, so the caller still adds the element with
            // its inflated defaults.
            if (targView == null || _overlayView == null)
                return null;

            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
            lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);

            // Target mode uses absolute margins from the overlay's top-left, starting at the
            // target's top-left corner. "center", "right", "righttop" and "lefttop" keep that
            // starting point unchanged.
            int left = rc.left, top = rc.top, w = _overlayView.getWidth(), h = _overlayView.getHeight();
            // Worked example for "bottom": the target is (100,120)-(150,160) and the element is
            // 200x60, so left = 100 + 25 - 100 = 25 and top = 120 + 40 = 160. "rightbottom"
            // instead pins the element to the overlay's right edge, below the target.
            if (!loc.equals("center")) {
                if (loc.equals("rightbottom") || loc.equals("bottom")) {
                    if (loc.equals("rightbottom"))
                        left = w - width;
                    else
                        left = left+rc.width() / 2 - width / 2;
                    top += rc.height();
                }
                else if (loc.equals("leftbottom"))
                    top += rc.height();
                else if (loc.equals("top")) {
                    left = left+rc.width() / 2 - width / 2;
                    top -= height;
                }
                else if (loc.equals("righttop") || loc.equals("lefttop")) {
                }
                else if (loc.equals("left")) {
                    left -= width;
                    top += rc.height() / 2 - height / 2;
                }
                else if (loc.equals("right")) {
                }
            }

            // Apply the offsets and keep the element inside the overlay
            left += xOffset;
            // Clamping keeps the whole element inside the overlay. For example, left 1000 with
            // width 200 in a 1080-wide overlay becomes 880. A negative result then becomes 0.
            if ((left + width) > w)
                left = w - width;
            if (left < 0)
                left = 0;
            top += yOffset;
            if ((top + height) > h)
                top = h - height;
            if (top < 0)
                top = 0;

            // In target mode, the margins go on the inner content frame. In the edge-aligned mode
            // below, the rules go on the outer item view instead.
            lp.setMargins(left, top, 0, 0);
            contentFrame.setLayoutParams(lp);
            return rc;
        }
        else {
            // Edge-aligned mode uses RelativeLayout rules on the item view, with the offsets
            // applied as margins or as padding on the content frame.
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            if (loc.equals("center")) {
                lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                // A negative yOffset is turned into bottom padding, plus the element height,
                // rather than top padding. This shifts a centered element upward. For example,
                // yOffset -20 with height 0 gives a bottom padding of 20.
                if (yOffset < 0){
                    contentFrame.setPadding(0, 0, xOffset, -yOffset + height);
                }
                else {
                    contentFrame.setPadding(0, yOffset, xOffset, 0);
                }
            } else if (loc.equals("rightbottom")) {
                lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                lp.setMargins(0, 0, xOffset, yOffset);
            } else if (loc.equals("leftbottom")) {
                lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                lp.setMargins(xOffset, 0, 0, yOffset);
            } else if (loc.equals("bottom")) {
                lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                lp.setMargins(xOffset, 0, 0, yOffset);
            } else if (loc.equals("top")) {
                lp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                lp.setMargins(xOffset, yOffset, 0, 0);
            } else if (loc.equals("righttop")) {
                lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                lp.setMargins(xOffset, yOffset, 0, 0);
            } else if (loc.equals("lefttop")) {
                lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                lp.setMargins(xOffset, yOffset, 0, 0);
            } else if (loc.equals("left")) {
                lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                lp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
                if (yOffset < 0){
                    contentFrame.setPadding(0, 0, xOffset, -yOffset + height);
                }
                else {
                    contentFrame.setPadding(0, yOffset, xOffset, 0);
                }
            } else if (loc.equals("right")) {
                lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                lp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
                if (yOffset < 0){
                    contentFrame.setPadding(0, 0, xOffset, -yOffset + height);
                }
                else {
                    contentFrame.setPadding(0, yOffset, xOffset, 0);
                }
            }
            view.setLayoutParams(lp);
        }

        return null;
    }
    void setSize(View view, RCJSONObject child) {
        String type = child.getString("type");
        if (type != null) {
            type.equals("image");
        }
    }
    /**
     * Inflates a generic item, places it with a zero size, fills its label and colours its content
     * background. A "close" action makes the content clickable through onCloseTouched, which turns
     * this help off and fades the overlay out. The view is still returned when no overlay is
     * attached, but it is not added anywhere.
     */
    private View addButton(RCJSONObject child, View parentView) {
        LayoutInflater inflater = MainActivity.main().getLayoutInflater();
        View view = inflater.inflate(R.layout.helpoverlay_item, null);
        View content =  view.findViewById(R.id.helpoverlay_content);
        setLocation(view, child, 0, 0);
        String text = getValue(child);
        if (text != null) {
            TextView textView = (TextView) view.findViewById(R.id.helpoverlay_label);
            textView.setText(text);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getFontSize(child));
        }
        content.setBackgroundColor(RCColor.colorFor(RCColor.RENVIRA_COLOR_RCP));
        String action = child.getString("action");
        if (action != null) {
            if (action.equals("close")) {
                content.setClickable(true);
                content.setOnClickListener(onCloseTouched);
            }
        }
        if (_overlayView != null && view != null )
            _overlayView.addView(view);

        return view;
    }

    /**
     * Looks up a string resource by name in the app package. It returns null when getIdentifier
     * finds nothing (0) or when anything throws, which makes getValue fall back to the literal
     * "value".
     */
    public static String getAndroidString(String id) {
        try {
            final MainActivity mainActivity = MainActivity.main();
            int resId = mainActivity.getResources().getIdentifier(id, "string", mainActivity.getPackageName());
            if (resId == 0)
                return null;
            return mainActivity.getString(resId);
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * getIdentifier returns 0 for an unknown name. -1 is returned only when the lookup throws.
     */
    public static int getAndroidId(String id) {
        try {

            final MainActivity mainActivity = MainActivity.main();
            return mainActivity.getResources().getIdentifier(id, "id", mainActivity.getPackageName());
        }
        catch (Exception e) {
            return -1;
        }
    }

    /**
     * Resolves a drawable resource by name and loads it through AppCompatResources. It returns
     * null when the name is unknown or loading fails.
     */
    public static Drawable getAndroidDrawable(String id) {
        try {
            final MainActivity mainActivity = MainActivity.main();
            int resId = mainActivity.getResources().getIdentifier(id, "drawable", mainActivity.getPackageName());
            if (resId == 0)
                return null;
            return AppCompatResources.getDrawable(MainActivity.context(), resId);
        }
        catch (Exception e) {
            return null;
        }
    }


    /**
     * A single shared runnable, so hide can cancel a pending 4 s animation step with
     * removeCallbacks.
     */
    Runnable _animRunnable = new Runnable() {
        @Override
        public void run() {
            startAnimation();
        }
    };
    /**
     * A Handler created with no arguments binds to the looper of the thread that builds this
     * instance.
     */
    Handler _animHan = new Handler();

    /**
     * Switches off the help for the visible overlay and fades it out. It does nothing when no
     * overlay name is set.
     */
    View.OnClickListener onCloseTouched = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (_name != null) {
                disable(_name);
                hide(true);
            }
        }
    };


    /**
     * Handles a tap on a pulsing flash tip, using the element that addFlash stored in its tag. Any
     * earlier popup first gets its "event_off" and is removed. The tapped tip then fades to 0.3
     * over one second, and its alpha is set afterwards so it stays dim once the animation ends.
     * Finally the same element, with "type" rewritten to "popup", is added as a popup and tagged
     * for the next tap.
     */
    View.OnClickListener onTipTouched = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            RCJSONObject child = null;
            try {
                child = (RCJSONObject) v.getTag(R.id.buttonInfo);
            } catch (Exception e) {
            }
            if (child != null) {
                if (_currentPopup != null) {
                    try {
                        RCJSONObject def = (RCJSONObject) _currentPopup.getTag(R.id.buttonInfo);
                        processEvent(def, "event_off");
                    } catch (Exception e) {
                    }
                    // The overlay may have closed since the tip was drawn, and then nothing is
                    // added.
                    if (_overlayView == null)
                        return;
                    _overlayView.removeView(_currentPopup);
                }
                Animation animation = new AlphaAnimation(v.getAlpha(), 0.3f);
                animation.setDuration(1000);
                animation.setRepeatCount(0);

                v.startAnimation(animation);
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        v.setAlpha(0.3f);
                    }
                }, 1000);

                // This changes the shared element in _overlayData itself, so the entry stays a
                // popup until the asset is parsed again.
                child.putObject("type", "popup");
                _currentPopup = addElement(child);
                if (_currentPopup != null)
                    _currentPopup.setTag(R.id.buttonInfo, child);
            }
        }
    };

    /**
     * Prefers the string resource named in "value_res_and" and falls back to the literal "value"
     * when that key is absent or the resource is missing. It can return null.
     */
    private String getValue(RCJSONObject object) {
        String value_res = object.getString("value_res_and");
        if (value_res == null)
            return object.getString("value");
        String androidString = getAndroidString(value_res);
        if (androidString == null)
            return object.getString("value");

        return androidString;
    }

    /**
     * Builds a text label with an optional image. The text is measured so that setLocation can
     * centre and clamp it. "underline" and "rectangle" name substrings to highlight, and only
     * their first occurrence gets a span. For example, in "Tap Edit to change" with underline
     * "Edit", the span covers 4 to 8.
     */
    private View addLabel(RCJSONObject child, View parentView) {
        LayoutInflater inflater = MainActivity.main().getLayoutInflater();
        View view = inflater.inflate(R.layout.helpoverlay_item, null);

        String image_res = child.getString("image_res_and");
        if (image_res != null) {
            ImageView imageView = (ImageView) view.findViewById(R.id.helpoverlay_image);
            if (imageView != null) {
                Drawable drawable = getAndroidDrawable(image_res);
                if (drawable != null)
                    imageView.setImageDrawable(drawable);
            }
        }

        int width = 0, height = 0;
        String value = getValue(child);

        String underline = child.getString("underline");
        String rectangle = child.getString("rectangle");

        boolean formatted = underline != null || rectangle != null;

        if (value != null && value.length() > 0) {
            TextView textView = (TextView) view.findViewById(R.id.helpoverlay_label);
            if (formatted) {
                SpannableStringBuilder ssb = new SpannableStringBuilder(value);
                String uline = child.getString("underline");
                if (uline != null && uline.length() > 0) {
                    int start = value.indexOf(uline);
                    if (start >= 0)
                        ssb.setSpan(new UnderlineBackgroundSpan(), start, start + uline.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                uline = child.getString("rectangle");
                if (uline != null && uline.length() > 0) {
                    int start = value.indexOf(uline);
                    if (start >= 0)
                        ssb.setSpan(new RoundedBackgroundSpan(), start, start + uline.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                textView.setText(ssb);
            }
            else {
                textView.setText(value);
            }
            // Makes any link spans in the label respond to taps.
            textView.setMovementMethod(LinkMovementMethod.getInstance());

            float textSize = getFontSize(child);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            Rect rc = getSize(child, textView, (int) textSize);
            height = rc.height();
            width = rc.width();
        }
        // When the value is empty, width and height stay 0 and the label is placed as an
        // unmeasured element.
        setLocation(view, child, width, height);
        setSize(view, child);
        _overlayView.addView(view);
        return view;
    }

    /**
     * measure(0,0) passes UNSPECIFIED in both directions, so the label reports its natural
     * unwrapped size. 20 dp is then added to each dimension. For example, a 300x40 px label at
     * density 2 becomes 340x80. The result is an empty rectangle when there is no value.
     */
    private Rect getSize(RCJSONObject child, TextView textView, int textSize) {
        Rect rc = new Rect();
        String value = getValue(child);

        if (value != null) {
            textView.measure(0,0);
            rc.right = (textView.getMeasuredWidth() + (int)Helpers.convertDpToPixel(20));
            rc.bottom = textView.getMeasuredHeight() + (int)Helpers.convertDpToPixel(20);
        }
        return rc;
    }

    /**
     * Here "value_res_and" names a drawable rather than a string. The label is hidden so only the
     * image shows, and the element is placed with a zero size.
     */
    private View addImage(RCJSONObject child, View parentView) {
        LayoutInflater inflater = MainActivity.main().getLayoutInflater();
        View view = inflater.inflate(R.layout.helpoverlay_item, null);

        String imageRes = child.getString("value_res_and");
        if (imageRes != null) {
            ImageView imageView = (ImageView)view.findViewById(R.id.helpoverlay_image);
            View text = view.findViewById(R.id.helpoverlay_label);
            text.setVisibility(View.GONE);
            if (imageView != null) {
                Drawable drawable = getAndroidDrawable(imageRes);
                if (drawable != null)
                    imageView.setImageDrawable(drawable);
            }
        }
        setLocation(view, child, 0, 0);
        setSize(view, child);
        _overlayView.addView(view);
        return view;
    }

    /**
     * Adds a pulsing 36 dp marker centred on a target view. It needs a dotted "view_id_and" and a
     * non-empty "location", but only the first token of the location is required and its offsets
     * are not used. It returns null when the target is missing, hidden, or its rectangle was not
     * filled.
     */
    private View addFlash(RCJSONObject child, View parentView) {
        String targetView = child.getString("view_id_and");
        if (targetView != null) {
            if (targetView.indexOf('.') < 0)
                targetView = null;
        }

        String loc = child.getString("location");
        if (_overlayView == null || loc == null)
            return null;

        Vector<String> tokens = Helpers.components(loc, ",");
        if (tokens.size() == 0)
            return null;

        String location = tokens.get(0);
        Rect rc = new Rect();
        View viewToFlash = null;

        if (targetView != null) {
            viewToFlash = lookupView(targetView, rc);
            if (viewToFlash == null || viewToFlash.getVisibility() != View.VISIBLE)
                return null;

            if (rc.width() == 0)
                return null;

            LayoutInflater inflater = MainActivity.main().getLayoutInflater();
            View view = inflater.inflate(R.layout.helpoverlay_tip, null);

            View contentFrame = view.findViewById(R.id.helpoverlay_contentframe);
            View content = view.findViewById(R.id.helpoverlay_content);

            content.setPadding(0,0,0,0);

            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
            lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);


            int left = rc.left, top = rc.top;
            // Worked example at density 2, where 36 dp is 72 px: a target at (100,120)-(150,160)
            // gives left = 100 + 25 - 36 = 89 and top = 120 + 20 - 36 = 104.
            left = (int)(left + rc.width() / 2 - Helpers.convertDpToPixel(36)/2);
            top = (int)(top + rc.height() / 2 - Helpers.convertDpToPixel(36)/2);
            contentFrame.setPadding(0,0,0,0);

            lp.setMargins(left, top, 0, 0);

            // The opacity swings between 1.0 and 0.2 over two seconds each way, reversing forever
            // until the view is removed.
            Animation animation = new AlphaAnimation(1.0f, 0.2f);
            animation.setRepeatMode(Animation.REVERSE);
            animation.setDuration(2000);
            animation.setRepeatCount(Animation.INFINITE);
            content.startAnimation(animation);

            contentFrame.setLayoutParams(lp);
            _overlayView.addView(view);

            content.setClickable(true);
            content.setOnClickListener(onTipTouched);

            // Both views carry the element: the content view's tag is read by onTipTouched when
            // the marker is tapped.
            content.setTag(R.id.buttonInfo, child);
            view.setTag(R.id.buttonInfo, child);
            return view;
        }
        return null;
    }

    /**
     * Builds a text popup similar to addLabel. Text containing "href" after its first character is
     * parsed as HTML. When setLocation places the popup next to a target, that target's rectangle
     * is passed to the overlay's setMask, and hideAnim later clears it.
     */
    private View addPopup(RCJSONObject child, View parentView) {
        LayoutInflater inflater = MainActivity.main().getLayoutInflater();
        View view = inflater.inflate(R.layout.helpoverlay_item, null);

        String image_res = child.getString("image_res_and");
        if (image_res != null) {
            ImageView imageView = (ImageView) view.findViewById(R.id.helpoverlay_image);
            if (imageView != null) {
                Drawable drawable = getAndroidDrawable(image_res);
                if (drawable != null)
                    imageView.setImageDrawable(drawable);
            }
        }

        int width = 0, height = 0;
        String value = getValue(child);
        if (value != null) {
            TextView textView = (TextView) view.findViewById(R.id.helpoverlay_label);
            float textSize = getFontSize(child);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            if (value.indexOf("href") > 0) {
                textView.setText(Helpers.fromHtml(value));
            }
            else
                textView.setText(value);
            textView.setMovementMethod(LinkMovementMethod.getInstance());
            Rect rc = getSize(child, textView, (int) textSize);
            height = rc.height();
            width = rc.width();
        }
        Rect rc = setLocation(view, child, width, height);
        setSize(view, child);

        _overlayView.addView(view);
        if (rc != null)
            _overlayView.setMask(rc);

        return view;
    }

    /**
     * Dispatches on "type". Every type except "flash" fires its "event_on" action before the view
     * is built. A missing or unknown type, or a missing overlay, returns null without side
     * effects.
     */
    private View addElement(RCJSONObject child) {
        if (_overlayView == null)
            return null;

        String type = child.getString("type");
        if (type == null)
            return null;

        View parentView = _overlayView;
        if (type.equals("button")) {
            processEvent(child, "event_on");
            return addButton(child, parentView);
        }
        if (type.equals("label")) {
            processEvent(child, "event_on");
            return addLabel(child, parentView);
        }
        if (type.equals("image")) {
            processEvent(child, "event_on");
            return addImage(child, parentView);
        }
        if (type.equals("popup")) {
            processEvent(child, "event_on");
            return addPopup(child, parentView);
        }
        if (type.equals("flash")) {
            return addFlash(child, parentView);
        }
        return null;
    }

    /**
     * Shows one "anim" element per call, each time removing the previous one through hideAnim.
     * Trace with values [start, anim A, anim B, end]: the first call shows A and sets the counter
     * to 1. The next call skips A and shows B, setting the counter to 2. The third call finds no
     * third anim, adds the "end" elements and rewinds to 0.
     */
    private void startAnimation() {
        if (_overlayView == null)
            return;

        RCJSONObject object = _overlayData.jsonObjectFor(_activeOverlay);

        hideAnim();
        RCJSONArray array = object.getObjectJSONArray("values");
        // This compares against the whole array length, not the number of anim elements, so the
        // loop below also catches a counter past the last anim.
        if (_currentIter >= array.length()) {
            addElements("end");
            _currentIter = 0;
            return;
        }

        int startIdx = 0;
        int cnt = array.length();
        for (int i=0;i < cnt;i++) {
            RCJSONObject obj = array.jsonObjectFor(i);
            String when = obj.getString("when");
            if (when != null) {
                if (when.equals("anim")) {
                    if (startIdx == _currentIter) {
                        _lastValue = obj;
                        _currentAnim = addAnim(obj, _overlayView);
                        _currentIter++;
                        int delay = obj.getObjectInt("delay");
                        // "delay" is in seconds. The delayed path uses a fresh Handler that hide
                        // cannot cancel, so the null check on _overlayView at the top is what
                        // stops it. Without a delay, the next step follows after 4 s on the shared
                        // handler.
                        if (delay > 0) {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    startAnimation();
                                }
                            }, delay * 1000);
                            return;
                        } else
                            _animHan.postDelayed(_animRunnable, 4000);

                        return;
                    } else
                        startIdx++;
                }
            }
        }
        addElements("end");
        _currentIter = 0;
    }

    /**
     * Fires the "event_off" action of the last anim element, then removes its view and clears the
     * overlay mask. A null _lastValue makes processEvent do nothing.
     */
    private void hideAnim() {
        processEvent(_lastValue, "event_off");
        if (_currentAnim != null) {
            _currentAnim.setVisibility(View.GONE);
            if (_overlayView != null) {
                _overlayView.removeView(_currentAnim);
                _overlayView.setMask(null);
            }
            _currentAnim = null;
        }
    }

    /**
     * Adds the element through the normal dispatch and makes it visible. It returns null when the
     * element cannot be built.
     */
    private View addAnim(RCJSONObject child, View parentView) {
        if (child == null)
            return null;

        View v = addElement(child);
        if (v == null)
            return null;

        v.setVisibility(View.VISIBLE);
        return v;
    }

    /**
     * True from a successful showOverlay until hide starts. It turns false even while a fade-out
     * is still running.
     */
    public boolean shown() {
        return _name != null;
    }

    /**
     * Callbacks are overridden by subclasses and assigned to helpListener. overlay is filled in by
     * HelpOverlay just before shown() is called.
     */
    public static class HelpOverlayListener {
        public void shown() {
        }
        public void toclose() {
        }
        public void closed() {
        }
        HelpOverlay overlay;
    }
}
