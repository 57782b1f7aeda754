// Stand-in for the commercial PDF SDK (com.pspdfkit): a plain replacement holding only what the app calls.
package com.pspdfkit.document;

import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;

import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.annotations.AnnotationFlags;
import com.pspdfkit.annotations.AnnotationType;
import com.pspdfkit.annotations.DocumentAnnotationProvider;
import com.pspdfkit.annotations.HighlightAnnotation;
import com.pspdfkit.annotations.InkAnnotation;
import com.pspdfkit.annotations.NoteAnnotation;
import com.pspdfkit.annotations.StampAnnotation;
import com.pspdfkit.annotations.StrikeOutAnnotation;
import com.pspdfkit.annotations.TextMarkupAnnotation;
import com.pspdfkit.annotations.UnderlineAnnotation;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.color.PDColor;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceRGB;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationHighlight;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationInk;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationMarkup;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationRubberStamp;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationStrikeout;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationText;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationTextMarkup;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationUnderline;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDBorderStyleDictionary;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.EnumSet;
import java.util.List;

/**
 * Moves the annotation kinds the app uses between the PDF file and the in-memory provider:
 * highlight, underline, strikeout, ink, note (text) and stamp. Stamps keep their rect and
 * properties but not their bitmap. Custom data is kept as JSON text under a key of our own.
 */
final class PdfBoxAnnotations {
    /**
     * Copies highlights, underlines, strikeouts, ink, notes and stamps between each page's
     * annotation list and the provider, shifting every coordinate by the lower left corner of the
     * page's crop box. load fills the provider from the file. save then rebuilds the handled kinds
     * on every page from the provider alone, so it should only run after load. Other kinds, such
     * as free text, squares, circles and lines, stay in the file untouched and never reach the
     * provider. This is unlike PSPDFKit, which reads those kinds as annotations too.
     */
    private static final COSName CUSTOM_DATA = COSName.getPDFName("StandInCustomData");
    private static final int FLAG_HIDDEN = 2, FLAG_NOVIEW = 32, FLAG_READONLY = 64;

    private PdfBoxAnnotations() {
    }

    /** Takes the annotations of the kinds above out of the file into the provider. */
    static void load(PDDocument pdf, DocumentAnnotationProvider provider) throws IOException {
        for (int pageIndex = 0; pageIndex < pdf.getNumberOfPages(); pageIndex++) {
            PDPage page = pdf.getPage(pageIndex);
            PDRectangle crop = page.getCropBox();
            for (PDAnnotation a : page.getAnnotations()) {
                Annotation annotation = fromPdf(a, pageIndex, crop.getLowerLeftX(), crop.getLowerLeftY());
                if (annotation != null) provider.addSavedAnnotation(annotation);
            }
        }
    }

    /** Replaces the file's annotations of the kinds above with the provider's. */
    static void save(PDDocument pdf, DocumentAnnotationProvider provider) throws IOException {
        for (int pageIndex = 0; pageIndex < pdf.getNumberOfPages(); pageIndex++) {
            PDPage page = pdf.getPage(pageIndex);
            PDRectangle crop = page.getCropBox();
            List<PDAnnotation> kept = new ArrayList<>();
            for (PDAnnotation a : page.getAnnotations()) {
                if (!isHandled(a)) kept.add(a);
            }
            for (Annotation annotation : provider.getAnnotations(pageIndex)) {
                kept.add(toPdf(annotation, crop.getLowerLeftX(), crop.getLowerLeftY()));
            }
            page.setAnnotations(kept);
        }
    }

    private static boolean isHandled(PDAnnotation a) {
        return a instanceof PDAnnotationHighlight || a instanceof PDAnnotationUnderline || a instanceof PDAnnotationStrikeout
                || a instanceof PDAnnotationInk || a instanceof PDAnnotationText || a instanceof PDAnnotationRubberStamp;
    }

    private static Annotation fromPdf(PDAnnotation a, int pageIndex, float dx, float dy) {
        if (!isHandled(a) || a.getRectangle() == null) return null;
        RectF box = rect(a.getRectangle(), dx, dy);
        Annotation annotation;
        if (a instanceof PDAnnotationTextMarkup) {
            List<RectF> rects = new ArrayList<>();
            float[] quads = ((PDAnnotationTextMarkup) a).getQuadPoints();
            for (int i = 0; quads != null && i + 7 < quads.length; i += 8) {
                rects.add(new RectF(Math.min(quads[0 + i], quads[4 + i]) - dx, Math.max(quads[1 + i], quads[5 + i]) - dy,
                        Math.max(quads[2 + i], quads[6 + i]) - dx, Math.min(quads[3 + i], quads[7 + i]) - dy));
            }
            if (a instanceof PDAnnotationHighlight) annotation = new HighlightAnnotation(pageIndex, rects);
            else if (a instanceof PDAnnotationUnderline) annotation = new UnderlineAnnotation(pageIndex, rects);
            else annotation = new StrikeOutAnnotation(pageIndex, rects);
        } else if (a instanceof PDAnnotationInk) {
            InkAnnotation ink = new InkAnnotation(pageIndex);
            List<List<PointF>> lines = new ArrayList<>();
            float[][] inkList = ((PDAnnotationInk) a).getInkList();
            for (float[] path : inkList) {
                List<PointF> line = new ArrayList<>();
                for (int i = 0; i + 1 < path.length; i += 2) line.add(new PointF(path[i] - dx, path[i + 1] - dy));
                lines.add(line);
            }
            PDBorderStyleDictionary border = ((PDAnnotationInk) a).getBorderStyle();
            if (border != null) ink.setLineWidth(border.getWidth());
            ink.setLines(lines);
            annotation = ink;
        } else if (a instanceof PDAnnotationText) {
            annotation = new NoteAnnotation(pageIndex, box, a.getContents(), ((PDAnnotationText) a).getName());
        } else {
            annotation = new StampAnnotation(pageIndex, box, null);
        }
        if (!(annotation instanceof InkAnnotation)) annotation.setBoundingBox(box);
        annotation.setName(a.getAnnotationName());
        annotation.setContents(a.getContents());
        PDColor color = a.getColor();
        float alpha = 1f;
        if (a instanceof PDAnnotationMarkup) {
            PDAnnotationMarkup markup = (PDAnnotationMarkup) a;
            annotation.setCreator(markup.getTitlePopup());
            alpha = markup.getConstantOpacity();
            if (!(a instanceof PDAnnotationInk) && markup.getBorderStyle() != null) {
                annotation.setBorderWidth(markup.getBorderStyle().getWidth());
            }
        }
        annotation.setAlpha(alpha);
        if (color != null && color.getComponents().length == 3) {
            float[] c = color.getComponents();
            annotation.setColor(Color.argb(255, Math.round(c[0] * 255), Math.round(c[1] * 255), Math.round(c[2] * 255)));
        }
        Calendar modified = a.getCOSObject().getDate(COSName.M);
        if (modified != null) annotation.setModifiedDate(modified.getTime());
        EnumSet<AnnotationFlags> flags = EnumSet.noneOf(AnnotationFlags.class);
        if ((a.getAnnotationFlags() & FLAG_HIDDEN) != 0) flags.add(AnnotationFlags.HIDDEN);
        if ((a.getAnnotationFlags() & FLAG_NOVIEW) != 0) flags.add(AnnotationFlags.NOVIEW);
        if ((a.getAnnotationFlags() & FLAG_READONLY) != 0) flags.add(AnnotationFlags.READONLY);
        annotation.setFlags(flags);
        String customData = a.getCOSObject().getString(CUSTOM_DATA);
        if (customData != null) {
            try {
                annotation.setCustomData(new JSONObject(customData));
            } catch (JSONException e) {
                // Custom data that is no JSON object is dropped.
            }
        }
        return annotation;
    }

    private static PDAnnotation toPdf(Annotation annotation, float dx, float dy) {
        PDAnnotationMarkup a;
        AnnotationType type = annotation.getType();
        if (annotation instanceof TextMarkupAnnotation) {
            PDAnnotationTextMarkup markup = type == AnnotationType.HIGHLIGHT ? new PDAnnotationHighlight()
                    : type == AnnotationType.UNDERLINE ? new PDAnnotationUnderline() : new PDAnnotationStrikeout();
            List<RectF> rects = ((TextMarkupAnnotation) annotation).getRects();
            float[] quads = new float[rects.size() * 8];
            for (int i = 0; i < rects.size(); i++) {
                RectF r = rects.get(i);
                float left = r.left + dx, right = r.right + dx;
                float top = Math.max(r.top, r.bottom) + dy, bottom = Math.min(r.top, r.bottom) + dy;
                float[] quad = {left, top, right, top, left, bottom, right, bottom};
                System.arraycopy(quad, 0, quads, i * 8, 8);
            }
            markup.setQuadPoints(quads);
            a = markup;
        } else if (annotation instanceof InkAnnotation) {
            PDAnnotationInk ink = new PDAnnotationInk();
            List<List<PointF>> lines = ((InkAnnotation) annotation).getLines();
            float[][] inkList = new float[lines.size()][];
            for (int l = 0; l < lines.size(); l++) {
                List<PointF> line = lines.get(l);
                inkList[l] = new float[line.size() * 2];
                for (int i = 0; i < line.size(); i++) {
                    inkList[l][i * 2] = line.get(i).x + dx;
                    inkList[l][i * 2 + 1] = line.get(i).y + dy;
                }
            }
            ink.setInkList(inkList);
            PDBorderStyleDictionary border = new PDBorderStyleDictionary();
            border.setWidth(((InkAnnotation) annotation).getLineWidth());
            ink.setBorderStyle(border);
            a = ink;
        } else if (annotation instanceof NoteAnnotation) {
            PDAnnotationText text = new PDAnnotationText();
            text.setName(((NoteAnnotation) annotation).getIconName());
            a = text;
        } else {
            a = new PDAnnotationRubberStamp();
        }
        if (!(annotation instanceof InkAnnotation) && annotation.getBorderWidth() > 0) {
            PDBorderStyleDictionary border = new PDBorderStyleDictionary();
            border.setWidth(annotation.getBorderWidth());
            a.setBorderStyle(border);
        }
        RectF box = annotation.getBoundingBox();
        a.setRectangle(new PDRectangle(Math.min(box.left, box.right) + dx, Math.min(box.top, box.bottom) + dy,
                Math.abs(box.width()), Math.abs(box.height())));
        a.setAnnotationName(annotation.getName());
        a.setContents(annotation.getContents());
        a.setTitlePopup(annotation.getCreator());
        a.setConstantOpacity(annotation.getAlpha());
        int c = annotation.getColor();
        a.setColor(new PDColor(new float[]{Color.red(c) / 255f, Color.green(c) / 255f, Color.blue(c) / 255f}, PDDeviceRGB.INSTANCE));
        if (annotation.getModifiedDate() != null) {
            Calendar modified = Calendar.getInstance();
            modified.setTime(annotation.getModifiedDate());
            a.setModifiedDate(modified);
        }
        EnumSet<AnnotationFlags> flags = annotation.getFlags();
        a.setAnnotationFlags((flags.contains(AnnotationFlags.HIDDEN) ? FLAG_HIDDEN : 0)
                | (flags.contains(AnnotationFlags.NOVIEW) ? FLAG_NOVIEW : 0)
                | (flags.contains(AnnotationFlags.READONLY) ? FLAG_READONLY : 0));
        if (annotation.getCustomData() != null) {
            a.getCOSObject().setString(CUSTOM_DATA, annotation.getCustomData().toString());
        }
        return a;
    }

    private static RectF rect(PDRectangle r, float dx, float dy) {
        return new RectF(r.getLowerLeftX() - dx, r.getUpperRightY() - dy, r.getUpperRightX() - dx, r.getLowerLeftY() - dy);
    }
}
