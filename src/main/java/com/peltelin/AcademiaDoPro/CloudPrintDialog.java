/*
 * Hands a PDF from the launching Intent to the system print manager and closes the activity once
 * the print framework is done with the job. The print manager drives the anonymous adapter:
 * onLayout reports one document under the job title, then onWrite copies the file's bytes
 * unchanged from the content resolver into the descriptor the print service supplies. The Uri and
 * title are read once in onCreate and captured by the adapter, which uses them whenever the
 * framework calls it.
 */
package com.peltelin.AcademiaDoPro;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Prints the PDF given as the Intent's data (type "application/pdf", job name in the "title" extra)
 * through Android's print service, then closes.
 */
public class CloudPrintDialog extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Kept final because the anonymous adapter reads it later, on each onWrite call.
        final Uri pdf = getIntent().getData();
        final String title = getIntent().getStringExtra("title");

        PrintManager printManager = (PrintManager) getSystemService(Context.PRINT_SERVICE);
        // Passing null attributes leaves the print dialog to start from its own defaults.
        printManager.print(title, new PrintDocumentAdapter() {
            @Override
            public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle extras) {
                // No page count is set, so the print service learns the pages from the PDF itself;
                // passing true marks the layout as changed every time, so the framework asks for a
                // fresh write after each settings change.
                callback.onLayoutFinished(new PrintDocumentInfo.Builder(title).setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).build(), true);
            }

            @Override
            public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal cancellationSignal, WriteResultCallback callback) {
                // The whole file is copied; the print service picks the pages asked for.
                try (InputStream in = getContentResolver().openInputStream(pdf); OutputStream out = new FileOutputStream(destination.getFileDescriptor())) {
                    // An 8192-byte buffer; a 20000-byte file is copied in three passes of 8192,
                    // 8192 and 3616 bytes.
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                    // Reports every page as written, whatever range was asked for, which matches
                    // copying the whole file.
                    callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
                } catch (Exception e) {
                    // Any error, including failing to open the Uri, ends the job with the
                    // exception's message.
                    callback.onWriteFailed(e.getMessage());
                }
            }

            @Override
            public void onFinish() {
                // The framework calls this when the job is finished or cancelled, so the activity
                // stays open for the whole print dialog.
                finish();
            }
        }, null);
    }
}
