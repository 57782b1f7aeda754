package com.renvira.mobile.misc;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.StatFs;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.pm.PackageInfoCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.text.HtmlCompat;

import com.renvira.mobile.BuildConfig;
import com.renvira.mobile.MainActivity;
import com.renvira.mobile.R;
import com.renvira.mobile.config.Settings;
import com.renvira.mobile.document.PdfDocManager;
import com.renvira.mobile.json.RCJSONArray;
import com.renvira.mobile.json.RCJSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import io.sentry.Sentry;

/**
 * Static helpers shared by the whole app: logging, alerts, screen metrics, dates, files, hashes,
 * encryption of the stored user data, version strings, HTTP, images, strings and JSON.
 */
public class Helpers {

    /**
     * Called with the index of the choice the user picked in showChoicesAlert.
     */
    public interface Action {
        void action(int index);
    }

    private static final String LOG_TAG = "renvira";

    //---------------------------------------------------------------------------------------------
    // Logging
    //---------------------------------------------------------------------------------------------

    public static void log(String tag, String message) {
        Log.d(tag == null ? LOG_TAG : tag, message == null ? "null" : message);
    }

    /**
     * Logs the exception and reports it to Sentry.
     */
    public static void log(Exception e) {
        if (e == null)
            return;
        Log.e(LOG_TAG, e.toString(), e);
        Sentry.captureException(e);
    }

    //---------------------------------------------------------------------------------------------
    // Alerts
    //---------------------------------------------------------------------------------------------

    // alerts shown and not yet dismissed; cancelAlerts closes them
    private static final Vector<AlertDialog> _alerts = new Vector<AlertDialog>();

    public static void showAlert(int message) {
        showAlert(message, 0);
    }

    /**
     * A title id of 0 or less shows the alert without title.
     */
    public static void showAlert(int message, int title) {
        MainActivity main = MainActivity.main();
        if (main == null)
            return;
        showAlert(message > 0 ? main.getString(message) : null, title > 0 ? main.getString(title) : null);
    }

    public static void showAlert(String message, int title) {
        MainActivity main = MainActivity.main();
        if (main == null)
            return;
        showAlert(message, title > 0 ? main.getString(title) : null);
    }

    /**
     * Shows a dialog with one OK button on MainActivity. Runs on the UI thread; a null title shows
     * no title.
     */
    public static void showAlert(final String message, final String title) {
        final MainActivity main = MainActivity.main();
        if (main == null || main.isFinishing() || main.isDestroyed())
            return;

        main.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (main.isFinishing() || main.isDestroyed())
                    return;
                AlertDialog.Builder builder = new AlertDialog.Builder(main);
                if (title != null && title.length() > 0)
                    builder.setTitle(title);
                if (message != null)
                    builder.setMessage(message);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                showDialog(builder);
            }
        });
    }

    /**
     * Lists choices under a title and message; the action gets the index of the chosen entry.
     * With cancelable the alert also has a cancel button and closes on back or outside touch,
     * without calling the action.
     */
    public static void showChoicesAlert(final int message, final int title, final String[] choices, final Action action, final boolean cancelable) {
        final MainActivity main = MainActivity.main();
        if (main == null || main.isFinishing() || main.isDestroyed())
            return;

        main.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (main.isFinishing() || main.isDestroyed())
                    return;
                AlertDialog.Builder builder = new AlertDialog.Builder(main);
                String titleStr = title > 0 ? main.getString(title) : null;
                String messageStr = message > 0 ? main.getString(message) : null;
                // AlertDialog shows either a message or a list, so title and message go into
                // the title view above the list
                if (titleStr != null || messageStr != null) {
                    TextView header = new TextView(main);
                    int pad = (int) convertDpToPixel(20);
                    header.setPadding(pad, pad, pad, pad / 2);
                    String text = titleStr != null ? "<b>" + TextUtils.htmlEncode(titleStr) + "</b>" : "";
                    if (messageStr != null)
                        text += (text.length() > 0 ? "<br><br>" : "") + TextUtils.htmlEncode(messageStr);
                    header.setText(fromHtml(text));
                    builder.setCustomTitle(header);
                }
                builder.setItems(choices, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (action != null)
                            action.action(which);
                    }
                });
                builder.setCancelable(cancelable);
                if (cancelable)
                    builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                showDialog(builder);
            }
        });
    }

    private static void showDialog(AlertDialog.Builder builder) {
        final AlertDialog dialog = builder.create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                _alerts.remove(dialog);
            }
        });
        _alerts.add(dialog);
        dialog.show();
    }

    /**
     * Closes every alert that Helpers shows.
     */
    public static void cancelAlerts() {
        final MainActivity main = MainActivity.main();
        final Vector<AlertDialog> open = new Vector<AlertDialog>(_alerts);
        _alerts.clear();
        if (open.size() == 0)
            return;
        Runnable close = new Runnable() {
            @Override
            public void run() {
                for (AlertDialog dialog : open) {
                    try {
                        if (dialog.isShowing())
                            dialog.dismiss();
                    } catch (Exception e) {
                        log("helpers", e.toString());
                    }
                }
            }
        };
        if (main != null)
            main.runOnUiThread(close);
        else
            close.run();
    }

    /**
     * Drops what Helpers keeps for the activity that is going away: its alerts and the fonts.
     */
    public static void reset() {
        cancelAlerts();
        synchronized (_fonts) {
            _fonts.clear();
        }
    }

    //---------------------------------------------------------------------------------------------
    // Screen
    //---------------------------------------------------------------------------------------------

    private static DisplayMetrics displayMetrics() {
        return MainActivity.context().getResources().getDisplayMetrics();
    }

    public static float convertDpToPixel(float dp) {
        return dp * (displayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT);
    }

    public static float convertPixelsToDp(float px) {
        return px / (displayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT);
    }

    /**
     * A zero-size view, for adapters that have nothing to show in a row.
     */
    public static View emptyView() {
        View view = new View(MainActivity.main());
        view.setLayoutParams(new ViewGroup.LayoutParams(0, 0));
        view.setVisibility(View.GONE);
        return view;
    }

    /**
     * An empty view of the given height in dp, used as space at the end of a list.
     */
    public static View paddingView(int heightDp) {
        View view = new View(MainActivity.main());
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) convertDpToPixel(heightDp)));
        return view;
    }

    /**
     * lock 1 holds the screen in its current rotation while work runs that a rotation would
     * interrupt; lock 0 lets it rotate again. keepOn 1 keeps the screen on, keepOn 0 lets it turn
     * off. -1 leaves that part as it is.
     */
    public static void setScreenRotationLock(final int lock, final int keepOn) {
        final MainActivity main = MainActivity.main();
        if (main == null)
            return;
        main.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (lock != -1)
                    main.setRequestedOrientation(lock != 0 ? ActivityInfo.SCREEN_ORIENTATION_LOCKED : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                if (keepOn == 1)
                    main.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                else if (keepOn == 0)
                    main.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });
    }

    public static boolean isTablet() {
        return isTablet(MainActivity.main());
    }

    /**
     * A tablet has a smallest width of 600 dp or more.
     */
    public static boolean isTablet(MainActivity activity) {
        Context context = activity != null ? activity : MainActivity.context();
        return isTabletContext(context);
    }

    private static boolean isTabletContext(Context context) {
        if (context == null)
            return false;
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /**
     * The screen's long side is at least 1.6 times its short side (16:10 or wider), in either
     * orientation.
     */
    public static boolean isWideScreen() {
        DisplayMetrics dm = displayMetrics();
        float longSide = Math.max(dm.widthPixels, dm.heightPixels);
        float shortSide = Math.min(dm.widthPixels, dm.heightPixels);
        return shortSide > 0 && longSide / shortSide >= 1.6f;
    }

    /**
     * Screen size class x-large (at least 960 x 720 dp), the large tablets.
     */
    public static boolean isLargeScreen() {
        int size = MainActivity.context().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    //---------------------------------------------------------------------------------------------
    // Fonts
    //---------------------------------------------------------------------------------------------

    // index -> asset; copies of the DejaVu fonts (Debian fonts-dejavu-core / fonts-dejavu-extra)
    private static final String[] FONT_FILES = new String[]{
            "fonts/DejaVuSans.ttf",                 // 0 regular
            null, null, null, null,
            "fonts/DejaVuSans-ExtraLight.ttf",      // 5 light
            null,
            "fonts/DejaVuSansCondensed.ttf",        // 7 condensed, labels and titles
            "fonts/DejaVuSans-Oblique.ttf",         // 8 oblique, authors and help text
    };
    private static final HashMap<Integer, Typeface> _fonts = new HashMap<Integer, Typeface>();

    /**
     * Loaded once from the assets and cached. An index without a font gives the default typeface.
     */
    public static Typeface getFont(int index) {
        synchronized (_fonts) {
            Typeface font = _fonts.get(index);
            if (font != null)
                return font;
            if (index >= 0 && index < FONT_FILES.length && FONT_FILES[index] != null) {
                try {
                    font = Typeface.createFromAsset(MainActivity.context().getAssets(), FONT_FILES[index]);
                } catch (Exception e) {
                    log("helpers", "font " + FONT_FILES[index] + " " + e);
                }
            }
            if (font == null)
                font = Typeface.DEFAULT;
            _fonts.put(index, font);
            return font;
        }
    }

    //---------------------------------------------------------------------------------------------
    // Dates
    //---------------------------------------------------------------------------------------------

    // stored form: UTC, fixed width, so string order is date order
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";
    private static final String DATE_FORMAT_SIMPLE = "yyyy-MM-dd";

    private static SimpleDateFormat utcFormat(String format) {
        SimpleDateFormat df = new SimpleDateFormat(format, Locale.ENGLISH);
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        return df;
    }

    public static String dateNow() {
        return stringFromDate(new Date());
    }

    /**
     * The stored form, e.g. "2024-03-01T12:30:00Z". Null gives "".
     */
    public static String stringFromDate(Date date) {
        if (date == null)
            return "";
        return utcFormat(DATE_FORMAT).format(date);
    }

    /**
     * The day only, e.g. "2024-03-01".
     */
    public static String stringFromDateSimple(Date date) {
        if (date == null)
            return "";
        return utcFormat(DATE_FORMAT_SIMPLE).format(date);
    }

    private static final Pattern DATE_FRACTION = Pattern.compile("\\.(\\d+)");
    private static final Pattern DATE_OFFSET = Pattern.compile("(?<=\\d)([+-]\\d\\d)(\\d\\d)?$");

    /**
     * Reads the stored form and the ISO 8601 forms servers send (with or without fraction and
     * offset; a time without offset is UTC), "yyyy-MM-dd HH:mm:ss" and a day alone. Returns null
     * when nothing matches.
     */
    public static Date dateFromString(String str) {
        if (str == null)
            return null;
        String s = str.trim();
        if (s.length() == 0)
            return null;

        // fraction of a second cut or padded to milliseconds
        Matcher m = DATE_FRACTION.matcher(s);
        boolean hasFraction = false;
        if (m.find()) {
            String frac = m.group(1);
            frac = frac.length() > 3 ? frac.substring(0, 3) : (frac + "000").substring(0, 3);
            s = s.substring(0, m.start()) + "." + frac + s.substring(m.end());
            hasFraction = true;
        }
        if (s.endsWith("z"))
            s = s.substring(0, s.length() - 1) + "Z";
        if (s.length() > 10 && s.charAt(10) == ' ')
            s = s.substring(0, 10) + "T" + s.substring(11);

        // offset "+hhmm" or "+hh" written as "+hh:mm"
        Matcher off = DATE_OFFSET.matcher(s);
        if (s.length() > 16 && off.find())
            s = s.substring(0, off.start()) + off.group(1) + ":" + (off.group(2) != null ? off.group(2) : "00");
        boolean hasOffset = s.length() > 19 && (s.endsWith("Z") || s.matches(".*[+-]\\d\\d:\\d\\d$"));
        String[] formats;
        if (hasOffset)
            formats = hasFraction ? new String[]{"yyyy-MM-dd'T'HH:mm:ss.SSSXXX"} : new String[]{"yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mmXXX"};
        else
            formats = hasFraction ? new String[]{"yyyy-MM-dd'T'HH:mm:ss.SSS"} : new String[]{"yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd'T'HH:mm", "yyyy-MM-dd"};

        for (String format : formats) {
            try {
                SimpleDateFormat df = utcFormat(format);
                df.setLenient(false);
                ParsePosition pos = new ParsePosition(0);
                Date d = df.parse(s, pos);
                if (d != null && pos.getIndex() == s.length())
                    return d;
            } catch (Exception e) {
                // try the next form
            }
        }
        return null;
    }

    /**
     * True when the second date wins over the first: it is later, or the first is missing. A
     * missing second date never wins.
     */
    public static boolean datePriority(String first, String second) {
        Date d2 = dateFromString(second);
        if (d2 == null)
            return false;
        Date d1 = dateFromString(first);
        if (d1 == null)
            return true;
        return d2.getTime() > d1.getTime();
    }

    /**
     * Both strings name the same second; two missing dates are the same.
     */
    public static boolean dateSame(String first, String second) {
        Date d1 = dateFromString(first);
        Date d2 = dateFromString(second);
        if (d1 == null || d2 == null)
            return d1 == null && d2 == null;
        return d1.getTime() / 1000 == d2.getTime() / 1000;
    }

    /**
     * Seconds from the date to now; 0 when the date does not parse.
     */
    public static long dateDiffInSec(String date) {
        Date d = dateFromString(date);
        if (d == null)
            return 0;
        return (System.currentTimeMillis() - d.getTime()) / 1000;
    }

    /**
     * An interval in seconds as text, largest unit first: "2 days 3 hours". maxUnits limits the
     * number of units shown (0 shows all down to minutes); abbreviated gives "2d 3h". Returns null
     * for a negative interval.
     */
    public static String durationStringForInterval(long interval, int maxUnits, boolean abbreviated) {
        if (interval < 0)
            return null;
        long[] sizes = new long[]{86400, 3600, 60};
        String[] names = new String[]{"day", "hour", "minute"};
        String[] shortNames = new String[]{"d", "h", "m"};

        StringBuilder sb = new StringBuilder();
        long rest = interval;
        int shown = 0;
        for (int i = 0; i < sizes.length; i++) {
            long n = rest / sizes[i];
            rest = rest % sizes[i];
            if (n == 0)
                continue;
            if (sb.length() > 0)
                sb.append(" ");
            if (abbreviated)
                sb.append(n).append(shortNames[i]);
            else
                sb.append(n).append(" ").append(names[i]).append(n == 1 ? "" : "s");
            shown++;
            if (maxUnits > 0 && shown >= maxUnits)
                break;
        }
        if (sb.length() == 0)
            sb.append(abbreviated ? "1m" : "1 minute");
        return sb.toString();
    }

    /**
     * The stored date in the default locale's medium form with time, e.g. "Mar 1, 2024, 1:30 PM".
     * Returns null when the string does not parse.
     */
    public static String styledDateString(String date) {
        Date d = dateFromString(date);
        if (d == null)
            return null;
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(d);
    }

    /**
     * Seconds since 1970 as a medium date, e.g. "Mar 1, 2024"; "" for null.
     */
    public static String styledDateFromNumber(Integer seconds) {
        if (seconds == null)
            return "";
        return DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(seconds.longValue() * 1000L));
    }

    //---------------------------------------------------------------------------------------------
    // Files
    //---------------------------------------------------------------------------------------------

    public static boolean fileExists(String path) {
        if (path == null || path.length() == 0)
            return false;
        return new File(path).exists();
    }

    /**
     * Size in bytes; 0 for a missing file.
     */
    public static long fileSize(String path) {
        if (path == null)
            return 0;
        File file = new File(path);
        return file.isFile() ? file.length() : 0;
    }

    public static boolean deleteFile(String path) {
        if (path == null)
            return false;
        File file = new File(path);
        return file.exists() && file.delete();
    }

    /**
     * Deletes the file or folder with everything in it.
     */
    public static void deleteRecursive(File file) {
        if (file == null || !file.exists())
            return;
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null)
                for (File child : children)
                    deleteRecursive(child);
        }
        if (!file.delete())
            log("helpers", "can't delete " + file.getAbsolutePath());
    }

    /**
     * Renames, or copies and deletes when a rename is not possible. An existing destination file
     * is replaced. Creates the destination folder.
     */
    public static boolean moveFile(String from, String to) {
        if (from == null || to == null)
            return false;
        File src = new File(from);
        if (!src.exists())
            return false;
        File dst = new File(to);
        if (dst.getParentFile() != null)
            dst.getParentFile().mkdirs();
        if (dst.isFile())
            dst.delete();
        if (src.renameTo(dst))
            return true;
        if (src.isDirectory())
            return false;
        if (!fileCopy(from, to))
            return false;
        return src.delete();
    }

    public static boolean fileCopy(String from, String to) {
        if (from == null || to == null)
            return false;
        File dst = new File(to);
        if (dst.getParentFile() != null)
            dst.getParentFile().mkdirs();
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(dst)) {
            byte[] buffer = new byte[65536];
            int n;
            while ((n = in.read(buffer)) > 0)
                out.write(buffer, 0, n);
            return true;
        } catch (IOException e) {
            log("helpers", "copy " + from + " " + e);
            return false;
        }
    }

    /**
     * Creates the folder and its parents; true when it exists afterwards.
     */
    public static boolean createDirectory(String path) {
        if (path == null || path.length() == 0)
            return false;
        File dir = new File(path);
        return dir.isDirectory() || dir.mkdirs();
    }

    /**
     * Names (not paths) of the files in the folder starting with prefix and ending with suffix
     * (null matches all), sorted; at most max names when max is above 0.
     */
    public static Vector<String> listDirectory(String path, String prefix, String suffix, int max) {
        Vector<String> ret = new Vector<String>();
        if (path == null)
            return ret;
        String[] names = new File(path).list();
        if (names == null)
            return ret;
        Arrays.sort(names);
        for (String name : names) {
            if (prefix != null && !name.startsWith(prefix))
                continue;
            if (suffix != null && !name.endsWith(suffix))
                continue;
            ret.add(name);
            if (max > 0 && ret.size() >= max)
                break;
        }
        return ret;
    }

    /**
     * The files in the folder; with recursive also those in its subfolders (folders are listed
     * too). An empty array for a missing folder.
     */
    public static File[] listDirectoryFiles(String path, boolean recursive) {
        if (path == null)
            return new File[0];
        File[] files = new File(path).listFiles();
        if (files == null)
            return new File[0];
        if (!recursive)
            return files;
        ArrayList<File> all = new ArrayList<File>();
        for (File file : files) {
            all.add(file);
            if (file.isDirectory())
                all.addAll(Arrays.asList(listDirectoryFiles(file.getAbsolutePath(), true)));
        }
        return all.toArray(new File[0]);
    }

    private static byte[] readBytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[65536];
        int n;
        while ((n = in.read(buffer)) > 0)
            out.write(buffer, 0, n);
        return out.toByteArray();
    }

    /**
     * The file as UTF-8 text; null when it can't be read.
     */
    public static String readFromFile(Context context, String path) {
        return stringFromFile(path);
    }

    /**
     * Writes the text as UTF-8, replacing the file; creates the folder.
     */
    public static boolean writeToFile(Context context, String path, String data) {
        if (data == null)
            return false;
        return writeToFileBytes(context, path, data.getBytes(StandardCharsets.UTF_8));
    }

    public static boolean writeToFileBytes(Context context, String path, byte[] data) {
        if (path == null || data == null)
            return false;
        File file = new File(path);
        if (file.getParentFile() != null)
            file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(data);
            return true;
        } catch (IOException e) {
            log("helpers", "write " + path + " " + e);
            return false;
        }
    }

    public static String stringFromFile(String path) {
        if (path == null)
            return null;
        File file = new File(path);
        if (!file.isFile())
            return null;
        try (InputStream in = new FileInputStream(file)) {
            return new String(readBytes(in), StandardCharsets.UTF_8);
        } catch (IOException e) {
            log("helpers", "read " + path + " " + e);
            return null;
        }
    }

    /**
     * Same as stringFromFile.
     */
    public static String stringFromPath(String path) {
        return stringFromFile(path);
    }

    /**
     * A file from src/main/assets; null when missing.
     */
    public static InputStream streamFromAssets(String name) {
        try {
            return MainActivity.context().getAssets().open(name);
        } catch (IOException e) {
            log("helpers", "asset " + name + " " + e);
            return null;
        }
    }

    private static StatFs dataStat() {
        return new StatFs(MainActivity.context().getFilesDir().getAbsolutePath());
    }

    /**
     * Free space for the app's files, in MB.
     */
    public static long freeDiskspaceMB() {
        return dataStat().getAvailableBytes() / (1024L * 1024L);
    }

    /**
     * Free space for the app's files, in KB.
     */
    public static float freeDiskspaceKB() {
        return dataStat().getAvailableBytes() / 1024f;
    }

    // supplements limit in MB for the modes 1 to 5 of Settings.supplementsMode
    private static final float[] SUPPLEMENT_LIMIT_MB = new float[]{0f, 1f, 2f, 5f, 20f, 50f};

    /**
     * The bytes that get downloaded for a file of this size: the main document always, a
     * supplement in mode -1 (always), none in mode 0, and in modes 1 to 5 only below 1, 2, 5, 20
     * or 50 MB.
     */
    public static long sizeForDownloadMode(boolean isMainDoc, int mode, long size) {
        if (isMainDoc || mode == -1)
            return size;
        if (mode >= 1 && mode < SUPPLEMENT_LIMIT_MB.length) {
            float sizeMb = size / 1024f / 1024f;
            return sizeMb < SUPPLEMENT_LIMIT_MB[mode] ? size : 0;
        }
        return 0;
    }

    //---------------------------------------------------------------------------------------------
    // Hashes and encryption
    //---------------------------------------------------------------------------------------------

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes)
            sb.append(String.format(Locale.ENGLISH, "%02x", b & 0xff));
        return sb.toString();
    }

    private static byte[] digest(String algorithm, byte[] data) {
        try {
            return MessageDigest.getInstance(algorithm).digest(data);
        } catch (Exception e) {
            log(e);
            return null;
        }
    }

    /**
     * SHA-256 of the file's bytes in lower-case hex; null when it can't be read.
     */
    public static String sha256ForFile(String path) {
        if (path == null)
            return null;
        try (InputStream in = new FileInputStream(path)) {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[65536];
            int n;
            while ((n = in.read(buffer)) > 0)
                md.update(buffer, 0, n);
            return hex(md.digest());
        } catch (Exception e) {
            log("helpers", "sha256 " + path + " " + e);
            return null;
        }
    }

    /**
     * SHA-256 of the UTF-8 text in lower-case hex.
     */
    public static String stringWithSha256(String str) {
        if (str == null)
            return null;
        byte[] d = digest("SHA-256", str.getBytes(StandardCharsets.UTF_8));
        return d == null ? null : hex(d);
    }

    /**
     * MD5 of the UTF-8 text in lower-case hex.
     */
    public static String stringWithMD5(String str) {
        if (str == null)
            return null;
        byte[] d = digest("MD5", str.getBytes(StandardCharsets.UTF_8));
        return d == null ? null : hex(d);
    }

    /**
     * The UTF-8 bytes of the text in lower-case hex, e.g. "ab" gives "6162".
     */
    public static String stringWithHex(String str) {
        if (str == null)
            return null;
        return hex(str.getBytes(StandardCharsets.UTF_8));
    }

    // AES-128 key: the first 16 bytes of SHA-256 over the application id and this constant
    private static final String CRYPT_CONSTANT = "renvira-mobile-userdata";

    private static SecretKeySpec cryptKey() {
        byte[] d = digest("SHA-256", (BuildConfig.APPLICATION_ID + ":" + CRYPT_CONSTANT).getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(Arrays.copyOf(d, 16), "AES");
    }

    /**
     * AES/CBC/PKCS5Padding with a random IV; the result is Base64 (no line breaks) of IV followed
     * by the cipher text. Returns null for null input or on failure.
     */
    public static String stringCrypt(String str) {
        if (str == null)
            return null;
        try {
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, cryptKey(), new IvParameterSpec(iv));
            byte[] enc = cipher.doFinal(str.getBytes(StandardCharsets.UTF_8));
            byte[] all = new byte[iv.length + enc.length];
            System.arraycopy(iv, 0, all, 0, iv.length);
            System.arraycopy(enc, 0, all, iv.length, enc.length);
            return Base64.encodeToString(all, Base64.NO_WRAP);
        } catch (Exception e) {
            log("helpers", "crypt " + e);
            return null;
        }
    }

    /**
     * Reverses stringCrypt. Returns null when the text is not the output of stringCrypt.
     */
    public static String stringDeCrypt(String str) {
        if (str == null || str.length() == 0)
            return null;
        try {
            byte[] all = Base64.decode(str, Base64.DEFAULT);
            if (all.length <= 16)
                return null;
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, cryptKey(), new IvParameterSpec(all, 0, 16));
            byte[] dec = cipher.doFinal(all, 16, all.length - 16);
            return new String(dec, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    //---------------------------------------------------------------------------------------------
    // App, build, OS and client
    //---------------------------------------------------------------------------------------------

    /**
     * "3.64", or with build "3.64.294".
     */
    public static String stringWithAppVersion(boolean withBuild) {
        return versionString(BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE, withBuild);
    }

    /**
     * As stringWithAppVersion(boolean), read from the package the context belongs to when it
     * declares a version.
     */
    public static String stringWithAppVersion(boolean withBuild, Context context) {
        if (context != null) {
            try {
                PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                if (info != null && info.versionName != null && info.versionName.length() > 0)
                    return versionString(info.versionName, PackageInfoCompat.getLongVersionCode(info), withBuild);
            } catch (Exception e) {
                // the build's values below
            }
        }
        return stringWithAppVersion(withBuild);
    }

    private static String versionString(String name, long code, boolean withBuild) {
        if (withBuild)
            return String.format(Locale.ENGLISH, "%s.%d", name, code);
        return name;
    }

    public static String stringWithBuild() {
        return String.valueOf(BuildConfig.VERSION_CODE);
    }

    public static String stringWithOsVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * e.g. "android 3.64 (294)".
     */
    public static String stringWithPlatformVersionBuild() {
        return String.format(Locale.ENGLISH, "android %s (%s)", BuildConfig.VERSION_NAME, stringWithBuild());
    }

    /**
     * "android_tablet" or "android_phone".
     */
    public static String platformClientString(Context context) {
        if (context == null)
            context = MainActivity.context();
        return isTabletContext(context) ? "android_tablet" : "android_phone";
    }

    /**
     * Appends client=...&client_version=...; first starts them with "?", otherwise with "&".
     */
    public static String appendPlatformString(String uri, boolean first, MainActivity activity) {
        if (uri == null)
            return null;
        return uri + (first ? "?" : "&") + "client=" + platformClientString(activity)
                + "&client_version=" + stringWithAppVersion(true, activity);
    }

    /**
     * Names the app and device in the createdby/modifiedby fields, e.g.
     * "Renvira Android 3.64 (Google Pixel 7)".
     */
    public static String appSignatureStr() {
        return String.format(Locale.ENGLISH, "Renvira Android %s (%s %s)", BuildConfig.VERSION_NAME, Build.MANUFACTURER, Build.MODEL);
    }

    //---------------------------------------------------------------------------------------------
    // HTTP and URLs
    //---------------------------------------------------------------------------------------------

    private static final int CONNECT_TIMEOUT = 10000;
    private static final int READ_TIMEOUT = 30000;

    /**
     * Every connection Helpers makes is opened here.
     */
    private static HttpURLConnection openConnection(String uri) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(com.renvira.mobile.protocol.DataRequest.routeUrl(uri)).openConnection();
        conn.setConnectTimeout(CONNECT_TIMEOUT);
        conn.setReadTimeout(READ_TIMEOUT);
        conn.setInstanceFollowRedirects(true);
        return conn;
    }

    private static String readResponse(HttpURLConnection conn) throws IOException {
        int status = conn.getResponseCode();
        if (status < 200 || status >= 300) {
            log("helpers", "http " + status + " " + conn.getURL());
            return null;
        }
        InputStream in = conn.getInputStream();
        if ("gzip".equalsIgnoreCase(conn.getContentEncoding()))
            in = new GZIPInputStream(in);
        try {
            return new String(readBytes(in), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }

    /**
     * GET; the body as text, or null on failure or a status other than 2xx. acceptJson asks for
     * JSON.
     */
    public static String getUriContent(String uri, boolean acceptJson) {
        if (uri == null)
            return null;
        HttpURLConnection conn = null;
        try {
            conn = openConnection(uri);
            conn.setRequestMethod("GET");
            if (acceptJson)
                conn.setRequestProperty("Accept", "application/json");
            return readResponse(conn);
        } catch (Exception e) {
            log("helpers", "get " + uri + " " + e);
            return null;
        } finally {
            if (conn != null)
                conn.disconnect();
        }
    }

    /**
     * An http or https URL with a host.
     */
    public static boolean isUriCorrect(String uri) {
        if (uri == null)
            return false;
        String s = uri.trim();
        if (!Patterns.WEB_URL.matcher(s).matches())
            return false;
        try {
            URL url = new URL(s);
            String protocol = url.getProtocol();
            return (protocol.equals("http") || protocol.equals("https")) && url.getHost() != null && url.getHost().length() > 0;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Percent-encodes what a download URL may hold unencoded (spaces, non-ASCII and other
     * characters not allowed in a URL); escapes already present stay as they are.
     */
    public static String encodeDownloadUri(String uri) {
        if (uri == null)
            return null;
        return Uri.encode(uri, ":/?#[]@!$&'()*+,;=%~-._");
    }

    /**
     * Turns a URL rewritten through the user's proxy (Settings.getProxyUri) back into the
     * original one: a "...%@" template prefix is cut and the rest decoded, a proxy host suffix is
     * removed from the host. Other URLs stay as they are.
     */
    public static String removeProxy(String uri) {
        if (uri == null)
            return null;
        String proxy = Settings.Companion.getProxy();
        if (proxy == null || proxy.length() == 0)
            return uri;
        try {
            if (proxy.contains("%@")) {
                String prefix = proxy.replace("%@", "");
                String plainPrefix = prefix.replaceFirst("^https?://", "");
                String plainUri = uri.replaceFirst("^https?://", "");
                if (prefix.length() > 0 && plainUri.startsWith(plainPrefix)) {
                    String rest = plainUri.substring(plainPrefix.length());
                    return rest.startsWith("http") ? rest : URLDecoder.decode(rest, "UTF-8");
                }
                return uri;
            }
            URL url = new URL(uri);
            String host = url.getHost();
            String suffix = "." + proxy.replaceFirst("^https?://", "");
            if (host.endsWith(suffix)) {
                String original = host.substring(0, host.length() - suffix.length());
                return uri.replaceFirst(Pattern.quote(host), Matcher.quoteReplacement(original));
            }
        } catch (Exception e) {
            log("helpers", "removeProxy " + e);
        }
        return uri;
    }

    /**
     * The auth_token the sign-in redirect carries with api=encrypted is the stringCrypt form of
     * the token. Returns the token, or null when the value is missing or does not decrypt. A '+'
     * that came through query decoding as a space, and the URL-safe Base64 alphabet, are taken
     * back to plain Base64 first.
     */
    public static String parseLogin(String value) {
        if (value == null)
            return null;
        String s = value.trim();
        if (s.length() == 0)
            return null;
        s = s.replace(' ', '+').replace('-', '+').replace('_', '/');
        String token = stringDeCrypt(s);
        if (token == null)
            return null;
        token = token.trim();
        return token.length() > 0 ? token : null;
    }

    /**
     * The WebViewClient error codes of a time-out.
     */
    public static boolean isTimeoutError(int code) {
        return code == WebViewClient.ERROR_TIMEOUT;
    }

    /**
     * The WebViewClient error codes of a failed connection: host lookup, connect, I/O, SSL
     * handshake, too many requests.
     */
    public static boolean isConnectionError(int code) {
        return code == WebViewClient.ERROR_HOST_LOOKUP
                || code == WebViewClient.ERROR_CONNECT
                || code == WebViewClient.ERROR_IO
                || code == WebViewClient.ERROR_FAILED_SSL_HANDSHAKE
                || code == WebViewClient.ERROR_TOO_MANY_REQUESTS;
    }

    //---------------------------------------------------------------------------------------------
    // Images
    //---------------------------------------------------------------------------------------------

    /**
     * The cache file name of an image URL: SHA-256 of the URL plus the extension of its path
     * (".png" when it has none).
     */
    public static String imageNameFromUrl(String url) {
        if (url == null || url.length() == 0)
            return null;
        String ext = ".png";
        try {
            String path = Uri.parse(url).getLastPathSegment();
            if (path != null) {
                int dot = path.lastIndexOf('.');
                if (dot >= 0 && path.length() - dot <= 5 && path.length() - dot > 1)
                    ext = path.substring(dot).toLowerCase(Locale.ENGLISH);
            }
        } catch (Exception e) {
            // keep the default extension
        }
        return stringWithSha256(url) + ext;
    }

    /**
     * Where the image of this URL is kept: the images folder of PdfDocManager.
     */
    public static String imagePathFromUrl(String url) {
        String name = imageNameFromUrl(url);
        if (name == null)
            return null;
        String folder = PdfDocManager.defaultManager().imagesPathForStorage();
        if (folder == null)
            return null;
        return folder + "/" + name;
    }

    public static Bitmap imageBitmapFromFile(String path) {
        if (path == null || !fileExists(path))
            return null;
        return BitmapFactory.decodeFile(path);
    }

    // longest side of a thumbnail read by imageBitmapFromFile2, in pixels
    private static final int THUMB_MAX_PX = 512;

    /**
     * Reads the image scaled down by a power of two so that its longer side is at most 512 px.
     */
    public static Bitmap imageBitmapFromFile2(String path) {
        if (path == null || !fileExists(path))
            return null;
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        int sample = 1;
        int longest = Math.max(bounds.outWidth, bounds.outHeight);
        while (longest / sample > THUMB_MAX_PX)
            sample *= 2;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }

    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable == null)
            return null;
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null)
            return ((BitmapDrawable) drawable).getBitmap();
        int w = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : 1;
        int h = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : 1;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Shows the drawable tinted with the color in the image view.
     */
    public static void tintDrawable(ImageView view, Drawable drawable, int color) {
        if (view == null || drawable == null)
            return;
        view.setImageDrawable(tintDrawable(drawable, color));
    }

    /**
     * A tinted copy; the drawable itself (shared with other users of the resource) stays as it is.
     */
    public static Drawable tintDrawable(Drawable drawable, int color) {
        if (drawable == null)
            return null;
        Drawable wrapped = DrawableCompat.wrap(drawable.mutate());
        DrawableCompat.setTint(wrapped, color);
        DrawableCompat.setTintMode(wrapped, PorterDuff.Mode.SRC_IN);
        return wrapped;
    }

    /**
     * The smallest rect holding both. Works for rects with top below bottom (page coordinates)
     * as for screen rects; null stands for an empty rect.
     */
    public static RectF rectUnion(RectF a, RectF b) {
        if (a == null)
            return b == null ? null : new RectF(b);
        if (b == null)
            return new RectF(a);
        RectF r = new RectF();
        r.left = Math.min(Math.min(a.left, a.right), Math.min(b.left, b.right));
        r.right = Math.max(Math.max(a.left, a.right), Math.max(b.left, b.right));
        float low = Math.min(Math.min(a.top, a.bottom), Math.min(b.top, b.bottom));
        float high = Math.max(Math.max(a.top, a.bottom), Math.max(b.top, b.bottom));
        if (a.top > a.bottom) {
            r.top = high;
            r.bottom = low;
        } else {
            r.top = low;
            r.bottom = high;
        }
        return r;
    }

    /**
     * From the file name's extension; "application/octet-stream" when unknown.
     */
    public static String getMimeType(String filename) {
        String type = null;
        if (filename != null) {
            int dot = filename.lastIndexOf('.');
            if (dot >= 0) {
                String ext = filename.substring(dot + 1).toLowerCase(Locale.ENGLISH);
                type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
                if (type == null && ext.equals("pdf"))
                    type = "application/pdf";
            }
        }
        return type != null ? type : "application/octet-stream";
    }

    /**
     * A file path for a content:// Uri: the _data column where the provider has one, otherwise a
     * copy of the content in the app's external cache folder under its display name. Null on
     * failure.
     */
    public static String getRealPathFromURI(Uri uri) {
        if (uri == null)
            return null;
        if ("file".equals(uri.getScheme()))
            return uri.getPath();
        Context context = MainActivity.context();
        String name = null;
        try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int dataIdx = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                if (dataIdx >= 0) {
                    String path = cursor.getString(dataIdx);
                    if (path != null && new File(path).canRead())
                        return path;
                }
                int nameIdx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (nameIdx >= 0 && cursor.getString(nameIdx) != null)
                    name = new File(cursor.getString(nameIdx)).getName();
            }
        } catch (Exception e) {
            log("helpers", "query " + uri + " " + e);
        }
        if (name == null || name.length() == 0)
            name = uri.getLastPathSegment() != null ? new File(uri.getLastPathSegment()).getName() : "import.pdf";
        // outside the app's private data folder, which MainActivity refuses to import from
        File cache = context.getExternalCacheDir();
        if (cache == null)
            return null;
        File dir = new File(cache, "imports");
        dir.mkdirs();
        File dest = new File(dir, name);
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            if (in == null)
                return null;
            try (OutputStream out = new FileOutputStream(dest)) {
                byte[] buffer = new byte[65536];
                int n;
                while ((n = in.read(buffer)) > 0)
                    out.write(buffer, 0, n);
            }
            return dest.getAbsolutePath();
        } catch (Exception e) {
            log("helpers", "copy " + uri + " " + e);
            return null;
        }
    }

    public static void copyToClipboard(String text) {
        if (text == null)
            return;
        ClipboardManager clipboard = (ClipboardManager) MainActivity.context().getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null)
            clipboard.setPrimaryClip(ClipData.newPlainText(MainActivity.context().getString(R.string.renvira), text));
    }

    /**
     * The clipboard's first item as text; null when empty.
     */
    public static String stringFromClipboard() {
        ClipboardManager clipboard = (ClipboardManager) MainActivity.context().getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard == null || !clipboard.hasPrimaryClip())
            return null;
        ClipData clip = clipboard.getPrimaryClip();
        if (clip == null || clip.getItemCount() == 0)
            return null;
        CharSequence text = clip.getItemAt(0).coerceToText(MainActivity.context());
        return text != null ? text.toString() : null;
    }

    //---------------------------------------------------------------------------------------------
    // Strings
    //---------------------------------------------------------------------------------------------

    public static Spanned fromHtml(String html) {
        return HtmlCompat.fromHtml(html == null ? "" : html, HtmlCompat.FROM_HTML_MODE_LEGACY);
    }

    /**
     * Removes markup tags and decodes entities: "<i>a</i> &amp; b" gives "a & b".
     */
    public static String stripTags(String str) {
        if (str == null)
            return null;
        String s = str.replaceAll("(?s)<[^>]*>", "");
        return HtmlCompat.fromHtml(s, HtmlCompat.FROM_HTML_MODE_LEGACY).toString();
    }

    /**
     * Removes the given characters from both ends.
     */
    public static String trim(String str, String chars) {
        if (str == null || chars == null)
            return str;
        int start = 0;
        int end = str.length();
        while (start < end && chars.indexOf(str.charAt(start)) >= 0)
            start++;
        while (end > start && chars.indexOf(str.charAt(end - 1)) >= 0)
            end--;
        return str.substring(start, end);
    }

    /**
     * Percent-encodes the value for a URL path or query value; slashes stay, e.g. "10.1000/x y"
     * gives "10.1000/x%20y".
     */
    public static String stringWithEscapeChars(String str) {
        if (str == null)
            return null;
        return Uri.encode(str, "/");
    }

    /**
     * Doubles single quotes for a value the caller puts between single quotes in SQL; the quotes
     * around it are not added.
     */
    public static String sqlEscapeString(String str) {
        if (str == null)
            return "";
        return str.replace("'", "''");
    }

    /**
     * The search box text as words for a search: trimmed, runs of white space made one space,
     * quotes and characters with a meaning in a query removed, except the ':' of field tokens
     * (title:word). With lowercase, in lower case.
     */
    public static String stringForSearch(String str, boolean lowercase) {
        if (str == null)
            return "";
        String s = str.replaceAll("[\"'`*%?(){}\\[\\]^~\\\\]", " ");
        s = s.replaceAll("\\s+", " ").trim();
        return lowercase ? s.toLowerCase(Locale.getDefault()) : s;
    }

    /**
     * Text for the full-text index: markup and control characters removed, words separated by
     * single spaces, lower case.
     */
    public static String stringForFullText(String str) {
        if (str == null)
            return "";
        String s = str.replaceAll("(?s)<[^>]*>", " ");
        s = s.replaceAll("[\\p{Cntrl}\\u00ad]", " ");
        s = s.replaceAll("\\s+", " ").trim();
        return s.toLowerCase(Locale.getDefault());
    }

    /**
     * A size in KB (as its callers have it) as text: "512 KB", "2.25 MB", "1.02 GB".
     */
    public static String stringWithSize(long kb) {
        if (kb < 1024)
            return String.format(Locale.ENGLISH, "%d KB", kb);
        if (kb < 1024L * 1024L)
            return String.format(Locale.ENGLISH, "%.2f MB", kb / 1024.0);
        return String.format(Locale.ENGLISH, "%.2f GB", kb / 1024.0 / 1024.0);
    }

    /**
     * A value as text; null for null.
     */
    public static String stringFor(Object value) {
        if (value == null)
            return null;
        return value.toString();
    }

    /**
     * A number or numeric text as Long; null otherwise.
     */
    public static Long longFor(Object value) {
        if (value instanceof Number)
            return ((Number) value).longValue();
        if (value instanceof String) {
            try {
                return Long.valueOf(((String) value).trim());
            } catch (NumberFormatException e) {
                try {
                    return (long) Double.parseDouble(((String) value).trim());
                } catch (NumberFormatException e2) {
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * The text count times, separated by commas, e.g. ("?", 3) gives "?,?,?" (the markers of an
     * SQL value list).
     */
    public static String stringRepeated(String str, int count) {
        if (str == null || count <= 0)
            return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            if (i > 0)
                sb.append(",");
            sb.append(str);
        }
        return sb.toString();
    }

    /**
     * Splits at every occurrence of the separator (not a pattern); empty parts are kept.
     */
    public static Vector<String> components(String str, String separator) {
        return componentsMax(str, separator, 0);
    }

    /**
     * As components, with at most max parts (0 for all); the rest of the text is dropped.
     */
    public static Vector<String> componentsMax(String str, String separator, int max) {
        Vector<String> ret = new Vector<String>();
        if (str == null)
            return ret;
        if (separator == null || separator.length() == 0) {
            ret.add(str);
            return ret;
        }
        int start = 0;
        while (max <= 0 || ret.size() < max) {
            int idx = str.indexOf(separator, start);
            if (idx < 0) {
                ret.add(str.substring(start));
                break;
            }
            ret.add(str.substring(start, idx));
            start = idx + separator.length();
        }
        return ret;
    }

    public static String joined(Vector<String> parts, String separator) {
        if (parts == null)
            return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < parts.size(); i++) {
            if (i > 0)
                sb.append(separator);
            sb.append(parts.get(i));
        }
        return sb.toString();
    }

    /**
     * Joins the array's values as text; null entries are skipped.
     */
    public static String joined(RCJSONArray parts, String separator) {
        if (parts == null)
            return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < parts.length(); i++) {
            Object o = parts.opt(i);
            if (o == null || o == JSONObject.NULL)
                continue;
            if (sb.length() > 0)
                sb.append(separator);
            sb.append(o.toString());
        }
        return sb.toString();
    }

    /**
     * The array in its JSON text form, e.g. ["a","b"]; read back with str2Array.
     */
    public static String array2Str(RCJSONArray arr) {
        if (arr == null)
            return "[]";
        return arr.toString();
    }

    /**
     * JSON array text as array. Other text is taken as a comma-separated list, each part
     * trimmed: "a, b" gives ["a","b"]. Returns null for null.
     */
    public static RCJSONArray str2Array(String str) {
        if (str == null)
            return null;
        String s = str.trim();
        if (s.startsWith("[")) {
            RCJSONArray arr = RCJSONArray.create(s);
            if (arr != null && arr.valid())
                return arr;
        }
        RCJSONArray ret = new RCJSONArray();
        for (String part : components(s, ","))
            ret.put(part.trim());
        return ret;
    }

    /**
     * As str2Array, but empty text gives an empty array and empty parts are left out.
     */
    public static RCJSONArray str2ArrayEmpty(String str) {
        RCJSONArray ret = new RCJSONArray();
        RCJSONArray arr = str2Array(str);
        if (arr == null)
            return ret;
        for (int i = 0; i < arr.length(); i++) {
            Object o = arr.opt(i);
            if (o == null || o == JSONObject.NULL)
                continue;
            if (o instanceof String && ((String) o).trim().length() == 0)
                continue;
            ret.put(o);
        }
        return ret;
    }

    public static String[] vec2Arr(Vector<String> vec) {
        if (vec == null)
            return new String[0];
        return vec.toArray(new String[0]);
    }

    public static Vector<Integer> arr2Vec(int[] arr) {
        Vector<Integer> ret = new Vector<Integer>();
        if (arr == null)
            return ret;
        for (int v : arr)
            ret.add(v);
        return ret;
    }

    public static String[] list2Arr(ArrayList<String> list) {
        if (list == null)
            return new String[0];
        return list.toArray(new String[0]);
    }

    /**
     * Position of the text in the array (compared with equals), -1 when absent.
     */
    public static int indexOf(Object[] arr, String value) {
        if (arr == null)
            return -1;
        for (int i = 0; i < arr.length; i++) {
            if (arr[i] == null ? value == null : arr[i].equals(value))
                return i;
        }
        return -1;
    }

    /**
     * Position of the text in the array, -1 when absent.
     */
    public static int findObject(String[] arr, String value) {
        return indexOf(arr, value);
    }

    /**
     * Removes every occurrence of the text.
     */
    public static void removeString(Vector<String> vec, String value) {
        if (vec == null)
            return;
        while (vec.remove(value)) {
        }
    }

    //---------------------------------------------------------------------------------------------
    // JSON
    //---------------------------------------------------------------------------------------------

    private static Vector<String> toStrings(Object list) {
        if (list instanceof RCJSONArray)
            return ((RCJSONArray) list).toVector();
        Vector<String> ret = new Vector<String>();
        if (list instanceof Vector)
            for (Object o : (Vector<?>) list)
                if (o != null)
                    ret.add(o.toString());
        return ret;
    }

    private static void arrayDiffOf(Vector<String> newList, Vector<String> oldList, Vector<String> added, Vector<String> removed) {
        HashSet<String> newSet = new LinkedHashSet<String>(newList);
        HashSet<String> oldSet = new LinkedHashSet<String>(oldList);
        if (added != null)
            for (String s : newSet)
                if (!oldSet.contains(s))
                    added.add(s);
        if (removed != null)
            for (String s : oldSet)
                if (!newSet.contains(s))
                    removed.add(s);
    }

    /**
     * Fills added with the values in newList and not in oldList, removed with those in oldList
     * and not in newList; each value once.
     */
    public static void arrayDiff(Vector<String> newList, Vector<String> oldList, Vector<String> added, Vector<String> removed) {
        arrayDiffOf(toStrings(newList), toStrings(oldList), added, removed);
    }

    public static void arrayDiff(RCJSONArray newList, RCJSONArray oldList, Vector<String> added, Vector<String> removed) {
        arrayDiffOf(toStrings(newList), toStrings(oldList), added, removed);
    }

    private static boolean sameValue(Object a, Object b) {
        if (a == JSONObject.NULL)
            a = null;
        if (b == JSONObject.NULL)
            b = null;
        if (a == null || b == null)
            return a == b;
        if (a instanceof Number && b instanceof Number)
            return ((Number) a).doubleValue() == ((Number) b).doubleValue();
        if (a instanceof JSONObject || a instanceof JSONArray || b instanceof JSONObject || b instanceof JSONArray)
            return a.toString().equals(b.toString());
        return a.equals(b);
    }

    /**
     * The keys (only those in keys, all when keys is null) whose value in newData differs from
     * oldData, with newData's value; a key newData lacks and oldData has gives JSON null. An
     * empty object when nothing differs.
     */
    public static RCJSONObject dictionaryDiff(RCJSONObject oldData, RCJSONObject newData, String[] keys) {
        RCJSONObject diff = new RCJSONObject();
        if (newData == null)
            return diff;
        HashSet<String> names = new LinkedHashSet<String>();
        if (keys != null) {
            names.addAll(Arrays.asList(keys));
        } else {
            Iterator<String> it = newData.keys();
            while (it.hasNext())
                names.add(it.next());
            if (oldData != null) {
                it = oldData.keys();
                while (it.hasNext())
                    names.add(it.next());
            }
        }
        for (String key : names) {
            boolean inNew = newData.has(key);
            boolean inOld = oldData != null && oldData.has(key);
            if (!inNew && !inOld)
                continue;
            Object nv = inNew ? newData.opt(key) : null;
            Object ov = inOld ? oldData.opt(key) : null;
            if (sameValue(nv, ov))
                continue;
            try {
                diff.put(key, nv == null ? JSONObject.NULL : nv);
            } catch (Exception e) {
                log("helpers", "diff " + key + " " + e);
            }
        }
        return diff;
    }

    /**
     * Adds the items of items that the target does not hold yet (compared by value) and returns
     * the target, changed in place (a new array for a null target). When given, added receives
     * the items added and existing those the target held already.
     */
    public static RCJSONArray mergeArrayItems(RCJSONArray target, RCJSONArray items, Vector<String> added, Vector<String> existing) {
        RCJSONArray ret = target != null ? target : new RCJSONArray();
        if (items == null)
            return ret;
        for (int i = 0; i < items.length(); i++) {
            Object o = items.opt(i);
            if (o == null || o == JSONObject.NULL)
                continue;
            if (indexOfValue(ret, o) < 0) {
                ret.put(o);
                if (added != null)
                    added.add(o.toString());
            } else if (existing != null) {
                existing.add(o.toString());
            }
        }
        return ret;
    }

    private static int indexOfValue(RCJSONArray arr, Object value) {
        for (int i = 0; i < arr.length(); i++)
            if (sameValue(arr.opt(i), value))
                return i;
        return -1;
    }

    /**
     * A copy with each value once, in the order first seen.
     */
    public static RCJSONArray filterDuplicates(RCJSONArray arr) {
        RCJSONArray ret = new RCJSONArray();
        if (arr == null)
            return ret;
        for (int i = 0; i < arr.length(); i++) {
            Object o = arr.opt(i);
            if (indexOfValue(ret, o) < 0)
                ret.put(o);
        }
        return ret;
    }

    /**
     * Adds "AND" (when conds already holds a condition) and the condition
     * [expression, "LIKE", placeholder]; the caller adds the value for the placeholder.
     */
    public static void appendConditions(Vector<Object> conds, String placeholder, String expression) {
        if (conds == null)
            return;
        if (conds.size() > 0)
            conds.add("AND");
        Vector<Object> cond = new Vector<Object>();
        cond.add(expression);
        cond.add("LIKE");
        cond.add(placeholder);
        conds.add(cond);
    }

    /**
     * The metadata aliases (label -> field path, e.g. "first author" -> "article.authors"): the
     * user's aliases.json fetched from the server, else the bundled default_aliases.json, as
     * RCSyncManager.loadAppMetadata reads them. An empty object when neither parses.
     */
    public static RCJSONObject customMetadataAliases() {
        String basePath = Settings.Companion.getUserBasePath();
        String text = basePath != null ? stringFromPath(basePath + "/aliases.json") : null;
        if (text != null) {
            RCJSONObject aliases = RCJSONObject.create(text);
            if (aliases != null && aliases.valid())
                return aliases;
        }
        RCJSONObject aliases = RCJSONObject.createFromAsset("default_aliases.json");
        if (aliases != null && aliases.valid())
            return aliases;
        return new RCJSONObject();
    }

    //---------------------------------------------------------------------------------------------
    // Validators
    //---------------------------------------------------------------------------------------------

    private static final Pattern DOI_PATTERN = Pattern.compile("^10\\.\\d{4,9}/\\S+$");

    /**
     * "10." followed by a registrant code of 4 to 9 digits, a slash and a suffix.
     */
    public static boolean validDOI(String doi) {
        return doi != null && DOI_PATTERN.matcher(doi.trim()).matches();
    }

    /**
     * ISBN-10 or ISBN-13 (hyphens and spaces allowed) with a correct check digit.
     */
    public static boolean validISBN(String isbn) {
        if (isbn == null)
            return false;
        String s = isbn.replaceAll("[\\s-]", "").toUpperCase(Locale.ENGLISH);
        if (s.matches("\\d{9}[\\dX]")) {
            int sum = 0;
            for (int i = 0; i < 10; i++) {
                char c = s.charAt(i);
                int v = c == 'X' ? 10 : c - '0';
                sum += v * (10 - i);
            }
            return sum % 11 == 0;
        }
        if (s.matches("\\d{13}")) {
            int sum = 0;
            for (int i = 0; i < 13; i++)
                sum += (s.charAt(i) - '0') * (i % 2 == 0 ? 1 : 3);
            return sum % 10 == 0;
        }
        return false;
    }

    /**
     * A PubMed id: 1 to 8 digits, not 0.
     */
    public static boolean validPubMed(String pmid) {
        return pmid != null && pmid.trim().matches("[1-9]\\d{0,7}");
    }

    /**
     * Four digits from 1000 to next year.
     */
    public static boolean validYear(String year) {
        if (year == null || !year.trim().matches("\\d{4}"))
            return false;
        int y = Integer.parseInt(year.trim());
        int next = Calendar.getInstance().get(Calendar.YEAR) + 1;
        return y >= 1000 && y <= next;
    }

    public static boolean isValidEmail(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
    }
}
