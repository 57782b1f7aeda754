/*
 * Starts Android share sheets for a link, a URI string, or a document with zero, one or many
 * files. Each method builds a SEND or SEND_MULTIPLE intent with title and subject text, falling
 * back to string resources when none is given, and wraps it in a chooser. In shareItem, file paths
 * become content URIs from the app's FileProvider, and read access is granted on them.
 */
package com.renvira.mobile.misc;

import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import androidx.core.app.ShareCompat;
import androidx.core.content.FileProvider;

import com.renvira.mobile.MainActivity;
import com.renvira.mobile.R;
import com.renvira.mobile.document.PdfDocObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Vector;

public class ItemShare {
    /**
     * links goes out as plain text exactly as given, so one string can hold several links; null
     * does nothing.
     */
    public static void shareUrl(String links, String title) {
        if (links == null)
            return;
        String txt = title == null ? MainActivity.main().getString(R.string.share_title_url) : title;

        ShareCompat.IntentBuilder.from(MainActivity.main())
                .setSubject(txt)
                .setText(links)
                .setType("text/plain")
                .setChooserTitle(R.string.share_title)
                .startChooser();
    }

    /**
     * Same lookup as FilePreview.getMimeType. It falls back to a wildcard type for an unmapped extension.
     */
    public static String getMimeType(String filePath) {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(filePath);
        if (extension != null)
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        if (type == null)
            type = "*/*";
        return type;
    }

    public static void shareFile(String filename, String subject) {
        if (filename == null)
            return;

        MainActivity main = MainActivity.main();
        String txt = subject == null ? MainActivity.main().getString(R.string.share_title_file) : subject;

        // filename is parsed as a URI string as it stands and is not passed through FileProvider,
        // so callers must supply a URI the receiving app can open.
        Uri uri = Uri.parse(filename);
        if (uri == null)
            return;
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_STREAM, uri);

        String mime = getMimeType(filename);

        intent.setType(mime);
        intent.putExtra(Intent.EXTRA_TITLE, txt);
        intent.putExtra(Intent.EXTRA_SUBJECT, txt);
        main.startActivity(Intent.createChooser(intent, main.getString(R.string.share_title)));
    }

    public static void shareItem(PdfDocObject item, Vector<String> fileList) {
        // The display title fills both title and subject, and articleShareInfo becomes the shared
        // text in every branch; item and fileList must not be null.
        String title = item.getDisplayTitle();

        String subject = item.articleShareInfo();

        MainActivity main = MainActivity.main();
        String txt = title == null ? MainActivity.main().getString(R.string.share_title_file) : title;
        //share text if there are no files
        if (fileList.size() == 0) {
            // With no files, only text is sent, as text/plain.
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);

            intent.putExtra(Intent.EXTRA_TITLE, txt);
            intent.putExtra(Intent.EXTRA_SUBJECT, txt);
            intent.putExtra(Intent.EXTRA_TEXT, subject);

            intent.setType("text/plain");

            main.startActivity(Intent.createChooser(intent, main.getString(R.string.share_title)));
        }
        //share single file
        else if (fileList.size() == 1) {
            File file = new File(fileList.get(0));
            // One file uses ACTION_SEND with a single stream; getUriForFile throws if the path is
            // outside the provider's configured roots.
            Uri fileUri = FileProvider.getUriForFile(main, "com.renvira.mobile.fileprovider", file);
            if (fileUri == null)
                return;
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, fileUri);

            String mime = getMimeType(fileList.get(0));

            intent.setType(mime);
            intent.putExtra(Intent.EXTRA_TITLE, txt);
            intent.putExtra(Intent.EXTRA_SUBJECT, txt);
            intent.putExtra(Intent.EXTRA_TEXT, subject);

            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            main.startActivity(Intent.createChooser(intent, main.getString(R.string.share_title)));
        }
        //share multiple files
        else {
            // Every path becomes a content URI, kept in list order.
            ArrayList<Uri> urilist = new ArrayList<>();

            for (String path : fileList) {
                File file = new File(path);
                Uri fileUri = FileProvider.getUriForFile(main, "com.renvira.mobile.fileprovider", file);
                urilist.add(fileUri);
            }

            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND_MULTIPLE);

            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, urilist);
            // The MIME type comes from the first file only and applies to the whole set, e.g.
            // a.pdf plus b.png are sent as application/pdf.
            String mime = getMimeType(fileList.get(0));
            intent.setType(mime);
            intent.putExtra(Intent.EXTRA_TITLE, txt);
            intent.putExtra(Intent.EXTRA_SUBJECT, txt);
            intent.putExtra(Intent.EXTRA_TEXT, subject);

            main.startActivity(Intent.createChooser(intent, main.getString(R.string.share_title)));
        }
    }
}
