package com.pspdfkit.internal.ui.redaction

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.pspdfkit.R
import com.pspdfkit.document.DocumentSaveOptions
import com.pspdfkit.document.PdfDocument
import com.pspdfkit.document.PdfDocumentLoader
import com.pspdfkit.document.processor.PdfProcessor
import com.pspdfkit.document.processor.PdfProcessorTask
import com.pspdfkit.internal.model.InternalDocument
import com.pspdfkit.ui.DocumentDescriptor
import com.pspdfkit.ui.PdfActivity
import com.pspdfkit.ui.PdfUi
import com.pspdfkit.ui.PdfUiFragment
import com.pspdfkit.ui.document.editor.DocumentEditorProgressDialog
import com.pspdfkit.utils.PdfLog
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.CompletableSource
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.subjects.BehaviorSubject
import java.io.FileNotFoundException
import java.io.OutputStream

/**
 * A fragment for handling redactions whenever these are performed. Shows a loading dialog and then
 * either replaces the active document with a new copy or creates a new document tab to represent it.
 */
class RedactionFragment : Fragment() {
    /**
     * Only set between onStart and onStop, so every use checks it for null first.
     */
    private var pdfUi: PdfUi? = null

    /**
     * Set by showFragment before the fragment is added. An instance recreated by the framework
     * never has it, so it removes itself.
     */
    private var document: InternalDocument? = null

    private var targetUri: Uri? = null
    /**
     * A BehaviorSubject replays its latest value, so a new subscriber learns right away whether a
     * PdfUi is currently available.
     */
    private val visibilitySubject = BehaviorSubject.create<Boolean>()
    /**
     * Disposed in onDestroy. A composite that has been disposed also disposes anything added to it
     * later.
     */
    private val disposables = CompositeDisposable()
    private val httpDocumentLoadingProgressDialog = DocumentEditorProgressDialog()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps this instance and its fields across configuration changes, so the redaction
        // running in the background is not started twice.
        retainInstance = true
        if (document == null) {
            removeFragment(true)
            return
        }
        // A null target means redacting in place rather than writing a copy.
        if (targetUri == null) {
            // Replace the parent document.
            redactAndLoad(document!!)
        } else {
            // Save as a copy into a new document.
            redactToUri(document!!, targetUri!!)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The fragment has no layout, so the base call returns null; this only shows the dialog
        // each time a view would be created.
        httpDocumentLoadingProgressDialog.showIndeterminateProgressDialog(requireContext(), R.string.pspdf__redaction_redacting)
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onStart() {
        super.onStart()
        // The host must be a FragmentActivity, or this cast throws.
        val parent = context as FragmentActivity
        if (parent is PdfActivity) {
            pdfUi = parent
            visibilitySubject.onNext(true)
        }
        if (pdfUi == null) {
            // first throws NoSuchElementException when the activity holds no PdfUiFragment.
            val fragments: List<androidx.fragment.app.Fragment> = parent.supportFragmentManager.getFragments()
            pdfUi = fragments.first { it is PdfUiFragment } as PdfUiFragment
            visibilitySubject.onNext(true)
        }
        // A null document means the work already finished and cleared it in removeFragment.
        if (document == null) {
            removeFragment(true)
        }
    }

    override fun onStop() {
        super.onStop()
        // False holds back any pending result until the next onStart emits true.
        visibilitySubject.onNext(false)
        pdfUi = null
    }

    override fun onDestroy() {
        super.onDestroy()
        disposables.dispose()
    }

    /** Set the active document after redaction when current activity can support multiple documents. */
    private fun addRedactedDocument(document: PdfDocument, targetUri: Uri) {
        // Waits for a visible PdfUi before touching its document coordinator, because results
        // arrive on a background thread.
        disposables.add(
            visibilitySubject
                .filter(RedactTruePredicate)
                .firstElement()
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    if (!(pdfUi == null)) {
                        // The copy is opened with the source document's password.
                        val redactedDescriptor: DocumentDescriptor = DocumentDescriptor.fromUri(targetUri, document.getDocumentSource().getPassword())
                        pdfUi!!.getDocumentCoordinator().addDocument(redactedDescriptor)
                        pdfUi!!.getDocumentCoordinator().setVisibleDocument(redactedDescriptor)
                    }
                    removeFragment(true)
                },
                    {
                        // Redaction error while trying to set new document.
                        PdfLog.w(TAG, it, "Document couldn't be redacted.")
                        subscribeApplyResult()
                    },
                    {
                        // Dismissed while waiting for a visible PdfUi.
                        removeFragment(true)
                    }
                )
        )
    }

    /** Save to a new document at a given Uri and open it. */
    private fun redactToUri(document: PdfDocument, targetUri: Uri) {
        // defer opens the output stream on the io thread at subscription time, not on the caller's
        // thread.
        disposables.add(
            Completable
                .defer { processRedaction(targetUri, document)!! }
                .subscribeOn(Schedulers.io())
                .subscribe(
                    { addRedactedDocument(document, targetUri) },
                    {
                        // Redaction error while trying to set new document.
                        PdfLog.w(TAG, it, "Document couldn't be redacted.")
                        subscribeApplyResult()
                    }
                )
        )
    }

    /** Writes a copy of the document with applied redactions to the given Uri. */
    private fun processRedaction(targetUri: Uri, document: PdfDocument): CompletableSource? {
        val outputStream: OutputStream?
        try {
            // Mode "w" opens the target for writing. FileNotFoundException when the provider
            // cannot open it.
            outputStream = requireContext().contentResolver.openOutputStream(targetUri, "w")
        } catch (e: FileNotFoundException) {
            return Completable.error(e)
        }
        val task: PdfProcessorTask = PdfProcessorTask.fromDocument(document).applyRedactions()
        if (outputStream != null) {
            // Completes when the progress stream ends. lastOrError fails if it ends without
            // emitting anything.
            return PdfProcessor.processDocumentAsync(task, outputStream).lastOrError().ignoreElement()
        }
        // Null when the resolver returned no stream.
        return null
    }

    /** Set the active document after redaction. */
    private fun displayDocument(document: InternalDocument) {
        disposables.add(
            visibilitySubject
                .filter(DocumentSetTruePredicate)
                .firstElement()
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    if (!(pdfUi == null)) {
                        // Set the redacted document as the only one on screen and make sure we stay on the same page.
                        val lastPageIndex: Int = pdfUi!!.pageIndex
                        pdfUi!!.documentCoordinator.setDocument(DocumentDescriptor.fromDocument(document))
                        pdfUi!!.pageIndex = lastPageIndex
                    }
                    removeFragment(true)
                },
                    {
                        // Redaction error while trying to set new document.
                        PdfLog.w(TAG, it, "Document couldn't be redacted.")
                        subscribeApplyResult()
                    },
                    {
                        // Dismissed while waiting for a visible PdfUi.
                        removeFragment(true)
                    }
                )
        )
    }

    private fun redactAndLoad(document: InternalDocument) {
        val saveOptions: DocumentSaveOptions = document.createSaveOptions(false)
        saveOptions.setApplyRedactions(true)
        disposables.add(
            document
                .saveDocumentAsync(saveOptions)
                .flatMap { PdfDocumentLoader.openDocumentsAsync(requireContext(), document.documentSources) }
                .flatMap<PdfDocument>(ClearCacheFunction)
                .subscribeOn(Schedulers.io())
                .subscribe({ displayDocument(it as InternalDocument) },
                    {
                        // Redaction error while trying to set new document.
                        PdfLog.w(TAG, it, "Document couldn't be redacted.")
                        subscribeApplyResult()
                    }
                )
        )
    }

    /**
     * Clearing document makes a later onStart remove the fragment again instead of resuming.
     */
    private fun removeFragment(hideDialog: Boolean) {
        document = null
        targetUri = null
        // The fragment may already be detached, and removing it then would fail.
        if (isAdded) {
            parentFragmentManager.beginTransaction().remove(this).commit()
        }
        // The dialog stays open while it shows an error.
        if (hideDialog) {
            httpDocumentLoadingProgressDialog.dismiss()
        }
    }

    /**
     * Errors are reported only once a PdfUi is visible, because the dialog needs a context.
     */
    private fun subscribeApplyResult() {
        disposables.add(
            visibilitySubject
                .filter(ApplyTruePredicate)
                .firstElement()
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    if (!(pdfUi == null)) {
                        // The same dialog object switches to the error message, so it must stay
                        // open.
                        httpDocumentLoadingProgressDialog.showErrorDialog(requireContext(), R.string.pspdf__redaction_apply_dialog_failed)
                        // Don't dismiss the progress dialog after exception.
                        removeFragment(false)
                    } else {
                        // Dismissed while waiting for a visible PdfUi.
                        removeFragment(true)
                    }
                },
                    {
                        removeFragment(true)
                    },
                    {
                        // Dismissed while waiting for a visible PdfUi.
                        removeFragment(true)
                    }
                )
        )
    }

    companion object {
        private val TAG: String = "PSPDF.RedactProcessFrag"
        private val REDACTION_TASK_TAG: String = "RedactionProcessorFragment"

        private fun isFragmentAttached(activity: AppCompatActivity): Boolean {
            // At most one redaction fragment per activity, found by its tag.
            return activity.supportFragmentManager.findFragmentByTag(REDACTION_TASK_TAG) != null
        }

        private fun showFragment(activity: AppCompatActivity, document: InternalDocument, targetUri: Uri?) {
            if (isFragmentAttached(activity)) {
                // A request made while another redaction is running is ignored.
                return
            }
            val fragment: RedactionFragment = RedactionFragment()
            // Set as plain fields rather than arguments, so they are not saved with the fragment
            // state.
            fragment.document = document
            fragment.targetUri = targetUri
            // Added without a container, so the fragment has no view in the layout.
            activity.supportFragmentManager.beginTransaction().add(fragment, REDACTION_TASK_TAG).commit()
        }

        fun startRedaction(activity: AppCompatActivity, document: InternalDocument) {
            showFragment(activity, document, null)
        }

        fun startRedaction(activity: AppCompatActivity, document: InternalDocument, targetUri: Uri) {
            showFragment(activity, document, targetUri)
        }
    }
}
