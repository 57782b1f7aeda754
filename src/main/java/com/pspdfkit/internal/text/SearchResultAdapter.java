/*
 * Feeds an AdapterView with search hits: results collect in a public list that is kept sorted, and
 * each row shows a page label plus the snippet text with the matched range highlighted. The
 * constructor turns a SearchHighlightStyle into two shared color spans. getView inflates a row
 * only when none is recycled, tags it with a ViewHolder holding the page and snippet TextViews,
 * then rebinds the text on every call. Page labels come from the document when enabled; otherwise
 * a localized page string with a 1-based number is used. addResults appends, re-sorts and tells
 * the view to refresh.
 */
package com.pspdfkit.internal.text;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pspdfkit.R;
import com.pspdfkit.document.search.SearchResult;
import com.pspdfkit.internal.utilities.ResourceUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Adapter that implements mapping of search results to list item views.
 */
public class SearchResultAdapter extends BaseAdapter {

  /**
   * Caches the two row TextViews so recycled rows skip findViewById. Either view may be null when
   * the item layout lacks that id. Text colors are applied once, when the holder is built for a
   * freshly inflated row.
   */
  static final class ViewHolder {
    public final TextView snippetView;
    public final TextView pageView;

    private ViewHolder(@Nullable TextView pageView, @Nullable TextView snippetView, @NonNull SearchHighlightStyle style) {
      this.snippetView = snippetView;
      this.pageView = pageView;
      if (snippetView != null) {
        snippetView.setTextColor(style.snippetTextColor);
      }
      if (pageView != null) {
        pageView.setTextColor(style.pageTextColor);
      }
    }

  }

  /**
   * getItem, getCount and getItemId index straight into this list. Changes made to it directly are
   * not shown until notifyDataSetChanged is called.
   */
  public final List<SearchResult> searchResults = new ArrayList<>();

  @NonNull private final LayoutInflater inflater;
  @NonNull private final View parentView;
  @LayoutRes private final int itemLayoutId;
  /**
   * Built once from the style's highlight colors and set on every snippet that getView builds.
   */
  public final BackgroundColorSpan backgroundSpan;
  public final ForegroundColorSpan foregroundSpan;
  private final boolean showPageLabels;
  private final SearchHighlightStyle style;

  /**
   * Style for {@link SearchResultAdapter}: highlight, item background and text colors.
   */
  public static class SearchHighlightStyle {
    /**
     * Each color is 0 until its setter is called. The adapter reads the highlight colors only in
     * its constructor and the other colors only when a row is inflated, so later setter calls do
     * not reach existing spans or rows.
     */
    @ColorInt private int highlightBackgroundColor;
    @ColorInt private int highlightForegroundColor;
    @ColorInt private int itemBackgroundColor;
    @ColorInt private int snippetTextColor;
    @ColorInt private int pageTextColor;

    public void setHighlightBackgroundColor(@ColorInt int highlightBackgroundColor) {
      this.highlightBackgroundColor = highlightBackgroundColor;
    }

    public void setHighlightForegroundColor(@ColorInt int highlightForegroundColor) {
      this.highlightForegroundColor = highlightForegroundColor;
    }

    public void setItemBackgroundColor(@ColorInt int itemBackgroundColor) {
      this.itemBackgroundColor = itemBackgroundColor;
    }

    public void setSnippetTextColor(@ColorInt int snippetTextColor) {
      this.snippetTextColor = snippetTextColor;
    }

    public void setPageTextColor(@ColorInt int pageTextColor) {
      this.pageTextColor = pageTextColor;
    }
  }

  public SearchResultAdapter(@NonNull View parentView,
      @NonNull SearchHighlightStyle style,
      @LayoutRes int itemLayoutRes,
      boolean showPageLabels) {
    this.parentView = parentView;
    this.inflater = (LayoutInflater) parentView.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    backgroundSpan = new BackgroundColorSpan(style.highlightBackgroundColor);
    foregroundSpan = new ForegroundColorSpan(style.highlightForegroundColor);
    this.style = style;
    this.itemLayoutId = itemLayoutRes;
    this.showPageLabels = showPageLabels;
  }

  @Override public SearchResult getItem(int position) {
    return searchResults.get(position);
  }

  @Override public int getCount() {
    return searchResults.size();
  }

  @Override public long getItemId(int position) {
    // The id is the result's hashCode, so two results with equal hashes share an id.
    return searchResults.get(position).hashCode();
  }

  @SuppressWarnings("resource") @Override public View getView(int position, View convertView, ViewGroup parent) {
    // Reuse views.
    if (convertView == null) {
      // Passing attachToRoot as false lets the list add the row itself while the row still gets
      // the parent's layout params.
      convertView = inflater.inflate(itemLayoutId, parent, false);
      convertView.setBackgroundColor(style.itemBackgroundColor);

      convertView.setTag(new ViewHolder(
          convertView.findViewById(R.id.pspdf__search_item_page),
          convertView.findViewById(R.id.pspdf__search_item_snippet),
          style));
    }
    // Every row this adapter creates carries the holder set at inflation, so recycled rows pass
    // this cast.
    ViewHolder viewHolder = (ViewHolder) convertView.getTag();
    SearchResult result = searchResults.get(position);
    if (viewHolder.pageView != null) {
      bindPageLabel(viewHolder.pageView, result);
    }
    if (viewHolder.snippetView != null) {
      if (result.snippet != null) {
        SpannableString content = new SpannableString(result.snippet.text);
        // Example: for the snippet "find the word here" with range 9 to 13, the spans cover
        // "word". The inclusive and exclusive flags only affect text inserted at the span edges,
        // and the text of a SpannableString never changes.
        final int start = result.snippet.rangeInSnippet.getStartPosition();
        final int end = result.snippet.rangeInSnippet.getEndPosition();
        content.setSpan(backgroundSpan, start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        content.setSpan(foregroundSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        viewHolder.snippetView.setText(content);
      } else {
        // Clears text left over from a recycled row when the result has no snippet.
        viewHolder.snippetView.setText("");
      }
    }
    return convertView;
  }

  private void bindPageLabel(@NonNull TextView view, @NonNull SearchResult result) {
    // Labels are skipped when showPageLabels is false, and getPageLabel may also return null. Both
    // cases fall back to the numbered string below.
    @Nullable String label = showPageLabels ? result.document.getPageLabel(result.pageIndex, false) : null;
    // pageIndex is 0-based, so index 4 is shown as page 5.
    view.setText(label != null ? label : ResourceUtils.getString(parentView.getContext(), R.string.pspdf__page_with_number, view, result.pageIndex + 1));
  }

  public void addResults(@NonNull List<SearchResult> searchResults) {
    this.searchResults.addAll(searchResults);
    // Sorting the whole list after each batch keeps rows in SearchResult's natural order even when
    // batches arrive out of order. notifyDataSetChanged then makes the view rebind.
    Collections.sort(this.searchResults);
    notifyDataSetChanged();
  }
}
