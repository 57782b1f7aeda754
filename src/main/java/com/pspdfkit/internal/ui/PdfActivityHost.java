/*
 * Declares what a host of the PDF view must provide: its fragment manager, optional PDF
 * parameters, a way to install the PDF view, and applying a new configuration.
 */
package com.pspdfkit.internal.ui;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import com.pspdfkit.configuration.activity.PdfActivityConfiguration;

/**
 * Represents host activity for PdfActivity or PdfFragment.
 */
public interface PdfActivityHost {

  @NonNull
  FragmentManager getFragmentManager();

  @Nullable
  Bundle getPdfParameters();

  void setPdfView(@NonNull final View view);

  void performApplyConfiguration(@NonNull PdfActivityConfiguration newConfiguration);
}
