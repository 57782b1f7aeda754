/*
 * Static helpers that move PDF annotations between PSPDFKit objects and the app's JSON records,
 * plus colour, geometry and text-matching utilities. annotationDataFrom turns an annotation into a
 * record with id, page, type, colour id, and either ink paths, a note position or markup rects
 * with surrounding text. The merge*Data methods go the other way: they fill an annotation from
 * such a record and call setUserInfo, which names it "id|RENVIRA_ANNOT_ITEM" or "...ENCH" so that
 * annotIdFrom, isRcAnnot and isEnchAnnot can recognise it later. Colour ids are 1-based rows of
 * annotationColorTable. findOccurenceOfStringPSPDF drives compareGlyph over a shared
 * RCAnnotSession, reading and updating its curr, start, end, foundCache and cachedMaxIndex.
 */
package com.renvira.mobile.pdfviewer;

import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.net.Uri;

import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.annotations.HighlightAnnotation;
import com.pspdfkit.annotations.InkAnnotation;
import com.pspdfkit.annotations.NoteAnnotation;
import com.pspdfkit.annotations.StrikeOutAnnotation;
import com.pspdfkit.annotations.TextMarkupAnnotation;
import com.pspdfkit.annotations.UnderlineAnnotation;
import com.pspdfkit.datastructures.Range;
import com.pspdfkit.datastructures.TextBlock;
import com.pspdfkit.document.PdfDocument;
import com.pspdfkit.document.PdfDocumentLoader;
import com.pspdfkit.utils.Size;
import com.renvira.javasimplify.SimplifyPath;
import com.renvira.mobile.MainActivity;
import com.renvira.mobile.config.Settings;
import com.renvira.mobile.json.RCJSONArray;
import com.renvira.mobile.json.RCJSONObject;
import com.renvira.mobile.misc.Helpers;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONObject;

public class PDFTools
{
    /**
     * Mode values 0 to 4 equal RENVIRA_ANNOT_HIGHLIGHT to _FREEHAND. PDF_ANNOTATION_MODE_SELECT
     * shares 5 with RENVIRA_ANNOT_AUTHOR, so nameFrom names it as an enhancement.
     */
    public static final int PDF_ANNOTATION_MODE_HIGHLIGHT = 0;
    public static final int PDF_ANNOTATION_MODE_UNDERLINE = 1;
    public static final int PDF_ANNOTATION_MODE_STRIKETHOURGH = 2;
    public static final int PDF_ANNOTATION_MODE_FREENOTE = 3;
    public static final int PDF_ANNOTATION_MODE_FREEHAND = 4;
    public static final int PDF_ANNOTATION_MODE_SELECT = 5;
    public static final int PDF_ANNOTATION_MODE_DISABLED = -1;

    //---------------------------------------------------------------------------------------------------------------------------------------------
    public static final int RENVIRA_ANNOT_NONE        = -1;
    public static final int RENVIRA_ANNOT_HIGHLIGHT   = 0;
    public static final int RENVIRA_ANNOT_UNDERLINE   = 1;
    public static final int RENVIRA_ANNOT_STRIKEOUT   = 2;
    public static final int RENVIRA_ANNOT_NOTE        = 3;
    public static final int RENVIRA_ANNOT_FREEHAND    = 4;
    public static final int RENVIRA_ANNOT_AUTHOR      = 5;
    public static final int RENVIRA_ANNOT_REFERENCE   = 6;
    public static final int RENVIRA_ANNOT_FIGURE      = 7;

    /**
     * Rows are {red, green, blue, alpha}, and every alpha is 0xFF. Colour id n (1 to 12) stands
     * for row n - 1; annotationColorIdFrom produces these ids, and annotationColorForId,
     * annotationColorForRGB and annotationColorForId2 read them back. Reordering rows changes the
     * meaning of every stored color_id and of the id lists in annotationColors.
     */
    static int[][] annotationColorTable =
            {
                    { 255, 215, 0, 0xFF },
                    { 144, 238, 144, 0xFF },
                    { 255, 182, 193, 0xFF },
                    { 221, 160, 221, 0xFF },
                    { 255, 0, 0, 0xFF },
                    { 0, 0, 255, 0xFF },
                    { 0, 0, 0, 0xFF },
                    { 0, 128, 0, 0xFF },
                    { 128, 0, 128, 0xFF },
                    { 255, 165, 0, 0xFF },
                    { 0, 255, 0, 0xFF },
                    { 255, 255, 255, 0xFF }
            };

    /**
     * Converts a stored width multiplier to an on-page line width using the device factor from
     * thicknessBase. pointsValue divides by the same factor, so the two undo each other. Example:
     * multiplier 3 gives 3.75 on a tablet and 3.0 otherwise.
     */
    public static float lineThicnkess(float widthMult)
    {
        return widthMult * thicknessBase();
    }

    /**
     * The factor is 1.25 when MainActivity.isTablet is set and 1.0 otherwise. The flag is read on
     * each call, so a change to it affects widths computed afterwards.
     */
    public static float thicknessBase()
    {
        if (MainActivity.isTablet)
        {
            return 1.25f;
        }
        return 1.0f;
    }

    /**
     * Inverse of lineThicnkess for ink annotations: an on-page width of 5.0 on a tablet gives 4.0.
     * Any other annotation type, and null, gives 1.0.
     */
    public static float pointsValue(Annotation a) { return a instanceof InkAnnotation ? ((InkAnnotation)a).getLineWidth() / thicknessBase() : 1.0f; }
    /**
     * Scales an ink line width by a factor that falls as the stroke gets thicker in base units: a
     * ratio up to 2 uses 5, up to 5 uses 3, up to 8 uses 2.2, and beyond that 2. On a phone (base
     * 1.0), width 2 gives 10, width 4 gives 12 and width 10 gives 20. A null annotation gives 1.
     */
    public static float pointsSelValue(InkAnnotation a)
    {
        if (a == null)
        {
            return 1.0F;
        }

        float lw = a.getLineWidth();
        // rt is the width measured in thicknessBase units, so the same band applies on tablets and
        // phones. A tablet width of 2.5 has rt 2 and gives 12.5.
        float rt = lw / lineThicnkess(1.0f);

        if (rt <= 2.f)
        {
            return a.getLineWidth() * 5.0f;
        }
        else if (rt <= 5.f)
        {
            return a.getLineWidth() * 3.0f;
        }
        else if (rt <= 8.f)
        {
            return a.getLineWidth() * 2.2f;
        }

        return a.getLineWidth() * 2.0f;
    }

    /**
     * Maps a 0 to 255 channel to the range 0 to 1: 255 gives 1.0 and 51 gives 0.2.
     */
    public static float C2F(int val) { return (float)val / 255.0f; }

    /**
     * Compares a 0 to 255 channel with a 0 to 1 float channel, allowing 5 steps either way. The
     * float is scaled and truncated, so CF 0.5 becomes 127 and matches CR values from 122 to 132.
     */
    private static boolean ISNEARCOLOR(int CR, float CF)
    {
        return Math.abs(CR - (int)(CF * 255.0)) <= 5;
    }

    /**
     * Per-channel tolerance of 5 either side: 250 and 255 match, while 249 and 255 do not.
     */
    private static boolean ISNEARCOLOR255(int CR1, int CR2)
    {
        return Math.abs(CR1 - CR2) <= 5;
    }

    /**
     * Finds the table row whose red, green and blue each lie within 5 of the colour, ignoring
     * alpha, and returns its 1-based id. With no matching row it also returns 1, so a first-row
     * match and no match give the same id. Example: rgb(250, 212, 3) matches row 0 and gives 1;
     * rgb(140, 240, 140) matches row 1 and gives 2.
     */
    public static int annotationColorIdFrom(int color)
    {
        Color.alpha(color);
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);

        for (int i = 0; i < 12; ++i)
        {
            if (ISNEARCOLOR255(r, annotationColorTable[i][0]) && ISNEARCOLOR255(g,  annotationColorTable[i][1]) && ISNEARCOLOR255(b, annotationColorTable[i][2]))
            {
                return i + 1;
            }
        }

        return 1;
    }

    /**
     * Reverses annotationColorIdFrom. Ids 1 to 11 return row id - 1, and any other id, 0 and 12
     * included, returns row 0. The array returned is the table row itself, so writing to it would
     * change that colour for every later lookup.
     */
    public static int[] annotationColorForId(int colId)
    {
        int[] color = annotationColorTable[0];
        if (colId < 1 || colId >= 12) return color;

        return annotationColorTable[colId - 1];
    }

    /**
     * Performs the same lookup as annotationColorForId and also takes an id. The merge methods
     * pass a record's color_id here and build the ARGB colour from the row's channels.
     */
    public static int[] annotationColorForRGB(int colId)
    {
        int[] color = annotationColorTable[0];
        if (colId < 1 || colId >= 12) return color;

        return annotationColorTable[colId - 1];
    }

    /**
     * Returns the row as a packed ARGB int using the table's alpha; the initial array is replaced
     * on both branches. Example: id 2 gives Color.argb(255, 144, 238, 144), and id 0 gives row 0's
     * colour.
     */
    public static int annotationColorForId2(int colId)
    {
        int[] color = new int[] { 255, 215, 0, 255 };
        if (colId < 1 || colId >= 12) color = annotationColorTable[0];
        else color = annotationColorTable[colId - 1];

        return Color.argb(color[3], color[0], color[1], color[2]);
    }

    /**
     * Lists the colour ids offered for a mode, in display order. Highlight and note share the same
     * seven ids, and underline and strikeout share the same five. Every other mode, including
     * freehand, select and disabled, gets ids 5 to 9 followed by 10 and 1. A new Vector is built
     * on each call, so callers may change it.
     */
    public static Vector<Integer> annotationColors(int mode)
    {
        Vector<Integer> colors = new Vector<Integer>();

        if (mode == PDF_ANNOTATION_MODE_HIGHLIGHT)
        {
            colors.add(1);
            colors.add(2);
            colors.add(3);
            colors.add(4);
            colors.add(5);
            colors.add(6);
            colors.add(10);
        }
        else if (mode == PDF_ANNOTATION_MODE_UNDERLINE)
        {
            colors.add(5);
            colors.add(6);
            colors.add(7);
            colors.add(8);
            colors.add(9);
        }
        else if (mode == PDF_ANNOTATION_MODE_STRIKETHOURGH)
        {
            colors.add(5);
            colors.add(6);
            colors.add(7);
            colors.add(8);
            colors.add(9);
        }
        else if (mode == PDF_ANNOTATION_MODE_FREENOTE)
        {
            colors.add(1);
            colors.add(2);
            colors.add(3);
            colors.add(4);
            colors.add(5);
            colors.add(6);
            colors.add(10);
        }
        else
        {
            colors.add(5);
            colors.add(6);
            colors.add(7);
            colors.add(8);
            colors.add(9);
            colors.add(10);
            colors.add(1);
        }

        return colors;
    }

    /**
     * Returned values equal the matching RENVIRA_ANNOT_ constants 0 to 4; unsupported annotation
     * types give -1.
     */
    public static int getAnnotTypeInt(Annotation a)
    {
        if (a instanceof  HighlightAnnotation)
            return PDF_ANNOTATION_MODE_HIGHLIGHT;
        else if (a instanceof UnderlineAnnotation)
            return PDF_ANNOTATION_MODE_UNDERLINE;
        else if (a instanceof StrikeOutAnnotation)
            return PDF_ANNOTATION_MODE_STRIKETHOURGH;
        else if (a instanceof InkAnnotation)
            return PDF_ANNOTATION_MODE_FREEHAND;
        else if (a instanceof NoteAnnotation)
            return PDF_ANNOTATION_MODE_FREENOTE;
        return PDF_ANNOTATION_MODE_DISABLED;
    }

    /**
     * Gives the names that annotationDataFrom stores under "type", checked in the same class order
     * as getAnnotTypeInt. Any unsupported class, and null, gives an empty string.
     */
    public static String getAnnotTypeStr(Annotation a)
    {
        if (a instanceof  HighlightAnnotation)
            return "highlight";
        else if (a instanceof UnderlineAnnotation)
            return "underline";
        else if (a instanceof StrikeOutAnnotation)
            return "strikethrough";
        else if (a instanceof InkAnnotation)
            return "freehand";
        else if (a instanceof NoteAnnotation)
            return "note";
        return "";
    }

    /**
     * Returns the page text under a highlight, underline or strike-out annotation, with each run
     * of tabs, CR and LF turned into one space. Other annotation types give null, and an empty or
     * reversed span gives an empty string. With a range, its start and end positions are the
     * character indices; otherwise the indices come from getCharIndexAt at two points derived from
     * the markup rects.
     */
    public static String getTextFromAnnotation(PdfDocument document, Annotation annotation, Range range)
    {
        RectF boundingBox = annotation.getBoundingBox();
        List<RectF> rects = null;
        int startVis = 0;
        int endVis = 0;

        if (annotation instanceof HighlightAnnotation)
        {
            HighlightAnnotation highlightAnnotation = (HighlightAnnotation)annotation;
            rects = highlightAnnotation.getRects();
        }
        else if (annotation instanceof UnderlineAnnotation)
        {
            UnderlineAnnotation underlineAnnotation = (UnderlineAnnotation)annotation;
            rects = underlineAnnotation.getRects();
        }
        else if (annotation instanceof StrikeOutAnnotation)
        {
            StrikeOutAnnotation strikeoutAnnotation = (StrikeOutAnnotation)annotation;
            rects = strikeoutAnnotation.getRects();
        }
        else
        {
            return null;
        }

        int pageIndex = annotation.getPageIndex();
        float minX = Float.MAX_VALUE;
        float minY = Float.MAX_VALUE;
        float maxY = Float.MIN_VALUE;
        float maxX = Float.MIN_VALUE;

        if (range != null)
        {
            startVis = range.getStartPosition();
            endVis = range.getEndPosition();
        }
        else
        {
            // This scan keeps minY as the smallest top or bottom edge seen, with minX the left
            // edge of the rect that set it. It keeps maxY as the largest bottom edge, with maxX
            // the right edge of that rect.
            for (RectF r : rects)
            {
                if (r.top < minY)
                {
                    minX = r.left;
                    minY = r.top;
                }

                if (r.bottom < minY)
                {
                    minX = r.left;
                    minY =  r.bottom;
                }

                if (r.bottom > maxY)
                {
                    maxX = r.right;
                    maxY =  r.bottom;
                }
            }

            // Worked case for one rect with left 10, right 200, bottom 688 and top 700: minY and
            // maxY both end at 688, so the start probe is (10.1, 688.1) and the end probe is
            // (199.9, 688.1). The 0.1 offsets move each probe just inside the rect's left or right
            // edge.
            startVis = document.getCharIndexAt(pageIndex, minX + 0.1f, maxY + 0.1f);
            endVis = document.getCharIndexAt(pageIndex, maxX - 0.1f, minY + 0.1f);
        }

        if (startVis < endVis)
        {
            // getPageText takes a start and a length, so the count is endVis - startVis; a range
            // from 40 to 52 reads 12 characters.
            String text = document.getPageText(pageIndex, startVis, endVis - startVis);

            if (text != null && text.length() > 0)
            {
                text = text.replaceAll("[\\t\\n\\r]+"," ");
            }

            return text;
        }
        else
        {
            return "";
        }
    }

    /**
     * Returns up to 64 characters of page text ending where the markup annotation starts, with
     * tab, CR and LF runs collapsed to a space; annotationDataFrom stores this as preceeding_text.
     * Non-markup annotations give null. With a range, the window ends at the lower of its two
     * positions. Without one, it ends at the character getCharIndexAt finds at the left edge of
     * the rect with the smallest top or bottom edge.
     */
    public static String getPreceedingTextFromAnnotation(PdfDocument document, Annotation annotation, Range range)
    {
        List<RectF> rects = null;
        int startVis = 0;
        int endVis = 0;

        if (annotation instanceof HighlightAnnotation)
        {
            HighlightAnnotation highlightAnnotation = (HighlightAnnotation)annotation;
            rects = highlightAnnotation.getRects();
        }
        else if (annotation instanceof UnderlineAnnotation)
        {
            UnderlineAnnotation underlineAnnotation = (UnderlineAnnotation)annotation;
            rects = underlineAnnotation.getRects();
        }
        else if (annotation instanceof StrikeOutAnnotation)
        {
            StrikeOutAnnotation strikeoutAnnotation = (StrikeOutAnnotation)annotation;
            rects = strikeoutAnnotation.getRects();
        }
        else
        {
            return null;
        }

        int pageIndex = annotation.getPageIndex();
        float minX = Float.MAX_VALUE;
        float minY = Float.MAX_VALUE;

        if (range != null)
        {
            // Example: a range from 100 to 120 reads characters 36 to 99. A range starting at 30
            // gives startVis -34, which the clamp below raises to 0, so only 30 characters are
            // read.
            if (range.getStartPosition() < range.getEndPosition())
            {
                startVis = range.getStartPosition() - 64;
                endVis = range.getStartPosition();
            }
            else
            {
                startVis = range.getEndPosition() - 64;
                endVis = range.getEndPosition();
            }
        }
        else
        {
            for (RectF r : rects)
            {
                if (r.top < minY)
                {
                    minX = r.left;
                    minY = r.top;
                }

                if (r.bottom < minY)
                {
                    minX = r.left;
                    minY =  r.bottom;
                }
            }

            endVis = document.getCharIndexAt(pageIndex, minX + 0.1f, minY + 0.1f);
            // When endVis is 0, startVis stays 0 and the method returns an empty string.
            startVis = endVis > 0 ? endVis - 64 : 0;
        }

        // Clamp to the page start
        if (startVis < 0) startVis = 0;
        if (startVis < endVis)
        {
            String text = document.getPageText(pageIndex, startVis, endVis - startVis);

            if (text != null && text.length() > 0)
            {
                text = text.replaceAll("[\\t\\n\\r]+"," ");
            }

            return text;
        }

        return "";
    }

    /**
     * Treats two glyph rects as one line when the height of the rect Helpers.rectUnion builds from
     * them is under 1.5 times the height of "is", the rect with the lower signed height(). With
     * positive heights of 10 whose union spans 12, the result is under 15, so they share a line; a
     * union spanning 22 starts a new line. Math.abs keeps the test working when rects store top
     * above bottom and height() is negative.
     */
    public static boolean PdfGlyphOnSameLineAs(RectF r1, RectF r2)
    {
        RectF rs = Helpers.rectUnion(r2, r1);
        RectF is = r1.height() < r2.height() ? r1 : r2;

        return Math.abs(rs.height()) < Math.abs(is.height() * 1.5f);
    }

    /**
     * Merges the glyph rects from fromIndex to toIndex, inclusive, into one rect per text line.
     * Each glyph is tested with PdfGlyphOnSameLineAs against the glyph before it, not against the
     * line so far, and a failed test closes the current line rect and starts a new one. Indices
     * past the end of glyphs are skipped. An empty glyphs vector returns null and leaves
     * boundingRect unchanged; a range with no valid index returns one empty RectF.
     */
    public static Vector<RectF> rectsFromGlyphs(Vector<RectF> glyphs, int fromIndex, int toIndex, RectF boundingRect)
    {
        if (glyphs.size() == 0) return null;

        Vector<RectF> rects = new Vector<RectF>();
        RectF acc = new RectF();
        RectF prel = null;

        float minX = Float.MAX_VALUE;
        float maxX = -Float.MAX_VALUE;
        float minY = Float.MAX_VALUE;
        float maxY = -Float.MAX_VALUE;

        for (int i = fromIndex; i <= toIndex; ++i)
        {
            if (i < glyphs.size())
            {
                RectF r1 = glyphs.elementAt(i);

                minX = r1.left < minX ? r1.left : minX;
                maxX = r1.right > maxX ? r1.right : maxX;
                minY = r1.bottom < minY ? r1.bottom : minY;
                maxY = r1.top > maxY ? r1.top : maxY;

                if (prel != null)
                {
                    if (PDFTools.PdfGlyphOnSameLineAs(r1, prel))
                    {
                        acc = Helpers.rectUnion(acc, r1);
                    }
                    else
                    {
                        rects.add(acc);
                        acc = new RectF(r1);
                    }
                }
                else
                {
                    acc = new RectF(r1);
                }

                prel = r1;
            }
        }

        rects.add(acc);
        // boundingRect gets the extreme x values, with top set to the smallest glyph bottom and
        // bottom set to the largest glyph top. A glyph with top 712 and bottom 700 therefore
        // yields top 700 and bottom 712. With no valid index, the four fields keep the float
        // extremes.
        boundingRect.left = minX;
        boundingRect.right = maxX;
        boundingRect.top = minY;
        boundingRect.bottom = maxY;

        return rects;
    }

    /**
     * Rounds to two decimals by adding half a hundredth and truncating: 3.14159 gives 3.14 and
     * 2.346 gives 2.35. The int cast truncates toward zero, so -1.234 gives -1.22.
     */
    public static float round2(float v) { return (int)(v * 100.0f + 0.5f) / 100.0f; }

    /**
     * Writes left, top, width and height in that order. RectF width() is right - left and height()
     * is bottom - top, so a rect stored with top above bottom gets a negative height.
     */
    public static RCJSONArray rect2Array(RectF r)
    {
        RCJSONArray a = new RCJSONArray();
        a.put(-1, r.left);
        a.put(-1, r.top);
        a.put(-1, r.width());
        a.put(-1, r.height());

        return a;
    }

    /**
     * For each rect, adds a two-point horizontal line baseDev below its bottom edge and, when fill
     * is set, appends the rect's rect2Array form to rcAnnotArr. It then changes the rect in place:
     * bottom is lowered and top raised by 2 * baseDev, and right moves by extra. The line and the
     * stored array use the geometry from before that change. Example: left 10, right 110, bottom
     * 500, top 512, baseDev 1 and extra 2 give the line (10, 499) to (110, 499) and leave bottom
     * 498, top 514 and right 112.
     */
    public static  List<List<PointF>> bottomLinesFromRect(Vector<RectF> rects,
                                                    boolean fill,
                                                    RCJSONArray rcAnnotArr,
                                                    float extra,
                                                          float baseDev
                                                    )
    {
        List<List<PointF>> underlineItems = new ArrayList<List<PointF>>();

        for (int i = 0; i < rects.size(); ++i)
        {
            RectF r = rects.get(i);
            if (fill)
            {
                rcAnnotArr.put(PDFTools.rect2Array(r));
            }

            List<PointF> lineItem = new ArrayList<PointF>();
            PointF p1 = new PointF(r.left, r.bottom - baseDev);
            PointF p2 = new PointF(r.right, r.bottom - baseDev);
            lineItem.add(p1);
            lineItem.add(p2);
            underlineItems.add(lineItem);

            r.bottom -= 2 * baseDev;
            r.top += 2 * baseDev;

            r.right += extra;
        }

        return underlineItems;
    }

    /**
     * Outlines a run of line rects as two-point segments without changing the rects. Each rect
     * gets a bottom edge at bottom - 1 and a top edge at top + 1. The first rect starts 1 further
     * left and gets a left edge; the last ends 1 further right and gets a right edge. When a rect
     * has the same outline bottom and top as the previous one and reaches further right, two
     * connectors join the previous right end to this rect's left end. With fill set, each rect's
     * rect2Array form is appended to rcAnnotArr.
     */
    public static  List<List<PointF>> boundingLinesFromRect(Vector<RectF> rects,
                                                          boolean fill,
                                                          RCJSONArray rcAnnotArr)
    {
        List<List<PointF>> underlineItems = new ArrayList<List<PointF>>();
        float lastRight = -1;
        float lastBottom = -1;
        float lastTop = -1;

        for (int i = 0; i < rects.size(); ++i)
        {
            RectF r = rects.get(i);
            if (fill) rcAnnotArr.put(PDFTools.rect2Array(r));

            float minX = r.left;
            float maxX = r.right;
            float minY = r.bottom - 1;
            float maxY = r.top + 1;

            if (i == 0) minX -= 1;
            if (i == rects.size() - 1) maxX += 1;

            List<PointF> lineItem = new ArrayList<PointF>();
            lineItem.add(new PointF(minX, minY));
            lineItem.add(new PointF(maxX, minY));
            underlineItems.add(lineItem);

            lineItem = new ArrayList<PointF>();
            lineItem.add(new PointF(minX, maxY));
            lineItem.add(new PointF(maxX, maxY));
            underlineItems.add(lineItem);

            // Worked case: rects with left 10, right 50 and with left 60, right 90, both with
            // bottom 100 and top 110, give outline y values of 99 and 111. The second rect
            // therefore adds connectors from x 50 to 60 at each height, and with the edges and the
            // two sides that makes eight segments. lastRight starts at -1, so the first rect never
            // stitches.
            if (lastRight >= 0 && maxX > lastRight && lastBottom == minY && lastTop == maxY)
            {
                lineItem = new ArrayList<PointF>();
                lineItem.add(new PointF(lastRight, minY));
                lineItem.add(new PointF(minX, minY));
                underlineItems.add(lineItem);

                // we stitch up -TOP-
                lineItem = new ArrayList<PointF>();
                lineItem.add(new PointF(lastRight, maxY));
                lineItem.add(new PointF(minX, maxY));
                underlineItems.add(lineItem);
            }

            if (i == 0)
            {
                // LEFT
                lineItem = new ArrayList<PointF>();
                lineItem.add(new PointF(minX, minY));
                lineItem.add(new PointF(minX, maxY));
                underlineItems.add(lineItem);
            }

            if (i == rects.size() - 1)
            {
                // RIGHT
                lineItem = new ArrayList<PointF>();
                lineItem.add(new PointF(maxX, minY));
                lineItem.add(new PointF(maxX, maxY));
                underlineItems.add(lineItem);
            }

            lastRight = maxX;
            lastBottom = minY;
            lastTop = maxY;
        }

        return underlineItems;
    }

    ////////////

    public static String nameFrom(RCJSONObject reference, int type)
    {
        // Names are the id plus a suffix: ITEM for modes 0 to 4, and ENCH for 5 to 7 (the
        // RENVIRA_ANNOT_AUTHOR, _REFERENCE and _FIGURE values). Any other type yields "". Without
        // an id, the SHA-256 of the reference's JSON text is used, so identical references get
        // identical names.
        String id = reference.stringForKey("id");

        if (id == null || id.length() == 0)
        {
            id = Helpers.stringWithSha256(reference.toString());
        }

        switch (type)
        {
            case PDF_ANNOTATION_MODE_HIGHLIGHT:
                return id + "|RENVIRA_ANNOT_ITEM";
            case PDF_ANNOTATION_MODE_UNDERLINE:
                return id + "|RENVIRA_ANNOT_ITEM";
            case PDF_ANNOTATION_MODE_STRIKETHOURGH:
                return id + "|RENVIRA_ANNOT_ITEM";
            case PDF_ANNOTATION_MODE_FREENOTE:
                return id + "|RENVIRA_ANNOT_ITEM";
            case PDF_ANNOTATION_MODE_FREEHAND:
                return id + "|RENVIRA_ANNOT_ITEM";
            case 5:
            case 6:
            case 7:
                return id + "|RENVIRA_ANNOT_ENCH";
            default:
                return "";
        }
    }

    /**
     * Tags an annotation as an app annotation. A type of -1 is resolved from the annotation's
     * class, and nameFrom builds the name; an empty name, from a type outside 0 to 7, returns
     * before the annotation is touched. Otherwise the name is set, and custom data holding
     * reference, references, authors (each only when non-null) and type is attached. nameFrom
     * reads reference before the null checks below, so callers must pass a record. The merge
     * methods pass the record itself, whose id becomes the name prefix that annotIdFrom returns.
     */
    static void setUserInfo(RCJSONObject reference, RCJSONArray authors, RCJSONArray references, int type, Annotation a)
    {
        if (type == -1)
            type = getAnnotTypeInt(a);

        String name = nameFrom(reference, type);
        if (name == null || name.length() == 0) return;

        RCJSONObject userInfo = new RCJSONObject();

        try
        {
            if (reference != null)
                userInfo.put("reference", reference);
            if (references != null)
                userInfo.put("references", references);
            if (authors != null)
                userInfo.put("authors", authors);
            userInfo.put("type", type);

            a.setName(name);
            a.setCustomData(userInfo);
        }
        catch (Exception e)
        {
            // A failure while building or attaching the data is reported through
            // MainActivity.sentryError, and whatever was set before it stays on the annotation.
            MainActivity.sentryError(e);
        }
    }

    /**
     * Gives the same result as getAnnotTypeInt, using the same class checks in the same order.
     * Unsupported classes and null give PDF_ANNOTATION_MODE_DISABLED.
     */
    public static int modeFromAnnotation(Annotation a)
    {
        int mode = PDF_ANNOTATION_MODE_DISABLED;

        if (a instanceof  HighlightAnnotation)
            mode = PDF_ANNOTATION_MODE_HIGHLIGHT;
        else if (a instanceof UnderlineAnnotation)
            mode = PDF_ANNOTATION_MODE_UNDERLINE;
        else if (a instanceof StrikeOutAnnotation)
            mode = PDF_ANNOTATION_MODE_STRIKETHOURGH;
        else if (a instanceof InkAnnotation)
            mode = PDF_ANNOTATION_MODE_FREEHAND;
        else if (a instanceof NoteAnnotation)
            mode = PDF_ANNOTATION_MODE_FREENOTE;

        return mode;
    }

    /**
     * Passes modes 0 to 4 through as the matching type number. Any other mode, including
     * PDF_ANNOTATION_MODE_SELECT, gives -1.
     */
    public static int annotTypeFromMode(int mode)
    {
        int annotType = -1;

        switch (mode)
        {
            case PDF_ANNOTATION_MODE_HIGHLIGHT:
                annotType = 0;
                break;

            case PDF_ANNOTATION_MODE_UNDERLINE:
                annotType = 1;
                break;

            case PDF_ANNOTATION_MODE_STRIKETHOURGH:
                annotType = 2;
                break;

            case PDF_ANNOTATION_MODE_FREENOTE:
                annotType = 3;
                break;

            case PDF_ANNOTATION_MODE_FREEHAND:
                annotType = 4;
                break;
        }

        return annotType;
    }

    /**
     * Recovers the record id from a name of the form id|RENVIRA_ANNOT_ITEM, using the first
     * occurrence of the suffix: "abc123|RENVIRA_ANNOT_ITEM" gives "abc123". Names that are empty,
     * contain "|ICON", lack the suffix or start with it (an empty id) give null, and so do ENCH
     * names.
     */
    public static String annotIdFrom(Annotation a)
    {
        String name = a.getName();
        if (name == null || name.length() == 0 || name.contains("|ICON"))
        {
            return null;
        }

        int idx = name.indexOf("|RENVIRA_ANNOT_ITEM");
        if (idx < 1)
        {
            return null;
        }

        return name.substring(0, idx);
    }

    /**
     * True when "|RENVIRA_ANNOT_" appears after at least one character, which covers both the ITEM
     * and ENCH names that nameFrom produces. A name starting with the suffix is rejected, as an
     * empty id is in annotIdFrom.
     */
    public static boolean isRcAnnot(Annotation a)
    {
        String name = a.getName();
        if (name == null || name.length() == 0) return false;

        int idx = name.indexOf("|RENVIRA_ANNOT_");
        if (idx < 1)
        {
            return false;
        }

        return true;
    }

    /**
     * Rejects ink annotations whose bounding box is at most 3 units wide and at most 3 high.
     * Absolute sizes are used, so either rect orientation works: a 2 by 2 box fails, while a 10 by
     * 1 stroke passes. Every other annotation type passes.
     */
    public static boolean isValidAnnot(Annotation a)
    {
        if (a instanceof InkAnnotation)
        {
            InkAnnotation ink = ((InkAnnotation)a);
            RectF rc = ink.getBoundingBox();
            float w = Math.abs(rc.width());
            float h = Math.abs(rc.height());
            if (w > 3 || h > 3)
            {
                return true;
            }
            return false;
        }

        return true;
    }

    /**
     * True when "|RENVIRA_ANNOT_ENCH" appears after index 0; this is the suffix nameFrom gives
     * types 5 to 7.
     */
    public static boolean isEnchAnnot(Annotation a)
    {
        String name = a.getName();
        if (name == null || name.length() == 0) return false;

        int idx = name.indexOf("|RENVIRA_ANNOT_ENCH");
        if (idx < 1)
        {
            return false;
        }

        return true;
    }

    /**
     * True for an ENCH annotation whose bounding box height() exceeds 5. The cast to InkAnnotation
     * runs after the name test, so an ENCH-named annotation of another class throws
     * ClassCastException here. Non-ENCH annotations return false before the cast.
     */
    public static boolean isInlineRefAnnot(Annotation a)
    {
        if (!isEnchAnnot(a))
        {
            return false;
        }

        RectF rc = ((InkAnnotation)a).getBoundingBox();
        if (rc.height() > 5)
        {
            return true;
        }

        return false;
    }

    /**
     * Returns the custom data as an RCJSONObject: reused as is when it already is one, otherwise
     * wrapped by RCJSONObject.create. The RCJSONObject test must stay first, because an
     * RCJSONObject also passes the JSONObject test. A null annotation or missing custom data gives
     * null.
     */
    public static RCJSONObject getUserInfoForAnnotation(Annotation a)
    {
        if (a == null) return null;

        JSONObject userInfo = a.getCustomData();
        if (userInfo != null && userInfo instanceof RCJSONObject)
        {
            return (RCJSONObject)userInfo;
        }
        else if (userInfo != null && userInfo instanceof JSONObject)
        {
            return RCJSONObject.create(userInfo);
        }

        return null;
    }

    /**
     * Builds the {reference, type} object that setUserInfo also uses, holding the record from
     * annotationDataFrom for the annotation's own page with no preset text and no range. When
     * annotationDataFrom returns null, as it does for unsupported classes, only type is stored. An
     * exception is reported, and the object built so far is returned.
     */
    public static RCJSONObject createUserInfoFrom(Annotation annotation, PdfDocument document, RCJSONObject reference, String sha256)
    {
        RCJSONObject userInfo = new RCJSONObject();

        try
        {
            int annotType = getAnnotTypeInt(annotation);
            RCJSONObject rcAnnot = annotationDataFrom(document, annotation, annotation.getPageIndex(), reference, sha256, annotType, null, null);
            if (rcAnnot != null)
            {
                userInfo.put("reference", rcAnnot);
            }
            userInfo.put("type", annotType);
        }
        catch (Exception e)
        {
            MainActivity.sentryError(e);
        }

        return userInfo;
    }

    /**
     * Separator characters are newline, CR, tab, space, '-', '~', ':', NUL and code points 0x2b0
     * to 0x3ff. prepareString replaces each with '#', and compareGlyph steps over them in the text
     * being searched.
     */
    public static boolean SKIP_CHAR(int ch)
    {
        if (ch == '\n' || ch == '\r' || ch == '\t' || ch == ' ' || ch == '-' || ch == '~' || ch == ':' || ch == 0 || (ch >= 0x2b0 && ch <= 0x3ff)) return true;
        return false;
    }

    /**
     * The length of s without its trailing wildcard characters, which compareGlyph matches with no
     * text.
     */
    public static int lengthWithoutTrailingWildcards(String s)
    {
        // Example: "abc#-" gives 3, and a string made only of wildcards gives 0.
        int length = s.length();
        while (length > 0 && WILD_CHAR(s.charAt(length - 1))) length--;
        return length;
    }

    /**
     * Wildcards are '#', space, apostrophe, '-', '+', control characters below 32 and every
     * character from 128 up. prepareString's '#' output and any non-ASCII characters it leaves
     * therefore all act as wildcards in compareGlyph.
     */
    public static boolean WILD_CHAR(int ch)
    {
        if (ch == '#' || ch == ' ' || ch >= 128 || ch == 39 || ch == '-' || ch == 39 || ch == '+' || ch < 32) return true;
        return false;
    }

    /**
     * Parallel lookup strings: umlaut2ascii finds a character's position in _umlauts and returns
     * the character at that position in _ascii. Entries must therefore be edited in pairs, and
     * _ascii must be at least as long as _umlauts.
     */
    private static final String _umlauts = "ŠŒŽšœžŸ¥µÀÁÂÃÄÅÆÇÈÉÊËÌÍÎÏÐÑÒÓÔÕÖØÙÚÛÜÝßàáâãäåæçèéêëìíîïðñòóôõöøùúûüýÿı";
    private static final String _ascii =  "SOZsozYYuAAAAAAACEEEEIIIIDNOOOOOOUUUUYsaaaaaaaceeeeiiiionoooooouuuuyyi";

    public static int umlaut2ascii(int ch)
    {
        // Characters below 128 or above 254 are returned unchanged before any lookup, except 305,
        // which is searched. For the others, a linear search through _umlauts finds the
        // replacement, and a character not listed comes back unchanged.
        if (ch < 128 || ch > 254) if (ch != 305) return ch;


        for (int i = 0; i < _umlauts.length(); ++i)
        {
            char c = _umlauts.charAt(i);

            if (c == ch)
            {
                return _ascii.charAt(i);
            }
        }

        return ch;
    }

    /**
     * Normalises text for compareGlyph. It optionally runs StringEscapeUtils.unescapeJava (a
     * failure keeps the input), maps listed accented letters to ASCII, and replaces separators and
     * characters that can't be compared with '#'. It then lowercases the result in the default
     * locale. Null and empty input are returned as they are. Example: "Foo-Bar: x" gives
     * "foo#bar##x".
     */
    public static String prepareString(String s, boolean convertUmlauts)
    {
        if (s == null || s.length() == 0) return s;

        if (convertUmlauts)
            try
            {
                s = StringEscapeUtils.unescapeJava(s);
            }
            catch (Exception e)
            {
            }

        StringBuilder output = new StringBuilder(128);

        for (int i = 0, l = s.length(); i < l; i++)
        {
            int ch = s.charAt(i);

            // The range tests below see the result of umlaut2ascii, so a character it converted to
            // ASCII falls through to the SKIP_CHAR test instead.
            ch = umlaut2ascii(ch);

            // Spacing diaeresis
            if (ch == 168)
            {
                output.append('#');
                continue;
            }
            else if (ch >= 768 && ch <= 879)
            {
                // Combining characters
                output.append('#');
                continue;
            }
            else if (ch >= (int) 'ú' /* u250 */ && ch <= 0x1ff)
            {
                output.append('#');
                continue;
            }
            else if (ch >= 0x370 && ch <= 0x3ff)
            {
                // Greek and Coptic
                output.append('#');
                continue;
            }
            else if (ch >= 0xfb00 && ch <= 0xfb06)
            {
                // Latin ligatures
                output.append("##");
                continue;
            }

            // Skip ascii ranges
            if (SKIP_CHAR(ch))
            {
                output.append('#');
                continue;
            }

            output.append((char)ch);
        }

        return output.toString().toLowerCase();
    }

    /**
     * Maps two page points to character indices with getCharIndexAt, swapping them so the start is
     * the lower. It widens the span to word edges with alignIndexFromSpace and alignIndexToSpace,
     * writes the final start and end into indices[0] and indices[1], and returns the page text
     * between them. A null document, or two points on the same character, gives null without
     * touching indices. indices needs room for two values, and it is written even when getPageText
     * then fails and null is returned.
     */
    public static String textFromPoints(PdfDocument document, int pageIndex, PointF startPoint, PointF endPoint, int[] indices)
    {
        if (document == null)
        {
            return null;
        }

        int startIndex = document.getCharIndexAt(pageIndex, startPoint.x, startPoint.y);
        int endIndex = document.getCharIndexAt(pageIndex, endPoint.x, endPoint.y);

        if (startIndex > endIndex)
        {
            int tmp = startIndex;
            startIndex = endIndex;
            endIndex = tmp;
        }

        if (startIndex == endIndex)
        {
            return null;
        }

        int startVisible = alignIndexFromSpace(document, pageIndex, startIndex);
        int endVisible = alignIndexToSpace(document, pageIndex, endIndex);

        indices[0] = startVisible;
        indices[1] = endVisible;

        int length = endVisible - startVisible;

        try
        {
            String text = document.getPageText(pageIndex, startVisible, length);

            return text;
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * Moves index forward to the first space, CR or LF within the next 16 characters, so a
     * selection ends at the end of its word. Example: if the text from index 100 is "word next",
     * the space at offset 4 gives 104. With no break in those characters, index comes back
     * unchanged.
     */
    private static  int alignIndexToSpace(PdfDocument document, int pageIndex, int index)
    {
        int startidx = index;

        String text = document.getPageText(pageIndex, startidx, 16);
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            if (c == ' ' || c == '\r' || c == '\n')
            {
                return startidx;
            }

            startidx++;
        }

        return index;
    }

    /**
     * Moves index back to just after the nearest space, CR or LF in the window before it, so a
     * selection starts at the start of its word. The window runs from max(0, index - 16) for
     * min(16, index) characters and ends just before index. Example: index 20, with "bar" at 17 to
     * 19 and a space at 16, gives 17. Index 0 reads nothing, and a window with no break returns
     * index unchanged.
     */
    private static int alignIndexFromSpace(PdfDocument document, int pageIndex, int index)
    {
        int startidx = index;

        String text = startidx > 0 ? document.getPageText(pageIndex, Math.max(0, startidx - 16), Math.min(16, startidx)) : "";
        for (int i = text.length() - 1; i >= 0; --i)
        {
            char c = text.charAt(i);
            if (c == ' ' || c == '\r' || c == '\n')
            {
                return startidx;
            }

            startidx--;
        }

        return index;
    }

    /**
     * Builds a cache file path from a PDF path and a timestamp string. Every ".pdf" in path is
     * removed and '-' and ':' are dropped from date. The characters at positions 0, 4, 8 and so on
     * of what remains are appended, followed by ".pdf.cached". Example: path "/d/x.pdf" with date
     * "12-34:56" reduces the date to "123456", keeps "15" and gives "/d/x15.pdf.cached".
     */
    public static String cachedPath(String path, String date)
    {
        String p = path.replace(".pdf", "");
        date = date.replace("-", "");
        date = date.replace(":", "");

        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < date.length(); i += 4)
        {
            builder.append(date.charAt(i));
        }

        return p + builder.toString() + ".pdf.cached";
    }

    public static boolean addPagesInfo(RCJSONObject info, String path)
    {
        try
        {
            if (path != null && Helpers.fileExists(path))
            {
                PdfDocument document = PdfDocumentLoader.openDocument(MainActivity.main(), Uri.parse("file://" + path));

                document.setAutomaticLinkGenerationEnabled(false);
                int page_count = document.getPageCount();
                if (page_count <= 0)
                {
                    info.put("pages", 1);
                }
                else
                {
                    info.put("pages", page_count);
                    return true;
                }
            }
            else
            {
                info.put("pages", 1);
            }
        }
        catch (Exception e)
        {
        }

        return false;
    }

    /**
     * Turns [[x, y], ...] into points rounded with round2. Entries that aren't exactly two long
     * are skipped, so the list can be shorter than the array or empty, but it is not null.
     */
    static List<PointF> pointsFromJsonArray(RCJSONArray pathJsonArr)
    {
        List<PointF> points = new ArrayList<PointF>();

        for(int i = 0; i < pathJsonArr.length(); i++)
        {
            RCJSONArray pointJsonArr = pathJsonArr.getObjectJSONArray(i);
            if (pointJsonArr.length() != 2) continue;

            PointF p = new PointF();

            p.x = (float)pointJsonArr.getDouble(0);
            p.y = (float)pointJsonArr.getDouble(1);

            p.x = PDFTools.round2(p.x);
            p.y = PDFTools.round2(p.y);

            points.add(p);
        }

        return points;
    }

    /**
     * Reads x and y from the first two entries. An array shorter than two gives (0, 0), and extra
     * entries are ignored.
     */
    static PointF pointFromJsonArray(RCJSONArray arr)
    {
        PointF p = new PointF();
        if (arr.length() < 2) return p;

        p.x = (float)arr.getDouble(0);
        p.y = (float)arr.getDouble(1);

        return p;
    }

    /**
     * Each entry is [x, y, width, height] with y as the lower edge, matching what
     * annotationDataFrom stores; a negative height, as rect2Array gives a page rect, makes y the
     * upper edge. Example: [10, 20, 30, 5] becomes left 10, top 25, right 40,
     * bottom 20. bbox receives the union; for an empty array it keeps the extreme float values.
     */
    static Vector<RectF> rectsFromJsonArray(RCJSONArray rectsJsonArr, RectF bbox)
    {
        Vector<RectF> rects = new Vector<RectF>();
        float minX = Float.MAX_VALUE;
        float maxX = -Float.MAX_VALUE;
        float minY = Float.MAX_VALUE;
        float maxY = -Float.MAX_VALUE;

        for(int i = 0; i < rectsJsonArr.length(); i++)
        {
            RCJSONArray rectJsonArr = rectsJsonArr.getObjectJSONArray(i);

            double x = rectJsonArr.getDouble(0);
            double y = rectJsonArr.getDouble(1);
            double w = rectJsonArr.getDouble(2);
            double h = rectJsonArr.getDouble(3);
            if (h < 0) { y += h; h = -h; }

            RectF rect = new RectF((float)x, (float)(y + h), (float)(x + w), (float)y);
            rects.add(rect);

            if (rect.left < minX) minX = rect.left;
            if (rect.right > maxX) maxX = rect.right;
            if (rect.bottom < minY) minY = rect.bottom;
            if (rect.top > maxY) maxY = rect.top;
        }

        bbox.left = minX;
        bbox.right = maxX;
        bbox.top = maxY;
        bbox.bottom = minY;

        return rects;
    }

    /**
     * Fills an ink annotation from a freehand record. Lines come from "paths", colour from
     * color_id with stroke_opacity as alpha, and line width from the first "stroke_width" entry
     * through lineThicnkess (default multiplier 1). It then sets the name and custom data through
     * setUserInfo with type 4, and the modified date when it parses. An empty "paths" returns
     * false before the annotation changes. Example: color_id 5 with stroke_opacity 0.5 gives
     * argb(127, 255, 0, 0), and stroke width 2 on a tablet gives 2.5.
     */
    public static boolean mergeFreehandData(InkAnnotation pdfAnnot, RCJSONObject rcDataForCurrentPage, float xOffset, float yOffset, int refType)
    {
        // strokeOpacity is unboxed at setAlpha below, and also when a color_id is present, so the
        // record needs a stroke_opacity value.
        Double strokeOpacity = rcDataForCurrentPage.getObjectDouble("stroke_opacity");
        float annotationLineWidth = 1.0f;

        RCJSONArray strokeWidths = rcDataForCurrentPage.getObjectJSONArray("stroke_width");
        if (strokeWidths.valid() && strokeWidths.length() > 0)
        {
            annotationLineWidth = strokeWidths.floatAtIndex(0);
        }

        RCJSONArray pathJsonArrayArr = rcDataForCurrentPage.arrayForKey("paths");
        if (pathJsonArrayArr.length() == 0) return false;

        List<List<PointF>> multiPoints = new ArrayList<List<PointF>>();

        for(int j = 0; j < pathJsonArrayArr.length(); j++)
        {
            RCJSONArray pathJsonArr = pathJsonArrayArr.getObjectJSONArray(j);
            if (pathJsonArr.length() == 0) continue;
            List<PointF> pathPoints = pointsFromJsonArray(pathJsonArr);
            if (pathPoints == null) continue;

            multiPoints.add(pathPoints);
        }

        pdfAnnot.setLines(multiPoints);

        // Yellow is the default whenever the record has no color_id.
        pdfAnnot.setColor(Color.YELLOW);
        if (rcDataForCurrentPage.has("color_id"))
        {
            int colId = rcDataForCurrentPage.getObjectInt("color_id");
            int[] cols = PDFTools.annotationColorForRGB(colId);
            int newColor = Color.argb((int)(strokeOpacity * 255), cols[0], cols[1], cols[2]);
            pdfAnnot.setColor(newColor);
        }

        pdfAnnot.setAlpha(strokeOpacity.floatValue());
        pdfAnnot.setLineWidth(PDFTools.lineThicnkess(annotationLineWidth));

        PDFTools.setUserInfo(rcDataForCurrentPage, null, null, 4, pdfAnnot);

        Date modifiedDate = Helpers.dateFromString(rcDataForCurrentPage.stringForKey("modified"));
        if (modifiedDate != null)
            pdfAnnot.setModifiedDate(modifiedDate);

        return true;
    }

    /**
     * Fills a highlight from a record. The rects and their union come from "rects" via
     * rectsFromJsonArray, and the colour from color_id with the table's alpha. The annotation
     * alpha is fixed at 0.5, contents come from "note" or are set to an empty string, and
     * setUserInfo is called with the highlight type. A missing or empty "rects" returns false with
     * the annotation unchanged. Example: color_id 2 gives argb(255, 144, 238, 144).
     */
    public static boolean mergeHighlightData(HighlightAnnotation pdfAnnot, RCJSONObject rcDataForCurrentPage, float xOffset, float yOffset, int refType)
    {
        RectF newBbox = new RectF();
        Vector<RectF> rects = null;

        RCJSONArray rectsJSONArrayArr = rcDataForCurrentPage.getObjectJSONArray("rects");
        if (rectsJSONArrayArr != null && rectsJSONArrayArr.length() > 0)
        {
            rects = rectsFromJsonArray(rectsJSONArrayArr, newBbox);
        }

        if (rects == null)
        {
            return false;
        }

        pdfAnnot.setColor(Color.YELLOW);
        if (rcDataForCurrentPage.has("color_id"))
        {
            int colId = rcDataForCurrentPage.getObjectInt("color_id");
            int[] cols = PDFTools.annotationColorForRGB(colId);
            int newColor = Color.argb(cols[3], cols[0], cols[1], cols[2]);
            pdfAnnot.setColor(newColor);
        }

        pdfAnnot.setRects(rects);
        pdfAnnot.setAlpha(0.5f);
        pdfAnnot.setBoundingBox(newBbox);

        String note = rcDataForCurrentPage.getString("note");
        if (note != null && note.length() > 0)
        {
            pdfAnnot.setContents(note);
        }
        else
        {
            pdfAnnot.setContents("");
        }

        PDFTools.setUserInfo(rcDataForCurrentPage, null, null, PDFTools.PDF_ANNOTATION_MODE_HIGHLIGHT, pdfAnnot);

        return true;
    }

    /**
     * Follows the same steps as mergeHighlightData, but passes the underline type to setUserInfo.
     */
    public static boolean mergeUnderlineData(UnderlineAnnotation pdfAnnot, RCJSONObject rcDataForCurrentPage, float xOffset, float yOffset, int refType)
    {
        RectF newBbox = new RectF();
        Vector<RectF> rects = null;

        RCJSONArray rectsJSONArrayArr = rcDataForCurrentPage.getObjectJSONArray("rects");
        if (rectsJSONArrayArr != null && rectsJSONArrayArr.length() > 0)
        {
            rects = rectsFromJsonArray(rectsJSONArrayArr, newBbox);
        }

        if (rects == null)
        {
            return false;
        }

        pdfAnnot.setColor(Color.YELLOW);
        if (rcDataForCurrentPage.has("color_id"))
        {
            int colId = rcDataForCurrentPage.getObjectInt("color_id");
            int[] cols = PDFTools.annotationColorForRGB(colId);
            int newColor = Color.argb(cols[3], cols[0], cols[1], cols[2]);
            pdfAnnot.setColor(newColor);
        }

        pdfAnnot.setRects(rects);
        pdfAnnot.setAlpha(0.5f);
        pdfAnnot.setBoundingBox(newBbox);

        String note = rcDataForCurrentPage.getString("note");
        if (note != null && note.length() > 0)
        {
            pdfAnnot.setContents(note);
        }
        else
        {
            pdfAnnot.setContents("");
        }

        PDFTools.setUserInfo(rcDataForCurrentPage, null, null, PDFTools.PDF_ANNOTATION_MODE_UNDERLINE, pdfAnnot);

        return true;
    }

    /**
     * Follows the same steps as mergeHighlightData, but passes the strike-out type to setUserInfo.
     */
    public static boolean mergeStrikeoutData(StrikeOutAnnotation pdfAnnot, RCJSONObject rcDataForCurrentPage, float xOffset, float yOffset, int refType)
    {
        RectF newBbox = new RectF();
        Vector<RectF> rects = null;

        RCJSONArray rectsJSONArrayArr = rcDataForCurrentPage.getObjectJSONArray("rects");
        if (rectsJSONArrayArr != null && rectsJSONArrayArr.length() > 0)
        {
            rects = rectsFromJsonArray(rectsJSONArrayArr, newBbox);
        }

        if (rects == null)
        {
            return false;
        }

        pdfAnnot.setColor(Color.YELLOW);
        if (rcDataForCurrentPage.has("color_id"))
        {
            int colId = rcDataForCurrentPage.getObjectInt("color_id");
            int[] cols = PDFTools.annotationColorForRGB(colId);
            int newColor = Color.argb(cols[3], cols[0], cols[1], cols[2]);
            pdfAnnot.setColor(newColor);
        }

        pdfAnnot.setRects(rects);
        pdfAnnot.setAlpha(0.5f);
        pdfAnnot.setBoundingBox(newBbox);

        String note = rcDataForCurrentPage.getString("note");
        if (note != null && note.length() > 0)
        {
            pdfAnnot.setContents(note);
        }
        else
        {
            pdfAnnot.setContents("");
        }

        PDFTools.setUserInfo(rcDataForCurrentPage, null, null, PDFTools.PDF_ANNOTATION_MODE_STRIKETHOURGH, pdfAnnot);

        return true;
    }

    /**
     * Fills a note from a record whose "position" is the centre of a 32 by 32 box, shifted by
     * xOffset and yOffset. Example: position [100, 200] with zero offsets gives left 84, right
     * 116, top 184 and bottom 216; annotationDataFrom stores the centre of that box, (100, 200),
     * back as position. A position shorter than two returns false before any change.
     */
    public static boolean mergeNoteData(NoteAnnotation pdfAnnot, RCJSONObject rcDataForCurrentPage, float xOffset, float yOffset, int refType)
    {
        RectF newBbox = new RectF();

        RCJSONArray rectsJSONArr = rcDataForCurrentPage.getObjectJSONArray("position");
        if (rectsJSONArr.length() < 2) return false;

        PointF p = pointFromJsonArray(rectsJSONArr);
        RectF rect = new RectF(p.x - 16, p.y - 16, p.x + 16, p.y + 16);

        newBbox.left = rect.left + xOffset;
        newBbox.right = rect.right + xOffset;
        newBbox.top = rect.top + yOffset;
        newBbox.bottom = rect.bottom + yOffset;

        // The colour is opaque, and the 0.5 alpha is set only when color_id is present; without it
        // the annotation keeps yellow and its current alpha.
        pdfAnnot.setColor(Color.YELLOW);
        if (rcDataForCurrentPage.has("color_id"))
        {
            int colId = rcDataForCurrentPage.getObjectInt("color_id");
            int[] cols = PDFTools.annotationColorForRGB(colId);
            int newColor =Color.argb(255, cols[0], cols[1], cols[2]);

            pdfAnnot.setColor(newColor);
            pdfAnnot.setAlpha(0.5f);
        }

        pdfAnnot.setBoundingBox(newBbox);

        PDFTools.setUserInfo(rcDataForCurrentPage, null, null, PDFTools.PDF_ANNOTATION_MODE_FREENOTE, pdfAnnot);

        // The modified date is set even when Helpers.dateFromString gives null, while contents are
        // replaced only when "note" is non-null.
        Date modifiedDate = Helpers.dateFromString(rcDataForCurrentPage.stringForKey("modified"));
        pdfAnnot.setModifiedDate(modifiedDate);

        String note = rcDataForCurrentPage.stringForKey("note");
        if (note != null)
        {
            pdfAnnot.setContents(note);
        }

        return true;
    }

    /**
     * Serialises an annotation into a record, starting from rcReference's keys when one is given.
     * created and createdby are kept once present, while modified and modifiedby are refreshed.
     * has_note and note are set from the contents, followed by id, user_id, page_start and
     * page_end (both pageIndex), the type name, and sha256 when given. The mode then selects ink
     * paths, a note position, or markup text and rects; a class with none of these returns null.
     * renderer and color_id are added last.
     */
    public static RCJSONObject annotationDataFrom(PdfDocument document,
                                                  Annotation a,
                                                  int pageIndex,
                                                  RCJSONObject rcReference,
                                                  String sha256,
                                                  int mode,
                                                  String pdfText,
                                                  Range range)
    {
        // The freehand branch casts to InkAnnotation, so a mode supplied by the caller must match
        // the annotation's class. PDF_ANNOTATION_MODE_DISABLED derives the mode from the class.
        if (mode == PDF_ANNOTATION_MODE_DISABLED)
            mode = getAnnotTypeInt(a);

        RCJSONObject annotInfo = new RCJSONObject();
        if (rcReference != null)
        {
            annotInfo = RCJSONObject.create(rcReference);
        }

        if (!annotInfo.has("created"))
        {
            annotInfo.putObject("created", Helpers.dateNow());
            annotInfo.putObject("createdby", Helpers.appSignatureStr());
        }

        annotInfo.putObject("modified", Helpers.dateNow());
        annotInfo.putObject("modifiedby", Helpers.appSignatureStr());

        String note = a.getContents();

        if (note != null && note.length() > 0)
        {
            annotInfo.putObject("has_note", true);
            annotInfo.putObject("note", note);
        }
        else
        {
            annotInfo.putObject("has_note", false);
        }

        // Id precedence is the annotation's own name, then rcReference's id, then a new GUID. An
        // annotation named "abc|RENVIRA_ANNOT_ITEM" keeps "abc" even when the reference carries
        // another id.
        String annot_id = PDFTools.annotIdFrom(a);
        if (annot_id != null && annot_id.length() > 0)
        {
            annotInfo.putObject("id", annot_id);
        }
        else if (rcReference != null && rcReference.has("id"))
        {
            annotInfo.putObject("id", rcReference.getString("id"));
        }
        else
        {
            annotInfo.putObject("id", Settings.Companion.generateNewGUID());
        }

        annotInfo.putObject("user_id", Settings.Companion.getUserId());
        annotInfo.putObject("page_start", pageIndex);
        annotInfo.putObject("page_end", pageIndex);
        annotInfo.putObject("type", PDFTools.getAnnotTypeStr(a));

        if (sha256 != null)
        {
            annotInfo.putObject("sha256", sha256);
        }

        if (mode == PDF_ANNOTATION_MODE_FREEHAND)
        {
            Size pageSize = document.getPageSize(pageIndex);
            InkAnnotation inkAnnotation = ((InkAnnotation)a);
            // The global bounds are declared outside the line loop, so each line's tolerance uses
            // the extent of that line and every earlier one.
            float globalLeft = Float.MAX_VALUE;
            float globalBottom = Float.MAX_VALUE;
            float globalTop = -Float.MAX_VALUE;
            float globalRight = -Float.MAX_VALUE;

            List<List<PointF>> lines = inkAnnotation.getLines();
            RCJSONArray rcPathsArr = new RCJSONArray();
            for (int li = 0; li < lines.size(); ++li)
            {
                List<PointF> lineItem =  lines.get(li);
                if (lineItem.size() == 0) continue;

                RCJSONArray rcLineItem = new RCJSONArray();
                for (PointF p : lineItem)
                {
                    RCJSONArray lineArr = new RCJSONArray();
                    lineArr.put(-1, PDFTools.round2(p.x - 0));
                    lineArr.put(-1, PDFTools.round2(p.y - 0));
                    rcLineItem.put(-1, lineArr);

                    if (p.x < globalLeft) globalLeft = p.x;
                    if (p.y < globalBottom) globalBottom = p.y;
                    if (p.x > globalRight) globalRight = p.x;
                    if (p.y > globalTop) globalTop = p.y;
                }

                // Simplification tolerance scales with the path size relative to the page diagonal
                float pathWidth = (globalRight - globalLeft);
                float pathHeight = (globalTop - globalBottom);
                double diag = Math.sqrt(pathWidth * pathWidth + pathHeight * pathHeight);
                double pageDiag = Math.sqrt(pageSize.width * pageSize.width + pageSize.height * pageSize.height);
                // Example: a path diagonal of 300 on a page diagonal of 1000 gives 0.3, squared to
                // 0.09. A ratio of 0.1 squares to 0.01 and is raised to the 0.025 floor, as is a
                // single point with diagonal 0. A ratio of 4 becomes 2.
                double epsilonMult = diag/pageDiag;
                if (epsilonMult > 1)
                {
                    epsilonMult = Math.sqrt(epsilonMult);
                }
                else
                {
                    epsilonMult *= epsilonMult;
                }

                if (epsilonMult < 0.025)
                {
                    epsilonMult = 0.025;
                }

                RCJSONArray rcNewLineItem = SimplifyPath.fromArray(rcLineItem, (float) epsilonMult);
                if (rcNewLineItem != null && rcNewLineItem.length() > 0)
                {
                    // The simplified path replaces the original only when it drops at least 3
                    // points and at least 10 percent of them. 40 points down to 30 is kept, while
                    // 20 down to 18 (2 fewer) and 100 down to 95 (5 percent) keep the original. A
                    // null or empty result also keeps the original.
                    float n1 = (float) rcLineItem.length() - rcNewLineItem.length();
                    float n2 = 1 - (float) rcNewLineItem.length() / rcLineItem.length();
                    if (n1 < 3 || n2 < 0.1)
                    {
                        rcPathsArr.put(-1, rcLineItem);
                    }
                    else
                    {
                        rcPathsArr.put(-1, rcNewLineItem);
                    }
                }
                else
                {
                    rcPathsArr.put(-1, rcLineItem);
                }
            }

            rcPathsArr.roundNumbers();
            annotInfo.putObject("paths", rcPathsArr);
            RCJSONArray strokeWidthArr = new RCJSONArray();
            // stroke_width is stored in base units via pointsValue and read back through
            // lineThicnkess in mergeFreehandData, so the stored value does not depend on the
            // device factor. stroke_opacity is the annotation alpha rounded to two decimals.
            strokeWidthArr.put(-1, PDFTools.round2(pointsValue(a)));
            annotInfo.putObject("stroke_width", strokeWidthArr);
            annotInfo.putObject("stroke_opacity", PDFTools.round2(inkAnnotation.getAlpha()));
        }
        else if (mode == PDF_ANNOTATION_MODE_FREENOTE)
        {
            // The note's position is its bounding-box centre, which mergeNoteData turns back into
            // a 32 by 32 box around the same point.
            RectF rc = a.getBoundingBox();
            float diffx = (rc.left + rc.right) / 2;
            float diffy = (rc.top + rc.bottom) / 2;

            RCJSONArray rcPositionArr = new RCJSONArray();
            rcPositionArr.put(-1, diffx - 0);
            rcPositionArr.put(-1, diffy - 0);

            annotInfo.putObject("position", rcPositionArr);
        }
        else
        {
            String parentText = null;
            String selectedText = null;
            Range tmpRange = range;

            // An existing preceeding_text in rcReference is reused. Otherwise, when there is no
            // range, one is built from the markup's highlighted text blocks; tmpRange also feeds
            // getTextFromAnnotation below.
            if (rcReference != null && rcReference.has("preceeding_text"))
            {
                parentText = rcReference.getString("preceeding_text");
            }
            else
            {
                if (range == null && a instanceof TextMarkupAnnotation)
                {
                    TextMarkupAnnotation tma = ((TextMarkupAnnotation)a);

                    List<TextBlock> blocks = tma.getHighlightedTextBlocks();
                    tmpRange = getRangeFromBlocks(blocks);
                }

                parentText = getPreceedingTextFromAnnotation(document, a, tmpRange);
            }

            if (parentText != null && parentText.length() > 0)
            {
                annotInfo.putObject("preceeding_text", parentText);
            }

            // Selected text precedence is pdfText, then rcReference's text, then the text under
            // tmpRange or the rects, and as a last resort the annotation's getHighlightedText
            // below.
            if (pdfText != null && pdfText.length() != 0)
            {
                selectedText = pdfText;
            }
            else if (rcReference != null && rcReference.has("text"))
            {
                selectedText = rcReference.getString("text");
            }
            else
            {
                selectedText = getTextFromAnnotation(document, a, tmpRange);
            }

            List<RectF> rects = null;
            if (a instanceof HighlightAnnotation)
            {
                HighlightAnnotation ha = ((HighlightAnnotation) a);
                rects = ha.getRects();

                if (selectedText == null || selectedText.length() == 0)
                {
                    selectedText = ha.getHighlightedText();
                }
            }
            else if (a instanceof UnderlineAnnotation)
            {
                UnderlineAnnotation ua = ((UnderlineAnnotation) a);
                rects = ua.getRects();

                if (selectedText == null || selectedText.length() == 0)
                {
                    selectedText = ua.getHighlightedText();
                }
            }
            else if (a instanceof StrikeOutAnnotation)
            {
                StrikeOutAnnotation sa = ((StrikeOutAnnotation) a);
                rects = sa.getRects();

                if (selectedText == null || selectedText.length() == 0)
                {
                    selectedText = sa.getHighlightedText();
                }
            }
            else
            {
                // Other classes return null here after the common keys were set on annotInfo;
                // createUserInfoFrom then stores no reference.
                return null;
            }

            if (selectedText != null)
            {
                annotInfo.putObject("text", selectedText.replaceAll("[\\t\\n\\r]+"," "));
            }

            // Rects are stored as [left, bottom, |width|, |height|], the lower-edge form that
            // rectsFromJsonArray reads. Example: left 72.004, top 712, right 300 and bottom 700
            // give [72.0, 700.0, 228.0, 12.0].
            RCJSONArray rcRectsArr = new RCJSONArray();
            if (rects.size() > 0)
            {
                for (RectF r : rects)
                {
                    RCJSONArray rcRectArr = new RCJSONArray();
                    rcRectArr.put(-1, PDFTools.round2(r.left - 0));
                    rcRectArr.put(-1, PDFTools.round2(r.bottom - 0));
                    rcRectArr.put(-1, PDFTools.round2(Math.abs(r.width())));
                    rcRectArr.put(-1, PDFTools.round2(Math.abs(r.height())));
                    rcRectsArr.put(-1, rcRectArr);
                }
            }

            rcRectsArr.roundNumbers();
            annotInfo.putObject("rects", rcRectsArr);
        }

        if (!annotInfo.has("user_id"))
        {
            annotInfo.putObject("user_id", Settings.Companion.getUserId());
        }

        // renderer carries over from rcReference when present; otherwise the fixed value below is
        // stored.
        if (rcReference != null && rcReference.has("renderer"))
        {
            annotInfo.putObject("renderer", rcReference.getString("renderer"));
        }
        else
        {
            annotInfo.putObject("renderer", "pspdfand");
        }

        try
        {
            // color_id comes from the nearest table row within 5 per channel, which is 1 when no
            // row matches. An exception while reading the colour also stores 1.
            int color_id = PDFTools.annotationColorIdFrom(a.getColor());
            if (color_id > 0)
            {
                annotInfo.putObject("color_id", color_id);
            }
        }
        catch (Exception e)
        {
            annotInfo.putObject("color_id", 1);
        }

        return annotInfo;
    }

    /**
     * Spans all blocks as one Range, from the smallest start to the largest end, built as (start,
     * length). Example: blocks at 10 to 15 and 30 to 38 give Range(10, 28). No blocks give
     * Range(0, 0), for which getTextFromAnnotation and getPreceedingTextFromAnnotation return an
     * empty string.
     */
    private static Range getRangeFromBlocks(List<TextBlock> blocks)
    {
        if (blocks.size() == 0) return new Range(0, 0);
        int min = -1;
        int max = -1;

        for (TextBlock b : blocks)
        {
            if (min == -1 || b.range.getStartPosition() < min)
            {
                min = b.range.getStartPosition();
            }

            if (max == -1 || b.range.getEndPosition() > max)
            {
                max = b.range.getEndPosition();
            }
        }

        return new Range(min, max - min);
    }

    /**
     * Splits a multi-line ink annotation into one annotation per line, in line order. Earlier
     * lines go into new annotations on the same page, copying only colour, alpha and width. The
     * last line stays in the original annotation, whose lines are replaced, and it ends the
     * returned vector. With no lines, the vector is empty and the original is untouched.
     */
    public static Vector<InkAnnotation> transformToSingle(InkAnnotation ia)
    {
        List<List<PointF>> lines = ia.getLines();
        final Vector<InkAnnotation> annotations = new Vector<InkAnnotation>();

        for (int i = 0; i < lines.size(); i++)
        {
            List<PointF> l = lines.get(i);
            List<List<PointF>> parts = new ArrayList<List<PointF>>();
            parts.add(l);

            if (i == lines.size() - 1)
            {
                ia.setLines(parts);
                annotations.add(ia);
            }
            else
            {
                InkAnnotation newIa = new InkAnnotation(ia.getPageIndex());

                newIa.setLines(parts);
                newIa.setColor(ia.getColor());
                newIa.setAlpha(ia.getAlpha());
                newIa.setLineWidth(ia.getLineWidth());

                annotations.add(newIa);
            }
        }

        return annotations;
    }

    /**
     * Searches session.text() for src starting from session.curr, calling compareGlyph at each
     * position. A match returns 1, with start and end set to the matched span and curr moved past
     * it. The key formed from src and the end index goes into foundCache, so the same ending is
     * not reported twice. Moving more than threshold characters from the starting position returns
     * -1, with start set to where the search stopped; Integer.MAX_VALUE turns this limit off. One
     * full pass, wrapping once to 0, without a match returns 0 and restores curr.
     */
    static public int findOccurenceOfStringPSPDF(String src, int threshold, RCAnnotationProvider.RCAnnotSession session)
    {
        int oldStartPosition = session.curr;
        // Starting at 0 already covers the whole text in one pass, so no wrap is allowed then.
        boolean wrap = oldStartPosition == 0;
        int maxOffset = session.text().length();
        int i = oldStartPosition;

        // Scan forward from the current position, wrapping around once to the start
        while (true)
        {
            if (i < maxOffset)
            {
                session.curr = i;
                int in = compareGlyph(session, src, session.text());
                if (in >= 0)
                {
                    // Example: src "abc" ending at index 57 gives the key "abc57". A later hit
                    // ending there is treated as a miss, and the scan moves on.
                    String key = String.format(Locale.ENGLISH, "%s%d", src, in);
                    if (session.foundCache.containsKey(key))
                    {
                        in = -1;
                    }
                    else
                    {
                        session.foundCache.put(key, "");
                    }
                    if (in >= 0)
                    {
                        session.end = in;
                        session.start = session.curr;
                        session.curr = in + 1;
                        return 1;
                    }
                }
            }

            // compareGlyph may have moved session.curr forward to the first matching character
            // even on a miss; the scan then resumes there instead of at i + 1.
            if (session.curr > i)
            {
                i = session.curr;
            }
            else
            {
                i++;
            }

            // Example: starting at 500 with threshold 100, the search gives up once i reaches 601.
            if (threshold != Integer.MAX_VALUE && Math.abs(i - oldStartPosition) > threshold)
            {
                session.start = i;
                return -1;
            }

            // The scan continues while i is inside the text and not past session.cachedMaxIndex.
            // Beyond either limit it wraps to 0 once, or returns 0 if it has already wrapped.
            if (i < maxOffset && i <= session.cachedMaxIndex)
            {
                continue;
            }

            if (wrap)
            {
                session.curr = oldStartPosition;
                return 0;
            }

            i = 0;
            wrap = true;
        }
    }

    /**
     * Matches src against text starting at session.curr and returns the index of the last text
     * character used, or -1. Wildcard characters in src are passed over, and wildcards and other
     * SKIP_CHAR characters in text are stepped over. Every remaining src character must equal the
     * text character it meets. On a match, session.curr holds the first matched position. Reaching
     * session.cachedMaxIndex while characters are still needed ends the attempt as a miss.
     */
    static  public int compareGlyph(RCAnnotationProvider.RCAnnotSession session, String src, String text)
    {
        int sPosition = session.curr;
        if (sPosition >= text.length()) return -1;

        int sLength = src.length();
        int tPosition = sPosition;
        // src's trailing wildcards need nothing from text, so a match may end where text ends.
        int sNeeded = lengthWithoutTrailingWildcards(src);

        // Example: text "x-ab#c" and src "abc", with curr 1 and cachedMaxIndex at least 5. The '-'
        // is stepped over, a and b match at 2 and 3, the '#' at 4 is stepped over, and c matches
        // at 5. curr becomes 2 and the result is 5, so findOccurenceOfStringPSPDF reports the span
        // 2 to 5. From curr 0, the 'x' differs from 'a' and the result is -1.
        boolean isFirst = true;
        boolean found = false;
        int i = 0;
        while (i < sLength)
        {
            char srcChar = src.charAt(i);
            if (WILD_CHAR(srcChar))
            {
                i++;
                continue;
            }

            char tgtChar = text.charAt(tPosition);
            while (WILD_CHAR(tgtChar))
            {
                tPosition++;
                // Running out of text, or passing cachedMaxIndex, while stepping over wildcards
                // ends the attempt as a miss.
                if (tPosition >= text.length() || tPosition > session.cachedMaxIndex) return -1;
                tgtChar = text.charAt(tPosition);
            }

            if (SKIP_CHAR(tgtChar))
            {
                tPosition++;
            }
            else
            {
                if (!WILD_CHAR(srcChar) && !WILD_CHAR(tgtChar) && srcChar != tgtChar) return -1;
                // Only the first compared character sets session.curr, and it does so before later
                // characters can fail, which lets the caller skip ahead after a miss.
                if (isFirst)
                {
                    session.curr = tPosition;
                }

                if (srcChar == tgtChar)
                {
                    found = true;
                }

                if (tgtChar == '#' || srcChar == '#')
                {
                    i++;
                    tPosition++;
                }
                else if (WILD_CHAR(srcChar) && !WILD_CHAR(tgtChar))
                {
                    i++;
                }
                else
                {
                    if (WILD_CHAR(srcChar) || !WILD_CHAR(tgtChar))
                    {
                        i++;
                    }
                    tPosition++;
                }

                isFirst = false;
            }

            // Checked after every step: while non-trailing src characters remain, the text must
            // still have a readable position, which also keeps the charAt at the top of the loop
            // in range.
            if (i < sNeeded && (tPosition >= text.length() || tPosition > session.cachedMaxIndex)) return -1;
        }

        // A src made only of wildcards compares nothing, leaves found false and returns -1.
        if (!found) return -1;

        // tPosition already points one past the last character used, hence the minus one.
        return tPosition - 1;
    }
}
