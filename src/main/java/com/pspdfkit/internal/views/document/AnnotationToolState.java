/*
 * Holds an annotation tool, its variant, the selected annotations, an optional form element, a
 * text selection and a page index, so that they can be saved to a Parcel and restored. Annotations
 * and the form element are kept as AnnotationReference values rather than live objects. After
 * restoring, loadAnnotations and loadFormElement resolve those references against a document. The
 * order of writes in writeToParcel must match the order of reads in the Parcel constructor.
 */
package com.pspdfkit.internal.views.document;

import android.os.Parcel;
import android.os.Parcelable;

import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.annotations.AnnotationType;
import com.pspdfkit.annotations.WidgetAnnotation;
import com.pspdfkit.datastructures.TextSelection;
import com.pspdfkit.forms.FormElement;
import com.pspdfkit.internal.InternalEnvironment;
import com.pspdfkit.internal.annotations.AnnotationReference;
import com.pspdfkit.internal.contentediting.PageIndex;
import com.pspdfkit.internal.model.InternalDocument;
import com.pspdfkit.ui.special_mode.controller.AnnotationTool;
import com.pspdfkit.ui.special_mode.controller.AnnotationToolVariant;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Single;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class AnnotationToolState implements Parcelable {
    public static final Parcelable.Creator<AnnotationToolState> CREATOR = new Parcelable.Creator<AnnotationToolState>() {
        @Override
        public AnnotationToolState createFromParcel(Parcel parcel) {
            return new AnnotationToolState(parcel);
        }

        @Override
        public AnnotationToolState[] newArray(int size) {
            return new AnnotationToolState[size];
        }
    };
    /**
     * Stored as references so they survive parceling. Callers get real Annotation objects back
     * only through loadAnnotations.
     */
    private final List<AnnotationReference> annotations;
    private final PageIndex contentSession;
    /**
     * Reference to the widget annotation behind the form element, or null when there is none.
     * hasFormElement reports which case applies.
     */
    private final AnnotationReference formElement;
    private final AnnotationTool tool;
    private final AnnotationToolVariant toolVariant;
    private final TextSelection textSelection;

    /**
     * list must not be null because its size is read at once, though it may be empty. formElement
     * may be null. When it is not, only a reference to its annotation is kept.
     */
    public AnnotationToolState(AnnotationTool annotationTool, AnnotationToolVariant annotationToolVariant, List<Annotation> list, FormElement formElement, TextSelection textSelection, PageIndex pageIndex) {
        this.tool = annotationTool;
        this.toolVariant = annotationToolVariant;
        this.formElement = formElement != null ? new AnnotationReference(formElement.getAnnotation()) : null;
        this.textSelection = textSelection;
        this.annotations = new ArrayList(list.size());
        Iterator<Annotation> it = list.iterator();
        while (it.hasNext()) {
            this.annotations.add(new AnnotationReference(it.next()));
        }
        this.contentSession = pageIndex;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public AnnotationTool getTool() {
        return this.tool;
    }

    public AnnotationToolVariant getToolVariant() {
        return this.toolVariant;
    }

    public PageIndex getContentSession() {
        return this.contentSession;
    }

    public TextSelection getTextSelection() {
        return this.textSelection;
    }

    public boolean hasAnnotations() {
        return !this.annotations.isEmpty();
    }

    public boolean hasFormElement() {
        return this.formElement != null;
    }

    /**
     * With no stored references this returns an empty list at once, with no scheduler involved.
     * Otherwise each reference is resolved on the background scheduler, and references that
     * resolve to nothing are dropped. A null document drops every reference, which also gives an
     * empty list. flatMapMaybe merges its results, so the list order is not guaranteed to match
     * the stored order.
     */
    public Single<List<Annotation>> loadAnnotations(final InternalDocument internalDocument) {
        return this.annotations.isEmpty() ? Single.just(Collections.emptyList()) : Observable.fromIterable(this.annotations).subscribeOn(InternalEnvironment.getThreading().getBackgroundScheduler()).flatMapMaybe(annotationReference -> internalDocument == null ? Maybe.empty() : annotationReference.loadAnnotation(internalDocument)).toList();
    }

    public Maybe<FormElement> loadFormElement(InternalDocument internalDocument) {
        AnnotationReference formElementReference = this.formElement;
        // Completes empty when there is no reference, when the document is null, or when the
        // resolved annotation is not a WIDGET. Only a widget annotation is cast and asked for its
        // form element.
        return (formElementReference == null || internalDocument == null) ? Maybe.empty() : formElementReference.loadAnnotation(internalDocument).flatMap(annotation -> annotation.getType() == AnnotationType.WIDGET ? ((WidgetAnnotation) annotation).getFormElementAsync() : Maybe.empty());
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The tool is written by enum name, with null written as a null string. On restore,
        // valueOf throws if the name no longer matches a constant.
        AnnotationTool tool = this.tool;
        String toolName;
        if (tool == null) {
            toolName = null;
        } else {
            toolName = tool.name();
        }
        parcel.writeString(toolName);
        parcel.writeParcelable(this.toolVariant, 0);
        // Paired with createTypedArrayList in the Parcel constructor. The two calls must stay in
        // the same position in the sequence.
        parcel.writeTypedList(this.annotations);
        parcel.writeParcelable(this.formElement, flags);
        parcel.writeParcelable(this.textSelection, flags);
        parcel.writeParcelable(this.contentSession, flags);
    }

    /**
     * Reads fields in exactly the order writeToParcel wrote them: tool name, variant, annotation
     * list, form element, text selection, page index. Reordering either side corrupts every later
     * field.
     */
    protected AnnotationToolState(Parcel parcel) {
        String toolName = parcel.readString();
        AnnotationTool tool;
        if (toolName == null) {
            tool = null;
        } else {
            tool = AnnotationTool.valueOf(toolName);
        }

        this.tool = tool;
        this.toolVariant = (AnnotationToolVariant)parcel.readParcelable(AnnotationToolVariant.class.getClassLoader());
        this.annotations = parcel.createTypedArrayList(AnnotationReference.CREATOR);
        this.formElement = (AnnotationReference)parcel.readParcelable(AnnotationReference.class.getClassLoader());
        this.textSelection = (TextSelection)parcel.readParcelable(TextSelection.class.getClassLoader());
        this.contentSession = (PageIndex)parcel.readParcelable(PageIndex.class.getClassLoader());
    }
}
