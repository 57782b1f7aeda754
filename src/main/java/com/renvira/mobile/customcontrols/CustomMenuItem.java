/*
 * A clickable menu row whose children are found by fixed ids (text, icon, collapse and remove
 * buttons, activity indicator) and styled through RCStyle. Clicks have no effect until initialize
 * supplies the MenuControlListener and a weak reference to the owning MenuControl. The enable and
 * disable methods toggle the optional buttons and indicator, wiring click handlers on the first
 * enable. onClick then maps the clicked view's id to the remove, collapse or plain click callback.
 * updateHighlight compares a view id with userViewId to draw the selected background.
 */
package com.renvira.mobile.customcontrols;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvira.mobile.MainActivity;
import com.renvira.mobile.R;
import com.renvira.mobile.misc.Helpers;
import com.renvira.mobile.misc.RCButton;
import com.renvira.mobile.misc.RCColor;
import com.renvira.mobile.misc.RCStyle;
import com.renvira.mobile.views.MenuControl;

import java.lang.ref.WeakReference;

public class CustomMenuItem extends LinearLayout
        implements View.OnClickListener
{
    public MenuControl.Info userMenuDef = null;
    public int collInd = -1;
    /**
     * Compared in updateHighlight; the default empty string matches a call with an empty id.
     */
    public String userViewId = "";

    private MenuControl.MenuControlListener _listener;
    /**
     * Weak so the row does not keep its parent menu alive; onClick passes get(), which is null
     * once the parent has been collected.
     */
    private WeakReference<MenuControl> _parentControl;

    private boolean _highlighted = false;
    /**
     * First-enable flags: each makes its enable method do one-time styling and click wiring.
     */
    private boolean _initialCollapser = true;
    private boolean _initialActivity = true;
    private boolean _initialRemove = true;

    public CustomMenuItem( Context context )
    {
        super( context );
        setClickable( true );
        // The row reports clicks with itself as the view, so its id must be R.id.menu_item for
        // itemActionClick to fire.
        setOnClickListener( this::onClick );
    }

    public CustomMenuItem( Context context, AttributeSet attrs )
    {
        super( context, attrs );
        setClickable( true );
        setOnClickListener( this::onClick );
    }

    public CustomMenuItem( Context context, AttributeSet attrs, int defStyle )
    {
        super( context, attrs, defStyle );
        setClickable( true );
        setOnClickListener( this::onClick );
    }

    public void initialize( MenuControl.MenuControlListener listener, MenuControl parentControl )
    {
        // Until this runs, _listener is null and onClick ignores every click.
        _listener = listener;
        _parentControl = new WeakReference<>(parentControl);
    }

    public void setMenuTitle( String title )
    {
        View v = findViewById( R.id.menu_item_text );
        if( v != null )
        {
            // A null title leaves the existing text and visibility untouched.
            if (v instanceof TextView && title != null )
            {
                v.setVisibility( View.VISIBLE );
                ( (TextView) v ).setText( title );
            }
        }
    }

    public void setMenuIcon( String icon )
    {
        View v = findViewById( R.id.menu_item_icon );
        if( v != null )
        {
            if (v instanceof RCButton)
            {
                RCStyle.styleMenuItem(this, icon, R.id.menu_item_icon);
                // GONE for a null or empty icon name, so the icon frees its space.
                v.setVisibility( icon != null && icon.length() > 0 ? View.VISIBLE : View.GONE );

                // Not clickable and with the background cleared, so taps on the icon are handled
                // by the row's click handler.
                v.setClickable( false );

                v.setBackgroundResource(R.drawable.empty);
            }
        }
    }

    public void setXOffset( double xoffset )
    {
        MainActivity mainActivity = MainActivity.main();

        mainActivity.getResources().getDimension( R.dimen.menu_item_height );
        float marginLeft = mainActivity.getResources().getDimension( R.dimen.menu_item_margin_left );
        float marginRight = mainActivity.getResources().getDimension( R.dimen.menu_item_margin_right );

        // Left padding is the left margin plus the offset converted from dp by
        // Helpers.convertDpToPixel. For example, a 12 px margin and an offset converting to 16 px
        // give 28, truncated to int. Top and bottom padding are set to zero.
        xoffset = marginLeft + Helpers.convertDpToPixel( (float) xoffset );

        setPadding( (int) xoffset, 0, (int) marginRight, 0 );
    }

    public void updateCollapser( String title )
    {
        View v = findViewById( R.id.menu_item_collapse );
        if( v != null )
        {
            if (v instanceof RCButton)
            {
                // Restyles the collapse button with a new title without touching its visibility or
                // listener.
                RCStyle.styleMenuItem(this, title, R.id.menu_item_collapse);
            }
        }
    }

    public void disableRemove()
    {
        View v = findViewById(R.id.menu_item_remove);
        if (v != null)
        {
            if (v instanceof RCButton)
            {
                // GONE so the button frees its space in the row.
                v.setVisibility(View.GONE);
            }
        }
    }

    public void disableCollapser()
    {
        View v = findViewById(R.id.menu_item_collapse);
        if (v != null)
        {
            if (v instanceof RCButton)
            {
                v.setVisibility(View.GONE);
            }
        }
    }

    public void enableCollapser( String title )
    {
        View v = findViewById(R.id.menu_item_collapse);
        if (v != null)
        {
            if (v instanceof RCButton)
            {
                v.setVisibility( View.VISIBLE );

                // The first enable styles with the extra 0f argument and attaches onClick; later
                // enables only restyle, because the listener is already set.
                if( _initialCollapser )
                {
                    _initialCollapser = false;
                    RCStyle.styleMenuItem(this, title, R.id.menu_item_collapse, 0f);

                    v.setClickable(true);
                    v.setOnClickListener( this::onClick);
                }
                else
                {
                    RCStyle.styleMenuItem(this, title, R.id.menu_item_collapse);
                }
            }
        }
    }

    public void disableActivity()
    {
        View v = findViewById( R.id.menu_item_activity );
        if( v != null )
        {
            if( v instanceof CustomSyncIndicatorView)
            {
                CustomSyncIndicatorView cv = (CustomSyncIndicatorView) v;

                cv.setVisibility( View.GONE );
                // The indicator is hidden and its animation stopped.
                cv.stopAnimate();
            }
        }

        // show the icon again
        v = findViewById( R.id.menu_item_icon );
        // Shows the icon again after enableActivity made it invisible.
        if( v != null )
        {
            v.setVisibility( View.VISIBLE );
        }

    }

    public void enableActivity( boolean visible, boolean animate, String iconImage, String animation)
    {
        View v = findViewById( R.id.menu_item_activity );
        if( v != null )
        {
            if( v instanceof CustomSyncIndicatorView)
            {
                CustomSyncIndicatorView cv = (CustomSyncIndicatorView) v;

                // A null iconImage keeps the indicator's current style.
                if( iconImage != null )
                    cv.styleWith(iconImage, animation, false);

                // Padding from RCStyle.insetForMenuButton(false) is applied to all four sides
                // once, on the first enable.
                if( _initialActivity )
                {
                    final int pad = (int) RCStyle.insetForMenuButton(false);
                    final int padding[] = { pad, pad, pad, pad };
                    cv.setImagePadding(padding);
                    _initialActivity = false;
                }

                // Passing visible as false uses INVISIBLE, so the indicator keeps its slot;
                // animate starts or stops the animation regardless of visibility.
                cv.setVisibility( visible ? View.VISIBLE : View.INVISIBLE );
                if( animate )
                    cv.startAnimate();
                else
                    cv.stopAnimate();
            }
        }

        // hide the icon but keep its space
        v = findViewById( R.id.menu_item_icon );
        if( v != null )
        {
            v.setVisibility( View.INVISIBLE );
        }
    }


    public void enableRemove(String title, String iconName)
    {
        View v = findViewById(R.id.menu_item_remove);
        if (v != null)
        {
            if (v instanceof RCButton)
            {
                v.setVisibility(View.VISIBLE);

                // Only the first call styles and wires the button; later calls just make it
                // visible, so the arguments then have no effect.
                if( _initialRemove )
                {
                    _initialRemove = false;
                    RCStyle.styleMenuItem(this, iconName, R.id.menu_item_remove, 0f);

                    v.setClickable(true);
                    v.setOnClickListener( this::onClick);
                }
            }
        }
    }

    /**
     * Returns null when the icon is missing or is not an RCButton.
     */
    public RCButton getIcon()
    {
        View v = findViewById( R.id.menu_item_icon );
        if( v != null )
        {
            if( v instanceof RCButton)
            {
                return (RCButton) v;
            }
        }

        return null;
    }

    public void setMenuTitleSize( float textSize )
    {
        View v = findViewById( R.id.menu_item_text );
        if( v != null )
        {
            // The size is applied in pixels, not sp, and the text view is made visible.
            if( v instanceof TextView )
            {
                v.setVisibility( View.VISIBLE );
                ( (TextView) v ).setTextSize( TypedValue.COMPLEX_UNIT_PX, textSize );
            }
        }
    }

    @Override
    public void onClick( View view )
    {
        // An exception from the listener is reported through MainActivity.sentryError instead of
        // propagating out of the click.
        try
        {
            if( _listener != null )
            {
                // Checked in order: remove, collapse, then row, text or icon; any other view id is
                // ignored.
                if( view.getId() == R.id.menu_item_remove )
                {
                    _listener.itemActionRemove( this, _parentControl.get() );
                }
                else if( view.getId() == R.id.menu_item_collapse )
                {
                    _listener.itemActionCollapse( this, _parentControl.get() );
                }
                else if( view.getId() == R.id.menu_item || view.getId() == R.id.menu_item_text || view.getId() == R.id.menu_item_icon )
                {
                    _listener.itemActionClick( this, _parentControl.get() );
                }
            }
        }
        catch (Exception ex)
        {
            MainActivity.sentryError(ex);
        }
    }

    public void updateHighlight( String viewId )
    {
        // A null id reapplies the stored state without changing it, for example after something
        // else replaced the background.
        if( viewId == null )
        {
            // reapply the current highlight state
            if (_highlighted)
            {
                setBackgroundResource(R.drawable.back_menu_selected);
            }
            else
            {
                setBackgroundColor(Color.TRANSPARENT);
            }

            return;
        }

        // An exact, case-sensitive match selects this row, so rows sharing the same userViewId are
        // all highlighted.
        if( viewId.equals( this.userViewId ) )
        {
            setBackgroundResource( R.drawable.back_menu_selected );
            _highlighted = true;
        }
        else
        {
            setBackgroundColor( Color.TRANSPARENT );
            _highlighted = false;
        }
    }

    public void setMenuTitleRCColor( int color )
    {
        View v = findViewById( R.id.menu_item_text );
        if( v != null )
        {
            // The color value goes through RCColor.colorFor before being applied, and the text
            // view is made visible.
            if( v instanceof TextView )
            {
                v.setVisibility( View.VISIBLE );
                ( (TextView) v ).setTextColor( RCColor.colorFor(color) );
            }
        }
    }
}
