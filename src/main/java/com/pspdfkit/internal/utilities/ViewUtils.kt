/*
 * Collects stateless helpers for Android views: conversions between dp, sp and pixels from the
 * context's display metrics, drawable loading and tinting, background styling, Activity and
 * FragmentManager lookup by unwrapping ContextWrapper chains, and touch and layout helpers. The
 * object keeps no state of its own; each call works only on its arguments. Several helpers build
 * on each other: getRectWithPadding uses dpToPx, getTintedDrawable and tintDrawableWithMode go
 * through tintDrawable, getFragmentManager uses getActivity, and dpToPxFloat delegates to
 * dpToPixels.
 */
package com.pspdfkit.internal.utilities

import android.animation.ValueAnimator
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.ContextWrapper
import android.content.res.Resources
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.InsetDrawable
import android.graphics.drawable.TransitionDrawable
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewTreeObserver
import android.widget.AbsListView
import android.widget.ListView

import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.graphics.drawable.DrawableCompat
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager

import com.pspdfkit.R

import kotlin.math.pow
import kotlin.math.sqrt

object ViewUtils {
    @JvmStatic
    fun getRectWithPadding(ctx: Context, rect: RectF): Rect {
        // The padding is 10 dp in whole pixels; at density 2.0 it is 20 px.
        val padding = dpToPx(ctx, 10)

        val paddedRect = Rect()
        // roundOut floors left and top and ceils right and bottom, so the integer rect fully
        // contains the float one before padding; left 3.7 becomes 3, then -17 with 20 px padding.
        rect.roundOut(paddedRect)

        paddedRect.left -= padding
        paddedRect.right += padding
        paddedRect.top -= padding
        paddedRect.bottom += padding

        return paddedRect
    }

    @JvmStatic
    fun spToPx(context: Context, sp: Float): Int {
        // applyDimension multiplies by scaledDensity, which includes the user's font scale, and
        // toInt truncates, so 10 sp at 2.625 gives 26.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.resources.displayMetrics).toInt()
    }

    @JvmStatic
    fun setLtrLayoutDirection(v: View) {
        v.layoutDirection = View.LAYOUT_DIRECTION_LTR
    }

    @JvmStatic
    fun isRtl(context: Context?): Boolean {
        // A null context counts as left-to-right.
        return context != null && View.LAYOUT_DIRECTION_RTL == context.resources.configuration.layoutDirection
    }

    fun pxToSp(px: Float, context: Context): Float {
        // Divides by scaledDensity without truncation, so it is not an exact inverse of spToPx.
        return px / context.resources.displayMetrics.scaledDensity
    }

    @JvmStatic
    fun getWrappedDrawable(context: Context?, @DrawableRes drawableRes: Int): Drawable? {
        // ID_NULL means no resource and returns null without touching the context; any other id
        // needs a non-null context, since the !! throws otherwise.
        if (drawableRes == Resources.ID_NULL) {
            return null
        }
        val drawable = AppCompatResources.getDrawable(context!!, drawableRes) ?: return null
        // mutate() gives the drawable its own state, so wrapping and later tinting don't alter
        // other drawables loaded from the same resource.
        return DrawableCompat.wrap(drawable.mutate())
    }

    @JvmStatic
    fun getFragmentManager(context: Context): FragmentManager? {
        // Returns null when the context chain holds no FragmentActivity, whereas
        // getFragmentManagerFromView throws in that case.
        val activity = getActivity(context)
        return if (activity is FragmentActivity) {
            activity.supportFragmentManager
        } else {
            null
        }
    }

    @JvmStatic
    val defaultAnimationDuration: Long
        get() = ValueAnimator().duration

    @JvmStatic
    fun dpToPx(ctx: Context, dp: Int): Int {
        // The result is truncated, so 1 dp at density 1.5 yields 1 px, not 2.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), ctx.resources.displayMetrics).toInt()
    }

    fun getFragmentManagerFromView(view: View): FragmentManager {
        val context = view.context
        val activity = getActivity(context)

        if (activity is FragmentActivity) {
            return activity.supportFragmentManager
        } else {
            throw IllegalStateException("Can't retrieve fragment manager from view context.")
        }
    }

    @JvmStatic
    fun dpToPxFloat(ctx: Context, dp: Float): Float {
        // Same conversion as dpToPx but keeps the fraction.
        val displayMetrics = ctx.resources.displayMetrics
        return dpToPixels(displayMetrics, dp)
    }

    fun dpToPixels(displayMetrics: DisplayMetrics, dp: Float): Float {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics)
    }

    fun pxToDp(px: Float, context: Context): Float {
        // Divides by densityDpi over the 160 dpi baseline; at 320 dpi the scale is 2, so 40 px
        // becomes 20 dp.
        return px / (context.resources.displayMetrics.densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT.toFloat())
    }

    // The listener removes itself before the first call is forwarded.
    @JvmStatic
    fun addOneShotPreDrawListener(view: View, listener: ViewTreeObserver.OnPreDrawListener) {
        // The anonymous wrapper is what gets registered, so removal must pass this; the caller's
        // return value still decides whether the current draw proceeds.
        view.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                view.viewTreeObserver.removeOnPreDrawListener(this)
                return listener.onPreDraw()
            }
        })
    }

    // The listener removes itself before the first call is forwarded.
    @JvmStatic
    fun addOneShotGlobalLayoutListener(view: View, listener: ViewTreeObserver.OnGlobalLayoutListener) {
        view.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // Removing before forwarding keeps a layout pass triggered inside the caller's
                // callback from reaching it again.
                view.viewTreeObserver.removeOnGlobalLayoutListener(this)
                listener.onGlobalLayout()
            }
        })
    }

    @JvmStatic
    fun isPointInView(view: View, e: MotionEvent): Boolean {
        // MotionEvent x and y are relative to the view that received the event, while left, top,
        // right and bottom are in the parent's coordinates, so the event should come from the
        // parent; right and bottom edges count as outside.
        val x = e.x
        val y = e.y
        return x >= view.left && x < view.right && y >= view.top && y < view.bottom
    }

    @JvmStatic
    fun crossfadeBackground(view: View, background: Drawable, duration: Int) {
        // A view without a background fades in from transparent; the transition starts at once and
        // lasts duration milliseconds.
        val drawable = view.background ?: ColorDrawable(Color.TRANSPARENT)

        val crossFader = TransitionDrawable(arrayOf(drawable, background))
        crossFader.startTransition(duration)
        view.background = crossFader
    }

    @JvmStatic
    fun createGradientDrawable(orientation: GradientDrawable.Orientation?): GradientDrawable {
        // Runs from a translucent gray with alpha 70 of 255 to fully transparent along the given
        // orientation.
        return GradientDrawable(orientation, intArrayOf(Color.argb(70, 80, 80, 80), Color.TRANSPARENT))
    }

    @JvmStatic
    fun setRoundedBackground(view: View, @ColorInt color: Int, cornerRadii: FloatArray) {
        val backgroundDrawable = GradientDrawable()
        backgroundDrawable.shape = GradientDrawable.RECTANGLE
        // cornerRadii takes eight values, an x and y radius for each corner starting top-left and
        // going clockwise.
        backgroundDrawable.cornerRadii = cornerRadii
        backgroundDrawable.setColor(color)
        view.background = backgroundDrawable
    }

    @JvmStatic
    fun setDialogBackground(dialog: Dialog, @ColorInt backgroundColor: Int, cornerRadius: Float) {
        // Without a window there is nothing to style, so the call returns without effect.
        if (dialog.window == null) {
            return
        }

        val inset = dialog.context.resources.getDimensionPixelOffset(R.dimen.pspdf__alert_dialog_inset)
        val backgroundDrawable = GradientDrawable()
        backgroundDrawable.setColor(backgroundColor)
        backgroundDrawable.shape = GradientDrawable.RECTANGLE
        backgroundDrawable.cornerRadius = cornerRadius

        // The InsetDrawable leaves the dimension-resource inset as a margin on every side of the
        // rounded rectangle.
        dialog.window!!.setBackgroundDrawable(
            InsetDrawable(
                backgroundDrawable,
                inset,
                inset,
                inset,
                inset
            )
        )
    }

    @JvmStatic
    fun getTintedDrawable(context: Context?, @DrawableRes drawableRes: Int, @ColorInt tint: Int): Drawable? {
        if (drawableRes == Resources.ID_NULL) {
            return null
        }
        val drawable = AppCompatResources.getDrawable(context!!, drawableRes) ?: return null
        // Same null rules as getWrappedDrawable; mutating before tinting keeps the tint off other
        // users of the same resource.
        val mutableDrawable = drawable.mutate()
        return tintDrawable(mutableDrawable, tint)
    }

    @JvmStatic
    fun tintDrawable(drawable: Drawable, @ColorInt tint: Int): Drawable {
        // Callers must use the returned wrapped drawable, since that is the object that carries
        // the tint.
        val wrappedDrawable = DrawableCompat.wrap(drawable)
        DrawableCompat.setTint(wrappedDrawable, tint)
        return wrappedDrawable
    }

    @JvmStatic
    fun tintDrawableWithMode(drawable: Drawable, @ColorInt tint: Int, tintMode: PorterDuff.Mode?): Drawable {
        val wrappedDrawable = tintDrawable(drawable, tint)
        // The mode decides how the tint combines with the drawable's own colors.
        DrawableCompat.setTintMode(wrappedDrawable, tintMode)
        return wrappedDrawable
    }

    @JvmStatic
    fun tintBackground(view: View, @ColorInt tint: Int) {
        // Requires the view to already have a background; the !! throws otherwise.
        view.background = tintDrawable(view.background!!, tint)
    }

    @JvmStatic
    fun isDistanceGreaterThanTouchSlop(c: Context, x1: Int, y1: Int, x2: Int, y2: Int): Boolean {
        // Compares the straight-line distance with the device-scaled touch slop; a move of 3 by 4
        // has distance 5 and counts only when the slop is under 5.
        return sqrt((x2 - x1).toDouble().pow(2.0) + (y2 - y1).toDouble().pow(2.0)) > ViewConfiguration.get(c).scaledTouchSlop
    }

    // A non-selectable footer gets a selectable empty filler placed before it.
    @JvmStatic
    fun addFooterViewWithSelection(listView: ListView, footerView: View, isSelectable: Boolean) {
        if (!isSelectable) {
            val filler = View(listView.context)
            // The filler has zero height, so it is not visible, and it is added selectable ahead
            // of footerView.
            filler.layoutParams = AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 0)
            listView.addFooterView(filler, null, true)
        }
        listView.addFooterView(footerView, null, isSelectable)
    }

    @JvmStatic
    fun getActivity(context: Context): Activity? {
        var current: Context? = context
        // Follows baseContext links until an Activity appears; reaching a context that is not a
        // ContextWrapper ends the walk with null.
        while (current is ContextWrapper) {
            if (current is Activity) {
                return current
            }
            current = current.baseContext
        }
        return null
    }

    @JvmStatic
    fun getActivityFromView(view: View): Activity {
        // Same walk as getActivity, but throws instead of returning null.
        var current: Context? = view.context
        while (current is ContextWrapper) {
            if (current is Activity) {
                return current
            }
            current = current.baseContext
        }
        throw IllegalStateException("Can't retrieve activity from view context.")
    }

    // Dispatches the event in the coordinates of the given view.
    @JvmStatic
    fun dispatchTouchEventWithOffset(v: View, ev: MotionEvent): Boolean {
        // A view with no parent gets nothing dispatched and reports false.
        val parent = v.parent ?: return false
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) {
            // On ACTION_DOWN the parent is asked not to intercept the rest of this gesture.
            parent.requestDisallowInterceptTouchEvent(true)
        }
        // Negating left and top maps parent coordinates into the view's own; for a view at left
        // 100, x 150 becomes 50.
        val translationX = -v.left.toFloat()
        val translationY = -v.top.toFloat()
        ev.offsetLocation(translationX, translationY)

        val result = v.dispatchTouchEvent(ev)
        // The offset is undone afterwards so the caller's event keeps its original coordinates.
        ev.offsetLocation(-translationX, -translationY)
        return result
    }
}
