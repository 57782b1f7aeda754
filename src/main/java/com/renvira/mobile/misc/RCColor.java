/*
 * Maps the app's own integer colour ids to packed colour ints read from resources. colorFor reads
 * the themed resource through a context, or through MainActivity.main() when none is given, while
 * plainColorFor reads a fixed plain counterpart and always goes through MainActivity.main(). The
 * remaining helpers do not use the ids: colorStr formats a colour int as text, colorFromHex parses
 * a colour string, darkMode reports night mode as 0 or 1, and init sets the status bar icon style
 * on the activity passed in. Both darkMode and init read the night-mode bits of the current
 * configuration's uiMode, and no other state is shared.
 */
package com.renvira.mobile.misc;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.view.View;

import com.renvira.mobile.MainActivity;
import com.renvira.mobile.R;

import java.util.Locale;

@SuppressWarnings("unused")
public class RCColor extends Color {
    /**
     * The ids are arbitrary, non-contiguous ints that are only compared for equality as switch
     * labels below. Each value must stay distinct, because two constants with the same value would
     * be duplicate case labels and fail to compile.
     */
    public static final int RENVIRA_COLOR_RCP = 1;
    public static final int RENVIRA_COLOR_GRAY = 2;
    public static final int RENVIRA_COLOR_LIGHTERGRAY = 4;
    public static final int RENVIRA_COLOR_LIGHTESTGRAY = 5;
    public static final int RENVIRA_COLOR_DARKGRAY = 10;
    public static final int RENVIRA_COLOR_LIGHTGRAY = 12;
    public static final int RENVIRA_COLOR_RCPLIGHT = 14;
    public static final int RENVIRA_COLOR_PROGRESS = 24;
    public static final int RENVIRA_COLOR_DARKRED = 30;
    public static final int RENVIRA_COLOR_RCPDARK = 34;
    public static final int RENVIRA_COLOR_WHITE = 35;
    public static final int RENVIRA_COLOR_DARKERGRAY = 36;
    public static final int RENVIRA_COLOR_BLACK = 37;

    /**
     * These ids, apart from STATUSBAR, resolve to the same resource in both colorFor and
     * plainColorFor. For example, PLAIN_GRAY reads R.color.RENVIRA_COLOR_PLAIN_GRAY either way, so
     * which method a caller uses makes no difference for them.
     */
    public static final int RENVIRA_COLOR_PLAIN_WHITE = 40;
    public static final int RENVIRA_COLOR_PLAIN_BLACK = 41;
    public static final int RENVIRA_COLOR_PLAIN_LIGHTGRAY = 42;
    public static final int RENVIRA_COLOR_PLAIN_GRAY = 43;
    public static final int RENVIRA_COLOR_PLAIN_DARKGRAY = 44;
    public static final int RENVIRA_COLOR_STATUSBAR = 45;
    public static final int RENVIRA_COLOR_REVERSED_LIGHTGRAY = 46;
    public static final int RENVIRA_COLOR_PLAIN_RCPLIGHT = 47;

    /**
     * Resolves an id to its fixed "plain" resource colour, so several theme ids share one value.
     * LIGHTGRAY and LIGHTESTGRAY both resolve to PLAIN_LIGHTERGRAY, and WHITE and PLAIN_WHITE
     * share a case. Unknown ids fall back to RENVIRA_COLOR_WHITE, not the plain white.
     */
    public static int plainColorFor(int colorEnum) {
        // MainActivity.main() must already return the activity, because its result is dereferenced
        // on every branch without a check.
        MainActivity activity = MainActivity.main();
        switch (colorEnum) {
            case RCColor.RENVIRA_COLOR_RCP:
                return activity.getResources().getColor(R.color.RENVIRA_COLOR_PLAIN_RCP);
            case RCColor.RENVIRA_COLOR_GRAY:
                return activity.getResources().getColor(R.color.RENVIRA_COLOR_PLAIN_GRAY);
            case RCColor.RENVIRA_COLOR_LIGHTERGRAY:
                return activity.getResources().getColor(R.color.RENVIRA_COLOR_PLAIN_LIGHTERGRAY);
            case RCColor.RENVIRA_COLOR_LIGHTESTGRAY:
                return activity.getResources().getColor(R.color.RENVIRA_COLOR_PLAIN_LIGHTERGRAY);
            case RCColor.RENVIRA_COLOR_DARKGRAY:
                return activity.getResources().getColor(R.color.RENVIRA_COLOR_PLAIN_DARKGRAY);
            case RCColor.RENVIRA_COLOR_LIGHTGRAY:
                return activity.getResources().getColor(R.color.RENVIRA_COLOR_PLAIN_LIGHTERGRAY);
            case RCColor.RENVIRA_COLOR_PROGRESS:
                return activity.getResources().getColor(R.color.RENVIRA_COLOR_PLAIN_PROGRESS);
            case RCColor.RENVIRA_COLOR_RCPLIGHT:
                return activity.getResources().getColor(R.color.RENVIRA_COLOR_PLAIN_RCPLIGHT);
            case RCColor.RENVIRA_COLOR_DARKRED:
                return activity.getResources().getColor(R.color.RENVIRA_COLOR_PLAIN_DARKRED);
            case RCColor.RENVIRA_COLOR_BLACK:
                return activity.getResources().getColor(R.color.RENVIRA_COLOR_PLAIN_BLACK);
            case RCColor.RENVIRA_COLOR_DARKERGRAY:
                return activity.getResources().getColor(R.color.RENVIRA_COLOR_PLAIN_DARKERGRAY);
            case RCColor.RENVIRA_COLOR_RCPDARK:
                return activity.getResources().getColor(R.color.RENVIRA_COLOR_PLAIN_RCPDARK);
            case RCColor.RENVIRA_COLOR_WHITE:
            case RENVIRA_COLOR_PLAIN_WHITE:
                return activity.getResources().getColor(R.color.RENVIRA_COLOR_PLAIN_WHITE);
            case RENVIRA_COLOR_PLAIN_BLACK:
                return activity.getResources().getColor(R.color.RENVIRA_COLOR_PLAIN_BLACK);
            case RENVIRA_COLOR_PLAIN_RCPLIGHT:
                return activity.getResources().getColor(R.color.RENVIRA_COLOR_PLAIN_RCPLIGHT);
            case RENVIRA_COLOR_PLAIN_LIGHTGRAY:
                return activity.getResources().getColor(R.color.RENVIRA_COLOR_PLAIN_LIGHTGRAY);
            case RENVIRA_COLOR_PLAIN_GRAY:
                return activity.getResources().getColor(R.color.RENVIRA_COLOR_PLAIN_GRAY);
            case RENVIRA_COLOR_PLAIN_DARKGRAY:
                return activity.getResources().getColor(R.color.RENVIRA_COLOR_PLAIN_DARKGRAY);
            case RENVIRA_COLOR_STATUSBAR:
                // STATUSBAR is the only plain-group id whose two methods differ: here it reads the
                // PLAIN_STATUSBAR resource, while colorFor reads RENVIRA_COLOR_STATUSBAR.
                return activity.getResources().getColor(R.color.RENVIRA_COLOR_PLAIN_STATUSBAR);
            case RENVIRA_COLOR_REVERSED_LIGHTGRAY:
                return activity.getResources().getColor(R.color.RENVIRA_COLOR_REVERSED_LIGHTGRAY);
            default:
                return activity.getResources().getColor(R.color.RENVIRA_COLOR_WHITE);
        }
    }

    /**
     * Resolves through the given context's resources, so configuration-specific colour values such
     * as night variants apply. Unknown ids fall back to RENVIRA_COLOR_WHITE.
     */
    public static int colorFor(int colorEnum, Context context) {
        // context must be non-null. Because lookups go through this context's Resources, an
        // activity or configuration context can yield different values than the application
        // context for the same id.
        switch (colorEnum) {
            case RCColor.RENVIRA_COLOR_RCP:
                return context.getResources().getColor(R.color.RENVIRA_COLOR_RCP);
            case RCColor.RENVIRA_COLOR_GRAY:
                return context.getResources().getColor(R.color.RENVIRA_COLOR_GRAY);
            case RCColor.RENVIRA_COLOR_LIGHTERGRAY:
                return context.getResources().getColor(R.color.RENVIRA_COLOR_LIGHTERGRAY);
            case RCColor.RENVIRA_COLOR_LIGHTESTGRAY:
                return context.getResources().getColor(R.color.RENVIRA_COLOR_LIGHTESTGRAY);
            case RCColor.RENVIRA_COLOR_DARKGRAY:
                return context.getResources().getColor(R.color.RENVIRA_COLOR_DARKGRAY);
            case RCColor.RENVIRA_COLOR_LIGHTGRAY:
                return context.getResources().getColor(R.color.RENVIRA_COLOR_LIGHTGRAY);
            case RCColor.RENVIRA_COLOR_PROGRESS:
                return context.getResources().getColor(R.color.RENVIRA_COLOR_PROGRESS);
            case RCColor.RENVIRA_COLOR_RCPLIGHT:
                return context.getResources().getColor(R.color.RENVIRA_COLOR_RCPLIGHT);
            case RCColor.RENVIRA_COLOR_DARKRED:
                return context.getResources().getColor(R.color.RENVIRA_COLOR_DARKRED);
            case RCColor.RENVIRA_COLOR_BLACK:
                return context.getResources().getColor(R.color.RENVIRA_COLOR_BLACK);
            case RCColor.RENVIRA_COLOR_DARKERGRAY:
                return context.getResources().getColor(R.color.RENVIRA_COLOR_DARKERGRAY);
            case RCColor.RENVIRA_COLOR_RCPDARK:
                return context.getResources().getColor(R.color.RENVIRA_COLOR_RCPDARK);
            case RCColor.RENVIRA_COLOR_WHITE:
                return context.getResources().getColor(R.color.RENVIRA_COLOR_WHITE);
            case RENVIRA_COLOR_PLAIN_WHITE:
                return context.getResources().getColor(R.color.RENVIRA_COLOR_PLAIN_WHITE);
            case RENVIRA_COLOR_PLAIN_BLACK:
                return context.getResources().getColor(R.color.RENVIRA_COLOR_PLAIN_BLACK);
            case RENVIRA_COLOR_PLAIN_RCPLIGHT:
                return context.getResources().getColor(R.color.RENVIRA_COLOR_PLAIN_RCPLIGHT);
            case RENVIRA_COLOR_PLAIN_LIGHTGRAY:
                return context.getResources().getColor(R.color.RENVIRA_COLOR_PLAIN_LIGHTGRAY);
            case RENVIRA_COLOR_PLAIN_GRAY:
                return context.getResources().getColor(R.color.RENVIRA_COLOR_PLAIN_GRAY);
            case RENVIRA_COLOR_PLAIN_DARKGRAY:
                return context.getResources().getColor(R.color.RENVIRA_COLOR_PLAIN_DARKGRAY);
            case RENVIRA_COLOR_STATUSBAR:
                return context.getResources().getColor(R.color.RENVIRA_COLOR_STATUSBAR);
            case RENVIRA_COLOR_REVERSED_LIGHTGRAY:
                return context.getResources().getColor(R.color.RENVIRA_COLOR_REVERSED_LIGHTGRAY);
            default:
                return context.getResources().getColor(R.color.RENVIRA_COLOR_WHITE);
        }
    }

    /**
     * Uses the main activity as the context, so results follow that activity's current
     * configuration.
     */
    public static int colorFor(int colorEnum) {
        return RCColor.colorFor(colorEnum, MainActivity.main());
    }

    /**
     * The channels are written in the order red, green, blue, alpha as decimals, which differs
     * from the ARGB packing order. For example, 0xFF336699 becomes "51_102_153_255".
     * Locale.ENGLISH keeps the digits ASCII whatever the device locale is.
     */
    public static String colorStr(int colorValue) {
        return String.format(Locale.ENGLISH, "%d_%d_%d_%d", Color.red(colorValue), Color.green(colorValue), Color.blue(colorValue), Color.alpha(colorValue));
    }

    // Returns 1 unless the system reports night mode as explicitly off
    public static int darkMode() {
        MainActivity activity = MainActivity.main();
        // Both null guards report light mode (0) rather than throwing, so the method can be called
        // before the activity exists.
        if (activity == null) return 0;
        Context context = activity.getApplicationContext();
        if (context == null) return 0;
        // The mask isolates the night bits, which hold one of UI_MODE_NIGHT_NO, UI_MODE_NIGHT_YES
        // or UI_MODE_NIGHT_UNDEFINED.
        int nightModeFlags =
                context.getResources().getConfiguration().uiMode &
                        Configuration.UI_MODE_NIGHT_MASK;
        // Only UI_MODE_NIGHT_NO gives 0. UI_MODE_NIGHT_UNDEFINED, like YES, gives 1.
        return (nightModeFlags == Configuration.UI_MODE_NIGHT_NO) ? 0:1;
    }

    public static int colorFromHex(String hex) {
        // Null or empty input yields 0, which is fully transparent black because every channel is
        // zero. Any other string goes to Color.parseColor, which accepts #RRGGBB, #AARRGGBB and a
        // set of colour names, and throws IllegalArgumentException for anything else.
        if (hex == null || hex.length() == 0) return (0);
        return (Color.parseColor(hex));
    }

    // Switches to dark status bar icons when not in night mode
    public static void init(MainActivity mainActivity) {
        // Unlike darkMode, this tests for UI_MODE_NIGHT_YES, so an undefined night mode counts as
        // light here and gets dark icons.
        int nightModeFlags = mainActivity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        boolean darkModeOn = nightModeFlags == Configuration.UI_MODE_NIGHT_YES;
        View decor = mainActivity.getWindow().getDecorView();
        // OR-ing the flag into the current visibility keeps every other system UI flag already set
        // on the decor view. In night mode nothing is changed, so any existing light-status-bar
        // flag is left as it was.
        if (!darkModeOn) decor.setSystemUiVisibility(decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }
}
