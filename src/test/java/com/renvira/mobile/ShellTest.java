package com.renvira.mobile;

import static com.renvira.mobile.Start.waitFor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;

import com.renvira.mobile.config.Settings;
import com.renvira.mobile.listviews.MyCollectionView;
import com.renvira.mobile.misc.HelpOverlay;
import com.renvira.mobile.misc.InstitutionProxies;
import com.renvira.mobile.misc.RCButton;
import com.renvira.mobile.misc.RCColor;
import com.renvira.mobile.misc.RCStyle;
import com.renvira.mobile.settings.AboutHelpView;
import com.renvira.mobile.settings.SettingsEmailView;
import com.renvira.mobile.settings.SettingsFullTextView;
import com.renvira.mobile.settings.SettingsInstitutionView;
import com.renvira.mobile.settings.SettingsLibraryProxyView;
import com.renvira.mobile.settings.SettingsMainView;
import com.renvira.mobile.settings.SettingsNameView;
import com.renvira.mobile.settings.SettingsPasswordView;
import com.renvira.mobile.settings.SettingsPositionView;
import com.renvira.mobile.settings.SettingsProxyCustomView;
import com.renvira.mobile.settings.SettingsStorageView;
import com.renvira.mobile.settings.SettingsSupplementsView;
import com.renvira.mobile.settings.SettingsVisualsView;
import com.renvira.mobile.views.ViewFragment;
import com.renvira.mobile.views.WebLoginView;
import com.renvira.stubserver.StubServer;

import io.sentry.Sentry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's shell from its start, signed in through WebLoginView against the server replacement:
 * the main window, menu, library list, popups, a dialog and every settings page, the
 * resources they join and the institution proxy list behind the proxy settings.
 * What the app reports to its crash reporter (MainActivity.sentryError, e.g. a drawable name with
 * no resource) is recorded through Sentry's beforeSend and must stay empty.
 */
@RunWith(FreshProcess.class)
public class ShellTest {
    private StubServer _server;
    private ActivityController<MainActivity> _controller;
    private final List<Throwable> _reported = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        _server = Start.startEmptyServer();
        Sentry.init(o -> {
            o.setDsn("https://key@127.0.0.1/1");
            o.setBeforeSend((event, hint) -> { _reported.add(event.getThrowable()); return null; });
        });
    }

    @After
    public void tearDown() {
        // The next test's launch is a new process on a device, but here the app's statics stay:
        // ViewStorage keeps its navigations and active type past MainActivity.onDestroy, so they
        // are cleared as the app's own clearViews does, and the activity is ended.
        if (_controller != null) {
            MainActivity.views().clearViews();
            _controller.pause().stop().destroy();
        }
        Sentry.close();
        _server.stop();
        System.clearProperty(StubServer.PROPERTY);
    }

    // the start, the sign-in page's part done as in SignInSyncTest, then the main activity back in front
    private MainActivity signedIn() throws Exception {
        ActivityController<MainActivity> controller = _controller = Robolectric.buildActivity(MainActivity.class).setup();
        WebLoginView login = Robolectric.buildActivity(WebLoginView.class).setup().get();
        String redirect = _server.signIn(Settings.Companion.getLoginUri(false, login), "ada@mail.example", "secret");
        WebView webview = login.findViewById(R.id.weblogin2_webview);
        shadowOf(webview).getWebViewClient().shouldOverrideUrlLoading(webview, redirect);
        waitFor(() -> Settings.Companion.isUserLogged());
        controller.pause().stop().restart().resume();
        // the test build's version warning (once a process, MainActivity._warningShown), closed with OK
        shadowOf(Looper.getMainLooper()).idle();
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof AlertDialog && d.isShowing()) ((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    // taps the view (if any) and waits until the active page is of the class with its root view shown
    private static ViewFragment open(MainActivity main, View tap, Class<?> page) throws Exception {
        if (tap != null) tap.performClick();
        waitFor(() -> page.isInstance(main.activeView()) && main.activeView().getView() != null
                && main.activeView().getView().isShown());
        return main.activeView();
    }

    // the shown popup's button labelled with the string
    private static View popupButton(int label) throws Exception {
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null
                && shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        LinearLayout list = popup.getContentView().findViewById(R.id.prefs_list_list);
        String text = RuntimeEnvironment.getApplication().getString(label);
        for (int i = 0; i < list.getChildCount(); i++) {
            View b = list.getChildAt(i);
            if (b instanceof RCButton && ((TextView) b.findViewById(R.id.rc_button_text1)).getText().toString().equals(text))
                return b;
        }
        throw new AssertionError("no popup button " + text);
    }

    // the menu's "more" popup, then its settings entry
    private static ViewFragment openSettings(MainActivity main) throws Exception {
        main.findViewById(R.id.leftmenu_more).performClick();
        return open(main, popupButton(R.string.prop_settings), SettingsMainView.class);
    }

    @Test
    public void shellOpensEveryPage() throws Exception {
        MainActivity main = signedIn();
        ViewFragment library = open(main, null, MyCollectionView.class);

        // the menu slides open through the drawer handle; the display's part is drawing its frames
        main.findViewById(R.id.left_drawer_panner_image_top_1).performClick();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        Canvas frame = new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888));
        waitFor(() -> {
            main.getWindow().getDecorView().draw(frame);
            return drawer.isDrawerOpen(Gravity.LEFT) && main.findViewById(R.id.main_menu).isShown();
        });
        ListView menu = main.findViewById(R.id.leftmenu_list);
        assertTrue(menu.getChildCount() > 0 && menu.getChildAt(0).findViewById(R.id.menu_item_text).isShown());

        // a popup (the library's tools) and the dialog it opens (the download queue)
        library.getView().findViewById(R.id.pdflist_tools).performClick();
        popupButton(R.string.downloader_show_coll).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.findViewById(R.id.collection_down_done).isShown());
        dialog.findViewById(R.id.collection_down_done).performClick();
        waitFor(() -> !dialog.isShowing());

        // every settings page its rows open, each closed again through its back button
        ViewFragment settings = openSettings(main);
        Object[][] rows = {
                {R.id.settings_button_name, SettingsNameView.class},
                {R.id.settings_button_email, SettingsEmailView.class},
                {R.id.settings_button_password, SettingsPasswordView.class},
                {R.id.settings_button_institution, SettingsInstitutionView.class},
                {R.id.settings_button_position, SettingsPositionView.class},
                {R.id.settings_button_proxy, SettingsLibraryProxyView.class},
                {R.id.settings_button_visuals, SettingsVisualsView.class},
                {R.id.settings_button_supplements, SettingsSupplementsView.class},
                {R.id.settings_button_storage, SettingsStorageView.class},
                {R.id.settings_button_about, AboutHelpView.class},
        };
        for (Object[] row : rows) {
            ViewFragment page = open(main, settings.getView().findViewById((Integer) row[0]), (Class<?>) row[1]);
            if (page instanceof SettingsLibraryProxyView) {
                // the custom proxy page it pushes in turn
                ViewFragment custom = open(main, page.getView().findViewById(R.id.settings_button_proxy_custom), SettingsProxyCustomView.class);
                page = open(main, custom.getView().findViewById(R.id.settings_back), SettingsLibraryProxyView.class);
            }
            settings = open(main, page.getView().findViewById(R.id.settings_back), SettingsMainView.class);
        }
        // the full-text page, as the menu's "fulltext" notice row opens it
        SettingsMainView.showPane("fulltext");
        open(main, null, SettingsFullTextView.class);
        assertEquals(List.of(), _reported);
    }

    @Test
    public void resourcesJoinUp() throws Exception {
        MainActivity main = signedIn();
        ViewFragment library = open(main, null, MyCollectionView.class);

        // RCColor.init (onResume): a light theme asks for dark status bar icons
        assertTrue((main.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0);
        // the menu's "more" icon, tinted through RCStyle.cachedImage and then served from its cache
        assertNotNull(((ImageView) main.findViewById(R.id.leftmenu_more).findViewById(R.id.rc_button_image)).getDrawable());
        assertSame(RCStyle.cachedImage("down_regular", RCColor.colorFor(1)), RCStyle.cachedImage("down_regular", RCColor.colorFor(1)));
        // the library's status: the sync_listedart_plur template filled by PdfListView with the count
        waitFor(() -> ((TextView) library.getView().findViewById(R.id.pdflist_statustext)).getText().toString().equals("0 articles"));

        // the "more" popup's tips entry shows overlay_main of overlayres.json: its text and the
        // button labelled by the string resource "close" that it names
        main.findViewById(R.id.leftmenu_more).performClick();
        popupButton(R.string.settings_suppport_tips).performClick();
        waitFor(() -> main.findViewById(R.id.helpoverlay_label) != null && HelpOverlay.defaultOverlay().shown());
        View overlay = main.findViewById(R.id.main_layout);
        ArrayList<View> labels = new ArrayList<>();
        overlay.findViewsWithText(labels, main.getString(R.string.close), View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, labels.size());
        labels.clear();
        overlay.findViewsWithText(labels, "Open the menu to switch between your library", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, labels.size());
        assertTrue(labels.get(0).isShown());
        assertEquals(List.of(), _reported);
    }

    // on the institution page: search, tap the grid cell named, then back (saved to the server)
    private static boolean pickInstitution(MainActivity main, String search, String name) throws Exception {
        ViewFragment page = open(main, main.activeView().getView().findViewById(R.id.settings_button_institution), SettingsInstitutionView.class);
        ((EditText) page.getView().findViewById(R.id.settings_intsearch_edit)).setText(search);
        GridView grid = page.getView().findViewById(R.id.settings_inst_list);
        waitFor(() -> grid.getChildCount() > 0 && ((TextView) grid.getChildAt(0).findViewById(R.id.simplelist_item_text)).getText().toString().equals(name));
        Dialog before = ShadowDialog.getLatestDialog();
        grid.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog alert = ShadowDialog.getLatestDialog();
        boolean noAddress = alert != before && alert.isShowing();
        if (noAddress) ((AlertDialog) alert).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        open(main, page.getView().findViewById(R.id.settings_back), SettingsMainView.class);
        return noAddress;
    }

    @Test
    public void institutionProxyGivesTheLibraryProxy() throws Exception {
        _server.addProxy("Delta Institute", "https://proxy.delta.example/login?url=%@");
        _server.addProxy("Beta University", "https://ezproxy.beta.example/login?url=%@");
        _server.addProxy("Alpha College", "");
        MainActivity main = signedIn();
        open(main, null, MyCollectionView.class);
        openSettings(main);

        // built-in list: the institution picked by name, then "institution" on the library proxy page
        assertEquals(false, pickInstitution(main, "boise state", "Boise State University"));
        assertEquals("Boise State University", _server.user("u1").getString("institution"));
        ViewFragment proxyPage = open(main, main.activeView().getView().findViewById(R.id.settings_button_proxy), SettingsLibraryProxyView.class);
        proxyPage.getView().findViewById(R.id.settings_button_proxy_inst).performClick();
        open(main, proxyPage.getView().findViewById(R.id.settings_back), SettingsMainView.class);
        assertEquals("institution_proxy", _server.user("u1").getString("proxy_setting"));
        assertEquals("https://libproxy.boisestate.edu/login?url=%@", Settings.Companion.getProxy());
        assertEquals("https://libproxy.boisestate.edu/login?url=https://journal.example/a/1", Settings.Companion.getProxyUri("https://journal.example/a/1"));

        // the server's list, imported through the settings' update row (RCSyncManager.updateAppMetadata)
        main.activeView().getView().findViewById(R.id.settings_button_proxy_update).performClick();
        waitFor(() -> _server.requests("services.vendor.example/support/institution_proxies").size() == 1
                && InstitutionProxies.instance().getProxyAddress("Beta University") != null);
        // an entry without an address asks for a custom proxy; Beta (2nd of the sorted list, the
        // 1st match of its search) has one
        assertEquals(true, pickInstitution(main, "alpha", "Alpha College"));
        assertEquals(false, pickInstitution(main, "beta", "Beta University"));
        assertEquals("Beta University", Settings.Companion.getUserInstitutionProxy());
        assertEquals("https://ezproxy.beta.example/login?url=%@", Settings.Companion.getProxy());
        assertEquals("https://ezproxy.beta.example/login?url=https://journal.example/a/1", Settings.Companion.getProxyUri("https://journal.example/a/1"));
        assertEquals(List.of(), _reported);
    }
}
