package com.pspdfkit.internal.views.forms;

import android.view.View;

import androidx.annotation.NonNull;

import com.pspdfkit.forms.FormElement;
import com.pspdfkit.ui.special_mode.manager.FormManager;

import io.reactivex.rxjava3.core.Single;

/**
 * Each form view also reacts to the FormManager's editing-mode changes through this listener.
 */
public interface FormElementView<T extends FormElement> extends FormManager.OnFormElementEditingModeChangeListener {

    /** Returns the view of this form element. */
    @NonNull
    View getView();

    void onSelected();

    void onDeselected();

    /** Emits whether the form element is valid. */
    @NonNull
    Single<Boolean> validate();

    void updateFormElement();

    /**
     * Returns a FormElement this form element view is associated with.
     */
    @NonNull
    T getFormElement();
}
