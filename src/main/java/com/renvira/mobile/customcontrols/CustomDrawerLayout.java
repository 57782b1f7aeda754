/*
 * Wraps a DrawerLayout so touch handling can be redirected or held back. While interceptView is
 * set, every touch is claimed in onInterceptTouchEvent and replayed into that view through
 * onTouchEvent. Otherwise the drawer does not intercept until
 * customRequestDisallowInterceptTouchEvent(false) is called.
 */
package com.renvira.mobile.customcontrols;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;

import com.renvira.mobile.MainActivity;
import com.renvira.mobile.misc.Helpers;

public class CustomDrawerLayout extends DrawerLayout
{
    /**
     * Starts true, so by default the drawer leaves gestures to its children.
     */
    private boolean _disallowIntercept = true;
    public View interceptView = null;

    public CustomDrawerLayout( Context context )
    {
        super( context );
    }

    public CustomDrawerLayout( Context context, AttributeSet attrs )
    {
        super( context, attrs );
    }

    public CustomDrawerLayout( Context context, AttributeSet attrs, int defStyle )
    {
        super( context, attrs, defStyle );
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if (interceptView != null)
        {
            // The redirected view gets the whole event stream, and its result decides whether the
            // gesture continues here.
            return interceptView.dispatchTouchEvent(event);
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event)
    {
        if (interceptView != null)
        {
            return true;
        }

        if ( _disallowIntercept )
            return false;

        // Exceptions from the base interception are swallowed, and the gesture is claimed by
        // returning true.
        try
        {
            return super.onInterceptTouchEvent(event);
        }
        catch( Exception ex )
        {
            return true;
        }
    }

    /**
     * Only switches the flag that onInterceptTouchEvent reads and logs it; the base
     * requestDisallowInterceptTouchEvent is not involved.
     */
    public void customRequestDisallowInterceptTouchEvent( boolean disallow )
    {
        _disallowIntercept = disallow;
        Helpers.log("uilog", "customRequestDisallowInterceptTouchEvent " + _disallowIntercept);
    }

    // forwards the back key to the main activity
    @Override
    public boolean onKeyDown( int keyCode, KeyEvent event )
    {
        if( keyCode == KeyEvent.KEYCODE_BACK )
            return MainActivity.main().onKeyDown( keyCode, event );

        return super.onKeyDown( keyCode, event );
    }
}
