/*
 * Turns taps on links inside a TextView into app actions, sent as local "appevent" broadcasts or,
 * for assistant links, as a focus notification. onTouchEvent maps the lifted finger to a character
 * offset and takes the first ClickableSpan at that offset. It then branches on the span type: a
 * URLSpan is handled by its tag:, list: or web scheme, and a CustomClickableSpan uses the fields
 * it carries. The public fields viewId, prefix and userDataCollId are read on every tap and added
 * to the outgoing intents. When the instance from getInstance is used, values set by one caller
 * apply to every widget that shares it.
 */
package com.renvira.mobile.customcontrols;

import android.content.Intent;
import android.net.Uri;
import android.text.Layout;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.method.ArrowKeyMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renvira.mobile.MainActivity;
import com.renvira.mobile.config.SecMode;
import com.renvira.mobile.misc.Notifications;
import com.renvira.mobile.misc.RCColor;
import com.renvira.mobile.misc.ViewTypeImpl;

import java.util.HashMap;

public class CustomMovementMethod extends ArrowKeyMovementMethod
{
    /**
     * Read on every tap. If set, these are copied into the broadcast extras. prefix also decides
     * how a CustomClickableSpan is handled.
     */
    public String viewId;
    public String prefix;
    public String userDataCollId;

    // ***********************************************************************************

    public static class CustomClickableSpan extends ClickableSpan
    {
        /**
         * Read by onTouchEvent: query feeds the search intent. text, pageId and docid are used
         * only when prefix is "aiassist:", and a focus notification is sent only if all three are
         * set and pageId is at least 0.
         */
        public String query = null;
        public String text = null;
        public int pageId = -1;
        public String docid = null;

        /**
         * Left empty because clicks are handled in onTouchEvent, which reads this span's fields
         * directly.
         */
        @Override
        public void onClick(View view) {
        }

        /**
         * super applies the default link style first, and the color and underline are then
         * overridden on top of it.
         */
        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setColor(RCColor.colorFor(RCColor.RENVIRA_COLOR_RCP));
            ds.setUnderlineText(false);
        }
    }

    // ***********************************************************************************

    public CustomMovementMethod()
    {
    }

    // ***********************************************************************************

    public boolean onTouchEvent (TextView widget, Spannable buffer, MotionEvent event){
        // Set only for URLSpans. While it stays false, the event goes on to
        // ArrowKeyMovementMethod, and that includes after a CustomClickableSpan has been handled.
        boolean touchEvent=false;
        int action = event.getAction();
        if (action == MotionEvent.ACTION_UP) {
            int x = (int) event.getX();
            int y = (int) event.getY();

            // Converts the view-relative point to layout coordinates by removing padding and
            // adding scroll. For example, x=120 with 16 px left padding and scrollX 40 maps to
            // 144.
            x -= widget.getTotalPaddingLeft();
            y -= widget.getTotalPaddingTop();

            x += widget.getScrollX();
            y += widget.getScrollY();

            Layout layout = widget.getLayout();
            // Finds the line under y, then the character offset nearest x on that line. The
            // zero-length range at that offset finds every span covering it.
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);

            // Find the ClickableSpans that lie under the touched area
            ClickableSpan[] link = buffer.getSpans(off, off, ClickableSpan.class);
            // When several spans overlap the offset, only the first one returned is acted on.
            if (link.length != 0) {

                // Find the URLSpan
                if (action == MotionEvent.ACTION_UP && link[0] instanceof URLSpan) {
                    // If it is a URLSpan, get the URL associated with it
                    String url = ((URLSpan) link[0]).getURL();
                    // Any URLSpan consumes the touch, even when its scheme matches none of the
                    // branches below, such as http while blocked.
                    touchEvent = true;

                    // Check if we support this tag
                    if (url.startsWith("tag:")){
                        // replace strips every occurrence of "tag:", so "tag:news" yields "news".
                        String tagS = url.replace("tag:","");
                        Intent searchIntent = new Intent("appevent");
                        searchIntent.putExtra("operation","TagActivated");
                        searchIntent.putExtra("tag",tagS);
                        if (viewId != null)
                            searchIntent.putExtra("viewid",viewId);
                        if (userDataCollId != null)
                            searchIntent.putExtra("collid",userDataCollId);
                        LocalBroadcastManager.getInstance(MainActivity.main()).sendBroadcast(searchIntent);
                    }
                    else if (url.startsWith("list:")){
                        Intent searchIntent = new Intent("appevent");
                        searchIntent.putExtra("operation","ViewActivated");

                        // The target view id is built from the collection id and the text after
                        // "list:". Without a collection id, the broadcast carries neither viewid
                        // nor collid.
                        if (userDataCollId != null)
                            searchIntent.putExtra("viewid",ViewTypeImpl.collSubViewId("",userDataCollId, ViewTypeImpl.ViewType_CollList,url.replace("list:","")));
                        if (userDataCollId != null)
                            searchIntent.putExtra("collid",userDataCollId);
                        LocalBroadcastManager.getInstance(MainActivity.main()).sendBroadcast(searchIntent);
                    }
                    else if (((url.startsWith("http://") && !SecMode.httpBlocked()) || url.startsWith("https://"))) {
                        Intent browseIntent = new Intent("appevent");
                        browseIntent.putExtra("operation", "StartBrowse");
                        // The URL's host becomes the browse title, and a URL with no parseable
                        // host gets "Browse".
                        Uri link_uri = Uri.parse(url);
                        if (link_uri.getHost() != null)
                            browseIntent.putExtra("title",link_uri.getHost());
                        else browseIntent.putExtra("title","Browse");
                        browseIntent.putExtra("url",url);
                        LocalBroadcastManager.getInstance(MainActivity.main()).sendBroadcast(browseIntent);
                        return true;
                    }
                }
                else if (action == MotionEvent.ACTION_UP && link[0] instanceof CustomClickableSpan) {
                    // Declared final so the anonymous HashMap subclass below can read it in its
                    // initializer.
                    final CustomClickableSpan span = (CustomClickableSpan)link[0];

                    // AI assistant links focus the referenced annotation
                    if ("aiassist:".equals(prefix)){
                        if (span.docid != null && span.pageId >= 0 && span.text != null){
                            // Fire a notification
                            Notifications.defaultNot().notify("annots:focus", span.docid, new HashMap<String, Object>(){
                                { put("text",span.text); put("pageid",span.pageId); put("docid", span.docid); }});
                        }
                    }
                    else {
                        // Prepare the search intent
                        Intent searchIntent = new Intent("appevent");
                        searchIntent.putExtra("operation", "StartSearch");
                        // With a prefix, the query is wrapped in double quotes after it, so prefix
                        // p: and query abc give p:"abc". Without a prefix, the raw query is sent.
                        if (prefix != null)
                            searchIntent.putExtra("query", prefix + "\"" + span.query + "\"");
                        else searchIntent.putExtra("query", span.query);
                        searchIntent.putExtra("provider", 2);
                        if (viewId != null)
                            searchIntent.putExtra("viewid", viewId);
                        if (userDataCollId != null)
                            searchIntent.putExtra("collid", userDataCollId);
                        LocalBroadcastManager.getInstance(MainActivity.main()).sendBroadcast(searchIntent);
                    }
                }
            }
        }
        // Events other than ACTION_UP, taps away from any span, and spans left unconsumed all go
        // to the base class, so its default touch handling still applies.
        return touchEvent?true:super.onTouchEvent(widget,buffer,event);
    }


    // ***********************************************************************************

    public static CustomMovementMethod getInstance(){
        // The instance is created on the first call and returned to every later caller, so any
        // settings made on it are shared.
        if (sInstance == null) {
            sInstance = new CustomMovementMethod();
        }
        return sInstance;
    }

    public boolean search = false;
    private static CustomMovementMethod sInstance;
}
