/*
 * A fragment without a view that shows a sharing menu for one annotation and carries out the
 * chosen share. show finds or creates the fragment under a fixed tag, stores the PdfFragment and
 * annotation, and commits it synchronously. showShareMenu builds a SharingMenu whose file name and
 * intents depend on the annotation type, and the menu calls performShare with the selected target.
 * performShare hands a sound, stamp bitmap or embedded file to DocumentSharingManager through a
 * DefaultDocumentSharingController; for note and free-text annotations it starts a text intent
 * aimed at the target's package. onPause and onResume detach the menu and controller from the
 * activity and attach them again.
 */
package com.pspdfkit.internal.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.annotations.FileAnnotation;
import com.pspdfkit.annotations.SoundAnnotation;
import com.pspdfkit.annotations.StampAnnotation;
import com.pspdfkit.document.files.EmbeddedFile;
import com.pspdfkit.document.sharing.DefaultDocumentSharingController;
import com.pspdfkit.document.sharing.DocumentSharingController;
import com.pspdfkit.document.sharing.DocumentSharingIntentHelper;
import com.pspdfkit.document.sharing.DocumentSharingManager;
import com.pspdfkit.document.sharing.ShareAction;
import com.pspdfkit.document.sharing.ShareTarget;
import com.pspdfkit.internal.utilities.DisplayNameUtils;
import com.pspdfkit.internal.utilities.FileNameUtils;
import com.pspdfkit.ui.PdfFragment;
import com.pspdfkit.ui.actionmenu.ActionMenu;
import com.pspdfkit.ui.actionmenu.SharingMenu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class AnnotationSharingMenuFragment extends Fragment implements SharingMenu.SharingMenuListener {

  /**
   * Cleared in onDetach. showShareMenu returns false while this is null; performShare does not
   * check it.
   */
  private
  @Nullable
  PdfFragment pdfFragment;

  /**
   * Set by show; its type decides which branch showShareMenu and performShare take.
   */
  private
  @Nullable
  Annotation annotation;

  /**
   * Replaced on each share in performShare and kept so that the lifecycle callbacks and
   * dismissShareMenus can detach, reattach or cancel the running share. Note and free-text shares
   * never set it.
   */
  private
  @Nullable
  DocumentSharingController sharingController;

  private
  @Nullable
  ActionMenu actionMenu;

  public AnnotationSharingMenuFragment() {
    // Retain the instance across configuration changes unless it is nested in a parent fragment.
    if (getParentFragment() == null) {
      setRetainInstance(true);
    }
  }

  /**
   * Prepares the sharing menu fragment for the given annotation and adds it to the fragment manager.
   *
   * @param pdfFragment The PdfFragment the sharing fragment belongs to.
   * @param annotation The annotation to be shared.
   * @return The sharing menu fragment.
   */
  @NonNull
  public static AnnotationSharingMenuFragment show(@NonNull PdfFragment pdfFragment,
      @NonNull Annotation annotation) {

    // Reusing the tagged instance means a retained fragment receives the new PdfFragment and
    // annotation, rather than a second fragment being added.
    AnnotationSharingMenuFragment fragment = getOrCreateFragment(pdfFragment.getParentFragmentManager());
    fragment.setPdfFragment(pdfFragment);
    fragment.annotation = annotation;
    addFragment(pdfFragment.getParentFragmentManager(), fragment);

    return fragment;
  }

  @UiThread
  public boolean showShareMenu() {
    final Context context = getContext();
    // Returns false without showing anything when the fragment is not attached, or when show has
    // not supplied the PdfFragment and annotation.
    if (context == null || getActivity() == null || pdfFragment == null || annotation == null) {
      return false;
    }

    SharingMenu sharingMenu = new SharingMenu(getActivity(), this);

    // Each case sets the intents the menu lists. Other annotation types reach show with no intents
    // set here.
    switch (annotation.getType()) {
      case SOUND:
        // The display name plus ".wav" goes through sanitizeFileName. The result becomes the
        // shared name, and the VIEW and SEND intents are built for that same name.
        String fileName = FileNameUtils.sanitizeFileName(DisplayNameUtils.getAnnotationName(context, annotation) + ".wav");
        sharingMenu.setSharedFileName(fileName);
        sharingMenu.setShareIntents(Arrays.asList(
            DocumentSharingIntentHelper.getShareIntent(context, ShareAction.VIEW, fileName),
            DocumentSharingIntentHelper.getShareIntent(context, ShareAction.SEND, fileName)));
        break;
      case STAMP:
        StampAnnotation stampAnnotation = (StampAnnotation) annotation;
        Bitmap bitmap = stampAnnotation.getBitmap();
        // A stamp without a bitmap has nothing to export, so no menu is shown. performShare checks
        // for the bitmap again.
        if (bitmap == null) {
          return false;
        }
        fileName = FileNameUtils.sanitizeFileName(DisplayNameUtils.getAnnotationName(context, stampAnnotation) + ".jpg");
        sharingMenu.setSharedFileName(fileName);
        sharingMenu.setShareIntents(Arrays.asList(
            DocumentSharingIntentHelper.getShareIntent(context, ShareAction.VIEW, fileName),
            DocumentSharingIntentHelper.getShareIntent(context, ShareAction.SEND, fileName)));
        break;
      case FILE:
        // A file annotation may have no embedded file. When it has one, the file's own name is
        // used for both the title and the shared name.
        EmbeddedFile file = ((FileAnnotation) annotation).getFile();
        if (file == null) {
          return false;
        }
        sharingMenu.setTitle(file.getFileName());
        sharingMenu.setSharedFileName(file.getFileName());
        List<Intent> shareIntents = new ArrayList<>();

        Intent ownAppIntent = DocumentSharingIntentHelper.getShareIntent(context, ShareAction.VIEW,
            file.getFileName());

        if (ownAppIntent != null)  {
          // Place the intent that opens the file in this app at the top of the list.
          ownAppIntent.setPackage(context.getPackageName());
          shareIntents.add(ownAppIntent);
        }

        // This VIEW intent is built again without a package. The list can therefore hold the
        // in-app opener, then a general viewer intent, then the SEND intent.
        shareIntents.add(DocumentSharingIntentHelper.getShareIntent(context, ShareAction.VIEW,
            file.getFileName()));
        shareIntents.add(DocumentSharingIntentHelper.getShareIntent(context, ShareAction.SEND,
            file.getFileName()));

        sharingMenu.setShareIntents(shareIntents);

        break;
      case NOTE:
      case FREETEXT:
        String annotationText = annotation.getContents();
        // Null or empty contents leave nothing to share, so no menu is shown.
        if (TextUtils.isEmpty(annotationText)) {
          return false;
        }
        sharingMenu.setShareIntents(Collections.singletonList(DocumentSharingIntentHelper.getShareTextIntent(annotationText)));
        break;
      default:
        break;
    }
    // Stored so that onPause, onResume and dismissShareMenus can reach the open menu.
    actionMenu = sharingMenu;

    return sharingMenu.show();
  }

  @Override
  public void onDetach() {
    super.onDetach();
    // After this, showShareMenu returns false until show sets a PdfFragment again.
    pdfFragment = null;
  }

  @Override public void onPause() {
    super.onPause();
    // Detaching on pause and reattaching in onResume keeps the menu and the share controller bound
    // to the current activity after it is recreated.
    if (actionMenu != null) actionMenu.onDetach();
    if (sharingController != null) {
      sharingController.onDetach();
    }
  }

  @Override public void onResume() {
    super.onResume();
    if (getActivity() != null) {
      if (actionMenu != null) actionMenu.onAttach(getActivity());
      if (sharingController != null) {
        sharingController.onAttach(getActivity());
      }
    }
  }

  @Override
  public void performShare(@NonNull ShareTarget shareTarget) {
    if (getActivity() == null || annotation == null) {
      return;
    }

    switch (annotation.getType()) {
      case SOUND:
        // Each share creates a new controller and replaces the old one, so only the latest share
        // can be detached, reattached or cancelled.
        sharingController = new DefaultDocumentSharingController(getActivity(), shareTarget);
        DocumentSharingManager.shareSoundAnnotation((SoundAnnotation) annotation, sharingController);
        break;
      case STAMP:
        Bitmap bitmap = ((StampAnnotation) annotation).getBitmap();
        if (bitmap == null) {
          break;
        }
        sharingController = new DefaultDocumentSharingController(getActivity(), shareTarget);
        DocumentSharingManager.shareBitmap(bitmap, sharingController);
        break;
      case FILE:
        EmbeddedFile file = ((FileAnnotation) annotation).getFile();
        if (file == null) {
          break;
        }
        sharingController = new DefaultDocumentSharingController(getActivity(), shareTarget);
        DocumentSharingManager.shareEmbeddedFile(file, sharingController);
        break;
      case NOTE:
      case FREETEXT:
        String annotationText = annotation.getContents();
        if (TextUtils.isEmpty(annotationText)) {
          break;
        }
        Intent intent = DocumentSharingIntentHelper.getShareTextIntent(annotationText);
        // Limiting the text intent to the selected target's package sends it to that app.
        intent.setPackage(shareTarget.getPackageName());
        startActivity(intent);
        break;
      default:
        break;
    }
  }

  @NonNull
  public static AnnotationSharingMenuFragment getOrCreateFragment(@NonNull final FragmentManager fragmentManager) {
    // The lookup is by FRAGMENT_TAG, and the cast assumes that only this class uses the tag.
    AnnotationSharingMenuFragment fragment = (AnnotationSharingMenuFragment) fragmentManager.findFragmentByTag(FRAGMENT_TAG);
    return fragment != null ? fragment : new AnnotationSharingMenuFragment();
  }

  private static void addFragment(@NonNull final FragmentManager fragmentManager, @NonNull final Fragment fragment) {
    if (!fragment.isAdded()) {
      final FragmentTransaction transaction = fragmentManager.beginTransaction();
      transaction.add(fragment, FRAGMENT_TAG);
      // commitNow adds the fragment synchronously, so isAdded is already true when show returns,
      // and a repeated show does not add it twice.
      transaction.commitNow();
    }
  }

  public void setPdfFragment(@NonNull PdfFragment pdfFragment) {
    this.pdfFragment = pdfFragment;
  }

  /**
   * Dismisses and forgets the menu, and cancels any running share. sharingController itself is
   * left set.
   */
  public void dismissShareMenus() {
    if (actionMenu != null) {
      actionMenu.dismiss();
      actionMenu = null;
    }
    if (sharingController != null) {
      sharingController.cancelSharing();
    }
  }

  private static final String FRAGMENT_TAG = "com.pspdfkit.ui.AnnotationSharingMenuFragment.FRAGMENT_TAG";

}
